/*
 * Manual test screen for the call module: it configures the module, then wires buttons that build
 * sample caller and callee data and open the voice or video call screen, post a delayed
 * incoming-call notification, or check the overlay permission. Each launch puts a CallInfo into
 * the intent under "call_info" and starts the screen in a new task. onCreate calls
 * CallModuleHelper.init twice before any click can happen, so the second set of values is the one
 * in force. WebRTC and network listening are set up last, after every listener is attached.
 */
package com.misanix.tools.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.manager.NetworkStateManager;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.ui.widgets.OverlayPermissionDialog;
import com.misanix.tools.call.utils.PermissionUtils;
import com.misanix.tools.call.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Enables debug logging with a 60-second call timeout; this call also registers the
        // lifecycle callback that the second init below replaces.
        JSONObject data1 = new JSONObject();
        data1.put("enableDebugLog", true);
        data1.put("callTimeout", 60);
        CallModuleHelper.getInstance().init(this,data1);

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Button btnVideoCallIn = findViewById(R.id.btnVideoCallIn);
        Button btnVideoCallOut = findViewById(R.id.btnVideoCallOut);
        Button btnVoiceCallIn = findViewById(R.id.btnVoiceCallIn);
        Button btnVoiceCallOut = findViewById(R.id.btnVoiceCallOut);
        Button btnWakeupVoiceCallIn = findViewById(R.id.btnWakeupVoiceCallIn);
        // For the incoming buttons the local user is "android_livestream", carrying only a
        // fifth-argument WHIP URL, and the one friend carries only a fourth-argument WHEP URL. The
        // outgoing buttons swap the two identities.
        btnVideoCallIn.setOnClickListener(v -> {
            List<UserInfo> friendList = new ArrayList<>();
            UserInfo friendInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream1","");
            friendList.add(friendInfo);
            UserInfo userInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream");
            // Buttons that open the video screen pass 2 as the first CallInfo argument and voice
            // buttons pass 1. The second argument is 1 on the In buttons and 2 on the Out buttons.
            CallInfo callInfo = new CallInfo(2, 1, "视频呼入", "视频呼入", userInfo, friendList);
            Intent intent = new Intent(TestActivity.this, ChatVideoCallActivity.class);
            // The key "call_info" matches the one CallModuleHelper.startCall uses, so the call
            // screens read the same extra whichever path started them.
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        btnVideoCallOut.setOnClickListener(v -> {
            List<UserInfo> friendList = new ArrayList<>();
            UserInfo friendInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream","");
            friendList.add(friendInfo);
            UserInfo userInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream1");
            CallInfo callInfo = new CallInfo(2, 2, "视频呼出", "视频呼出", userInfo, friendList);
            Intent intent = new Intent(TestActivity.this, ChatVideoCallActivity.class);
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        btnVoiceCallIn.setOnClickListener(v -> {
            List<UserInfo> friendList = new ArrayList<>();
            UserInfo friendInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream1","");
            friendList.add(friendInfo);
            UserInfo userInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream");
            CallInfo callInfo = new CallInfo(1, 1, "语音呼入", "语音呼入", userInfo, friendList);
            Intent intent = new Intent(TestActivity.this, ChatVoiceCallActivity.class);
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        btnVoiceCallOut.setOnClickListener(v -> {
            List<UserInfo> friendList = new ArrayList<>();
            UserInfo friendInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream","");
            friendList.add(friendInfo);
            UserInfo userInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream1");
            CallInfo callInfo = new CallInfo(1, 2, "语音呼出", "语音呼出", userInfo, friendList);
            Intent intent = new Intent(TestActivity.this, ChatVoiceCallActivity.class);
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        // Builds the same data as the voice-in button but delivers it through the notification
        // service instead of opening the screen directly.
        btnWakeupVoiceCallIn.setOnClickListener(v -> {
            List<UserInfo> friendList = new ArrayList<>();
            UserInfo friendInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream1","");
            friendList.add(friendInfo);
            UserInfo userInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream");
            CallInfo callInfo = new CallInfo(1, 1, "语音呼入", "语音呼入", userInfo, friendList);
            // The checks run in order: notifications on, then lock-screen display, then heads-up
            // for "incoming_call_channel". The first one that fails opens the notification
            // settings and shows a toast. Only when all three pass is the call scheduled.
            if (!PermissionUtils.areNotificationsEnabled(TestActivity.this)) {
                PermissionUtils.openNotificationSettings(TestActivity.this);
                ToastUtils.showShort("请开启通知权限");
            } else if (!PermissionUtils.isLockScreenNotificationEnabled(TestActivity.this, "incoming_call_channel")) {
                PermissionUtils.openNotificationSettings(TestActivity.this);
                ToastUtils.showShort("请开启锁屏通知显示");
            } else if (!PermissionUtils.isHeadsUpEnabled(TestActivity.this, "incoming_call_channel")) {
                PermissionUtils.openNotificationSettings(TestActivity.this);
                ToastUtils.showShort("请开启横幅通知");
            } else {
                // 延迟10秒后发起来电通知
                new Thread(() -> {
                    try {
                        // Sleeps 10000 ms, that is 10 seconds, on a new thread so the UI thread is
                        // not blocked. If interrupted, the stack trace is printed and the service
                        // starts at once.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Runs on the background thread, with the activity as context and the callInfo
                    // captured from this click.
                    NotificationHelper.getInstance().startIncomingService(TestActivity.this,callInfo);
                }).start();
            }
        });
        findViewById(R.id.btnHasOverlayPermission).setOnClickListener(v -> {
            // The result is shown as a toast either way; the dialog appears only when the
            // permission is missing.
            boolean hasOverlay = PermissionUtils.canDrawOverlays(TestActivity.this);
            ToastUtils.showShort("是否有悬浮窗权限：" + hasOverlay);
            if (!hasOverlay) {
                new OverlayPermissionDialog(TestActivity.this).show();
            }
        });
        // This second init runs before any button can be clicked, so its values win. A timeout of
        // 60000000 passes the Math.max(10, …) clamp unchanged. startCall multiplies it by 1000L,
        // giving 60,000,000,000 ms as a long, a value too large for int arithmetic.
        JSONObject data = new JSONObject();
        data.put("enableDebugLog", true);
        data.put("callTimeout", 60000000);
        CallModuleHelper.getInstance().init(this,data);

        // These are built once and shared by both long-publish buttons. The lambdas can capture
        // them because they are effectively final locals.
        List<UserInfo> friendList = new ArrayList<>();
        UserInfo friendInfo = new UserInfo("android_livestream1","测试2","https://ww3.sinaimg.cn/mw690/007Ryzjmgy1hjj42le1b1j30m80m8422.jpg","https://dev-srs.example:1985/rtc/v1/whep/?app=live&stream=android_livestream1","");
        friendList.add(friendInfo);
        UserInfo userInfo = new UserInfo("android_livestream","测试1","https://q6.itc.cn/q_70/images03/20250306/355fba6a5cb049f5b98c2ed9f03cc5e1.jpeg","","https://dev-srs.example:1985/rtc/v1/whip/?app=live&stream=android_livestream");

        findViewById(R.id.btnVoiceLongPublish).setOnClickListener(v -> {
            CallInfo callInfo = new CallInfo(1, 2, "长推流", "长推流", userInfo, friendList);
            // Picks the screen from isVoiceType, the same way CallModuleHelper.startCall does,
            // rather than naming the class directly.
            Intent intent = new Intent(TestActivity.this, callInfo.isVoiceType() ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        findViewById(R.id.btnVideoLongPublish).setOnClickListener(v -> {
            CallInfo callInfo = new CallInfo(2, 2, "长推流", "长推流", userInfo, friendList);
            Intent intent = new Intent(TestActivity.this, callInfo.isVoiceType() ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
            intent.putExtra("call_info", callInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        // Runs after every listener is attached.
        initCallServices();
    }

    /**
     * WebRTC is initialised with the activity as context. NetworkStateManager.init runs again here
     * with the activity, after CallModuleHelper.init already gave it the application.
     */
    private void initCallServices() {
        // 初始化WebRTC
        WebrtcManager.getInstance().initialize(this);

        // 初始化网络监听
        NetworkStateManager.getInstance().init(this);
        // Listening starts only after init has supplied a context.
        NetworkStateManager.getInstance().startListening();
    }
}
