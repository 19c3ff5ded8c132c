/*
 * Wraps a Twilio AudioSwitch as a process-wide singleton and maps its AudioDevice objects to
 * integer routes (1 earpiece, 2 speaker, 3 Bluetooth, 4 wired headset) through toRoute, which
 * every query and every switch goes through. init must run first: it builds the AudioSwitch with a
 * preferred device order, starts it with onAudioDevicesChanged as the device callback, activates
 * it and syncs currentRoute. Until then, switchRoute fails, the headset checks return false and
 * getAvailableRoutes returns a fixed earpiece-and-speaker list. currentRoute is written by
 * syncRouteFromDevice, switchRoute and the device callback, and only the last two notify the
 * AudioRouteListener. release stops the switch so init can run again.
 */
package com.misanix.tools.call.manager;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.twilio.audioswitch.AudioDevice;
import com.twilio.audioswitch.AudioSwitch;
import com.twilio.audioswitch.bluetooth.BluetoothHeadsetConnectionListener;
import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * 音频输出管理器
 * <p>
 * 基于 Twilio AudioSwitch 实现，提供音频路由切换
 * <p>
 * 路由值：1 听筒，2 扬声器，3 蓝牙，4 有线耳机
 */
public class AudioSwitchManager {

    // ==================== 单例 ====================

    private static class InstanceHolder {
        /**
         * The JVM creates INSTANCE the first time getInstance touches InstanceHolder, and class
         * initialization guarantees that happens once.
         */
        private static final AudioSwitchManager INSTANCE = new AudioSwitchManager();
    }

    public static AudioSwitchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AudioSwitchManager() {
        // 私有构造，防止外部实例化
    }

    // ==================== 成员变量 ====================

    private AudioSwitch audioSwitch;
    /**
     * Single listener slot: setRouteListener replaces any earlier listener and release clears it.
     */
    private AudioRouteListener routeListener;
    /**
     * Set from getApplicationContext in init, handed to the AudioSwitch constructor and cleared in
     * release; nothing else reads it.
     */
    private Context appContext;
    /**
     * Starts at 1 (earpiece) before init runs. This matches what toRoute returns for a null or
     * unrecognized device.
     */
    private int currentRoute = 1;

    // ==================== 初始化 ====================

    /**
     * 初始化音频管理器
     *
     * @param context        上下文
     * @param defaultSpeaker 默认是否使用扬声器
     */
    public void init(Context context, boolean defaultSpeaker) {
        // A null context only logs, leaving audioSwitch null, so later switchRoute calls return
        // false.
        if (context == null) {
            Logger.error("AudioSwitchManager", "init: context is null");
            return;
        }
        // A second init, even with a different defaultSpeaker, keeps the first AudioSwitch and its
        // device order; release must run before the order can change.
        if (audioSwitch != null) {
            return; // 已初始化
        }

        // 使用 ApplicationContext
        this.appContext = context.getApplicationContext();

        // 根据默认设置选择首选音频设备顺序
        List<Class<? extends AudioDevice>> preferredDeviceTypes;
        // Both orders put wired and Bluetooth headsets first and differ only in speakerphone
        // versus earpiece. With no headset connected, true selects the speaker and false the
        // earpiece; a connected headset wins either way.
        if (defaultSpeaker) {
            // 优先扬声器
            preferredDeviceTypes = Arrays.asList(
                    AudioDevice.WiredHeadset.class,
                    AudioDevice.BluetoothHeadset.class,
                    AudioDevice.Speakerphone.class,
                    AudioDevice.Earpiece.class
            );
        } else {
            // 优先听筒（耳机优先）
            preferredDeviceTypes = Arrays.asList(
                    AudioDevice.WiredHeadset.class,
                    AudioDevice.BluetoothHeadset.class,
                    AudioDevice.Earpiece.class,
                    AudioDevice.Speakerphone.class
            );
        }

        // The lambda is the audio-focus listener and only logs focus changes; bluetoothListener
        // likewise only logs.
        audioSwitch = new AudioSwitch(
                appContext,
                bluetoothListener,
                CallModuleConfig.enableDebugLog,  // 使用统一的日志开关
                audioFocusChange -> Logger.debug("AudioSwitchManager", "onAudioFocusChange: " + audioFocusChange),
                preferredDeviceTypes  // 设置首选音频设备顺序
        );

        // start registers onAudioDevicesChanged for device updates, and activate then routes audio
        // to the selected device, so start comes first.
        audioSwitch.start(this::onAudioDevicesChanged);
        audioSwitch.activate();

        Logger.debug("AudioSwitchManager", "AudioSwitch 初始化完成");

        // 初始化时同步当前路由状态（不触发监听器）
        syncRouteFromDevice();
    }

