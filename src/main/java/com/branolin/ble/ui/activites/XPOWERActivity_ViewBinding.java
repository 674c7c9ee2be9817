/*
 * Connects an XPOWERActivity's fields and click handlers to the views of its layout, and later
 * undoes that. The constructor looks up each id under source, casts the view to the field's type
 * and stores it on target. Views with handlers also get listeners that forward taps to
 * target.onClick and long presses to target.onLongClick, and those views are kept in private
 * fields. unbind clears the target fields, detaches those listeners and then calls the base
 * binding, reversing the constructor's order, and it may run only once per instance.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;
import com.flyco.tablayout.SlidingTabLayout;

/**
 * Extends BaseActivity_ViewBinding, whose constructor binds the base class's views before any here
 * and whose unbind runs after this one's cleanup.
 */
public class XPOWERActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Activity being bound; unbind sets it to null, and a null here is how a second unbind is
   * detected.
   */
  private XPOWERActivity target;

  /**
   * Keeps the sensor image view only so unbind can remove its long-click listener; each view7f0c
   * field below does the same for one view that has listeners.
   */
  private View view7f0c00b6;

  private View view7f0c00a6;

  private View view7f0c00c3;

  private View view7f0c00c4;

  /**
   * layout_set_ble, layout_upgrade and layout_more are stored in no field of target, so these
   * fields hold the only references unbind can use to detach their listeners.
   */
  private View view7f0c00c2;

  private View view7f0c00a9;

  private View view7f0c00c5;

  @UiThread
  public XPOWERActivity_ViewBinding(XPOWERActivity target) {
    // Binds against the window's decor view, so the whole activity hierarchy is searched; the
    // layout must already be set, or the first required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public XPOWERActivity_ViewBinding(final XPOWERActivity target, View source) {
    // Base bindings come first, matching the reverse order in unbind.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing under source or the view is not of the
    // given class, and the quoted text names the field in that error.
    target.mTextViewDeviceName = Utils.findRequiredViewAsType(source, R.id.textView_device_name, "field 'mTextViewDeviceName'", TextView.class);
    target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.textView_status, "field 'mTextViewStatus'", TextView.class);
    target.mTextViewBattery = Utils.findRequiredViewAsType(source, R.id.textView_battery, "field 'mTextViewBattery'", TextView.class);
    target.mTextViewPower = Utils.findRequiredViewAsType(source, R.id.textView_power, "field 'mTextViewPower'", TextView.class);
    target.mTextViewBalance = Utils.findRequiredViewAsType(source, R.id.textView_balance, "field 'mTextViewBalance'", TextView.class);
    target.mTextViewCadence = Utils.findRequiredViewAsType(source, R.id.textView_cadence, "field 'mTextViewCadence'", TextView.class);
    target.mTextViewSignal = Utils.findRequiredViewAsType(source, R.id.textView_signal, "field 'mTextViewSignal'", TextView.class);
    target.mTextViewOffset = Utils.findRequiredViewAsType(source, R.id.textView_offset, "field 'mTextViewOffset'", TextView.class);
    target.mTextViewVersion = Utils.findRequiredViewAsType(source, R.id.textView_version, "field 'mTextViewVersion'", TextView.class);
    target.mTextViewHardwareVersion = Utils.findRequiredViewAsType(source, R.id.textView_hardware_version, "field 'mTextViewHardwareVersion'", TextView.class);
    target.mTextViewDac = Utils.findRequiredViewAsType(source, R.id.textView_dac, "field 'mTextViewDac'", TextView.class);
    target.mTextViewPowerAdjust = Utils.findRequiredViewAsType(source, R.id.textView_power_adjust, "field 'mTextViewPowerAdjust'", TextView.class);
    target.mTextViewProductName = Utils.findRequiredViewAsType(source, R.id.textView_product_name, "field 'mTextViewProductName'", TextView.class);
    target.mTextViewSpiderType = Utils.findRequiredViewAsType(source, R.id.textView_spider_type, "field 'mTextViewSpiderType'", TextView.class);
    target.mLayoutSpiderType = Utils.findRequiredViewAsType(source, R.id.layout_spider_type, "field 'mLayoutSpiderType'", FrameLayout.class);
    target.mTextViewRightSideType = Utils.findRequiredViewAsType(source, R.id.textView_right_side_type, "field 'mTextViewRightSideType'", TextView.class);
    target.mLayoutRightSideType = Utils.findRequiredViewAsType(source, R.id.layout_right_side_type, "field 'mLayoutRightSideType'", FrameLayout.class);
    // Views that also receive listeners are fetched once with findRequiredView and cast
    // separately, so the same View object is both stored on target and given the listener.
    view = Utils.findRequiredView(source, R.id.imageView_solid, "field 'mImageViewSensor' and method 'onLongClick'");
    target.mImageViewSensor = Utils.castView(view, R.id.imageView_solid, "field 'mImageViewSensor'", ImageView.class);
    view7f0c00b6 = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // The target's boolean is returned as is; true consumes the long press.
        return target.onLongClick(p0);
      }
    });
    target.mCardViewValue = Utils.findRequiredViewAsType(source, R.id.layout_value, "field 'mCardViewValue'", CardView.class);
    target.mCardViewBalance = Utils.findRequiredViewAsType(source, R.id.layout_balance, "field 'mCardViewBalance'", CardView.class);
    // The calibration card takes both a tap and a long press; when target.onLongClick returns
    // true, Android does not also deliver the click for that press.
    view = Utils.findRequiredView(source, R.id.layout_calibration, "field 'mCardViewCalibration', method 'onClick', and method 'onLongClick'");
    target.mCardViewCalibration = Utils.castView(view, R.id.layout_calibration, "field 'mCardViewCalibration'", CardView.class);
    view7f0c00a6 = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one's handling
    // has finished on the main thread, then calls doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_adjust, "field 'mCardViewAdjust' and method 'onClick'");
    target.mCardViewAdjust = Utils.castView(view, R.id.layout_adjust, "field 'mCardViewAdjust'", CardView.class);
    view7f0c00c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mImageViewSignal = Utils.findRequiredViewAsType(source, R.id.imageView_signal, "field 'mImageViewSignal'", ImageView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_1, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.layout_pair, "field 'mCardViewPair' and method 'onClick'");
    target.mCardViewPair = Utils.castView(view, R.id.layout_pair, "field 'mCardViewPair'", CardView.class);
    view7f0c00c4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mImageViewBattery = Utils.findRequiredViewAsType(source, R.id.imageView_battery, "field 'mImageViewBattery'", ImageView.class);
    target.mLayoutAdjustValue = Utils.findRequiredViewAsType(source, R.id.layout_adjust_value, "field 'mLayoutAdjustValue'", FrameLayout.class);
    // Bound only for its click handler: there is no matching field on target, so the description
    // names the method alone.
    view = Utils.findRequiredView(source, R.id.layout_set_ble, "method 'onClick'");
    view7f0c00c2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Like the calibration card, the upgrade row forwards both taps and long presses to the same
    // two target methods, which receive the tapped View to tell rows apart.
    view = Utils.findRequiredView(source, R.id.layout_upgrade, "method 'onClick' and method 'onLongClick'");
    view7f0c00a9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_more, "method 'onClick'");
    view7f0c00c5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Releases everything the constructor bound; it needs the constructor to have run fully, since
   * every view7f0c field is dereferenced without a null check.
   */
  @Override
  public void unbind() {
    XPOWERActivity target = this.target;
    // A second call finds target already null and fails here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity from holding its views after unbind.
    target.mTextViewDeviceName = null;
    target.mTextViewStatus = null;
    target.mTextViewBattery = null;
    target.mTextViewPower = null;
    target.mTextViewBalance = null;
    target.mTextViewCadence = null;
    target.mTextViewSignal = null;
    target.mTextViewOffset = null;
    target.mTextViewVersion = null;
    target.mTextViewHardwareVersion = null;
    target.mTextViewDac = null;
    target.mTextViewPowerAdjust = null;
    target.mTextViewProductName = null;
    target.mTextViewSpiderType = null;
    target.mLayoutSpiderType = null;
    target.mTextViewRightSideType = null;
    target.mLayoutRightSideType = null;
    target.mImageViewSensor = null;
    target.mCardViewValue = null;
    target.mCardViewBalance = null;
    target.mCardViewCalibration = null;
    target.mCardViewAdjust = null;
    target.mImageViewSignal = null;
    target.mToolbar = null;
    target.mSlidingTabLayout = null;
    target.mViewPager = null;
    target.mCardViewPair = null;
    target.mImageViewBattery = null;
    target.mLayoutAdjustValue = null;

    // The listeners capture target from the constructor, so they are removed as well; otherwise
    // the views would still reach the activity after this.target is null.
    view7f0c00b6.setOnLongClickListener(null);
    view7f0c00b6 = null;
    view7f0c00a6.setOnClickListener(null);
    view7f0c00a6.setOnLongClickListener(null);
    view7f0c00a6 = null;
    view7f0c00c3.setOnClickListener(null);
    view7f0c00c3 = null;
    view7f0c00c4.setOnClickListener(null);
    view7f0c00c4 = null;
    view7f0c00c2.setOnClickListener(null);
    view7f0c00c2 = null;
    view7f0c00a9.setOnClickListener(null);
    view7f0c00a9.setOnLongClickListener(null);
    view7f0c00a9 = null;
    view7f0c00c5.setOnClickListener(null);
    view7f0c00c5 = null;

    // Base cleanup runs last, the reverse of the constructor.
    super.unbind();
  }
}
