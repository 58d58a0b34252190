// Stand-in for the view-binding runtime's ViewBinding interface (androidx viewbinding, not served
// by the registries here), which the served data-binding runtime's ViewDataBinding implements.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