    // ==================== 释放 ====================

    /**
     * 释放音频管理器
     */
    public void release() {
        // Clearing audioSwitch lets init run again. The route listener is also dropped, so it
        // must be set again after re-init. currentRoute keeps its last value.
        if (audioSwitch != null) {
            // Nulling the field after stop is what lets init pass its already-initialized check
            // again.
            audioSwitch.stop();
            audioSwitch = null;
            Logger.debug("AudioSwitchManager", "AudioSwitch 已释放");
        }
        routeListener = null;
        appContext = null;
    }

    // ==================== 音频路由控制 ====================

    /**
     * 从当前选中的设备同步路由状态（不触发监听器）
     */
    private void syncRouteFromDevice() {
        // Before init or after release, currentRoute keeps whatever value it last had.
        if (audioSwitch != null) {
            // A null selected device maps to route 1, so having no selection reads as earpiece.
            int newRoute = toRoute(audioSwitch.getSelectedAudioDevice());
            if (currentRoute != newRoute) {
                Logger.debug("AudioSwitchManager", "路由更新: " + getRouteName(currentRoute) + " -> " + getRouteName(newRoute));
                currentRoute = newRoute;
            }
        }
    }

    /**
     * 获取当前音频路由
     */
    public int getCurrentRoute() {
        // 主动从设备同步最新路由状态（不触发监听器）
        syncRouteFromDevice();
        return currentRoute;
    }

    /**
     * 获取当前音频路由的名称
     */
    public String getCurrentRouteName() {
        // getCurrentRoute syncs first, so the name reflects the device AudioSwitch has selected
        // now, not a stale cached route.
        return getRouteName(getCurrentRoute());
    }

    /**
     * 获取所有可用的音频路由
     * <p>
     * 根据实际可用的音频设备返回支持的路由列表
     */
    public List<Integer> getAvailableRoutes() {
        // Routes keep the order in which AudioSwitch lists its devices, each at most once; e.g.
        // Earpiece, Speakerphone, WiredHeadset gives [1, 2, 4].
        List<Integer> routes = new ArrayList<>();

        // Without an AudioSwitch the result is a fixed [1, 2] and does not reflect the connected
        // hardware.
        if (audioSwitch == null) {
            // 默认支持听筒和扬声器
            routes.add(1);
            routes.add(2);
            return routes;
        }

        List<com.twilio.audioswitch.AudioDevice> availableDevices = audioSwitch.getAvailableAudioDevices();
        Logger.debug("AudioSwitchManager", "getAvailableRoutes: " + describeDevices(availableDevices));

        // 根据实际可用的设备添加可用路由
        for (com.twilio.audioswitch.AudioDevice device : availableDevices) {
            // An unrecognized device type becomes 1 and merges with the earpiece entry instead of
            // adding a new route.
            int route = toRoute(device);
            if (!routes.contains(route)) {
                routes.add(route);
            }
        }

        return routes;
    }

