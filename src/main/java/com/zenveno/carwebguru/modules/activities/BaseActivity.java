/*
 * Activity base class with two shortcuts for subclasses: hiding or showing a view, and showing an
 * alert with a single OK button.
 */
package com.zenveno.carwebguru.modules.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Common helpers of the app's screens.
 */
public class BaseActivity extends Activity {

    protected void setViewVisible(int id, boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space. The id
        // must exist in the current content view.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void showMessageDialog(String title, String message, boolean cancelable, DialogInterface.OnClickListener onOk) {
        // onOk runs when OK is pressed. With cancelable false, the back key does not dismiss the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
