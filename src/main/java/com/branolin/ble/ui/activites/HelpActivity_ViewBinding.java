/*
 * Attaches HelpActivity.onClick to the layout_spd and layout_power views through debouncing
 * listeners and detaches both on unbind. No activity fields are set, and a second unbind throws.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.branolin.ble.R;

public class HelpActivity_ViewBinding extends BaseActivity_ViewBinding {
  private HelpActivity target;

  private View view2131296434;

  private View view2131296430;

  @UiThread
  public HelpActivity_ViewBinding(HelpActivity target) {
    // The decor view is the root, so both ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpActivity_ViewBinding(final HelpActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.layout_spd, "method 'onClick'");
    view2131296434 = view;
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
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is nulled directly, with no local copy, because there are no activity fields to
    // clear.
    target = null;

    view2131296434.setOnClickListener(null);
    view2131296434 = null;
    view2131296430.setOnClickListener(null);
    view2131296430 = null;

    super.unbind();
  }
}
