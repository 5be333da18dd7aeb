// Stand-in for Google Play services vision (not served by any registry): a detector that hands what it finds
// in camera frames to its processor. Skeleton: the barcode issue fills it.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {
		private final SparseArray<T> items;

		public Detections(SparseArray<T> items) {
			this.items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}
	}

	private Processor<T> processor;

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}
}
