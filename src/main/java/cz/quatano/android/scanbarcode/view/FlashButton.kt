/*
 * Image button that shows the icon tied to a FlashState; its three constructors pass straight
 * through to AppCompatImageButton, so it can be built in code or inflated from a layout.
 */
package cz.quatano.android.scanbarcode.view

import android.content.Context
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet

import cz.quatano.android.scanbarcode.model.FlashState

class FlashButton : AppCompatImageButton
{
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context?) : super(context)

	// Only the image changes; the button keeps no reference to the state.
	fun bind(flashState: FlashState)
	{
		this.setImageResource(flashState.imageResourceId)
	}

}
