/*
 * Runs as a started service that turns a CallInfo passed under the "call_info" extra into the
 * call-status notification, then promotes itself to the foreground with that notification. Each
 * start command rebuilds the notification from the new extras. If the extras are missing or the
 * builder comes back null, nothing is shown. START_STICKY lets the system recreate the service
 * with a null intent, which posts nothing.
 */
package com.misanix.tools.call.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.utils.Logger;

/**
 * 通话状态服务
 * 用于处理通话时显示通知逻辑
 */
public class CallStatusService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("CallStatusService", "通话状态服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //显示前台通知
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            CallInfo callInfo = null;
            if (bundle != null) {
                // Android 13 and later use the typed getParcelable overload; older releases fall
                // back to the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    callInfo = bundle.getParcelable("call_info", CallInfo.class);
                } else {
                    callInfo = bundle.getParcelable("call_info");
                }
                NotificationCompat.Builder builder = NotificationHelper.getInstance().buildCallStatusBuilder(callInfo);
                if (builder != null) {
                    //启动前台服务
                    startForeground(10001, builder.build());
                    //显示通话通知
                    NotificationHelper.getInstance().showCallStatus(builder);
                    Logger.debug("CallStatusService", "通话状态服务启动，显示前台通知");
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
