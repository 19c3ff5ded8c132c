/*
 * Shows a bottom-anchored prompt that sends the user to the system screen for drawing over other
 * apps. Each show() creates a new Dialog, sets up its window, binds the close and settings buttons
 * through bindViews() and displays it. dismiss() and isShowing() work on the latest Dialog. The
 * settings button reports onGoSettings, then dismisses, which also fires onDismiss, and only after
 * that starts the settings Activity. If that launch throws, it falls back to the general settings
 * screen.
 */
package com.misanix.tools.call.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.misanix.tools.call.R;
import com.misanix.tools.call.utils.Logger;

/**
 * 浮窗权限引导弹框管理类
 * 支持通过传入Context显示和关闭弹框
 */
public class OverlayPermissionDialog {
    
    /**
     * Null until show(). Each show() replaces it, and dismiss() and isShowing() see only the
     * newest one.
     */
    private Dialog dialog;
    private final Context context;
    private OverlayPermissionListener listener;
    
    /**
     * 权限弹框回调接口
     */
    public interface OverlayPermissionListener {
        /**
         * 用户点击了“前往设置”按钮
         */
        void onGoSettings();
        
        /**
         * 弹框被关闭
         */
        void onDismiss();
    }
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public OverlayPermissionDialog(Context context) {
        this.context = context;
    }
    
    /**
     * 绑定视图和事件
     */
    private void bindViews() {
        // 绑定关闭按钮
        View ivClose = dialog.findViewById(R.id.ivClose);
        if (ivClose != null) {
            // This dismissal reaches the listener only through the OnDismissListener set below.
            ivClose.setOnClickListener(v -> dismiss());
        }
        
        // 绑定“前往设置”按钮
        TextView btnGoSettings = dialog.findViewById(R.id.btnGoSettings);
        if (btnGoSettings != null) {
            btnGoSettings.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onGoSettings();
                }
                // Both listener callbacks run before the settings Activity starts, in the order
                // onGoSettings then onDismiss.
                dismiss();
                openOverlaySettings();
            });
        }
        
        // 设置弹框关闭监听
        dialog.setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
    }
    
    /**
     * 设置监听器
     * @param listener 回调监听器
     */
    public OverlayPermissionDialog setListener(OverlayPermissionListener listener) {
        this.listener = listener;
        return this;
    }
    
    /**
     * 检查弹框是否正在显示
     * @return true-正在显示，false-未显示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
    
    /**
     * 显示弹框
     */
    public void show() {
        // A null context or a finishing Activity returns early, and no dialog is created.
        if ((context instanceof Activity && ((Activity) context).isFinishing()) || context == null) {
            return;
        }
        
        dialog = new Dialog(context, R.style.Theme_OverlayPermissionDialog);
        dialog.setCanceledOnTouchOutside(false); // 禁止点击外部关闭
        dialog.setContentView(R.layout.dialog_overlay_permission);
        
        // 设置弹框属性
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.horizontalMargin = 0;
            window.setAttributes(params);
            
            // 设置窗口背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.OverlayPermissionDialogAnimation);
            
            // 设置背景遮罩
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // dimAmount is set after the first setAttributes, so the second call is needed for the
            // 0.5 dim to take effect.
            params.dimAmount = 0.5f;
            window.setAttributes(params);
        }
        
        // Binding must come after setContentView so that the button lookups find the inflated
        // views.
        bindViews();
        Logger.debug("OverlayPermissionDialog", "显示浮窗权限引导弹框");
        dialog.show();
    }
    
    /**
     * 隐藏弹框
     */
    public void dismiss() {
        // Logs the state before the check, so calls made while nothing is showing are still
        // recorded.
        Logger.debug("OverlayPermissionDialog", "dismiss: " + dialog + "isShowing: " + (dialog != null && dialog.isShowing()));
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Logger.debug("OverlayPermissionDialog", "关闭浮窗权限引导弹框");
        }
    }
    
    /**
     * 打开悬浮窗设置页面
     */
    private void openOverlaySettings() {
        try {
            // The package URI points the overlay screen at this app's own entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            // NEW_TASK lets the Activity start when context is not itself an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Logger.debug("OverlayPermissionDialog", "已跳转至悬浮窗权限设置页");
        } catch (Exception e) {
            Logger.error("OverlayPermissionDialog", "跳转悬浮窗权限失败: " + e.getMessage());
            // 如果跳转到指定页面失败，尝试跳转到系统设置
            try {
                // Any exception from the first launch, such as no Activity handling the overlay
                // action, falls back to the top-level settings screen. A second failure is only
                // logged.
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallbackIntent);
            } catch (Exception ex) {
                Logger.error("OverlayPermissionDialog", "跳转系统设置也失败: " + ex.getMessage());
            }
        }
    }
}
