/*
 * Holds the hint and value texts of the row_field_date_time layout, found by id once when the
 * binding is created.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.ui.R

/** The views of layout row_field_date_time. */
class RowFieldDateTimeBinding(val root: View) {
    val tvHint: TextView = root.findViewById(R.id.tvHint)
    val tvValue: TextView = root.findViewById(R.id.tvValue)

    companion object {
        // attachToParent adds the row as the parent's last child.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RowFieldDateTimeBinding(Bindings.inflate(inflater, R.layout.row_field_date_time, parent, attachToParent))
    }
}
