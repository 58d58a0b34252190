// Stand-in for the view-binding runtime's ViewBinding interface (com.android.databinding:viewbinding,
// which the data-binding library's POM asks for and no registry here serves); the served
// data-binding runtime's ViewDataBinding implements it.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
