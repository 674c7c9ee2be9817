/*
 * Binds HelpDetailActivity's mWebView to the webView id under the given root, clears it on unbind,
 * and throws if unbind is called twice.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.internal.Utils;

import com.branolin.ble.R;

public class HelpDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  private HelpDetailActivity target;

  @UiThread
  public HelpDetailActivity_ViewBinding(HelpDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpDetailActivity_ViewBinding(HelpDetailActivity target, View source) {
    super(target, source);

    this.target = target;

    // Fails at bind time, quoting mWebView, if the layout has no webView view.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    HelpDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing the WebView reference lets the activity's view tree be collected after unbind.
    target.mWebView = null;

    super.unbind();
  }
}
