// Stand-in for Google Play services vision (not served by any registry): finds barcodes in camera frames.
// Skeleton: the barcode issue fills it.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

	public static class Builder {
		private final Context context;
		private int formats;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
