// Stand-in for Google Play services vision (not served by any registry): one decoded barcode.
package com.google.android.gms.vision.barcode;

public class Barcode {

	public int format;
	public String displayValue;
}
