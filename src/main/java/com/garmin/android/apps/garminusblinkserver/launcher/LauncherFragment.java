/*
 * Shows one launcher page chosen by an integer argument: 0 inflates the apps page, 1 the
 * navigation page and 2 the settings page. Only the apps page builds two pager adapters over the
 * saved page sequence, one normal and one in edit mode. It keeps their two ViewPagers on the same
 * position and reports the selected page and edit mode to the host activity through
 * AppsPageStateChangeListener. Adapters are created in onCreate, views are bound in onCreateView,
 * and the pagers are wired in onActivityCreated; the setup methods rely on that order. Buttons on
 * the other pages start Maps, the tutorial or settings, gated by the safety mode controller.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class LauncherFragment extends Fragment
{

    private static final String TAG = LauncherFragment.class.getSimpleName();

    private View rootView;
    private int pageType;
    private AppsPagerAdapter pagerAdapter;
    private AppsPagerAdapter editPagerAdapter;

    private Unbinder unbinder;
    @BindView(R.id.tabDots)
    TabLayout mTabDotLayout;
    @BindView(R.id.apps_viewpager)
    ViewPager mAppListViewPager;
    @BindView(R.id.apps_viewpager_edit)
    ViewPager mAppListViewPagerEdit;

    private AppsPageStateChangeListener pageListener;
    private int currentAppsPage;
    private SafetyModeController safetyModeController = SafetyModeController.getInstance();

    /**
     * The type is stored under "num"; onCreate reads it back and falls back to 1 when no arguments
     * are set.
     */
    public static LauncherFragment newInstance(int type)
    {
        LauncherFragment f = new LauncherFragment();
        Bundle args = new Bundle();
        args.putInt("num", type);
        f.setArguments(args);
        return f;
    }

    /**
     * Both adapters get the same list from getPageSequence and the same child fragment manager;
     * the add button later pushes an updated list into each through setPages.
     */
    private void initAdapters() {
        LauncherConfig config = LauncherConfig.getInstance();
        List<String> pageSequence = config.getPageSequence();
        pagerAdapter = new AppsPagerAdapter(getChildFragmentManager(), pageSequence, false);
        editPagerAdapter = new AppsPagerAdapter(getChildFragmentManager(), pageSequence, true);
    }

    /**
     * The add button is offered only on the last page, and only while that index is below 7, so at
     * most 8 pages exist. With 3 pages, index 2 equals 3-1 and is below 7, so the result is true.
     * With 8 pages, the last index is 7 and the check fails.
     */
    private boolean canAddPage(int index) {
        return (index == editPagerAdapter.getCount() - 1) && (index < 7);
    }

    private void setupMainViewPager() {

        ViewPager pager = mAppListViewPager;
        pager.setAdapter(pagerAdapter);
        // The true flag makes the dot tabs refresh when the adapter's pages change, for example
        // after a page is added.
        mTabDotLayout.setupWithViewPager(pager, true);
        pager.setCurrentItem(0);
        // The host is told page 0 to match the pager's starting item, since onPageSelected has not
        // fired yet.
        pageListener.setCurrentPage(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                GarminUsbLinkServerApp.logInfo(TAG, "position: " + position);
                // currentAppsPage is set only here; the long-press handler reads it to decide
                // whether the add button shows.
                currentAppsPage = position;
                pageListener.setCurrentPage(position);
                // Mirroring the selection into the edit pager makes edit mode open on the page the
                // user was viewing.
                mAppListViewPagerEdit.setCurrentItem(position);
            }
        });

        // enter edit mode
        RelativeLayout appsLayout = (RelativeLayout) rootView.findViewById(R.id.apps_relative_layout);
        appsLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // In safety mode the long press is still consumed but edit mode is not entered.
                if (safetyModeController.getSafetyModeState()) {
                    return true;
                }
                pageListener.setEditMode(true);
                GarminUsbLinkServerApp.logInfo(TAG, "mCurrentAppsPage: " + currentAppsPage);
                View btn = rootView.findViewById(R.id.add_view);
                btn.setVisibility(canAddPage(currentAppsPage) ? View.VISIBLE : View.INVISIBLE);
                return true;
            }
        });
    }


    private void setupEditViewPager() {
        // pageAdd is captured by the edit pager's listener below, which toggles it on every page
        // change.
        ImageView pageAdd = (ImageView) rootView.findViewById(R.id.add_view);
        pageAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapters exist only when pageType is 0, so this returns early on the other
                // page types.
                if (editPagerAdapter == null) {
                    return;
                }
                LauncherConfig config = LauncherConfig.getInstance();
                List<String> sequence = config.getPageSequence();
                if (sequence.size() >= 8) {
                    return;
                }
                // max 8 pages
                sequence.add(String.valueOf(config.findFreePageIndex()));
                // The sequence is saved first, then given to both adapters, so the two pagers keep
                // equal page counts; the mirrored setCurrentItem calls depend on equal counts.
                config.savePageSequence(sequence);
                editPagerAdapter.setPages(sequence);
                pagerAdapter.setPages(sequence);
                if (mAppListViewPagerEdit != null) {
                    // Jumping to the new last page fires onPageSelected, which hides the add
                    // button once the count reaches 8.
                    mAppListViewPagerEdit.setCurrentItem(editPagerAdapter.getCount() - 1);
                }
            }
        });
        ViewPager pager = mAppListViewPagerEdit;
        if (pager == null){
            GarminUsbLinkServerApp.logInfo(TAG, "mAppListViewPagerEdit is null!!!");
            return;
        }
        pager.setAdapter(editPagerAdapter);
        // Side padding with clipping turned off narrows the centred page and lets the neighbouring
        // pages draw into the padding, so they show at the edges in edit mode.
        pager.setPageMargin(48);
        pager.setPadding(176,0,176,0);
        pager.setClipToPadding(false);
        pager.setClipChildren(false);
        pageListener.setCurrentPage(currentAppsPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                GarminUsbLinkServerApp.logInfo(TAG, "edit viewpager page selected: " + position);
                pageListener.setCurrentPage(position);
                // The add button is re-checked from the edit pager's position here, while the
                // long-press path uses currentAppsPage.
                mAppListViewPager.setCurrentItem(position);
                pageAdd.setVisibility(canAddPage(position) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only the apps layout holds the pagers and the add view, so the other page types skip
        // this wiring.
        if (pageType == 0) {
            setupMainViewPager();
            setupEditViewPager();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try  {
            // Any host that does not implement the listener fails here with a ClassCastException
            // naming the context.
            pageListener = (AppsPageStateChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement AppsPageStateChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pageType = getArguments() != null ? getArguments().getInt("num") : 1;
        if (pageType == 0) {
            initAdapters();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each page type inflates its own layout; views absent from a layout stay null because the
        // fragment's binding looks them all up as optional.
        switch (pageType) {
            case 0:
                rootView = inflater.inflate(R.layout.function_apps_layout, null);
                break;

            case 1:
                rootView = inflater.inflate(R.layout.function_navi_layout, null);
                break;

            case 2:
                rootView = inflater.inflate(R.layout.function_setting_layout, null);
                break;

            default:
                break;
        }

        // The Unbinder is kept so that onDestroyView can release the bound views and listeners.
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Optional
    @OnClick({R.id.map_btn})
    public void NavigationPageClick(View view) {
        if (view.getId() == R.id.map_btn) {
            GarminUsbLinkServerApp.logInfo(TAG, "NavigationPageClick safetymode: " + safetyModeController.getSafetyModeState());
            // When safety mode is already on, setSafetyMode(true) is applied again before Maps
            // opens; any exception is only printed, and the launch still goes ahead.
            if (safetyModeController.getSafetyModeState()) {
                try {
                    safetyModeController.setSafetyMode(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent();
            // Maps is targeted by explicit package and class name; startActivity throws
            // ActivityNotFoundException if no such activity exists.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }
    }

    @Optional
    @OnClick({R.id.about_btn, R.id.tutorial_btn})
    public void click(View view) {
        // findViewById on a view with its own id returns that view, so icon is the clicked button,
        // and its activated state decides between the toast and navigation.
        View icon = view.findViewById(view.getId());
        if (!icon.isActivated()) {
            safetyModeController.showSafetyToast();
        } else {

            int page;
            // Only the about value (2) is actually sent, because the tutorial button goes to
            // TutorialActivity; SettingsActivity reads 2 to pick the about title and turn on
            // blocking.
            switch (view.getId()) {
                case R.id.tutorial_btn:
                    page = 1;
                    break;
                case R.id.about_btn:
                    page = 2;
                    break;
                default:
                    page = -1;
            }

            Intent intent = new Intent();
            Class<?> activity;
            if (view.getId() == R.id.tutorial_btn) {
                intent.putExtra("from-where", "settings");
                intent.putExtra("support-gps", AppUtils.isMockLocationRunning());
                activity = TutorialActivity.class;
            } else {
                intent.putExtra("PAGE", page);
                activity = SettingsActivity.class;
            }
            intent.setClass(getActivity(), activity);
            startActivity(intent);
        }
    }

    /**
     * Host contract: edit mode is reported from the long press, and the current page from both
     * pagers' selection changes.
     */
    public interface AppsPageStateChangeListener {
        void setEditMode(boolean pageEditMode);
        void setCurrentPage(int index);
    }

}
