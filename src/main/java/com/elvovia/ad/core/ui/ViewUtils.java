package com.elvovia.ad.core.ui;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    private ViewUtils() {
    }

    /** Removes the view from its parent, if it has one. */
    public static void detach(View view) {
        // A view with no parent, or a parent that is not a ViewGroup, is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
