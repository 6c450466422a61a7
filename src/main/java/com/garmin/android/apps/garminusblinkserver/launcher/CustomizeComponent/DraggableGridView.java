/*
 * Lets the launcher page's grid drag one app onto a shared delete area. startDrag records the
 * position and whether the page was full, points the delete area's drag events at this grid's
 * listener, and hides the item. The host reacts to those events by calling dropItem, which edits
 * the page's shared app list, saves it and reloads it. endDrag or cancelDrag then shows the item
 * again and resets the drag state. The state is kept per drag, so these calls are expected in that
 * order.
 */
package com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.launcher.AppLoadTask;
import com.garmin.android.apps.garminusblinkserver.launcher.AppsAdapter;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherConfig;

import java.util.List;

/**
 * App grid whose apps can be dragged onto a delete area. The drag events seen on the delete area
 * go to the OnDropListener; on a drop the host calls dropItem, and on the end of the drag endDrag.
 */
public class DraggableGridView extends GridView {

    private static final String TAG = DraggableGridView.class.getSimpleName();

    /**
     * Receives the DragEvent actions seen on the delete area.
     */
    public interface OnDropListener {
        /**
         * Receives every action, including the start, enter, exit, drop and end of the drag.
         */
        void onDragAction(int action);
    }

    private View deleteArea;
    private OnDropListener dropListener;

    /** Position of the dragged app, -1 while no drag is on */
    private int dragPosition = -1;
    /** If the page was full (8 apps) when the drag started */
    private boolean listFull;
    /** The dragged item's view, hidden while it is dragged */
    private View dragView;

    /**
     * Hands every drag event on the delete area to the drop listener. Returning true for
     * ACTION_DRAG_STARTED keeps the later events coming.
     */
    private final OnDragListener deleteAreaListener = new OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (dropListener != null) {
                dropListener.onDragAction(event.getAction());
            }
            // Returning true even without a listener keeps the area taking part in the drag.
            return true;
        }
    };

    public DraggableGridView(Context context) {
        super(context);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Remembers the delete area. Its drag listener is installed when a drag starts: every page's
     * grid and the page editing share that view, and a page's grid is created again whenever the
     * pages change.
     */
    public void setDeleteArea(View deleteArea) {
        this.deleteArea = deleteArea;
    }

    public void setOnDropListener(OnDropListener listener) {
        this.dropListener = listener;
    }

    /**
     * Starts dragging the app at position and hides its view.
     *
     * @param position The position of the app in this page
     * @param listFull If the page is full, so a blank slot is added when the app is removed
     */
    public void startDrag(int position, boolean listFull) {
        GarminUsbLinkServerApp.logInfo(TAG, "startDrag position: " + position + " full: " + listFull);
        this.dragPosition = position;
        this.listFull = listFull;

        // Set again on each drag, replacing the listener of any other page's grid, so events reach
        // the grid that started the drag.
        deleteArea.setOnDragListener(deleteAreaListener);

        // getChildAt counts from the first visible row: position 5 with first visible 4 gives
        // child 1.
        dragView = getChildAt(position - getFirstVisiblePosition());
        // The shadow is drawn from the view during this call, so hiding it afterwards still leaves
        // a visible shadow.
        dragView.startDragAndDrop(ClipData.newPlainText("", ""), new DragShadowBuilder(dragView),
                null, 0);
        dragView.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the dropped app from the page, saves the page and reloads the grid.
     *
     * @param pageNum The page number the list is saved under
     * @param position The position of the dropped app
     */
    public void dropItem(int pageNum, int position) {
        AppsAdapter adapter = (AppsAdapter) getAdapter();
        // This is the page's shared list, so the removal below also changes what the fragment
        // holds.
        List<String> appList = adapter.getAppList();
        GarminUsbLinkServerApp.logInfo(TAG, "dropItem page: " + pageNum + " app: " + appList.get(position));

        // Removes by index. On a full page of 8, dropping position 2 leaves 7, and the added
        // "null" restores 8 with the blank slot last.
        appList.remove(position);
        // A full page had no blank slot, so the freed slot becomes one.
        if (listFull) {
            appList.add("null");
        }

        // The list is saved before the reload, so the stored page already holds the change.
        LauncherConfig.getInstance().savePageApps(appList, pageNum);
        new AppLoadTask(appList, adapter).execute();
    }

    /**
     * Ends the drag: the hidden item is shown again and the drag state is cleared.
     *
     * @param pageNum The page this grid shows
     */
    public void endDrag(int pageNum) {
        GarminUsbLinkServerApp.logInfo(TAG, "endDrag page: " + pageNum + " position: " + dragPosition);
        // Only the view and state are restored here; the drag itself has already ended.
        clearDrag();
    }

    /** Cancels a drag in progress, if any. */
    public void cancelDrag() {
        if (dragView != null) {
            GarminUsbLinkServerApp.logInfo(TAG, "cancelDrag position: " + dragPosition);
            // Needed when the drag is still active, for example when the grid must stop before a
            // drop.
            dragView.cancelDragAndDrop();
        }
        clearDrag();
    }

    /**
     * Shared by endDrag and cancelDrag, so the state is fully reset whichever ends the drag.
     */
    private void clearDrag() {
        if (dragView != null) {
            dragView.setVisibility(View.VISIBLE);
        }
        dragView = null;
        dragPosition = -1;
        listFull = false;
    }
}
