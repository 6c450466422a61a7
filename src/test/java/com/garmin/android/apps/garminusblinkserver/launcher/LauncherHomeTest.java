/*
 * Robolectric tests of the launcher's home screen while it is bound to the core service. They
 * cover switching pages with the side buttons, the maps button, leaving through back, and
 * refreshing the block list when a package-added broadcast arrives. setUp marks the first run and
 * binds the service before the activity is built, then runs the looper. It then clears the
 * started-activity queue, so each test sees only the activities it starts itself. The block list
 * is read through AppUtils.getBlockAppList.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {
    /**
     * Kept so a test can start the block checker on the bound service.
     */
    private GarminUsbLinkCoreService core;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        GarminUsbLinkServerApp.isFirstRun = true;
        core = LinkTestHost.bindCoreService();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        // Activities started during launch are cleared so the maps assertion reads the intent that
        // the button started.
        shadowOf(app()).clearNextStartedActivities();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and lets the buttons' debounce reset run. */
    private void click(int id) {
        launcher.findViewById(id).performClick();
        idle();
    }

    @Test
    public void sideButtonsSwitchPagesAndNavigationOpensMaps() {
        // While the launcher runs, the UiModeManager reports car mode.
        assertEquals(Configuration.UI_MODE_TYPE_CAR,
                app().getSystemService(UiModeManager.class).getCurrentModeType());
        ViewPager pager = launcher.findViewById(R.id.verticalViewPager);
        // The vertical pager opens in the middle: apps are at 0, settings at 2, and navigation
        // goes back to 1.
        assertEquals(1, pager.getCurrentItem());
        click(R.id.imageViewApp);
        assertEquals(0, pager.getCurrentItem());
        click(R.id.imageViewSetting);
        assertEquals(2, pager.getCurrentItem());
        click(R.id.imageViewNavi);
        assertEquals(1, pager.getCurrentItem());

        click(R.id.map_btn);
        // The maps button starts an explicit component, not an implicit intent.
        assertEquals(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"),
                shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void backAsksToExitAndExitFinishesWithBackKeyBroadcast() {
        // Back only asks for confirmation; the activity keeps running until the dialog is
        // confirmed.
        launcher.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        // The positive button confirms; the looper runs so the finish and the broadcast happen
        // before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(launcher.isFinishing());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.garmin.intent.user_press_back_key".equals(i.getAction())));
    }

    @Test
    public void packageAddedRefreshesBlockList() {
        // Started before the install so the list read next is the one it has cached.
        core.startBlockChecker();
        String car = "com.example.carlauncher";
        assertFalse(blocks(car));

        LinkTestHost.installActivity(car + "/.Home", Intent.ACTION_MAIN, Intent.CATEGORY_CAR_DOCK,
                Intent.CATEGORY_CAR_MODE);
        // Installing alone does not change the list; it stays cached until a broadcast arrives.
        assertFalse("cached until refreshed", blocks(car));

        // The broadcast carries a "package:" URI; the looper then runs the receiver, which
        // rebuilds the list.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + car)));
        idle();
        assertTrue(blocks(car));
    }

    @Test
    public void packageChangeBeforeTheServiceConnectsLeavesTheLauncherRunning() {
        // Binding fails, so the service never connects and the broadcast reaches a launcher with
        // no core service.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), GarminUsbLinkCoreService.class));
        LauncherActivity unbound = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        idle();
        assertFalse(unbound.isFinishing());
    }

    private static boolean blocks(String packageName) {
        List<?> list = AppUtils.getBlockAppList(false);
        return list.stream().anyMatch(r -> ((ResolveInfo) r).activityInfo.packageName.equals(packageName));
    }
}
