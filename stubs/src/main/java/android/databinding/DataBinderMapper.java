// Stand-in for the data binding library's DataBinderMapper: the app's DataBinderMapperImpl gives the
// binding class of each of its bound layouts.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(View root, int layoutId);
}
