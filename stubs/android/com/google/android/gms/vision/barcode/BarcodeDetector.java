// Stand-in for Google Play services vision (not served by any registry): finds barcodes in camera frames,
// decoding them with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

	/** ZXing's format for each bit of the library's format mask (CODE_128 = 1, CODE_39 = 2, ...; 0 = all). */
	private static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
			BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.PDF_417, BarcodeFormat.AZTEC };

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
			// The context goes unused in this stub, while the library's builder uses it to create
			// the detector.
			return new BarcodeDetector(formats);
		}
	}

	private final MultiFormatReader reader = new MultiFormatReader();

	private BarcodeDetector(int formats) {
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		List<BarcodeFormat> possible = new ArrayList<>();
		for (int i = 0; i < FORMATS.length; i++) {
			if (formats == 0 || (formats & 1 << i) != 0) {
				possible.add(FORMATS[i]);
			}
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		reader.setHints(hints);
	}

	@Override
	protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
		SparseArray<Barcode> barcodes = new SparseArray<>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
		try {
			// This stub decodes at most one barcode per frame and stores it at key 0, unlike the
			// library's detector, which can return several barcodes found in one frame.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Barcode barcode = new Barcode();
			barcode.displayValue = result.getText();
			barcode.format = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
			barcodes.append(0, barcode);
		} catch (ReaderException e) {
			// no barcode in this frame
		} finally {
			reader.reset();
		}
		return barcodes;
	}
}
