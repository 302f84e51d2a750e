/*
 * Holds the edit_text layout's input, its TextInputLayout and the hint and label texts, looked up
 * by id once at construction.
 */
package databinding

import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.ui.R

/** The views of layout edit_text. */
class EditTextBinding(val root: View) {
    val etValue: TextInputEditText = root.findViewById(R.id.etValue)
    val tiValue: TextInputLayout = root.findViewById(R.id.tiValue)
    val tvHint: TextView = root.findViewById(R.id.tvHint)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)

    companion object {
        // The parent lends layout params, and the view joins it only when attachToParent is true
        // and the parent is not null.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            EditTextBinding(Bindings.inflate(inflater, R.layout.edit_text, parent, attachToParent))
    }
}
