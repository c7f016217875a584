/*
 * Forwards each window-insets dispatch for a view to an ApplyInsetsCallback, wrapped in a
 * WindowInsetsWrapper, and hands the same insets back to the framework.
 */
package io.selvedex.sdk.inappmessage;

import android.view.View;
import android.view.WindowInsets;

public class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final ApplyInsetsCallback owner;
    public WindowInsetsListener(ApplyInsetsCallback owner) {
        this.owner = owner;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        WindowInsetsWrapper windowInsetsWrapper = null;
        // Null insets reach the callback as a null wrapper rather than a wrapper around null.
        if (insets != null) windowInsetsWrapper = new WindowInsetsWrapper(insets);

        // the callback applies the insets as margins to its view
        owner.applyInsets(windowInsetsWrapper);
        return insets;
    }

}
