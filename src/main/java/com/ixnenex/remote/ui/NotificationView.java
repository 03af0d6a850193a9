/*
 * Static helpers that show a Snackbar on the activity's root_layout view. Each helper quietly does
 * nothing when the activity or message is null or the view can't be found.
 */
package com.ixnenex.remote.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.ixnenex.remote.R;

public class NotificationView {

    public static void show(FragmentActivity activity, String message) {
        if (activity == null || message == null) return;
        
        View rootView = activity.findViewById(R.id.root_layout);
        if (rootView != null) {
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The Snackbar stays until dismissed, and an action button is added only when both the text
     * and the listener are non-null.
     */
    public static void showPersistent(FragmentActivity activity, String message, String actionText, View.OnClickListener action) {
        if (activity == null || message == null) return;
        
        View rootView = activity.findViewById(R.id.root_layout);
        if (rootView != null) {
            Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
            if (actionText != null && action != null) {
                snackbar.setAction(actionText, action);
            }
            snackbar.show();
        }
    }
}
