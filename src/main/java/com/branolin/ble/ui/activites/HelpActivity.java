/*
 * Shows the help list with an up arrow in the toolbar. Tapping either of the two rows starts the
 * detail screen and passes an asset page file name in the INTENT_DATA_PAGE extra, which that
 * screen loads.
 */
package com.branolin.ble.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.branolin.ble.R;

/**
 * Lists the help topics; a row opens HelpDetailActivity with that topic's page.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick({R.id.layout_spd, R.id.layout_power})
    public void onClick(View view) {
        Intent intent = new Intent(this, HelpDetailActivity.class);
        // The @OnClick annotation binds exactly two rows, and each of them selects its own HTML
        // page name before the detail screen starts.
        switch (view.getId()) {
            case R.id.layout_spd:
                intent.putExtra(HelpDetailActivity.INTENT_DATA_PAGE, "help_spd.html");
                break;
            case R.id.layout_power:
                intent.putExtra(HelpDetailActivity.INTENT_DATA_PAGE, "help_power.html");
                break;
        }
        startActivity(intent);
    }
}
