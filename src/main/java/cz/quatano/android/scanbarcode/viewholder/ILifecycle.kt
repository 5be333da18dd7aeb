package cz.quatano.android.scanbarcode.viewholder

import android.Manifest
import android.support.annotation.RequiresPermission
import android.view.SurfaceView

/**
 * Each method is named after the host lifecycle step it is meant to be called from.
 */
interface ILifecycle {

    /**
     * onStart
     *
     * @param viewHolderCallback - callback for listening a recognition of bar-code
     */
    fun onStart(viewHolderCallback: ICameraViewHolderCallback)

    /**
     * onResume
     *
     * @param surfaceView where to place a camera in order to take picture of an image
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    fun onResume(surfaceView: SurfaceView)

    /**
     * For release objects
     */
    fun onPause()

    /**
     * For release objects
     */
    fun onStop()
}
