/*
 * Base activity that loads the default shared preferences in onCreate for its subclasses and
 * offers helpers that show MaterialDialog progress, confirm and copy dialogs. Each helper stores
 * the dialog it shows in mDialog, so getDialog and dismissDialog act only on the most recently
 * shown one.
 */
package com.branolin.ble.ui.activites;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branolin.ble.R;

public class BaseActivity extends AppCompatActivity {
    private MaterialDialog mDialog;
    public static final int NOTIFI_ONGOING_BLUETOOTH = 2;
    public static final int NOTIFI_ONGOING_SYNC = 3;
    /**
     * ButterKnife fills this only when ButterKnife.bind is called on the activity; until then it
     * stays null.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    protected SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
    }

    public MaterialDialog getDialog() {
        return mDialog;
    }

    /**
     * Shows a determinate bar from 0 to max with the min and max numbers visible. It cannot be
     * cancelled, so it closes only through dismissDialog, and its progress can be set through
     * getDialog.
     */
    public void showProgressMessage(int resId, int max) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this).content(resId).progress(false, max, true)
                .cancelable(false).show();
    }

    /**
     * Shows an indeterminate spinner, which is also non-cancelable and has no buttons, so only
     * dismissDialog closes it.
     */
    public void showLoadingMessage(int resId) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this).content(resId).progress(true, 0)
                .cancelable(false).show();
    }


    public void showConfirmMessage(int resId) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .content(resId)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * pcb runs when OK is tapped, and the dialog's default auto-dismiss then closes it.
     */
    public void showConfirmMessage(int resId, MaterialDialog.SingleButtonCallback pcb) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .content(resId)
                .positiveText(android.R.string.ok)
                .onPositive(pcb)
                .show();
    }

    public void showConfirmMessage(String msg) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .content(msg)
                .positiveText(android.R.string.ok)
                .show();
    }


    /**
     * The text field is filled in advance with msg, and the empty input callback discards any
     * edit. COPY puts the original msg on the clipboard under the label "Label", not the edited
     * text.
     */
    public void showEdit(final String msg) {
        mDialog = new MaterialDialog.Builder(BaseActivity.this)
                .content(msg)
                .negativeText(android.R.string.cancel)
                .positiveText("COPY")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", msg);
                        clipboard.setPrimaryClip(clip);
                    }
                })
                .input("", msg, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                })
                .show();
    }

    /**
     * Does nothing until a helper has run, since mDialog starts out null.
     */
    public void dismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

}
