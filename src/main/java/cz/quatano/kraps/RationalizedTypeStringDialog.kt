/*
 * A rationale dialog given literal text and an optional title, with the rationale flag false by
 * default.
 */
package cz.quatano.kraps

class RationalizedTypeStringDialog(val rationalizedDialogText : String,
                                   val customDialogTitletext : String? = null,
                                   showRationalizedIfPossible : Boolean = false)
    : RationalizedType(showRationalizedIfPossible)
