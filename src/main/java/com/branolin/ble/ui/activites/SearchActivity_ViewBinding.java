/*
 * Binds SearchActivity's two ListViews and routes their item clicks, with the clicked position, to
 * onConnectedItemClick and onFoundItemClick; the base binding sets the toolbar first. unbind
 * clears these fields and item listeners, then runs the base binding's unbind.
 */
package com.branolin.ble.ui.activites;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.internal.Utils;

import com.branolin.ble.R;

public class SearchActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SearchActivity target;

  private View viewListViewConnected;

  private View viewListViewFound;

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the id, and castView then checks that the view
    // is a ListView.
    view = Utils.findRequiredView(source, R.id.listView_connected, "field 'mListViewConnected' and method 'onConnectedItemClick'");
    target.mListViewConnected = Utils.castView(view, R.id.listView_connected, "field 'mListViewConnected'", ListView.class);
    viewListViewConnected = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position is passed on, and the handler looks the device up itself.
        target.onConnectedItemClick(p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.listView_found, "field 'mListViewFound' and method 'onFoundItemClick'");
    target.mListViewFound = Utils.castView(view, R.id.listView_found, "field 'mListViewFound'", ListView.class);
    viewListViewFound = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onFoundItemClick(p2);
      }
    });
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // A second unbind throws because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListViewConnected = null;
    target.mListViewFound = null;

    ((AdapterView<?>) viewListViewConnected).setOnItemClickListener(null);
    viewListViewConnected = null;
    ((AdapterView<?>) viewListViewFound).setOnItemClickListener(null);
    viewListViewFound = null;

    super.unbind();
  }
}
