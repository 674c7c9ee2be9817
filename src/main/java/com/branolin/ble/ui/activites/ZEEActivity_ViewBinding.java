/*
 * Binds the widgets of a ZEEActivity's layout to its fields and sends clicks from four of those
 * views to the activity's onClick. The constructor looks up each view by id under a source view,
 * stores it on the target, and keeps the four clickable views in its own fields. unbind later
 * undoes all of this in reverse: it nulls the target's fields, detaches the listeners, then lets
 * the base binding clear its part. It may run only once after construction.
 */
package com.branolin.ble.ui.activites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;

public class ZEEActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Kept so unbind can reach the activity's fields; setting it to null is what marks the bindings
   * as cleared.
   */
  private ZEEActivity target;

  /**
   * Clickable views are held here only so unbind can remove their listeners later.
   */
  private View view7f0900cc;

  private View view7f0900d2;

  private View view7f0900db;

  private View view7f0900d8;

  public ZEEActivity_ViewBinding(ZEEActivity target) {
    // Uses the window's decor view as the root, so every id is searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public ZEEActivity_ViewBinding(final ZEEActivity target, View source) {
    // The base binding runs first, filling the fields BaseActivity declares before this class
    // fills the ZEEActivity ones.
    super(target, source);

    this.target = target;

    View view;
    // Each lookup fails at once if the id is absent or the view has another type; the quoted text
    // names the field in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTextViewDeviceName = Utils.findRequiredViewAsType(source, R.id.textView_device_name, "field 'mTextViewDeviceName'", TextView.class);
    target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.textView_status, "field 'mTextViewStatus'", TextView.class);
    target.mTextViewProductName = Utils.findRequiredViewAsType(source, R.id.textView_product_name, "field 'mTextViewProductName'", TextView.class);
    target.mTextViewPower = Utils.findRequiredViewAsType(source, R.id.textView_power, "field 'mTextViewPower'", TextView.class);
    target.mTextViewSpeed = Utils.findRequiredViewAsType(source, R.id.textView_speed, "field 'mTextViewSpeed'", TextView.class);
    target.mTextViewPowerAdjust = Utils.findRequiredViewAsType(source, R.id.textView_power_adjust, "field 'mTextViewPowerAdjust'", TextView.class);
    target.mTextViewSignal = Utils.findRequiredViewAsType(source, R.id.textView_signal, "field 'mTextViewSignal'", TextView.class);
    target.mTextViewVersion = Utils.findRequiredViewAsType(source, R.id.textView_version, "field 'mTextViewVersion'", TextView.class);
    target.mTextViewPowerMeterConnect = Utils.findRequiredViewAsType(source, R.id.textView_power_meter_connect, "field 'mTextViewPowerMeterConnect'", TextView.class);
    target.mTextViewPowerMeterId = Utils.findRequiredViewAsType(source, R.id.textView_power_meter_id, "field 'mTextViewPowerMeterId'", TextView.class);
    target.mTextViewZwift = Utils.findRequiredViewAsType(source, R.id.textView_zwift, "field 'mTextViewZwift'", TextView.class);
    target.mCardViewValue = Utils.findRequiredViewAsType(source, R.id.layout_value, "field 'mCardViewValue'", CardView.class);
    // This card is both a field and a click source, so it is found once as a plain View and then
    // cast, and the error text names both uses.
    view = Utils.findRequiredView(source, R.id.layout_adjust, "field 'mCardViewAdjust' and method 'onClick'");
    target.mCardViewAdjust = Utils.castView(view, R.id.layout_adjust, "field 'mCardViewAdjust'", CardView.class);
    view7f0900cc = view;
    // The debouncing listener drops repeat taps until the current click is dispatched, so a fast
    // double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All four listeners call the same onClick with the tapped view, so the activity must tell
        // them apart by view id.
        target.onClick(p0);
      }
    });
    target.mCardViewCalibration = Utils.findRequiredViewAsType(source, R.id.layout_calibration, "field 'mCardViewCalibration'", CardView.class);
    target.mImageViewSensor = Utils.findRequiredViewAsType(source, R.id.imageView_solid, "field 'mImageViewSensor'", ImageView.class);
    // This view and the next two are bound for clicks only; no field on the target receives them.
    view = Utils.findRequiredView(source, R.id.layout_upgrade, "method 'onClick'");
    view7f0900d8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_zwift, "method 'onClick'");
    view7f0900db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_power_meter_connect, "method 'onClick'");
    view7f0900d2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ZEEActivity target = this.target;
    // A second call throws here, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity from holding views of a layout it no longer shows.
    target.mToolbar = null;
    target.mTextViewDeviceName = null;
    target.mTextViewStatus = null;
    target.mTextViewProductName = null;
    target.mTextViewPower = null;
    target.mTextViewSpeed = null;
    target.mTextViewPowerAdjust = null;
    target.mTextViewSignal = null;
    target.mTextViewVersion = null;
    target.mTextViewPowerMeterConnect = null;
    target.mTextViewPowerMeterId = null;
    target.mTextViewZwift = null;
    target.mCardViewValue = null;
    target.mCardViewAdjust = null;
    target.mCardViewCalibration = null;
    target.mImageViewSensor = null;

    // Removing each listener breaks the link from the view back to the target held by the
    // anonymous listener.
    view7f0900cc.setOnClickListener(null);
    view7f0900cc = null;
    view7f0900d8.setOnClickListener(null);
    view7f0900d8 = null;
    view7f0900db.setOnClickListener(null);
    view7f0900db = null;
    view7f0900d2.setOnClickListener(null);
    view7f0900d2 = null;

    // The base binding is cleared last, after this class has released its own views.
    super.unbind();
  }
}
