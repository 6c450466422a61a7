/*
 * Connects LegalActivity's title, back button and content layout, all required, and sends
 * back-button clicks to click. The back button is looked up once and used for both its field and
 * its listener. unbind nulls the three fields, detaches the listener, and throws if called twice.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garmin.android.apps.autoplusshow.R;

public class LegalActivity_ViewBinding implements Unbinder {
    private LegalActivity target;
    private View backButtonView;

    public LegalActivity_ViewBinding(final LegalActivity target, View source) {
        this.target = target;

        target.mFunctionTextView = Utils.findRequiredViewAsType(source, R.id.legal_function_name, "field 'mFunctionTextView'", TextView.class);
        View view;
        // The description names both uses, so a missing btn_back reports that the field and the
        // handler both needed it.
        view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBackButton' and method 'click'");
        // castView fails if the view found is not an ImageButton.
        target.mBackButton = Utils.castView(view, R.id.btn_back, "field 'mBackButton'", ImageButton.class);
        backButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.click(v);
            }
        });
        target.mLegalContent = Utils.findRequiredViewAsType(source, R.id.legal_content, "field 'mLegalContent'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        LegalActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mFunctionTextView = null;
        target.mBackButton = null;
        target.mLegalContent = null;
        // The listener is removed through the stored view, because mBackButton on the activity was
        // just nulled.
        backButtonView.setOnClickListener(null);
        backButtonView = null;
    }
}
