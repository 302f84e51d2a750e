package android.databinding

import android.view.View
import com.lanmenia.app.databinding.RoutesReportsBinding
import draugiemgroup.mapon.R

/** The app's bound layouts and their binding classes, for the data binding stand-in's DataBindingUtil. */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(root: View, layoutId: Int): ViewDataBinding = when (layoutId) {
        R.layout.activity_routes_reports -> RoutesReportsBinding(root)
        else -> throw IllegalArgumentException("No binding for layout $layoutId")
    }
}
