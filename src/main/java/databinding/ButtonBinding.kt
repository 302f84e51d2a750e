/*
 * Holds the views of the button layout, found once when the binding is built. inflate creates the
 * layout through Bindings.inflate, which adds it to the parent only when asked.
 */
package databinding

import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lanmenia.ui.R

/** The views of layout button. */
class ButtonBinding(val root: CardView) {
    val cvButton: CardView = root
    val clRoot: View = root.findViewById(R.id.clRoot)
    val ivIcon: ImageView = root.findViewById(R.id.ivIcon)
    val cbButton: TextView = root.findViewById(R.id.cbButton)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    companion object {
        // The cast fails unless the layout's root is a CardView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ButtonBinding(Bindings.inflate(inflater, R.layout.button, parent, attachToParent) as CardView)
    }
}
