/*
 * Stand-in for androidx.databinding's runtime, which no registry here serves and no Android Gradle
 * plugin generates for: a binding holds the root view of its layout.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
