// Stand-in for Google Play services vision (not served by any registry): a detector that hands what it finds
// in camera frames to its processor.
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

	/** Releases the processor; the detector takes no more frames after it. */
	public void release() {
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}

	/**
	 * Finds the items in one NV21 camera frame.
	 */
	protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

	/**
	 * Detects in a camera frame and hands the result, empty or not, to the processor (as the library does for
	 * every frame).
	 */
	void receiveFrame(byte[] nv21, int width, int height) {
		SparseArray<T> items = detect(nv21, width, height);
		if (processor != null) {
			processor.receiveDetections(new Detections<>(items));
		}
	}
}
