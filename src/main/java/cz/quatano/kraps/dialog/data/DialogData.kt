/*
 * Holds a dialog's title, its body and up to two buttons as StringResolvers. argsToString joins
 * the resolved bodyTextArgs with ", " and returns an empty string when they are null.
 */
package cz.quatano.kraps.dialog.data

import android.content.Context

data class DialogData(val titleId: StringResolver,
                      val bodyTextId: StringResolver,
                      val positiveButtonData: ButtonData?,
                      val negativeButtonData: ButtonData?) {

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var bodyTextArgs: Array<StringResolver>? = null

    fun argsToString(context: Context): String {
        val stringBuilder = StringBuilder()
        this.bodyTextArgs?.forEachIndexed { index, stringResolver ->
            if (index > 0) {
                stringBuilder.append(", ")
            }
            stringBuilder.append(stringResolver.resolveText(context))
        }
        return stringBuilder.toString()
    }
}
