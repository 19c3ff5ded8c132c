/*
 * Shows an OverlayPermissionDialog as soon as the activity is created, and finishes the activity
 * when the dialog is dismissed.
 */
package com.misanix.tools.call.ui;

import android.app.Activity;
import android.os.Bundle;

import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.ui.widgets.OverlayPermissionDialog;

/**
 * 用于显示对话框的界面Activity，如果权限被禁止，则显示权限被禁止的对话框
 */
public class DialogActivity extends Activity {

    private OverlayPermissionDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new OverlayPermissionDialog(this);
        dialog.setListener(new OverlayPermissionDialog.OverlayPermissionListener() {
            @Override
            public void onDismiss() {
                finish();
            }

            @Override
            public void onGoSettings() {
                // Going to settings only cancels the tips notification here. The activity stays
                // open until the dialog is dismissed.
                NotificationHelper.getInstance().cancelTipsNotification();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog as the activity is destroyed.
        dialog.dismiss();
    }
}
