/*
 * Binds a TutorialActivity's layout views to its fields and callbacks. The constructor finds each
 * required view in source, casts it into the matching field, and sends clicks on back, next,
 * previous and finish through debouncing listeners to onViewClicked, and page selection to
 * pageChanged. It keeps each view it attached a listener to, so unbind can detach them and clear
 * the fields. unbind can run only once.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garmin.android.apps.autoplusshow.R;

public class TutorialActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private TutorialActivity target;

  private View viewBtnBack;

  private View viewTutorialPager;

  private ViewPager.OnPageChangeListener tutorialPagerChangeListener;

  private View viewBtnNext;

  private View viewBtnPrevious;

  private View viewBtnFinish;

  /**
   * Each findRequiredView call fails with the given description if the id is missing from source,
   * so a layout without one of these views stops binding.
   */
  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", ImageButton.class);
    viewBtnBack = view;
    // The debouncing listener filters rapid repeat clicks before forwarding the clicked view,
    // whose id onViewClicked switches on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // These views get no callbacks, so only a typed lookup is needed and no view reference is
    // kept.
    target.mDescriptionView = Utils.findRequiredViewAsType(source, R.id.tutorial_description, "field 'mDescriptionView'", TextView.class);
    target.mTutorialStepsView = Utils.findRequiredViewAsType(source, R.id.tutorial_steps, "field 'mTutorialStepsView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tutorial_pager, "field 'mTutorialPager' and method 'pageChanged'");
    target.mTutorialPager = Utils.castView(view, R.id.tutorial_pager, "field 'mTutorialPager'", ViewPager.class);
    viewTutorialPager = view;
    // Of the three callbacks, only onPageSelected(position) is forwarded to pageChanged. The other two are left
    // empty.
    tutorialPagerChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int value) {
      }

      @Override
      public void onPageSelected(int position) {
        target.pageChanged(position);
      }
    };
    ((ViewPager) view).addOnPageChangeListener(tutorialPagerChangeListener);
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mBtnNext' and method 'onViewClicked'");
    target.mBtnNext = Utils.castView(view, R.id.btn_next, "field 'mBtnNext'", ImageButton.class);
    viewBtnNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_previous, "field 'mBtnPrevious' and method 'onViewClicked'");
    target.mBtnPrevious = Utils.castView(view, R.id.btn_previous, "field 'mBtnPrevious'", ImageButton.class);
    viewBtnPrevious = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_finish, "field 'mBtnFinish' and method 'onViewClicked'");
    target.mBtnFinish = Utils.castView(view, R.id.btn_finish, "field 'mBtnFinish'", Button.class);
    viewBtnFinish = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mTutorialLayout = Utils.findRequiredViewAsType(source, R.id.tutorial_layout, "field 'mTutorialLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind call fails the guard above.
    this.target = null;

    target.mBtnBack = null;
    target.mDescriptionView = null;
    target.mTutorialStepsView = null;
    target.mTutorialPager = null;
    target.mBtnNext = null;
    target.mBtnPrevious = null;
    target.mBtnFinish = null;
    target.mTutorialLayout = null;

    // The anonymous listeners capture target, so removing them stops the views from holding the
    // activity.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    ((ViewPager) viewTutorialPager).removeOnPageChangeListener(tutorialPagerChangeListener);
    // The pager listener is removed by reference, which is why the constructor stored it in a
    // field.
    tutorialPagerChangeListener = null;
    viewTutorialPager = null;
    viewBtnNext.setOnClickListener(null);
    viewBtnNext = null;
    viewBtnPrevious.setOnClickListener(null);
    viewBtnPrevious = null;
    viewBtnFinish.setOnClickListener(null);
    viewBtnFinish = null;
  }
}
