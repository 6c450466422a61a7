/*
 * Checks the app's start with no head unit attached. The application must register itself as the
 * app context and record the display's real size and its shorter side. NoConnectionActivity must
 * send a first-time user on to LegalActivity by itself, and send an accepted user on only while a
 * connection is pending. Each test starts from resetAppState.
 */
package com.garmin.android.apps.garminusblinkserver;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.launcher.LegalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import shared.core.app.context.util.AppContextProvider;

/**
 * The app's start: the Application's setup and the launcher icon's NoConnectionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    @Test
    @Config(qualifiers = "land")
    public void appSetsContextAndMeasuresDisplay() {
        assertSame(app(), AppContextProvider.getAppContext());
        Point real = new Point();
        app().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(real);
        assertEquals(real, GarminUsbLinkServerApp.realSize);
        assertEquals(Math.min(real.x, real.y), GarminUsbLinkServerApp.shortSide);
    }

    @Test
    public void firstTimeUserSeesNoConnectionAndGoesToLegal() {
        NoConnectionActivity start = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();

        TextView title = start.findViewById(R.id.initial_setting_title);
        TextView content = start.findViewById(R.id.initial_setting_content);
        assertEquals(start.getString(R.string.no_connection), title.getText().toString());
        assertEquals(start.getString(R.string.no_connection_content_v2), content.getText().toString());
        // For a new user the setting button stays hidden, and LegalActivity is started without any
        // tap.
        assertEquals(View.GONE, start.findViewById(R.id.initial_setting_button).getVisibility());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void acceptedUserIsForwardedOnlyWithAPendingConnection() {
        LinkTestHost.acceptLegalTerms();
        ActivityController<NoConnectionActivity> idle = Robolectric.buildActivity(NoConnectionActivity.class).setup();
        // With the terms accepted and nothing pending, nothing is started, and pausing finishes
        // the activity.
        assertNull(shadowOf(idle.get()).getNextStartedActivity());
        idle.pause();
        assertTrue(idle.get().isFinishing());

        // With AppUtils.pending set, the activity must forward to the start activity instead.
        AppUtils.pending.set(true);
        NoConnectionActivity start = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(GarminUsbLinkServerActivity.class.getName(), next.getComponent().getClassName());
        // Comparing the whole flag word means REORDER_TO_FRONT must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
    }
}
