package cz.quatano.android.scanbarcode.viewholder

import android.Manifest
import android.content.Context
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.annotation.RequiresPermission
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import cz.quatano.android.scanbarcode.ILogger
import cz.quatano.android.scanbarcode.R
import cz.quatano.android.scanbarcode.model.FlashState
import cz.quatano.android.scanbarcode.model.ScanBarcodeModel
import cz.quatano.android.scanbarcode.view.FlashButton
import cz.quatano.android.scanbarcode.view.setupCorrectSize
import cz.quatano.android.scanbarcode.view.show

import java.io.IOException

/**
 * Class handles scanning bar code.
 *
 *
 * It takes care of life-cycle:
 *
 *  * [onStart]
 *  * [onResume]
 *  * [onPause]
 *  * [onStop]
 *
 * And also it provides zooming via [zoomTo].
 */
class ScanBarcodeViewHolder
/**
 * Constructor of this class.
 *
 * @param context - context used for the detector, camera, click sound and vibration.
 */
(private val logger: ILogger,
 private val context: Context,
 private val dataModel: ScanBarcodeModel,
 private val flashButton: FlashButton,
 private var barcodeFormats: Int = 0) : ILifecycle {

    /**
     * Callback comunicating with UI.
     */
    private var callback: ICameraViewHolderCallback? = null

    /**
     * this cameraView is connected with UI. This view represents content of camera.
     */
    private var cameraView: SurfaceView? = null

    /**
     * class creating instances of specific barcode formats, from camera frames.
     */
    private lateinit var barcodeDetector: BarcodeDetector
    /**
     * Here is defined source from which camera is preparing data: barcode or image.
     */
    private lateinit var cameraSource: CameraSource

    /**
     * Generate sound if photo taken.
     */
    private val clickSoundMediaPlayer: MediaPlayer by lazy {
        MediaPlayer.create(context, R.raw.scanbarcode_camera_click)
    }

    /**
     * Callback of assigned to SurfaceView which represents content of camera.
     */
    private val surfaceCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {

        @RequiresPermission(value = Manifest.permission.CAMERA)
        override fun surfaceCreated(holder: SurfaceHolder) {
            logger.i("Camera surface created! / cameraView = " + cameraView?.toString())
            try {
                connectCameraViewWithDataSource()
            } catch (e: IOException) {
                // Start failures are logged, not rethrown. The camera then stays marked as not
                // running.
                logger.w(e.message ?: e.toString())
            } catch (e: RuntimeException) {
                logger.w(e.message ?: e.toString())
            }

        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // This callback is registered only after initCameraSource, so cameraSource is already
            // set here.
            logger.d("Camera.surfaceChanged(w = " + width + ", h = " + height
                    + ") / preview size = "
                    + cameraSource.previewSize)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            logger.d("Camera surface destroyed.")
        }
    }

    /**
     * When scanner detects something, this callback is invoked with data.
     */
    private val barcodeProcessor: Detector.Processor<Barcode> = object : Detector.Processor<Barcode> {

        override fun release() {
            // nothing to release
        }

        override fun receiveDetections(detections: Detector.Detections<Barcode>) {
            // A negative format mask turns reporting off: detections are dropped before any sound,
            // vibration or callback.
            if (barcodeFormats < 0) {
                return
            }
            val barcodes = detections.detectedItems
            if (barcodes.size() > 0) {
                val firstBarcode: Barcode? = barcodes.valueAt(0)
                // Only the first barcode of a frame is looked at. Comparing with the last reported
                // value stops the same code, seen in frame after frame, from being reported and
                // vibrating again.
                if (firstBarcode != null && firstBarcode.displayValue != dataModel.lastScannedBarCode) {
                    logger.v("Bar code scanned: ${firstBarcode.displayValue}; format: ${firstBarcode.format}")
                    dataModel.lastScannedBarCode = firstBarcode.displayValue
                    vibrate()
                    callback?.onBarCodeScanned(dataModel.lastScannedBarCode)
                }
            }
        }
    }

    private val shutterCallback = object : CameraSource.ShutterCallback {

        override fun onShutter() {
            logger.d("onShutter()")
            // The player is created lazily on the first shutter event.
            clickSoundMediaPlayer.start()
            vibrate()
        }
    }

    override fun onStart(viewHolderCallback: ICameraViewHolderCallback) {
        callback = viewHolderCallback
    }

    @RequiresPermission(value = Manifest.permission.CAMERA)
    override fun onResume(surfaceView: SurfaceView) {
        startPreview(surfaceView)
    }

    override fun onPause() {
        pauseCamera()
    }

    override fun onStop() {
        stopCamera()
        // The callback is cleared only after stopping, so onCameraPaused still reaches the UI.
        callback = null
    }

    /**
     * Method pause preview if needed.
     */
    private fun pauseCamera() {
        logger.v("Pause camera.")
        pausePreview()
    }

    /**
     * Method stop preview if needed.
     */
    private fun stopCamera() {
        logger.v("Stop camera.")
        // Pausing comes first, while the view is still held. Removing the callback then keeps a
        // later surface creation from restarting a stopped camera.
        pausePreview()
        stopPreview()
    }

    /**
     * Method that start camera.
     *
     * @param cameraView - surface view that represents content of camera.
     */
    @RequiresPermission(value = Manifest.permission.CAMERA)
    private fun startPreview(cameraView: SurfaceView) {
        logger.d("Start preview(); / isCameraRunning = " + dataModel.isCameraRunning
                + " / cameraview = " + this.cameraView)
        // Guards against a second start of an already running source, for example a resume without
        // a pause.
        if (dataModel.isCameraRunning) {
            logger.d("Camera is already run!")
            return
        }
        // The view reference is kept across pause and cleared only by stop. So the detector and
        // source are built on the first start and after a stop, and a plain resume reuses them.
        if (this.cameraView == null) {
            initCameraSource(cameraView)
        }
        // If the surface already exists, the source starts at once. Otherwise start waits for
        // surfaceCreated, so the source never starts on a surface that is not there yet.
        if (this.cameraView != null && this.cameraView?.holder != null && this.cameraView?.holder?.surface != null && this.cameraView?.holder?.surface?.isValid == true) {
            try {
                connectCameraViewWithDataSource()
            } catch (e: IOException) {
                logger.w(e.message ?: e.toString())
            } catch (e: RuntimeException) {
                logger.w(e.message ?: e.toString())
            }

        } else {
            this.cameraView?.holder?.addCallback(surfaceCallback)
        }

    }

    /**
     * Here we define source of data for connected our view with specific data source.
     */
    @RequiresPermission(value = Manifest.permission.CAMERA)
    @Throws(IOException::class)
    private fun connectCameraViewWithDataSource() {
        val cameraView = this.cameraView ?: return
        cameraSource.start(cameraView.holder)
        // The running flag is set only after start returns. If start throws, the flag stays false
        // and the next resume tries again.
        dataModel.isCameraRunning = true
        logger.d("Camera is running.")
        callback?.onCameraResumed()

        logger.i("Preview size - width ${cameraSource.previewSize.width}  height: ${cameraSource.previewSize.height}")
        // The preview size is read only after the source has started, and the view is sized to
        // match it.
        cameraView.setupCorrectSize(cameraSource.previewSize.width, cameraSource.previewSize.height)

        //force to set flash mode.
        setupFlashMode()
    }

    /**
     * Method pause camera and data receiving.
     */
    private fun pausePreview() {
        logger.d("Pause preview() isCameraRunning = ${dataModel.isCameraRunning}")
        // The flag is cleared before stop is called. If stop throws, the state still reads as not
        // running, and the UI has already been told it is paused.
        if (dataModel.isCameraRunning) {
            callback?.onCameraPaused()
            dataModel.isCameraRunning = false
            try {
                cameraSource.stop()
            } catch (e: Exception) {
                logger.w("can not stop camera source. E: ${e.message}")
            }

        }
    }

    /**
     * Method stop camera and data receiving.
     */
    private fun stopPreview() {
        logger.v("Stop preview()")
        if (cameraView != null) {
            cameraView?.holder?.removeCallback(surfaceCallback)
            this.cameraView = null
            // The next start builds a new detector and source, so these are released here.
            cameraSource.release()
        }
    }

    /**
     * Initialization of the camera source.
     *
     * @param view - by display this view the Barcode scanner is started.
     */
    private fun initCameraSource(view: SurfaceView) {
        this.cameraView = view
        logger.v(" cameraView size = ${cameraView?.width} x ${cameraView?.height} ")
        cameraView?.show()

        barcodeDetector = BarcodeDetector.Builder(context)
                .setBarcodeFormats(barcodeFormats)
                .build()

        cameraSource = CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build()

        barcodeDetector.setProcessor(barcodeProcessor)
    }

    private fun setupFlashMode() {
        // The camera is reached by reflection and may be missing; then only the button is bound.
        val camera = getCamera(cameraSource)
        camera?.let { nonNullCamera ->
            val params = nonNullCamera.parameters
            // ON maps to torch mode, so the light stays lit during preview, not just for a photo.
            params.flashMode = when (dataModel.flashState) {
                FlashState.ON -> Camera.Parameters.FLASH_MODE_TORCH
                FlashState.OFF -> Camera.Parameters.FLASH_MODE_OFF
            }
            nonNullCamera.parameters = params
        }

        flashButton.run {
            bind(flashState = dataModel.flashState)
            visibility = View.VISIBLE
            // The listener is set again on every call. Each toggle stores the new state and then
            // runs this method again to apply it.
            setOnClickListener {
                toggleFlashMode()
            }
        }

    }

    private fun toggleFlashMode() {
        dataModel.flashState = dataModel.flashState.toggle()
        setupFlashMode()
    }

    /**
     * Obtains the camera used by the camera source through reflection.
     * @param cameraSource - source of information for camera.
     */
    private fun getCamera(cameraSource: CameraSource): Camera? {
        // Takes the first declared field of type Camera. Returns null when there is no such field
        // or it cannot be read.
        val fields = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                field.isAccessible = true
                try {
                    return field.get(cameraSource) as? Camera
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
        return null
    }

    @Suppress("unused")
    fun takePhoto(imageData: (imageData: ByteArray) -> Unit) {
        try {
            logger.i("TAKE PHOTO")
            // Any failure, such as a source that was never started, is logged and the lambda is
            // not called.
            cameraSource.takePicture(shutterCallback) { imageData(it) }
        } catch (e: Exception) {
            //no need to crash.
            logger.w("Can not take picture. E: ${e.message}")
        }

    }


    private fun vibrate() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A one-shot of 200 ms. VibrationEffect is used from API 26, and the plain duration
            // call below that.
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(200)
        }
    }

    /**
     * Method that zoom in, out of preview.
     *
     * @param scale - value that is used to change zoom.
     */
    @Suppress("unused")
    fun zoomTo(scale: Int): Int {
        // The scale is clamped to at least 1, then capped at the camera's maxZoom. For example, 0
        // gives 1, and 50 with maxZoom 30 gives 30. With no camera reachable, the value is stored
        // without the upper cap.
        dataModel.scaleFactor = if (scale > 1) scale else 1
        val camera = getCamera(cameraSource)
        camera?.let { nonNullCamera ->
            val params = nonNullCamera.parameters
            if (dataModel.scaleFactor > params.maxZoom) {
                dataModel.scaleFactor = params.maxZoom
            }
            params.zoom = dataModel.scaleFactor
            nonNullCamera.parameters = params
        }

        return dataModel.scaleFactor
    }

    companion object {

        const val TAG = "ScanBarcodeViewHolder"
    }
}
