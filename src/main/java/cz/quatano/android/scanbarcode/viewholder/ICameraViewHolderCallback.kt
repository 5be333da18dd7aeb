package cz.quatano.android.scanbarcode.viewholder

/**
 * Gets camera state changes and each recognized code from the camera view holder.
 */
interface ICameraViewHolderCallback {
    fun onCameraResumed()
    fun onCameraPaused()
    fun onBarCodeScanned(code: String) //Listener for barcode recognition
}
