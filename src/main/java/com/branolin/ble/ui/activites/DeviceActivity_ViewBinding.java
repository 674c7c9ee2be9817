/*
 * Connects DeviceActivity's ten TextView fields and seven clickable layouts to the views under a
 * root, and undoes this on unbind. The constructor looks up each view by id, naming the field or
 * method in the failure if one is missing. It keeps each clickable view in its own field so unbind
 * can later detach the listener. unbind clears the target, the fields and the listeners, then
 * delegates to BaseActivity_ViewBinding; a second call throws.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;

/**
 * Extending the base binding means fields declared for BaseActivity are bound and cleared through
 * the super calls.
 */
public class DeviceActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null from construction until unbind, which uses null to detect a second call.
   */
  private DeviceActivity target;

  /**
   * Each of these fields keeps one clicked layout reachable so unbind can remove its listener.
   */
  private View view2131296435;

  private View view2131296421;

  private View view2131296428;

  private View view2131296430;

  private View view2131296437;

  private View view2131296417;

  private View view2131296427;

  @UiThread
  public DeviceActivity_ViewBinding(DeviceActivity target) {
    // Uses the window's decor view as the root, so every id below is searched across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceActivity_ViewBinding(final DeviceActivity target, View source) {
    // super runs first, so the base-class fields are bound before this class binds its own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent, quoting the field name, so a layout
    // mismatch fails at bind time instead of as a later NullPointerException.
    target.mTextViewSpd = Utils.findRequiredViewAsType(source, R.id.textView_spd, "field 'mTextViewSpd'", TextView.class);
    target.mTextViewSpdStatus = Utils.findRequiredViewAsType(source, R.id.textView_spd_status, "field 'mTextViewSpdStatus'", TextView.class);
    target.mTextViewCad = Utils.findRequiredViewAsType(source, R.id.textView_cad, "field 'mTextViewCad'", TextView.class);
    target.mTextViewCadStatus = Utils.findRequiredViewAsType(source, R.id.textView_cad_status, "field 'mTextViewCadStatus'", TextView.class);
    target.mTextViewHr = Utils.findRequiredViewAsType(source, R.id.textView_hr, "field 'mTextViewHr'", TextView.class);
    target.mTextViewHrStatus = Utils.findRequiredViewAsType(source, R.id.textView_hr_status, "field 'mTextViewHrStatus'", TextView.class);
    target.mTextViewPower = Utils.findRequiredViewAsType(source, R.id.textView_power, "field 'mTextViewPower'", TextView.class);
    target.mTextViewPowerStatus = Utils.findRequiredViewAsType(source, R.id.textView_power_status, "field 'mTextViewPowerStatus'", TextView.class);
    target.mTextViewTrainer = Utils.findRequiredViewAsType(source, R.id.textView_trainer, "field 'mTextViewTrainer'", TextView.class);
    target.mTextViewTrainerStatus = Utils.findRequiredViewAsType(source, R.id.textView_trainer_status, "field 'mTextViewTrainerStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_speed, "method 'onClick'");
    view2131296435 = view;
    // The debouncing listener suppresses rapid repeat clicks, so a double tap starts the chosen
    // screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All seven listeners call the same onClick, which tells the layouts apart by view id.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_cadence, "method 'onClick'");
    view2131296421 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_hr, "method 'onClick'");
    view2131296428 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_power, "method 'onClick'");
    view2131296430 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_trainer, "method 'onClick'");
    view2131296437 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_add, "method 'onClick'");
    view2131296417 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_help, "method 'onClick'");
    view2131296427 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local first, so the field can be nulled and marked cleared while
    // the copy is used to reset the activity's fields.
    DeviceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views, and any later use of them by the activity fails with
    // a NullPointerException.
    target.mTextViewSpd = null;
    target.mTextViewSpdStatus = null;
    target.mTextViewCad = null;
    target.mTextViewCadStatus = null;
    target.mTextViewHr = null;
    target.mTextViewHrStatus = null;
    target.mTextViewPower = null;
    target.mTextViewPowerStatus = null;
    target.mTextViewTrainer = null;
    target.mTextViewTrainerStatus = null;

    // Removing each listener stops a pending click from calling into the cleared target.
    view2131296435.setOnClickListener(null);
    view2131296435 = null;
    view2131296421.setOnClickListener(null);
    view2131296421 = null;
    view2131296428.setOnClickListener(null);
    view2131296428 = null;
    view2131296430.setOnClickListener(null);
    view2131296430 = null;
    view2131296437.setOnClickListener(null);
    view2131296437 = null;
    view2131296417.setOnClickListener(null);
    view2131296417 = null;
    view2131296427.setOnClickListener(null);
    view2131296427 = null;

    // The base-class fields are released last, after this class's own.
    super.unbind();
  }
}
