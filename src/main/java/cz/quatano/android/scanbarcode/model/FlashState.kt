/*
 * Two flash states, each carrying the drawable its button shows; toggle steps the ordinal modulo
 * the count: ON (0) gives OFF (1), and OFF (1) wraps to 0, ON.
 */
package cz.quatano.android.scanbarcode.model

import android.support.annotation.DrawableRes

import cz.quatano.android.scanbarcode.R

enum class FlashState
	constructor(
			@param:DrawableRes val imageResourceId: Int
	)
{
	ON(R.drawable.svg_ic_flash_off),
	OFF(R.drawable.svg_ic_flash_on);

	/**
	 * @return [FlashState]
	 */
	fun toggle() = values()[(ordinal + 1) % values().size]
}
