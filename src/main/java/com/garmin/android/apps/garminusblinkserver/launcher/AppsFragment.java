package com.garmin.android.apps.garminusblinkserver.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent.DraggableGridView;

import shared.core.app.context.util.AppContextProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One page of the app launcher grid. Each page holds up to 8 slots, and the string "null" marks a
 * blank slot that opens the app chooser.
 */
public class AppsFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        SafetyModeController.SafetyModeObserver {

    private final static String TAG = AppsFragment.class.getSimpleName();

    /** The SafetyModeController for notification */
    private SafetyModeController mSafetyMode = SafetyModeController.getInstance();

    private LauncherConfig mAppStorage;
    private List<String> mAppList;
    /** The position of the app slot in current page. */
    private int mUserClickIndex;
    /** Current page number */
    private int mPageNum;
    /** If it is editing view */
    private boolean mIsEditView;

    private AppsAdapter mAdapter;
    private AppPagerChangeListener mPagerChangeListener;
    private LongPressListener mLongPressListener;
    private AppsReorderListener mReorderListener;
    private DraggableGridView mGridView;

    private final Handler mHandler = new Handler();

    private AlertDialog mDialog;

    /**
     * Runnable used to notify the long press listener
     */
    private Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            GarminUsbLinkServerApp.logInfo(TAG, "Long press!");
            mLongPressListener.onLongPress();
        }
    };

    /**
     * Interface implemented by the host to be notified when applications have been
     * "reordered"
     */
    public interface AppsReorderListener {
        void onAppsReordered();
    }

    /**
     * Interface implemented by the host to be notified when the grid is "long pressed"
     */
    public interface LongPressListener {
        void onLongPress();
    }

    /**
     * Locks or unlocks paging between the app pages
     */
    public interface AppPagerChangeListener {
        void setPagingLocked(boolean pagingLocked);
    }

    /**
     * Handler that is invoked when an application is long-pressed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
            long id) {

        // While safety mode is on, long presses start no drag and only show the toast.
        if (mSafetyMode.getSafetyModeState()) {
            mSafetyMode.showSafetyToast();
            return false;
        }

        // Long click on blank space, do nothing.
        if (mAppList.get(position).equals("null")) {
            return false;
        }

        // Vibrate phone to give user feedback
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        // Paging stays locked until ACTION_DRAG_ENDED unlocks it in the drop listener.
        mGridView.startDrag(position, isAppListFull());
        mPagerChangeListener.setPagingLocked(true);

        // Remembered so ACTION_DROP can tell the grid which slot is being dragged.
        mUserClickIndex = position;

        return true;
    }

    /**
     * Handler that is invoked when an application is clicked - launch it, or show the app
     * chooser for a blank slot
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mSafetyMode.getSafetyModeState()) { // In safety mode
            mSafetyMode.showSafetyToast();
        } else {
            onAppSlotClicked(position);
        }
    }

    /** If the list was full */
    private boolean isAppListFull() {
        int size = mAppList.size();
        // Full means 8 entries with a real app in the last one. 8 entries ending in "null" still
        // count as not full.
        return ((size == 8) && (!mAppList.get(size - 1).equals("null")));
    }

    /** Starts the App Selection activity */
    private void launchAppChooser() {
        Intent chooseAppIntent = new Intent();
        chooseAppIntent.setClass(getActivity(), AppChooserActivity.class);
        // Request code 1 must match the check in onActivityResult below.
        startActivityForResult(chooseAppIntent, 1);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_from_right);
    }

    /** When user clicked on an app icon with/without app.
     * @param position The position of the app clicked on
     */
    private void onAppSlotClicked(int position) {
        /** Remember which app slot in current page is clicked on */
        mUserClickIndex = position;

        if (mAppList.get(position).equals("null")) {
            launchAppChooser();
        } else {
            launchApp(position);
        }
    }

    /** Creates a new fragment for the given page
     * @param pageNum this page number
     * @param isEditView if it is editing view
     */
    public static AppsFragment newInstance(int pageNum, boolean isEditView) {
        AppsFragment fragment = new AppsFragment();

        Bundle args = new Bundle();
        args.putInt("num", pageNum);
        args.putBoolean("isEditView", isEditView);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A selection is saved only for request 1, a result code other than 100 and non-null data.
        if (requestCode == 1) {
            if (resultCode != 100) {
                if (data != null) {
                    saveSelectedApp(data.getStringExtra("APP_PACKAGE_NAME"));
                }
            }
        }
    }

    /** Update current app list and save it to LauncherConfig */
    private void saveSelectedApp(String packageName) {
        // Replaces the blank slot that opened the chooser. A new blank is appended only below
        // index 7: picking slot 6 gives 8 entries with the last blank, while picking slot 7 gives
        // 8 apps and no blank.
        mAppList.set(mUserClickIndex, packageName);
        if (mUserClickIndex < 7) {
            mAppList.add("null");
        }
        mAdapter.notifyDataSetChanged();

        // Refresh app list
        new AppLoadTask(mAppList, mAdapter).execute();

        // Save to config
        mAppStorage.savePageApps(mAppList, mPageNum);

        // Notify that the apps changed
        this.mReorderListener.onAppsReordered();
    }

    /** Show a warning dialog for forbidden apps */
    private void showForbiddenAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContextProvider.getAppContext());
        builder.
                setTitle(R.string.observer_dialog_title).
                setMessage(getString(R.string.warning_message_launch_forbidden_app)).
                setCancelable(false).
                setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });

        mDialog = builder.create();
        if (mDialog.getWindow() != null && Settings.canDrawOverlays(getContext())) {
            // From API 26 only TYPE_APPLICATION_OVERLAY may be used for windows over other apps.
            // Either type needs the draw-over-other-apps permission; without it the dialog stays a
            // window of this screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        mDialog.show();
    }

    /**
     * Start application at slot "position" - intent launches the main activity of target app.
     */
    private void launchApp(int position) {
        // Blocked apps are refused before any launch intent is built.
        if (isBlockedApp(mAppList.get(position))) {
            // Show warning dialog for not supported apps.
            showForbiddenAppDialog();
            return;
        }

        // Package name & activity name of target application
        ComponentName app = ComponentName.unflattenFromString(mAppList.get(position));
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
        // The target activity starts in its own task, and that task is reset if it already exists.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.setPackage(app.getPackageName());
        startActivity(launchIntent);
    }

    /**
     * Check if all apps in list are still installed, remove them from the list if not
     *
     * @param appList is current app list
     * @return the edited app list
     */
    private List removeUninstalledApps(List<String> appList) {

        GarminUsbLinkServerApp.logInfo(TAG, "appList: " + appList);
        Intent queryIntent = new Intent();

        // A page holding only the blank slot is returned unchanged and is not saved again.
        if (appList.size() == 1 && appList.get(0).equals("null")) {
            return appList;
        }

        boolean hasBlankSlot = false;
        // Removal goes through the iterator so entries can be dropped while looping. appList must
        // therefore be mutable.
        for (Iterator<String> iterator = appList.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();

            if (name.equals("null")) {
                hasBlankSlot = true;
                continue;
            }
            GarminUsbLinkServerApp.logInfo(TAG, "name: " + name);
            ComponentName app = ComponentName.unflattenFromString(name);
            queryIntent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));

            queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ResolveInfo resInfo = AppContextProvider.getAppContext().getPackageManager().resolveActivity(queryIntent, 0);

            // No such activity installed?
            if (resInfo == null) {
                iterator.remove();
            }
        }

        // Add a blank slot at the end of list
        // unless it is full or already has blank slot.
        if (appList.size() < 8 && !hasBlankSlot) {
            appList.add("null");
        }

        GarminUsbLinkServerApp.logInfo(TAG, "list after check: " + appList);

        // Commit changes into LauncherConfig
        mAppStorage.savePageApps(appList, mPageNum);

        // Refresh apps here: the grid reloads its slots from the pruned list.
        new AppLoadTask(appList, mAdapter).execute();

        return appList;
    }

    /** Changes / fixes blocking state of all apps based on safety mode */
    private void syncSafetyModeState() {
        boolean inSafetyMode = mSafetyMode.getSafetyModeState();
        boolean appsInSafetyMode = mAdapter.isSafetyMode();

        GarminUsbLinkServerApp.logInfo(TAG, "checkIfInSafetyMode safety: " + inSafetyMode +
                                        " apps: " + appsInSafetyMode);

        // The adapter is touched only when its state differs from the controller's.
        if (inSafetyMode != appsInSafetyMode) {
            mAdapter.setSafetyMode(inSafetyMode);
        }
    }

    /** Check if current app is blocked by now */
    private boolean isBlockedApp(String appComponentName) {
        GarminUsbLinkServerApp.logInfo(TAG, "appComponentName: " + appComponentName);

        ComponentName app = ComponentName.unflattenFromString(appComponentName);
        List<ResolveInfo> apps = AppUtils.getBlockAppList(false);

        // Matching is by package only, so every activity of a blocked package is refused.
        for (ResolveInfo info : apps) {
            String packageName = info.activityInfo.packageName;
            if (app.getPackageName().equals(packageName)) {
                GarminUsbLinkServerApp.logInfo(TAG, "AppsFragment this is block app, hide it!!");
                return true;
            }
        }

        // Apps blocked only on specific device models
        HashMap<String, String> specialHideApps = AppUtils.getCameraActivityMap();
        for (String phone : specialHideApps.keySet()) {
            ComponentName specialApp = ComponentName.unflattenFromString(specialHideApps.get(phone));
            if (app.getPackageName().equals(specialApp.getPackageName())
                    && Build.MODEL.equals(phone)) {
                GarminUsbLinkServerApp.logInfo(TAG, "AppsFragment this is special block app, show warning!!");
                return true;
            }
        }

        GarminUsbLinkServerApp.logInfo(TAG, "AppsFragment not block app");
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement all three listener interfaces, or attaching fails with
            // ClassCastException.
            mPagerChangeListener = (AppPagerChangeListener) context;
            mLongPressListener = (LongPressListener) context;
            mReorderListener = (AppsReorderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement AppPagerChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment falls back to page 1 in non-edit mode.
        mPageNum = getArguments() != null ? getArguments().getInt("num") : 1;
        mIsEditView = getArguments() != null ? getArguments().getBoolean("isEditView") : false;

        GarminUsbLinkServerApp.logInfo(TAG, "mPageNum: " + mPageNum + " isEditView " + mIsEditView);

        mAppStorage = LauncherConfig.getInstance();
        mAppList = mAppStorage.getPageApps(mPageNum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apps_layout, container, false);
        if (mIsEditView) {
            v.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.bg_apps_item_dprs));
        }
        return v;
    }

    @Override
    public void onDestroy() {
        GarminUsbLinkServerApp.logInfo(TAG, "AppsFargment onDestroy");

        super.onDestroy();
    }

    /**
     * SafetyModeObserver interface implementation
     * Called when safety mode is entered;
     */
    @Override
    public void onSafetyModeEnabled() {
        GarminUsbLinkServerApp.logInfo(TAG, "AppsFragment enterSafetyMode");

        // Any drag in progress is cancelled before the apps switch to blocked.
        mGridView.cancelDrag();

        mAdapter.setSafetyMode(true);

        mSafetyMode.showSafetyToast();
    }

    @Override
    public void onDestroyView() {
        GarminUsbLinkServerApp.logInfo(TAG, "AppsFargment onDestroyView");
        super.onDestroyView();

        // Pairs with registerObserver in onViewCreated, so the controller stops calling a fragment whose grid
        // is gone.
        mSafetyMode.unregisterObserver(this);
    }

    /**
     * SafetyModeObserver interface implementation
     * Called when safety mode is left;
     */
    @Override
    public void onSafetyModeDisabled() {
        GarminUsbLinkServerApp.logInfo(TAG, "AppsFragment exitSafetyMode");
        mAdapter.setSafetyMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drop apps that are no longer installed
        removeUninstalledApps(mAppList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GarminUsbLinkServerApp.logInfo(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with an empty list. AppLoadTask fills it asynchronously from
        // mAppList, read again here because the pager rebuilds views of fragments whose page
        // another fragment has saved since.
        mAppList = mAppStorage.getPageApps(mPageNum);
        mAdapter = new AppsAdapter(new ArrayList<>(), mAppList);
        new AppLoadTask(mAppList, mAdapter).execute();
        if(getView() != null){
            mGridView = (DraggableGridView) getView().findViewById(R.id.gridview);
            mGridView.setAdapter(mAdapter);

            mSafetyMode.registerObserver(this);

            if (mIsEditView) {
                // The edit view shows the grid at 80% and handles no item clicks. Only a long
                // press anywhere on the grid is reported.
                mGridView.setScaleX(0.8f);
                mGridView.setScaleY(0.8f);

                mGridView.setOnTouchListener(new View.OnTouchListener() {
                    private float downX;
                    private float downY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = event.getX();
                            downY = event.getY();

                            mHandler.postDelayed(mLongPressRunnable,
                                    ViewConfiguration.getLongPressTimeout());

                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Moving more than 20 px in total (x distance plus y distance) cancels
                            // the pending long press.
                            if ((Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY)) > 20) {
                                mHandler.removeCallbacks(mLongPressRunnable);
                            }
                        } else {
                            mHandler.removeCallbacks(mLongPressRunnable);
                        }
                        // Returning false leaves the events to the grid's own handling.
                        return false;
                    }
                });
            } else {
                mGridView.setOnItemClickListener(this);
                mGridView.setOnItemLongClickListener(this);
                // Ensure blocking state is correct initially
                syncSafetyModeState();
                mGridView.setDeleteArea(getActivity().findViewById(R.id.function_apps_delete_layout));
                mGridView.setOnDropListener(new DraggableGridView.OnDropListener() {

                    @Override
                    public void onDragAction(int action) {
                        ImageButton imageButton = getActivity().findViewById(R.id.imageViewDelete);
                        switch (action) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_DRAG_STARTED");
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_DRAG_ENDED");
                                // Undoes the paging lock set in onItemLongClick, whether or not
                                // the item was dropped.
                                mPagerChangeListener.setPagingLocked(false);
                                mGridView.endDrag(mPageNum);
                                imageButton.setPressed(false);
                                mGridView.invalidate();
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_DRAG_ENTERED");
                                imageButton.setPressed(true);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_DRAG_EXITED");
                                imageButton.setPressed(false);
                                break;
                            case DragEvent.ACTION_DROP:
                                GarminUsbLinkServerApp.logInfo(TAG, "ACTION_DRAG_DROP");
                                GarminUsbLinkServerApp.logInfo(TAG, "mUserClickIndex: " + mUserClickIndex);
                                // Uses the slot recorded at long press, because no position
                                // arrives with the drop.
                                mGridView.dropItem(mPageNum, mUserClickIndex);
                                mReorderListener.onAppsReordered();
                                break;
                        }
                    }
                });
            }
        }
    }

}
