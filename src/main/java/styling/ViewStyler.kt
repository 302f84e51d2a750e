/*
 * Applies a style resource as a TextView's text appearance through TextViewCompat.
 */
package styling

import android.support.annotation.StyleRes
import android.support.v4.widget.TextViewCompat
import android.widget.TextView

object ViewStyler {
    fun setTextAppearance(view: TextView, @StyleRes style: Int) = TextViewCompat.setTextAppearance(view, style)
}
