/*
 * Connects SettingsActivity's title text view and its back button, both required, and sends back
 * clicks to click. unbind nulls the title field, detaches the back listener, and throws if called
 * twice.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garmin.android.apps.autoplusshow.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;
    private View backButtonView;

    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        target.mFunctionTextView = Utils.findRequiredViewAsType(source, R.id.settings_function_name, "field 'mFunctionTextView'", TextView.class);
        // The back button has no field on the activity, so this stored view is the only reference
        // unbind can use to clear its listener.
        View view = Utils.findRequiredView(source, R.id.btn_back, "method 'click'");
        backButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.click(v);
            }
        });
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mFunctionTextView = null;
        // Clearing the listener drops this binding's reference to the activity held by the
        // anonymous handler.
        backButtonView.setOnClickListener(null);
        backButtonView = null;
    }
}
