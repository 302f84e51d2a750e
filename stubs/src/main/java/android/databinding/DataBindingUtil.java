// Stand-in for the data binding library's DataBindingUtil (its AAR is not served): sets an activity's
// layout and binds its root through the app's DataBinderMapperImpl, as the generated mapper does.
package android.databinding;

import android.app.Activity;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static DataBinderMapper mapper;

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (T) mapper().getDataBinder(content.getChildAt(0), layoutId);
    }

    private static synchronized DataBinderMapper mapper() {
        if (mapper == null) {
            try {
                mapper = (DataBinderMapper) Class.forName("android.databinding.DataBinderMapperImpl").newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The app has no android.databinding.DataBinderMapperImpl", e);
            }
        }
        return mapper;
    }
}
