package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent.DraggableGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsPageTest {
    private static final String MAPS = "com.example.maps/com.example.maps.Main";
    /** Another car launcher: blocked */
    private static final String CAR_HOME = "com.example.carhome/com.example.carhome.Main";

    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        // AppLoadTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LinkTestHost.installActivity(MAPS, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        LinkTestHost.installActivity(CAR_HOME, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER,
                Intent.CATEGORY_CAR_DOCK, Intent.CATEGORY_CAR_MODE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher as the app does, with page 0 holding apps, and returns page 0's grid. */
    private DraggableGridView startLauncher(List<String> page0) {
        LauncherConfig.getInstance().savePageApps(page0, 0);
        GarminUsbLinkServerApp.isFirstRun = true;
        LinkTestHost.bindCoreService();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return (DraggableGridView) page(R.id.apps_viewpager, 0).findViewById(R.id.gridview);
    }

    private View page(int pagerId, int position) {
        ViewPager pager = launcher.findViewById(pagerId);
        return ((AppsPagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    /** The next activity the launcher started of the given class, or null. */
    private Intent nextStarted(String className) {
        for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null;
                i = shadowOf(app()).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                return i;
            }
        }
        return null;
    }

    /** Delivers the drag events to the delete area as the window does. */
    private void dragOntoDeleteArea(int... actions) {
        View deleteArea = launcher.findViewById(R.id.function_apps_delete_layout);
        for (int action : actions) {
            deleteArea.dispatchDragEvent(DragEvent.obtain(action, 10, 10, 0, 0, 0, null, null, null,
                    null, null, action == DragEvent.ACTION_DROP));
        }
        idle();
    }

    @Test
    public void blankSlotOpensChooserAndSavesThePick() {
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList("null")));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent request = nextStarted(AppChooserActivity.class.getName());

        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, request).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("blocked apps are not offered", 1, list.getCount());
        assertEquals("com.example.maps", ((ResolveInfo) list.getItemAtPosition(0)).activityInfo.packageName);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(launcher).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();

        assertEquals(Arrays.asList(MAPS, "null"), LauncherConfig.getInstance().getPageApps(0));
        assertEquals(2, grid.getCount());
        assertEquals(MAPS, ((AppItem) grid.getItemAtPosition(0)).componentName);
    }

    @Test
    public void appDraggedOntoDeleteAreaIsRemovedFromFullPage() {
        List<String> full = new ArrayList<>(Collections.nCopies(8, MAPS));
        full.set(0, CAR_HOME);
        DraggableGridView grid = startLauncher(full);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        dragOntoDeleteArea(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);

        List<String> expected = new ArrayList<>(Collections.nCopies(7, MAPS));
        expected.add("null");
        assertEquals(expected, LauncherConfig.getInstance().getPageApps(0));
        assertEquals("null", ((AppItem) grid.getItemAtPosition(7)).componentName);
        assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
    }

    @Test
    public void tapLaunchesAppAndBlockedAppShowsForbiddenDialog() {
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList(MAPS, CAR_HOME, "null")));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(ComponentName.unflattenFromString(MAPS),
                nextStarted("com.example.maps.Main").getComponent());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(nextStarted("com.example.carhome.Main"));
        assertEquals(app().getString(R.string.warning_message_launch_forbidden_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void editModeAddsPageAndPageDraggedOntoDeleteAreaIsRemoved() {
        startLauncher(new ArrayList<>(Arrays.asList("null")));
        launcher.findViewById(R.id.apps_relative_layout).performLongClick();
        ViewPager editPager = launcher.findViewById(R.id.apps_viewpager_edit);
        editPager.setCurrentItem(4);
        launcher.findViewById(R.id.add_view).performClick();
        idle();
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), LauncherConfig.getInstance().getPageSequence());
        assertEquals(5, editPager.getCurrentItem());

        // A long press on the new page starts its drag.
        View grid = page(R.id.apps_viewpager_edit, 5).findViewById(R.id.gridview);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        dragOntoDeleteArea(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP);

        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), LauncherConfig.getInstance().getPageSequence());
        assertEquals(5, editPager.getAdapter().getCount());

        // A tap outside the pages leaves edit mode.
        launcher.findViewById(R.id.apps_relative_layout_edit).performClick();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.apps_relative_layout).getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.apps_relative_layout_edit).getVisibility());
    }
}
