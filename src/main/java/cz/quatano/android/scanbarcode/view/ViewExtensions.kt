/*
 * Extension helpers for showing views, reading or toggling visibility, and sizing a SurfaceView to
 * a camera stream's aspect ratio.
 */
package cz.quatano.android.scanbarcode.view

import android.content.res.Configuration
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

fun View.show() {
    // Assigns only on change, leaving an already visible view untouched.
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

var View.isVisible
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value)
            View.VISIBLE
        else
            View.GONE
    }

/**
 * Relies on the parent's measured size, so call it after layout.
 */
fun SurfaceView.setupCorrectSize(streamWidth: Int, streamHeight: Int) {
    val aspectRatio = streamWidth.toFloat() / streamHeight
    val parent = parent as ViewGroup
    val parentWidth = parent.measuredWidth
    val parentHeight = parent.measuredHeight
    val layoutParams = layoutParams

    // Validate a preview width and height to parent dimensions
    context.resources.let {
        // Landscape fills the parent's width and portrait fills its height; e.g. a 1280x720 stream
        // in a 1920-wide landscape parent gets height 1920/1.78 = 1080.
        if (it.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = parentWidth
            layoutParams.height = (parentWidth / aspectRatio).toInt()

        } else {
            layoutParams.height = parentHeight
            layoutParams.width = (parentHeight / aspectRatio).toInt()
        }// Set new dimensions only for a portrait camera preview while first is for landscape
    }

    setLayoutParams(layoutParams)
}
