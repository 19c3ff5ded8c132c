/*
 * Shows a bottom-anchored permission prompt dialog and passes its two actions to an optional
 * listener. Each show() builds a new Dialog, styles its window, wires the buttons through
 * bindViews() and displays it. dismiss() and isShowing() act only on the most recent Dialog. The
 * settings button opens app settings through PermissionUtils, reports onGoSettings and then
 * dismisses, so the listener sees onGoSettings followed by onDismiss.
 */
package com.misanix.tools.call.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.misanix.tools.call.R;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.PermissionUtils;

public class AudioCameraPermissionDialog {
    /**
     * Null until the first show(), and replaced by a new Dialog on every show().
     */
    private Dialog dialog;
    private final Context context;
    private PermissionDialogListener listener;

    public interface PermissionDialogListener {
        void onGoSettings();

        void onDismiss();
    }

    public AudioCameraPermissionDialog(Context context) {
        this.context = context;
    }

    private void bindViews() {
        View ivClose = dialog.findViewById(R.id.ivClose);
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> dismiss());
        }
        TextView btnGoSettings = dialog.findViewById(R.id.btnGoSettings);
        if (btnGoSettings != null) {
            // The close button only dismisses, which reaches the listener as onDismiss. This
            // button first opens settings and reports onGoSettings.
            btnGoSettings.setOnClickListener(v -> {
                openSettings();
                if (listener != null) listener.onGoSettings();
                dismiss();
            });
        }
        // This runs on every dismissal path, including both buttons, so onDismiss is the one place
        // to react to the dialog going away.
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismiss();
        });
    }

    public AudioCameraPermissionDialog setListener(PermissionDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // With a null context or a finishing Activity nothing is created, and dialog keeps its
        // previous value.
        if ((context instanceof Activity && ((Activity) context).isFinishing()) || context == null) return;
        dialog = new Dialog(context, R.style.Theme_OverlayPermissionDialog);
        dialog.setCanceledOnTouchOutside(false); // 禁止点击外部关闭
        dialog.setContentView(R.layout.dialog_audio_camera_permission);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.horizontalMargin = 0;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.OverlayPermissionDialogAnimation);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // dimAmount is changed after the first setAttributes, so the second call is what
            // applies the 0.5 dim.
            params.dimAmount = 0.5f;
            window.setAttributes(params);
        }
        // The buttons can only be bound after setContentView, because findViewById needs the
        // inflated layout.
        bindViews();
        Logger.debug("AudioCameraPermissionDialog", "显示浮窗权限引导弹框");
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Logger.debug("AudioCameraPermissionDialog", "关闭浮窗权限引导弹框");
        }
    }

    private void openSettings() {
        PermissionUtils.openAppSettings(context);
    }
}
