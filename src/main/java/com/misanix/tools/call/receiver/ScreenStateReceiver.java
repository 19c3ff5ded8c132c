/*
 * Follows screen power broadcasts. Screen off stops WebRTC publishing; screen on resumes it and,
 * if the floating call window is showing, returns to the call screen. Unlock is only logged.
 */
package com.misanix.tools.call.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misanix.tools.call.manager.FloatWindowManager;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.utils.Logger;

/**
 * 监听屏幕状态
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenState";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger.debug(TAG, "屏幕已熄灭");
            WebrtcManager.getInstance().stopPublish();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger.debug(TAG, "屏幕已亮起");
            WebrtcManager.getInstance().resumePublish();
            //亮屏后从当前悬浮窗返回通话界面
            if (FloatWindowManager.getInstance().isFloating()) {
                FloatWindowManager.getInstance().returnToCall();
            }

        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.debug(TAG, "屏幕已解锁");
        }
    }
}
