/*
 * Looks up the sensor screen's views under a root view, stores them in the SensorActivity's
 * fields, and sends clicks on six of them to the activity's single onClick(View) handler. The
 * views that get a listener are also kept in private fields here, so that unbind can detach the
 * listeners later. unbind undoes the work once: it nulls the activity's fields, drops the
 * listeners, then lets the base binding clear its own share.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;
import com.xw.repo.BubbleSeekBar;

public class SensorActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set from construction until unbind; unbind treats a null value as proof of an earlier call.
   */
  private SensorActivity target;

  /**
   * Each of the six View fields below holds one clicked view so unbind can remove its listener;
   * the activity keeps no field for the upgrade and forget views, so for those two these are the
   * binding's only references.
   */
  private View view7f0900a9;

  private View view7f0900ad;

  private View view7f0900a6;

  private View view7f0900af;

  private View view7f0900b6;

  private View view7f0900a8;

  @UiThread
  public SensorActivity_ViewBinding(SensorActivity target) {
    // Uses the window's decor view as the root, so every lookup searches the activity's whole view
    // tree; the content view must already be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SensorActivity_ViewBinding(final SensorActivity target, View source) {
    // The base binding fills its own fields first; unbind mirrors this order by calling
    // super.unbind last.
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is absent under source or the view is not of the given
    // class; the quoted text only names the field in that error message.
    target.mTextViewName = Utils.findRequiredViewAsType(source, R.id.textView_name, "field 'mTextViewName'", TextView.class);
    target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.textView_status, "field 'mTextViewStatus'", TextView.class);
    target.mTextViewSignal = Utils.findRequiredViewAsType(source, R.id.textView_signal, "field 'mTextViewSignal'", TextView.class);
    target.mTextViewValueName = Utils.findRequiredViewAsType(source, R.id.textView_value_name, "field 'mTextViewValueName'", TextView.class);
    target.mTextViewValue = Utils.findRequiredViewAsType(source, R.id.textView_value, "field 'mTextViewValue'", TextView.class);
    target.mTextViewValueUnit = Utils.findRequiredViewAsType(source, R.id.textView_value_unit, "field 'mTextViewValueUnit'", TextView.class);
    target.mNumberPickerHundred = Utils.findRequiredViewAsType(source, R.id.numberPicker_hundred, "field 'mNumberPickerHundred'", NumberPicker.class);
    target.mNumberPickerTen = Utils.findRequiredViewAsType(source, R.id.numberPicker_ten, "field 'mNumberPickerTen'", NumberPicker.class);
    target.mNumberPickerOne = Utils.findRequiredViewAsType(source, R.id.numberPicker_one, "field 'mNumberPickerOne'", NumberPicker.class);
    target.mLayoutGrade = Utils.findRequiredViewAsType(source, R.id.layout_grade, "field 'mLayoutGrade'", LinearLayout.class);
    target.mLayoutResistance = Utils.findRequiredViewAsType(source, R.id.layout_resistance, "field 'mLayoutResistance'", LinearLayout.class);
    target.mLayoutTargetPower = Utils.findRequiredViewAsType(source, R.id.layout_target_power, "field 'mLayoutTargetPower'", LinearLayout.class);
    // Found as a plain View first because the same instance is both cast into the field and given
    // a listener; the local view is reused for each clickable view in turn.
    view = Utils.findRequiredView(source, R.id.layout_mode, "field 'mLayoutMode' and method 'onClick'");
    target.mLayoutMode = Utils.castView(view, R.id.layout_mode, "field 'mLayoutMode'", LinearLayout.class);
    view7f0900ad = view;
    // The debouncing listener ignores a click that follows another debounced click before the main
    // thread re-enables them, so rapid taps reach onClick once; onClick must tell the six views
    // apart by the view it is passed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTextViewModeValue = Utils.findRequiredViewAsType(source, R.id.textView_mode_value, "field 'mTextViewModeValue'", TextView.class);
    target.mBubbleSeekBarResistance = Utils.findRequiredViewAsType(source, R.id.seekBar_resistance, "field 'mBubbleSeekBarResistance'", BubbleSeekBar.class);
    target.mTextViewResistanceValue = Utils.findRequiredViewAsType(source, R.id.textView_resistance_value, "field 'mTextViewResistanceValue'", TextView.class);
    target.mBubbleSeekBarGrade = Utils.findRequiredViewAsType(source, R.id.seekBar_grade, "field 'mBubbleSeekBarGrade'", BubbleSeekBar.class);
    target.mTextViewGradeValue = Utils.findRequiredViewAsType(source, R.id.textView_grade_value, "field 'mTextViewGradeValue'", TextView.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", NestedScrollView.class);
    view = Utils.findRequiredView(source, R.id.layout_get_info, "field 'mLayoutGetInfo' and method 'onClick'");
    target.mLayoutGetInfo = Utils.castView(view, R.id.layout_get_info, "field 'mLayoutGetInfo'", FrameLayout.class);
    view7f0900a9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_calibration, "field 'mLayoutCalibration' and method 'onClick'");
    target.mLayoutCalibration = Utils.castView(view, R.id.layout_calibration, "field 'mLayoutCalibration'", FrameLayout.class);
    view7f0900a6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_power_adjust, "field 'mLayoutPowerAdjust' and method 'onClick'");
    target.mLayoutPowerAdjust = Utils.castView(view, R.id.layout_power_adjust, "field 'mLayoutPowerAdjust'", LinearLayout.class);
    view7f0900af = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mImageViewDevice = Utils.findRequiredViewAsType(source, R.id.imageView_device, "field 'mImageViewDevice'", ImageView.class);
    target.mTextViewPowerAdjust = Utils.findRequiredViewAsType(source, R.id.textView_power_adjust, "field 'mTextViewPowerAdjust'", TextView.class);
    // The upgrade and forget views are bound only for clicks, with no activity field, so the
    // activity reaches them only through onClick's argument or the view tree.
    view = Utils.findRequiredView(source, R.id.layout_upgrade, "method 'onClick'");
    view7f0900b6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_forget, "method 'onClick'");
    view7f0900a8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SensorActivity target = this.target;
    // A second unbind fails here instead of touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any field is nulled, so a repeat call is caught by the check above even if a
    // later step throws.
    this.target = null;

    // From here on the activity's view fields read as null; any later callback that uses them must
    // allow for that.
    target.mTextViewName = null;
    target.mTextViewStatus = null;
    target.mTextViewSignal = null;
    target.mTextViewValueName = null;
    target.mTextViewValue = null;
    target.mTextViewValueUnit = null;
    target.mNumberPickerHundred = null;
    target.mNumberPickerTen = null;
    target.mNumberPickerOne = null;
    target.mLayoutGrade = null;
    target.mLayoutResistance = null;
    target.mLayoutTargetPower = null;
    target.mLayoutMode = null;
    target.mTextViewModeValue = null;
    target.mBubbleSeekBarResistance = null;
    target.mTextViewResistanceValue = null;
    target.mBubbleSeekBarGrade = null;
    target.mTextViewGradeValue = null;
    target.mScrollView = null;
    target.mLayoutGetInfo = null;
    target.mLayoutCalibration = null;
    target.mLayoutPowerAdjust = null;
    target.mImageViewDevice = null;
    target.mTextViewPowerAdjust = null;

    // Removing the listeners stops a late click from calling onClick on an activity whose fields
    // are now null.
    view7f0900ad.setOnClickListener(null);
    view7f0900ad = null;
    view7f0900a9.setOnClickListener(null);
    view7f0900a9 = null;
    view7f0900a6.setOnClickListener(null);
    view7f0900a6 = null;
    view7f0900af.setOnClickListener(null);
    view7f0900af = null;
    view7f0900b6.setOnClickListener(null);
    view7f0900b6 = null;
    view7f0900a8.setOnClickListener(null);
    view7f0900a8 = null;

    // Base fields are cleared last, the reverse of the order in which the constructor set them.
    super.unbind();
  }
}
