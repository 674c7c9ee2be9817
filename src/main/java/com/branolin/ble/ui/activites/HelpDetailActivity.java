/*
 * Displays one HTML page from the app's asset folder in a WebView. The launching intent supplies
 * the page name, and the up arrow finishes the screen.
 */
package com.branolin.ble.ui.activites;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.branolin.ble.R;

/**
 * Shows one help page from the app's assets, named by INTENT_DATA_PAGE.
 */
public class HelpDetailActivity extends BaseActivity {

    public final static String INTENT_DATA_PAGE = "INTENT_DATA_PAGE";

    @BindView(R.id.webView)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mWebView.loadUrl("file:///android_asset/" + getIntent().getStringExtra(INTENT_DATA_PAGE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
