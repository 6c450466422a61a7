/*
 * Robolectric tests for the launcher's app pages. Each test saves page 0's app list in
 * LauncherConfig, starts LauncherActivity, then drives the grid with clicks, long clicks, window
 * touches and drag events. It then checks both the saved list and what the grid shows. setUp
 * installs two launcher activities, and the one that also declares car-dock and car-mode
 * categories is treated as blocked. Every action is followed by running the main looper, so loads,
 * results and resets posted by the launcher have landed before anything is asserted.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsPageTest {
    /**
     * Flattened "package/class" component with only the MAIN and LAUNCHER categories, so it is the
     * one app the chooser offers and a tap starts it.
     */
    private static final String MAPS = "com.example.maps/com.example.maps.Main";
    /** Another car launcher: blocked */
    private static final String CAR_HOME = "com.example.carhome/com.example.carhome.Main";

    /**
     * Kept so a test can pause and resume the running launcher to make it reload its pages.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        // Comes before the installs below so they are made after the reset rather than cleared by
        // it.
        LinkTestHost.resetAppState();
        // AppLoadTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LinkTestHost.installActivity(MAPS, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The car-dock and car-mode categories are what make this app blocked: the chooser leaves
        // it out and a tap on it shows the forbidden dialog.
        LinkTestHost.installActivity(CAR_HOME, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER,
                Intent.CATEGORY_CAR_DOCK, Intent.CATEGORY_CAR_MODE);
    }

    /**
     * Runs every main-looper task due now without moving the clock, so work posted by the last
     * action finishes before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher as the app does, with page 0 holding apps, and returns page 0's grid. */
    private DraggableGridView startLauncher(List<String> page0) {
        // Saved before the activity is built so its first load reads this list; the string "null"
        // marks a blank slot.
        LauncherConfig.getInstance().savePageApps(page0, 0);
        GarminUsbLinkServerApp.isFirstRun = true;
        LinkTestHost.bindCoreService();
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        // Delivers the app-load result posted to the main looper, so the grid is filled when it is
        // returned.
        idle();
        return (DraggableGridView) page(R.id.apps_viewpager, 0).findViewById(R.id.gridview);
    }

    /**
     * Works for both the main and the edit pager by reaching the fragment the AppsPagerAdapter
     * holds at that position.
     */
    private View page(int pagerId, int position) {
        ViewPager pager = launcher.findViewById(pagerId);
        return ((AppsPagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    /** The next activity the launcher started of the given class, or null. */
    private Intent nextStarted(String className) {
        // Each getNextStartedActivity call removes one intent from the queue, so intents of other
        // classes are thrown away and a later call will not see them again.
        for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null;
                i = shadowOf(app()).getNextStartedActivity()) {
            // Intents without an explicit component cannot match a class name and are skipped.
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
            // Events go straight to the delete area, so (10, 10) is in its own coordinates; the
            // final result argument is true only for ACTION_DROP.
            deleteArea.dispatchDragEvent(DragEvent.obtain(action, 10, 10, 0, 0, 0, null, null, null,
                    null, null, action == DragEvent.ACTION_DROP));
        }
        idle();
    }

    /** A finger held on the window at (x, y) from the view's top left for the given time. */
    private void touch(View view, int x, int y, long holdMillis) {
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the decor view; for a view at
        // (100, 40), x = 24 becomes 124.
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        View window = launcher.getWindow().getDecorView();
        // Sending through the decor view lets the whole hierarchy route and intercept the touch as
        // a real finger would.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Moving the clock by the hold time lets a long-press callback posted on ACTION_DOWN fire;
        // a hold of 0 makes a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle();
    }

    /** Runs the main pages' smooth scroll to its end; it moves only as the window is drawn. */
    private void settle() {
        View window = launcher.getWindow().getDecorView();
        // An off-screen bitmap the size of the window, so drawing runs the same scroll computation
        // as on screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Each frame first moves the clock one second, then draws, so the scroll reads an elapsed
        // time past its end.
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            window.draw(canvas);
        }
    }

    @Test
    public void blankSlotOpensChooserAndSavesThePick() {
        // A page with one blank slot only.
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList("null")));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent request = nextStarted(AppChooserActivity.class.getName());

        // The chooser is built with the request intent so it can return its result for that
        // request.
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, request).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // CAR_HOME is installed as a launcher but is blocked, so only MAPS is listed.
        assertEquals("blocked apps are not offered", 1, list.getCount());
        assertEquals("com.example.maps", ((ResolveInfo) list.getItemAtPosition(0)).activityInfo.packageName);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric does not route results between activities, so the chooser's result code and
        // intent are handed to the launcher by hand.
        shadowOf(launcher).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();

        // The pick fills the blank slot and a new "null" is appended: ["null"] becomes [MAPS,
        // "null"], and the grid grows to 2 items.
        assertEquals(Arrays.asList(MAPS, "null"), LauncherConfig.getInstance().getPageApps(0));
        assertEquals(2, grid.getCount());
        assertEquals(MAPS, ((AppItem) grid.getItemAtPosition(0)).componentName);
    }

    @Test
    public void appDraggedOntoDeleteAreaIsRemovedFromFullPage() {
        // Eight entries fill the page; position 0 holds the blocked app, which can still be
        // dragged off the page.
        List<String> full = new ArrayList<>(Collections.nCopies(8, MAPS));
        full.set(0, CAR_HOME);
        DraggableGridView grid = startLauncher(full);
        // The long-click listener is called directly to start dragging position 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        dragOntoDeleteArea(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);

        // Removing position 0 moves the seven MAPS entries up and a "null" fills the end, so the
        // page keeps 8 entries.
        List<String> expected = new ArrayList<>(Collections.nCopies(7, MAPS));
        expected.add("null");
        assertEquals(expected, LauncherConfig.getInstance().getPageApps(0));
        assertEquals("null", ((AppItem) grid.getItemAtPosition(7)).componentName);
        // The child hidden for the drag is shown again once the drag has ended.
        assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
    }

    @Test
    public void tapLaunchesAppAndBlockedAppShowsForbiddenDialog() {
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList(MAPS, CAR_HOME, "null")));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(ComponentName.unflattenFromString(MAPS),
                nextStarted("com.example.maps.Main").getComponent());

        // The blocked app is in the grid but a tap does not start it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(nextStarted("com.example.carhome.Main"));
        assertEquals(app().getString(R.string.warning_message_launch_forbidden_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uninstalledAppDropsOutOfTheGridOnResume() {
        String notes = "com.example.notes/com.example.notes.Main";
        LinkTestHost.installActivity(notes, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        String gone = "com.example.gone/com.example.gone.Main";
        // The "gone" component is never installed, so it is dropped at the first load: [gone,
        // notes, MAPS, null] becomes [notes, MAPS, null].
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList(gone, notes, MAPS, "null")));
        assertEquals(Arrays.asList(notes, MAPS, "null"), LauncherConfig.getInstance().getPageApps(0));
        assertEquals(3, grid.getCount());
        shadowOf(app().getPackageManager()).removePackage("com.example.notes");
        // Pause and resume make the launcher check the saved list again, which drops the removed
        // package.
        controller.pause().resume();
        idle();

        assertEquals(Arrays.asList(MAPS, "null"), LauncherConfig.getInstance().getPageApps(0));
        assertEquals(2, grid.getCount());
        assertEquals(MAPS, ((AppItem) grid.getItemAtPosition(0)).componentName);
    }

    @Test
    public void editModeAddsPageAndPageDraggedOntoDeleteAreaIsRemoved() {
        // Page 2 is marked with MAPS so it can be recognised after removing page 1 shifts it to
        // position 1.
        LauncherConfig.getInstance().savePageApps(new ArrayList<>(Arrays.asList(MAPS, "null")), 2);
        startLauncher(new ArrayList<>(Arrays.asList("null")));
        // A long click on the main pages' layout enters edit mode.
        launcher.findViewById(R.id.apps_relative_layout).performLongClick();
        ViewPager editPager = launcher.findViewById(R.id.apps_viewpager_edit);
        // Position 4 is the last of the five default pages "0" to "4".
        editPager.setCurrentItem(4);
        // With pages 0 to 4 all taken, the new page gets index 5 and is appended, and the edit
        // pager moves to it.
        launcher.findViewById(R.id.add_view).performClick();
        idle();
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), LauncherConfig.getInstance().getPageSequence());
        assertEquals(5, editPager.getCurrentItem());

        // A long press on page 1 starts its drag; afterwards position 1 shows page 2.
        editPager.setCurrentItem(1);
        idle();
        // The edit pager's page at position 1 holds page "1".
        View grid = page(R.id.apps_viewpager_edit, 1).findViewById(R.id.gridview);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, in the grid's own coordinates; the finger stays down while the
        // clock passes the long-press timeout.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        // No DRAG_ENDED is sent: the drop alone removes the page.
        dragOntoDeleteArea(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP);

        assertEquals(Arrays.asList("0", "2", "3", "4", "5"), LauncherConfig.getInstance().getPageSequence());
        // Five pages are left after removing page "1" from the six.
        assertEquals(5, editPager.getAdapter().getCount());
        // Both pagers must show page 2's MAPS entry at position 1, so both adapters were
        // refreshed.
        for (int pager : new int[] {R.id.apps_viewpager, R.id.apps_viewpager_edit}) {
            DraggableGridView shown = page(pager, 1).findViewById(R.id.gridview);
            assertEquals(MAPS, ((AppItem) shown.getItemAtPosition(0)).componentName);
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void editModeIsEnteredAndLeftByTouch() {
        // A one-page sequence, so adding a page gives the short result ["0", "1"].
        LauncherConfig.getInstance().savePageSequence(new ArrayList<>(Arrays.asList("0")));
        DraggableGridView grid = startLauncher(new ArrayList<>(Arrays.asList(MAPS, "null")));
        launcher.findViewById(R.id.imageViewApp).performClick();
        // The apps page must have finished scrolling into view before window coordinates are read.
        settle();
        View edit = launcher.findViewById(R.id.apps_relative_layout_edit);
        // Twice the timeout makes sure the hold outlasts the long-press delay.
        int longPress = ViewConfiguration.getLongPressTimeout() * 2;

        // A long press on an app drags it and leaves the pages as they are.
        View app = grid.getChildAt(0);
        touch(app, app.getWidth() / 2, app.getHeight() / 2, longPress);
        // The drag ends without a drop, so the app stays and edit mode is not entered.
        dragOntoDeleteArea(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED);
        assertEquals(View.INVISIBLE, edit.getVisibility());

        View blank = grid.getChildAt(1);
        // A long press on a blank slot, unlike one on an app, enters edit mode.
        touch(blank, blank.getWidth() / 2, blank.getHeight() / 2, longPress);
        assertEquals(View.VISIBLE, edit.getVisibility());

        // A tap on the edited page or on the add button keeps edit mode, a tap beside it leaves.
        touch(edit, edit.getWidth() / 2, edit.getHeight() / 2, 0);
        // (24, 24) lies inside the add button; the tap adds page "1" without leaving edit mode.
        touch(launcher.findViewById(R.id.add_view), 24, 24, 0);
        assertEquals(Arrays.asList("0", "1"), LauncherConfig.getInstance().getPageSequence());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // This is the same layout as the centre tap above but at x = 10, near its left edge, and
        // that counts as beside the edited page.
        touch(edit, 10, edit.getHeight() / 2, 0);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.apps_relative_layout).getVisibility());
        assertEquals(View.INVISIBLE, edit.getVisibility());
    }
}
