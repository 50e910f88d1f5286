// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: only what the
// app's binding classes call.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one layout. */
public interface ViewBinding {
    /** The layout's root view. */
    View getRoot();
}
