/*
 * Wires SPDCADActivity's thirteen view fields to layout views by id and routes clicks on three
 * layout rows to its single onClick method. The base constructor runs first and binds the toolbar.
 * Then each field is set, the toolbar included, and findRequiredView throws if the layout lacks an
 * id. unbind reverses this in order: it nulls these fields, removes the three listeners, and
 * finally hands over to the base unbind.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;
import com.flyco.tablayout.SlidingTabLayout;

public class SPDCADActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SPDCADActivity target;

  /**
   * Kept so that unbind can remove the upgrade row's click listener; the two fields below play the
   * same role for the cadence and speed switch rows.
   */
  private View view7f0c00a9;

  private View view7f0c00b4;

  private View view7f0c00b5;

  @UiThread
  public SPDCADActivity_ViewBinding(SPDCADActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SPDCADActivity_ViewBinding(final SPDCADActivity target, View source) {
    // The base constructor binds mToolbar from the same source, and it is bound again below to the
    // same view.
    super(target, source);

    this.target = target;

    View view;
    target.mImageViewSignal = Utils.findRequiredViewAsType(source, R.id.imageView_signal, "field 'mImageViewSignal'", ImageView.class);
    target.mTextViewSignal = Utils.findRequiredViewAsType(source, R.id.textView_signal, "field 'mTextViewSignal'", TextView.class);
    target.mImageViewBattery = Utils.findRequiredViewAsType(source, R.id.imageView_battery, "field 'mImageViewBattery'", ImageView.class);
    target.mTextViewBattery = Utils.findRequiredViewAsType(source, R.id.textView_battery, "field 'mTextViewBattery'", TextView.class);
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_1, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mTextViewDeviceName = Utils.findRequiredViewAsType(source, R.id.textView_device_name, "field 'mTextViewDeviceName'", TextView.class);
    target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.textView_status, "field 'mTextViewStatus'", TextView.class);
    target.mTextViewProductName = Utils.findRequiredViewAsType(source, R.id.textView_product_name, "field 'mTextViewProductName'", TextView.class);
    target.mTextViewVersion = Utils.findRequiredViewAsType(source, R.id.textView_version, "field 'mTextViewVersion'", TextView.class);
    target.mTextViewPower = Utils.findRequiredViewAsType(source, R.id.textView_power, "field 'mTextViewPower'", TextView.class);
    target.mTextViewCadence = Utils.findRequiredViewAsType(source, R.id.textView_cadence, "field 'mTextViewCadence'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.layout_upgrade, "method 'onClick'");
    view7f0c00a9 = view;
    // Butter Knife's debouncing listener ignores further clicks until the main thread has moved
    // past the current one, so a double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Both switch rows and the upgrade row share one onClick, and the activity tells them apart by
    // view id.
    view = Utils.findRequiredView(source, R.id.layout_switch_cad, "method 'onClick'");
    view7f0c00b4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_switch_spd, "method 'onClick'");
    view7f0c00b5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SPDCADActivity target = this.target;
    // Throws on a second unbind because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageViewSignal = null;
    target.mTextViewSignal = null;
    target.mImageViewBattery = null;
    target.mTextViewBattery = null;
    target.mSlidingTabLayout = null;
    target.mViewPager = null;
    target.mTextViewDeviceName = null;
    target.mTextViewStatus = null;
    target.mTextViewProductName = null;
    target.mTextViewVersion = null;
    target.mTextViewPower = null;
    target.mTextViewCadence = null;
    target.mToolbar = null;

    // Removing the listeners stops these views from holding the activity through the anonymous
    // click classes.
    view7f0c00a9.setOnClickListener(null);
    view7f0c00a9 = null;
    view7f0c00b4.setOnClickListener(null);
    view7f0c00b4 = null;
    view7f0c00b5.setOnClickListener(null);
    view7f0c00b5 = null;

    // Runs last, while the base binding's own target is still set, so it clears mToolbar instead
    // of throwing.
    super.unbind();
  }
}
