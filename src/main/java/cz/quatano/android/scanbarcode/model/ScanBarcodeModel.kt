/*
 * Parcelable state of the scan screen (camera running, scale factor, last scanned code, flash
 * state), so it can be saved in and restored from a Bundle.
 */
package cz.quatano.android.scanbarcode.model

import android.os.Parcel
import android.os.Parcelable

data class ScanBarcodeModel(
		var isCameraRunning: Boolean = false,
		var scaleFactor: Int = 1,
		var lastScannedBarCode: String = "",
		var flashState: FlashState = FlashState.OFF
) : Parcelable
{
	// Reads fields in exactly the order writeToParcel writes them; the boolean arrives as a byte
	// where any nonzero value means true, and the flash state as an ordinal indexed into
	// FlashState.values().
	constructor(parcel: Parcel) : this(
			parcel.readByte() != 0.toByte(),
			parcel.readInt(),
			parcel.readString(),
			FlashState.values()[parcel.readInt()]) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int)
	{
		parcel.writeByte((if (isCameraRunning) 1 else 0).toByte())
		parcel.writeInt(scaleFactor)
		parcel.writeString(lastScannedBarCode)
		// Storing the ordinal ties saved parcels to the declaration order of FlashState constants.
		parcel.writeInt(flashState.ordinal)
	}

	override fun describeContents(): Int
	{
		return 0
	}

	companion object CREATOR : Parcelable.Creator<ScanBarcodeModel>
	{
		override fun createFromParcel(parcel: Parcel): ScanBarcodeModel
		{
			return ScanBarcodeModel(parcel)
		}

		override fun newArray(size: Int): Array<ScanBarcodeModel?>
		{
			return arrayOfNulls(size)
		}
	}

}
