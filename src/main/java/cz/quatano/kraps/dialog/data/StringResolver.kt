/*
 * Wraps either a string resource id or literal text. Each constructor sets exactly one of the two,
 * and resolveText returns the text when it is set, otherwise it looks the resource up.
 */
package cz.quatano.kraps.dialog.data

import android.content.Context
import android.support.annotation.StringRes

class StringResolver {

    @StringRes
    private val resourceId: Int?

    private val text: String?

    constructor(@StringRes resourceId: Int) {
        this.resourceId = resourceId
        this.text = null
    }

    constructor(text: String) {
        this.text = text
        this.resourceId = null
    }

    fun resolveText(context: Context) : String {
        return if (text == null) {
            context.resources.getString(resourceId!!)
        } else {
            text
        }
    }
}
