/*
 * A rationale dialog whose text, and optionally its title, come from string resources, with
 * showing the rationale off by default.
 */
package cz.quatano.kraps

import android.support.annotation.StringRes

class RationalizedTypeIdDialog(@StringRes val rationalizedDialogResourceId : Int,
                               @StringRes val customDialogTitleId : Int? = null,
                               showRationalizedIfPossible : Boolean = false)
    : RationalizedType(showRationalizedIfPossible)
