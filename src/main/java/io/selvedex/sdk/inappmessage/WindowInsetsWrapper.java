/*
 * Holds a window-insets object so callers can pass it around and compare it; equality and hash
 * code follow the wrapped object, and the display cutout is exposed only from Android P up.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class WindowInsetsWrapper {
    public final Object insets;

    public WindowInsetsWrapper(Object windowInsets) {
        insets = windowInsets;
    }

    /**
     * The held object must be a WindowInsets here; returns null below API 28 or when the insets
     * report no cutout.
     */
    public ObjectWrapper getDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = ((WindowInsets) insets).getDisplayCutout();
            if (cutout != null) return new ObjectWrapper(cutout);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || WindowInsetsWrapper.class != obj.getClass()) return false;
        WindowInsetsWrapper other = ((WindowInsetsWrapper)obj);
        if(this.insets == null) {
            if(other.insets != null) return false;
        } else if (!this.insets.equals(other.insets)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (insets == null) ? 0 : this.insets.hashCode();
    }
}