    /**
     * 检查是否有蓝牙耳机连接
     */
    public boolean hasBluetoothHeadset() {
        // Both headset checks scan the live device list on every call; nothing is cached.
        if (audioSwitch == null) {
            return false;
        }
        List<com.twilio.audioswitch.AudioDevice> availableDevices = audioSwitch.getAvailableAudioDevices();
        for (com.twilio.audioswitch.AudioDevice device : availableDevices) {
            if (device instanceof com.twilio.audioswitch.AudioDevice.BluetoothHeadset) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否有有线耳机连接
     */
    public boolean hasWiredHeadset() {
        if (audioSwitch == null) {
            return false;
        }
        List<com.twilio.audioswitch.AudioDevice> availableDevices = audioSwitch.getAvailableAudioDevices();
        for (com.twilio.audioswitch.AudioDevice device : availableDevices) {
            if (device instanceof com.twilio.audioswitch.AudioDevice.WiredHeadset) {
                return true;
            }
        }
        return false;
    }

    /**
     * 切换到指定音频路由
     *
     * @param route 音频路由
     * @return true 切换成功，false 切换失败或设备不可用
     */
    public boolean switchRoute(int route) {
        // Before init the requested route is not stored, so getCurrentRoute keeps reporting the
        // old one.
        if (audioSwitch == null) {
            Logger.error("AudioSwitchManager", "switchTo: audioSwitch is null, 请先调用 init()");
            return false;
        }

        Logger.debug("AudioSwitchManager", "switchTo: " + getRouteName(route));

        // 获取目标设备
        com.twilio.audioswitch.AudioDevice targetDevice = findDeviceForRoute(
                audioSwitch.getAvailableAudioDevices(),
                route
        );

        // Only devices in the current available list can be chosen; e.g. asking for 3 with no
        // Bluetooth headset connected returns false and leaves currentRoute and the listener
        // untouched.
        if (targetDevice == null) {
            Logger.warn("AudioSwitchManager", "切换失败：目标设备不可用 - " + getRouteName(route));
            return false;
        }

        try {
            // currentRoute and the listener change only after selectDevice returns without
            // throwing.
            audioSwitch.selectDevice(targetDevice);
            currentRoute = route;
            notifyRouteListener(route);
            Logger.debug("AudioSwitchManager", "切换成功：" + getRouteName(route));
            return true;
        } catch (Exception e) {
            Logger.error("AudioSwitchManager", "switchTo error: " + e.getMessage());
            return false;
        }
    }

    // ==================== 监听器 ====================

    /**
     * 设置音频路由变更监听器
     */
    public void setRouteListener(AudioRouteListener listener) {
        // Null disables notifications; the listener is called from switchRoute and from
        // onAudioDevicesChanged.
        this.routeListener = listener;
    }

    // ==================== 内部方法 ====================

    /**
     * 音频设备状态变化回调
     */
    private Unit onAudioDevicesChanged(
            List<? extends com.twilio.audioswitch.AudioDevice> availableDevices,
            com.twilio.audioswitch.AudioDevice selectedDevice
    ) {
        // AudioSwitch calls this with the full device list and its current pick; it returns kotlin
        // Unit because start takes a Kotlin function type.
        Logger.debug("AudioSwitchManager", "音频设备变化:");
        Logger.debug("AudioSwitchManager", "  可用设备: " + describeDevices(availableDevices));
        Logger.debug("AudioSwitchManager", "  选中设备: " + (selectedDevice != null ? selectedDevice.getName() : "null"));

        int newRoute = toRoute(selectedDevice);
        if (currentRoute != newRoute) {
            int oldRoute = currentRoute;
            currentRoute = newRoute;
            Logger.debug("AudioSwitchManager", "音频路由变化: " + getRouteName(oldRoute) + " -> " + getRouteName(newRoute));
        }

        // The listener is notified on every device callback, even when the route did not change,
        // so it can receive the same route several times in a row.
        notifyRouteListener(newRoute);
        return Unit.INSTANCE;
    }

    /**
     * 蓝牙耳机连接监听器
     */
    private final BluetoothHeadsetConnectionListener bluetoothListener = new BluetoothHeadsetConnectionListener() {

        // Each branch only logs; Bluetooth state changes never touch currentRoute, which changes
        // only through the device callback or switchRoute, and unlisted states do nothing.
        @Override
        public void onBluetoothHeadsetStateChanged(String name, int state) {
            switch (state) {
                case BluetoothProfile.STATE_CONNECTING:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "正在连接");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "已连接");
                    break;
                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "音频已断开");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "已断开");
                    break;
                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "音频已连接");
                    break;
                case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                    Logger.debug("AudioSwitchManager", "onBluetoothHeadsetStateChanged: " + name + "音频正在连接");
                    break;
            }
        }

        @Override
        public void onBluetoothScoStateChanged(int state) {
            // SCO states are likewise only logged; unlisted values do nothing.
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    Logger.debug("AudioSwitchManager", "onBluetoothScoStateChanged: 正在连接");
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothScoStateChanged: 已连接");
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    Logger.debug("AudioSwitchManager", "onBluetoothScoStateChanged: 已断开");
                    break;
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    Logger.debug("AudioSwitchManager", "onBluetoothScoStateChanged: 错误");
                    break;
            }
        }

        @Override
        public void onBluetoothHeadsetActivationError() {
            Logger.debug("AudioSwitchManager", "onBluetoothHeadsetActivationError");
        }
    };

    /**
     * The listener runs synchronously on the caller's thread, and no duplicate filtering happens
     * here.
     */
    private void notifyRouteListener(int route) {
        if (routeListener != null) {
            routeListener.onRouteChanged(route);
        }
    }

    /**
     * 将 AudioDevice 转换为路由类型
     */
    private int toRoute(com.twilio.audioswitch.AudioDevice device) {
        // Null and unrecognized device types both return 1, so route 1 can mean no selection as
        // well as the earpiece.
        if (device == null) {
            return 1;
        }
        if (device instanceof com.twilio.audioswitch.AudioDevice.Speakerphone) {
            return 2;
        }
        // 蓝牙耳机
        if (device instanceof com.twilio.audioswitch.AudioDevice.BluetoothHeadset) {
            return 3;
        }
        // 有线耳机
        if (device instanceof com.twilio.audioswitch.AudioDevice.WiredHeadset) {
            return 4;
        }
        // 内置听筒
        if (device instanceof com.twilio.audioswitch.AudioDevice.Earpiece) {
            return 1;
        }
        return 1;
    }

    /**
     * 查找指定路由对应的 AudioDevice
     */
    private com.twilio.audioswitch.AudioDevice findDeviceForRoute(
            List<com.twilio.audioswitch.AudioDevice> devices,
            int route
    ) {
        // Returns the first match in list order. Because unrecognized devices also map to 1, route
        // 1 may match such a device before the earpiece. A route outside 1 to 4 returns null.
        for (com.twilio.audioswitch.AudioDevice device : devices) {
            if (toRoute(device) == route) {
                return device;
            }
        }
        return null;
    }

    private String describeDevices(List<? extends com.twilio.audioswitch.AudioDevice> devices) {
        // Null or empty lists print as [] in the log lines.
        if (devices == null || devices.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < devices.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(devices.get(i).getName());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 获取路由名称（用于日志）
     */
    private String getRouteName(int route) {
        // Used only for logging; any value outside 1 to 4 prints as the earpiece name.
        switch (route) {
            case 1:
                return "听筒";
            case 2:
                return "扬声器";
            case 4:
                return "有线耳机";
            case 3:
                return "蓝牙";
            default:
                return "听筒";
        }
    }

    // ==================== 监听器接口 ====================

    /**
     * 音频路由变更监听器
     */
    public interface AudioRouteListener {
        /**
         * 音频路由变更回调
         * <p>
         * 此回调在以下情况触发：
         * <ul>
         *   <li>用户手动切换</li>
         *   <li>音频设备列表或选中设备变化（插拔耳机、蓝牙设备连接/断开等）</li>
         * </ul>
         *
         * @param route 新的音频路由
         */
        void onRouteChanged(int route);
    }
}
