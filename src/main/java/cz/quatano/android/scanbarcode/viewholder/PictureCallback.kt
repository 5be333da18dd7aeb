/*
 * Adapts a Kotlin function to CameraSource.PictureCallback, passing each captured image's bytes
 * straight through.
 */
package cz.quatano.android.scanbarcode.viewholder

import com.google.android.gms.vision.CameraSource

class PictureCallback(val processImage: (ByteArray) -> Unit) : CameraSource.PictureCallback {

    override fun onPictureTaken(data: ByteArray) {
        processImage(data)
    }
}
