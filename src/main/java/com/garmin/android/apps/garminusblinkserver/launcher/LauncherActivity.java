/*
 * Hosts a three-page vertical pager (apps, navigation, settings) whose three function buttons
 * select and mirror the current page. onCreate binds the core service; onServiceConnected either
 * requests screen-capture permission, whose result arrives in onActivityResult and is handed to
 * the service, or issues a session request at once, and either path can start the tutorial on
 * first launch. Safety-mode callbacks become handler messages 1 and 0 that reactivate the buttons,
 * leave apps edit mode and grey out the settings page's tutorial and about entries. In apps edit
 * mode, the focused edit page can be dragged onto the delete layout, which removes it from
 * LauncherConfig and from both apps pager adapters. Receivers and the safety observer are
 * registered in onResume and released in onDestroy.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.launcher.CustomizeComponent.CusVerticalViewPager;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import shared.core.app.context.util.AppContextProvider;

/**
 * Launcher activity with the apps, navigation and settings pages.
 */
public class LauncherActivity extends AppCompatActivity implements AppsFragment.AppPagerChangeListener,
        AppsFragment.AppsReorderListener,  AppsFragment.LongPressListener, LauncherFragment.AppsPageStateChangeListener, SafetyModeController.SafetyModeObserver {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Obtained only in onServiceConnected when the service has no projection yet; both permission
     * requests call createScreenCaptureIntent on it.
     */
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Null until onServiceConnected; startTutorial, onActivityResult and the package receiver
     * depend on it.
     */
    private GarminUsbLinkCoreService coreService;

    /**
     * True between onServiceConnected and onServiceDisconnected; onActivityResult forwards a
     * capture result only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Makes the capture result apply once: after the first accepted RESULT_OK, later results are
     * ignored.
     */
    private boolean projectionGranted = false;

    /**
     * Created once and reused by every registerPackageReceiver call.
     */
    private PackageChangeReceiver packageReceiver;

    /**
     * Content layout of the edit-pager page in focus; it is the drag source and is excluded from
     * the tap-to-exit area. setEditMode and updateContentLayout refresh it, and it keeps its
     * previous value when the page's view does not exist yet.
     */
    private RelativeLayout contentLayout;

    /**
     * Its count of 3 also bounds the loops over mMainFunctionButtons, so button index and page
     * position must stay aligned.
     */
    private LauncherPagerAdapter pagerAdapter;

    @BindView(R.id.verticalViewPager)
    CusVerticalViewPager mVerticalViewPager;

    /**
     * The id order makes list index equal to page position: 0 apps, 1 navigation, 2 settings.
     */
    @BindViews({R.id.imageViewApp, R.id.imageViewNavi, R.id.imageViewSetting})
    List<ImageButton> mMainFunctionButtons;

    /**
     * Shown normally; swapped with the delete layout while apps are edited.
     */
    @BindView(R.id.function_main_layout)
    LinearLayout mFunctionMainLayout;

    @BindView(R.id.function_apps_delete_layout)
    LinearLayout mFunctionAppsDeleteLayout;

    /**
     * True while the apps edit page is shown; the safety handler, the gesture listener and
     * setCurrentPage all branch on it.
     */
    private boolean editMode = false;
    /**
     * Both are read from their pagers in setEditMode, and both receive the same page list after a
     * page is deleted.
     */
    private AppsPagerAdapter editAdapter, mainAdapter;

    /**
     * The selected button plays the increase animation and the others the decrease one.
     */
    private Animation increaseAnimation, decreaseAnimation;

    private WeakReference<SafetyModeController> safetyModeRef = new WeakReference<>(SafetyModeController.getInstance());

    private CarLaunchReceiver carLaunchReceiver;

    /**
     * Marks one button selected or not and plays the matching scale animation; onPageSelected
     * calls it for every position, so only the new page's button grows.
     */
    private void setButtonSelected(int position, boolean done) {
        mMainFunctionButtons.get(position).setSelected(done);
        mMainFunctionButtons.get(position).startAnimation(done ? increaseAnimation : decreaseAnimation);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                setButtonSelected(i, (i == position));
            }

            // Re-sends the current safety state so the newly shown page is adjusted too; for
            // example, reaching the settings page (2) while safety mode is on greys out tutorial
            // and about.
            if (null != safetyModeRef.get()) {
                safetyHandler.sendEmptyMessage(safetyModeRef.get().getSafetyModeState() ? 1 : 0);
            } else {
                GarminUsbLinkServerApp.logInfo(TAG, "onPageSelected(): ERROR: null mSafetyModeNotifier.");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Message 1 means safety mode on and 0 means off. The handler is created with the activity, so
     * the view work runs on that thread's looper whatever thread the safety callbacks arrive on.
     */
    Handler safetyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int currentPage = mVerticalViewPager.getCurrentItem();
            if (msg.what == 1) {
                // All three function buttons end up activated in both states.
                activateAllButtons();

                switch (currentPage) {
                    case 0:// apps page
                        // Safety mode forces the apps page out of edit mode and tells the user why
                        // with the safety toast.
                        if (editMode) {
                            setEditMode(false);
                            if (null != safetyModeRef.get()) {
                                safetyModeRef.get().showSafetyToast();
                            }
                        }
                        break;
                    case 2:// settings page
                        // The settings page's tutorial and about entries are disabled in safety
                        // mode and re-enabled at message 0.
                        setTutorialAboutActivated(false);
                        break;
                    default:
                        break;
                }
            } else if (msg.what == 0) {
                activateAllButtons();
                if (currentPage == 2) {
                    setTutorialAboutActivated(true);
                }
            }

            mVerticalViewPager.invalidate();
        }
    };

    /**
     * Reads the flag from the private CAR_MODE_PREF store and defaults to true when the key is
     * absent.
     */
    private boolean isFirstLaunch() {
        SharedPreferences preferences = getSharedPreferences("CAR_MODE_PREF", MODE_PRIVATE);
        return preferences.getBoolean("first-time", true);
    }

    /**
     * Package broadcasts carry a package: URI, so the filter needs the "package" data scheme to
     * match them; the same receiver object is reused.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * The gesture detector is built first because dispatchTouchEvent uses it for every touch. The
     * binding callback runs only after onCreate returns, so the views bound below exist by the
     * time onServiceConnected uses the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GarminUsbLinkServerApp.logInfo(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        appsPageGestures = new GestureDetector(this, appsPageGestureListener);

        // Finishes the activity when the application's isFirstRun flag is false.
        if (!GarminUsbLinkServerApp.isFirstRun) {//finish this activity if there is no connection
            GarminUsbLinkServerApp.logInfo(TAG, "onCreate(): no BT connection. call finish().");
            finish();
        }

        // start and bind GarminUsbLinkCoreService service
        if (!serviceBound) {
            Intent GUCoreService = new Intent(this, GarminUsbLinkCoreService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running; the instance
            // arrives in serviceConnection.
            bindService(GUCoreService, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        setContentView(R.layout.launcher_layout);
        ButterKnife.bind(this);

        increaseAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_increaset_scale);
        decreaseAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_decrease_scale);

        pagerAdapter = new LauncherPagerAdapter(getSupportFragmentManager());
        mVerticalViewPager.setAdapter(pagerAdapter);
        // The pager opens on the navigation page. The listener is set only afterwards, so
        // onPageSelected does not fire here, and the button is selected by hand below.
        mVerticalViewPager.setCurrentItem(1);
        mVerticalViewPager.setOnPageChangeListener(pageChangeListener);

        setButtonSelected(1, true);
    }

    /**
     * Show the settings layout with message and button text.
     *
     * @param title      The title for layout
     * @param content    The content for layout
     * @param hasButton  Whether the layout has a button
     * @param buttonText The text for button
     */
    private void showSettingsLayout(String title, String content, boolean hasButton,
                                    String buttonText) {
        // Returns without change when the current layout has no initial-settings view.
        final RelativeLayout layout = findViewById(R.id.initial_setting_layout);
        if (layout == null) {
            GarminUsbLinkServerApp.logInfo(TAG, "showSettingsLayout: null layout. return.");
            return;
        }

        TextView textTitle = layout.findViewById(R.id.initial_setting_title);
        TextView textContent = layout.findViewById(R.id.initial_setting_content);
        Button button = layout.findViewById(R.id.initial_setting_button);
        textTitle.setText(title);
        textContent.setText(content);
        layout.setVisibility(View.VISIBLE);

        if (hasButton) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = ((Button)v).getText().toString();
                    // Only the capture-permission prompt re-issues the permission request, with
                    // request code 1 so the result reaches the same onActivityResult branch; any
                    // click hides the layout.
                    if (title.equals(getString(R.string.allow_capture_phone_screen))) {
                        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
                        // start media projecion permission dialog. After user clicks the "Allow" button,
                        // onActivityResult() will be called back.
                        startActivityForResult(permissionIntent, 1);
                    }
                    layout.setVisibility(View.GONE);
                }
            });
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The safety check runs first; clicking the button of the page already shown does nothing, and
     * the others animate the pager to their page.
     */
    @OnClick({R.id.imageViewApp, R.id.imageViewNavi, R.id.imageViewSetting})
    public void ButtonClick(View view) {
        if (handleSafetyModeClick(view)) {
            return;
        }
        switch (view.getId()) {
            case R.id.imageViewApp:
                if (mVerticalViewPager.getCurrentItem() == 0) {
                    return;
                }
                mVerticalViewPager.setCurrentItem(0, true);
                break;

            case R.id.imageViewNavi:
                if (mVerticalViewPager.getCurrentItem() == 1) {
                    return;
                }
                mVerticalViewPager.setCurrentItem(1, true);
                break;

            case R.id.imageViewSetting:
                if (mVerticalViewPager.getCurrentItem() == 2) {
                    return;
                }
                mVerticalViewPager.setCurrentItem(2, true);
                break;
        }
    }

    /**
     * Returns false outside safety mode. In safety mode it swallows the click, with a toast, only
     * for a function button that is not activated.
     */
    private boolean handleSafetyModeClick(View view) {
        if (null != safetyModeRef.get() && !safetyModeRef.get().getSafetyModeState()) {// not in safety mode
            return false;
        }
        switch (view.getId()) {
            case R.id.imageViewApp:
            case R.id.imageViewNavi:
            case R.id.imageViewSetting:
                if (!view.isActivated() && safetyModeRef.get().getSafetyModeState()) {
                    safetyModeRef.get().showSafetyToast();
                    return true;//Alert
                }
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        GarminUsbLinkServerApp.logInfo(TAG, "onBackPressed");
        showExitDialog(getString(R.string.dialog_disconnect_title, getString(R.string.app_name)),
                getString(R.string.exit_dialog_content, getString(R.string.app_name)));
    }

    /**
     * Kept so onPause can dismiss a dialog that is still showing.
     */
    AlertDialog exitDialog;

    /**
     * Confirming finishes the activity and broadcasts com.garmin.intent.user_press_back_key;
     * cancelling only dismisses the dialog.
     */
    public void showExitDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.exit_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        sendBroadcast(new Intent("com.garmin.intent.user_press_back_key"));
                    }
                }).setNegativeButton(R.string.exit_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        exitDialog = builder.create();
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // releases take TYPE_SYSTEM_ALERT. Both need overlay permission; without it the dialog
        // stays a window of this screen.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Settings.canDrawOverlays(this)) {
            exitDialog.getWindow().setType(type);
        }
        exitDialog.show();
    }

    @Override
    public void onAppsReordered() {
        GarminUsbLinkServerApp.logInfo(TAG, "onUpdate");
        if (this.editAdapter == null) {
            ViewPager vp = (ViewPager) findViewById(R.id.apps_viewpager_edit);
            this.editAdapter = (AppsPagerAdapter) vp.getAdapter();
        }
        this.editAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSafetyModeEnabled() {
        // enterSafetyMode
        GarminUsbLinkServerApp.logMessage("enterSafetyMode");
        // Posting to safetyHandler runs the actual safety changes on its looper.
        safetyHandler.sendEmptyMessage(1);
    }

    @Override
    public void setPagingLocked(boolean editing) {
        mFunctionMainLayout.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
        mFunctionAppsDeleteLayout.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        TextView functionName = (TextView) findViewById(R.id.function_name);
        Resources resources = getResources();
        functionName.setText(resources.getString(
                editing ? R.string.function_apps_editing : R.string.function_app));
    }

    @Override
    public void onSafetyModeDisabled() {
        // exitSafetyMode
        GarminUsbLinkServerApp.logMessage("exitSafetyMode");
        safetyHandler.sendEmptyMessage(0);
    }

    /**
     * Activates one button per pager page, which takes the safety block in handleSafetyModeClick
     * off those buttons.
     */
    private void activateAllButtons() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            mMainFunctionButtons.get(i).setActivated(true);
        }
    }

    /**
     * The buttons are null-checked before use; the labels switch between the normal and the
     * disabled text color.
     */
    private void setTutorialAboutActivated(boolean activated) {
        ImageButton tutorialButton = findViewById(R.id.tutorial_btn);
        if (null != tutorialButton) {
            tutorialButton.setActivated(activated);
        }
        TextView tutorialText = findViewById(R.id.tutorial_tv);
        tutorialText.setTextColor(ContextCompat.getColor(AppContextProvider.getAppContext(), activated ? R.color.app_text_color : R.color.app_text_color_disable));

        ImageButton aboutButton = findViewById(R.id.about_btn);
        if (null != aboutButton) {
            aboutButton.setActivated(activated);
        }
        TextView aboutText = findViewById(R.id.about_tv);
        aboutText.setTextColor(ContextCompat.getColor(AppContextProvider.getAppContext(), activated ? R.color.app_text_color : R.color.app_text_color_disable));
    }

    /**
     * Passes whether the service's mock location is running as support-gps, so coreService must
     * already be connected, as it is at both call sites. onActivityResult acts only on request
     * code 1, so request 401 is only logged.
     */
    private void startTutorial() {
        Intent intent = new Intent();
        intent.putExtra("from-where", "first-launch");
        intent.putExtra("support-gps", coreService.isMockLocationRunning());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, TutorialActivity.class);
        startActivityForResult(intent, 401);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GarminUsbLinkServerApp.logInfo(TAG, "onActivityResult(): requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the screen-capture permission, issued from onServiceConnected or from
        // the settings-layout button.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Needs a connected service and no earlier grant; the service builds its capture
                // setup from the result code and data, and the broadcast announces that projection
                // is allowed.
                if (serviceBound && (null != coreService) && !projectionGranted) {
                    coreService.setupCaptureScreenConfig(resultCode, data);

                    sendBroadcast(new Intent("action.allow.media.projection"));
                    projectionGranted = true;

                    if (isFirstLaunch()) {
                        startTutorial();
                    }
                }
            } else {// cancelled
                // On refusal, the prompt is shown with a continue button whose click asks for
                // permission again.
                GarminUsbLinkServerApp.logInfo(TAG, "SCREEN_RECORD_REQUEST_CODE: User cancelled");
                showSettingsLayout(getString(R.string.allow_capture_phone_screen),
                        getString(R.string.allow_capture_phone_screen_content,
                                getString(R.string.app_name)) + " "
                        + getString(R.string.continue_button_content,
                        getString(R.string.continue_button)), true, getString(R.string.continue_button));
            }
        }
    }

    // Service Connection to the GarminUsbLinkCoreService
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GarminUsbLinkServerApp.logInfo(TAG, "onServiceConnected()");
            // service will be casted to GarminUsbLinkCoreService.LocalBinder, bind this connection
            // to GarminUsbLinkCoreService. Get GarminUsbLinkCoreService instance via getService().
            GarminUsbLinkCoreService.LocalBinder binder = (GarminUsbLinkCoreService.LocalBinder) service;
            // The binder is the service's LocalBinder, so the service must run in this process for
            // the cast to hold.
            coreService = binder.getService();
            if (null != coreService) {
                // Gives the service a reference back to this activity and publishes it through
                // AppUtils for other code.
                coreService.setLauncherActivity(LauncherActivity.this);
                serviceBound = true;
                AppUtils.setLinkService(coreService);
                GarminUsbLinkServerApp.logInfo(TAG, "LauncherActivity::GarminUsbCoreService is connected!");
                // With no projection yet, permission is requested and the flow continues in
                // onActivityResult; otherwise counterR is reset to 0 and a session request is
                // issued at once.
                if (coreService.getMediaProjection() == null) {
                    //get MediaProjectionManager
                    mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (null != mediaProjectionManager) {
                        GarminUsbLinkServerApp.logInfo(TAG, "LauncherActivity::Media Projection service inited success");
                    }

                    GarminUsbLinkServerApp.logInfo(TAG, "onServiceConnected(): call startActivityForResult()");
                    // start media projection permission check
                    GarminUsbLinkServerApp.logInfo(TAG, "Issue SCREEN_RECORD_REQUEST (projection)");
                    Intent projectionIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(projectionIntent, 1);
                } else {// already own it.
                    if (null == coreService) {
                        GarminUsbLinkServerApp.logInfo(TAG, "onServiceConnected(): null mGarminUsbLinkCoreService.");
                    }
                    GarminUsbLinkServerApp.logInfo(TAG, "onServiceConnected(): already got projection.");
                    GarminUsbLinkServerApp.counterR = 0;
                    coreService.issueSessionRequest();

                    if (isFirstLaunch()) {
                        startTutorial();
                    }
                }
            } else {// no service instance
                GarminUsbLinkServerApp.logInfo(TAG, "GarminUsbServiceCore is not connected successfully!!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the published service when the service process goes away.
            serviceBound = false;
            AppUtils.setLinkService(null);
            GarminUsbLinkServerApp.logInfo(TAG, "disconnected GarminUsbCore Service");
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GarminUsbLinkServerApp.logInfo(TAG, "onConfigurationChanged!!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GarminUsbLinkServerApp.logInfo(TAG, "LauncherActivity onDestroy");
        if (null != carLaunchReceiver) {
            unregisterReceiver(carLaunchReceiver);
        }

        if (null != packageReceiver) {
            unregisterReceiver(packageReceiver);
        }

        if (safetyModeRef.get() != null) {
            safetyModeRef.get().unregisterObserver(this);
        }

        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.autoPlayActive.set(false);
        if (null != exitDialog) {
            exitDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.autoPlayActive.set(true);
        if (null == carLaunchReceiver) {
            carLaunchReceiver = new CarLaunchReceiver();
        }
        // Detaching the USB accessory or receiving action.finish.launcher finishes the launcher.
        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.addAction("action.finish.launcher");
        registerReceiver(carLaunchReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        registerPackageReceiver();
        GarminUsbLinkServerApp.isStarted = true;
        if (safetyModeRef.get() != null) {
            safetyModeRef.get().registerObserver(this);
            if (safetyModeRef.get().getSafetyModeState()) {//apply safety mode
                try {
                    // Reapplies safety mode so the resumed screen follows it; any exception is
                    // only printed.
                    safetyModeRef.get().setSafetyMode(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (coreService != null) {
            coreService.dismissWarning();
        }

        enableCarModeIfNeeded();
    }

    /**
     * Enables car mode unless the UI is already in car mode.
     */
    private void enableCarModeIfNeeded() {
        UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (manager != null && manager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
            manager.enableCarMode(0);
        }
    }

    /**
     * Finishes the activity for every action its filter lets through, logging which action it was.
     */
    private class CarLaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GarminUsbLinkServerApp.logInfo(TAG, "LauncherActivity CarLauncher ending... " + intent.getAction());
            LauncherActivity.this.finish();
        }
    }

    private class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            GarminUsbLinkServerApp.logInfo(TAG, "AppInstallBroadcastReceiver Receive: " + action);
            // Any install, removal or change of a package resets the block checker and stops the
            // launcher picture-in-picture, once the core service is connected.
            if (coreService == null) {
                // Broadcasts that arrive before the service connects are ignored.
                return;
            }
            coreService.refreshBlockChecker();
            coreService.stopLauncherPip();
        }
    }

    /**
     * Holds the three main pages; each position becomes LauncherFragment.newInstance(position).
     */
    private class LauncherPagerAdapter extends FragmentPagerAdapter {

        public LauncherPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return LauncherFragment.newInstance(position);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (NullPointerException e) {
                GarminUsbLinkServerApp.logInfo(TAG, "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            }
        }
    }

    @Override
    public void setEditMode(boolean showDelete) {
        // Touching external area will exit edit mode
        mVerticalViewPager.setPagingEnabled(!showDelete);
        mFunctionAppsDeleteLayout.setOnDragListener(dragListener);
        mFunctionMainLayout.setVisibility(showDelete ? View.INVISIBLE : View.VISIBLE);
        mFunctionAppsDeleteLayout.setVisibility(showDelete ? View.VISIBLE : View.INVISIBLE);

        ((TextView)findViewById(R.id.function_name)).setText(getResources().getText(
                showDelete ? R.string.function_page_editing : R.string.function_app));

        findViewById(R.id.apps_relative_layout).setVisibility(showDelete ? View.INVISIBLE : View.VISIBLE);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.apps_relative_layout_edit);
        layout.setVisibility(showDelete ? View.VISIBLE : View.INVISIBLE);
        // While editing, a click on the edit layout leaves edit mode; the listener is removed
        // otherwise.
        layout.setOnClickListener(showDelete ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode) {
                    setEditMode(false);
                }
            }
        }:null);

        ViewPager viewPager = (ViewPager) findViewById(R.id.apps_viewpager);
        editPager = (ViewPager) findViewById(R.id.apps_viewpager_edit);

        mainAdapter = (AppsPagerAdapter) viewPager.getAdapter();
        editAdapter = (AppsPagerAdapter) editPager.getAdapter();

        // attach the indicator to the pager that is shown
        TabLayout tabDots = (TabLayout) findViewById(R.id.tabDots);
        // The page dots follow whichever apps pager is visible, refreshing when its adapter
        // changes.
        tabDots.setupWithViewPager(showDelete ? editPager : viewPager, true);

        // If the current edit page has no view yet, contentLayout keeps its previous value.
        AppsFragment fragment = (AppsFragment) editAdapter.getFragment(editPager.getCurrentItem());
        if (fragment.getView() != null) {
            this.contentLayout = (RelativeLayout) fragment.getView().findViewById(R.id.content_layout);
        }

        editMode = showDelete;
        if (showDelete) {
            if (addViewButton == null) {
                addViewButton = (ImageView)findViewById(R.id.add_view);
            }

            setCurrentPage(editPager.getCurrentItem());
        }
    }

    @Override
    public void onLongPress() {
        this.startDragging();
    }

    /**
     * The apps pager, its grids and the page dots take every touch on the apps page, so its
     * gestures are watched here: a long press where no app is goes to the apps layout's long-click
     * listener, and a tap beside the edited page to the edit layout's click listener.
     */
    private GestureDetector appsPageGestures;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        appsPageGestures.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener appsPageGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent event) {
            View appsLayout = findViewById(R.id.apps_relative_layout);
            // The apps page's views are gone while another main page is far enough away.
            if (!editMode && appsLayout != null && isTouchOn(appsLayout, event) && !isTouchOnApp(event)) {
                appsLayout.performLongClick();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            View editLayout = findViewById(R.id.apps_relative_layout_edit);
            if (editMode && isTouchOn(editLayout, event) && !isTouchOn(contentLayout, event)
                    && !(addViewButton.isShown() && isTouchOn(addViewButton, event))) {
                editLayout.performClick();
            }
            return false;
        }
    };

    /**
     * Compares the event's activity-level coordinates with the view's visible rectangle in the
     * same root coordinates; a view with no visible part never matches.
     */
    private boolean isTouchOn(View view, MotionEvent event) {
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) && rect.contains((int) event.getX(), (int) event.getY());
    }

    /** If the touch is on an app of the shown apps page; the blank slot holds none. */
    private boolean isTouchOnApp(MotionEvent event) {
        ViewPager pager = (ViewPager) findViewById(R.id.apps_viewpager);
        Fragment page = ((AppsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        GridView grid = (GridView) page.getView().findViewById(R.id.gridview);
        int[] origin = new int[2];
        grid.getLocationInWindow(origin);
        int position = grid.pointToPosition((int) event.getX() - origin[0], (int) event.getY() - origin[1]);
        return position != AdapterView.INVALID_POSITION
                && !((AppItem) grid.getItemAtPosition(position)).componentName.equals("null");
    }

    /**
     * Refuses with one page or fewer. The PageHolder travels as the drag's local state so the drop
     * target can restore the hidden page; returning true tells the caller that a drag started.
     */
    public boolean startDragging() {

        // Only can be dragged if there are more than one pages
        if (editAdapter.getCount() <= 1) {
            return false;
        }

        DragShadowBuilder shadowBuilder = new DragShadowBuilder(contentLayout);
        PageHolder pageHolder = new PageHolder(contentLayout);

        ClipData clipData = ClipData.newPlainText("","");
        contentLayout.startDrag(clipData, shadowBuilder, pageHolder,0);

        // Don't show this page if it is at drag state
        contentLayout.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Starts a drag on touch down and consumes the touch only when the drag actually began.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // start dragging the current page on touch down
                return LauncherActivity.this.startDragging();
            }

            return false;
        }
    };

    /**
     * Set on the delete layout by setEditMode. It returns true for every event, which keeps the
     * layout receiving the rest of the drag after it starts.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            ImageButton imageView = null;
            final PageHolder holder;
            switch (view.getId()) {
                case R.id.function_apps_delete_layout:
                    // Only the delete layout gets an icon to highlight; for other views imageView
                    // stays null.
                    imageView = (ImageButton)view.findViewById(R.id.imageViewDelete);
                    break;
            }

            holder = (PageHolder)dragEvent.getLocalState();

            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DROP:
                    // delete the dragged page
                    if (view.getId() == R.id.function_apps_delete_layout) {
                        // Deletes the focused page, for example sequence ["1","3","5"] at position
                        // 1: page 3 is removed, ["1","5"] is saved and given to both adapters, and
                        // index 1 now focuses page 5. Page names are parsed as integers.
                        LauncherConfig config = LauncherConfig.getInstance();

                        List<String> pages = config.getPageSequence();
                        String pageName = pages.get(LauncherActivity.this.currentPosition);

                        config.removePage(Integer.valueOf(pageName));
                        pages.remove(LauncherActivity.this.currentPosition);
                        config.savePageSequence(pages);
                        editAdapter.setPages(pages);
                        mainAdapter.setPages(pages);
                        setCurrentPage(LauncherActivity.this.currentPosition);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:

                    if (null != imageView) {
                        imageView.setPressed(true);
                    }
                    break;
                // Drag end follows both a drop and a cancel; the page is shown again through post,
                // so that runs after this event has been handled.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (null != imageView) {
                        imageView.setPressed(false);
                    }
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Restore the visibility of the content layout
                            holder.getView().setVisibility(View.VISIBLE);
                        }
                    });
                    mVerticalViewPager.invalidate();
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    if (null != imageView) {
                        imageView.setPressed(false);
                    }
                    break;

            }

            return true;
        }
    };

    // The current position for apps in delete page
    private int currentPosition;

    // The active edit view
    private ViewPager editPager;

    // An add button appears on the last page of editing mode
    private ImageView addViewButton;

    /**
     * True for the last page only when its index is below 7; for example, with 7 pages the last
     * index 6 qualifies, but with 8 pages index 7 does not.
     */
    private boolean isLastPage(int position) {
        return position == editAdapter.getCount() - 1 && position < 7;
    }

    @Override
    public void setCurrentPage(final int position) {
        if (!editMode) {
            return;
        }

        // Set the current focused page
        currentPosition = position;

        // Update the contentLayout
        LauncherActivity.this.updateContentLayout(position);

        addViewButton.setVisibility(
                isLastPage(editPager.getCurrentItem()) ? View.VISIBLE : View.INVISIBLE);

        mVerticalViewPager.invalidate();
    }

    /**
     * Update the content layout to the page at the given position.
     *
     * @param position The position of the page in the edit pager
     */
    private void updateContentLayout(int position) {
        AppsFragment fragment;
        fragment = (AppsFragment)editAdapter.getFragment(position);
        if (fragment.getView() != null) {
            LauncherActivity.this.contentLayout = (RelativeLayout) (fragment.getView().findViewById(R.id.content_layout));
        }
    }

}
