// Stand-in for androidx.viewbinding, which no registry here serves: only the members the
// generated bindings in com.obmetor.kuditcompanion.databinding use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
