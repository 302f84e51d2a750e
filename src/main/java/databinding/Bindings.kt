package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object Bindings {
    /** Inflates the layout and, when asked, adds it to the parent; returns the layout's root. */
    fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
        val root = inflater.inflate(layout, parent, false)
        if (attachToParent) parent?.addView(root)
        return root
    }
}
