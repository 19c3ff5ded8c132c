package com.misanix.tools.call.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 参数设置
 */
public class SettingInfo implements Parcelable {

    /**
     * 是否生成日志，默认不生成,true:生成日志
     */
    private boolean enableDebugLog;

    /**
     * 是否允许发送麦克风，默认为true
     */
    private boolean enableMic;

    /**
     * 是否允许打开摄像头，默认为true
     */
    private boolean enableCamera;

    /**
     * 默认使用的摄像头，默认为1
     */
    private int defaultCamera;

    /**
     * 默认使用的音频路由，默认为0
     */
    private int defaultAudioRoute;

    /**
     * 呼叫超时时间，默认为60
     */
    private int callTimeout;

    /**
     * Defaults: debug log off, mic and camera allowed, camera 1, audio route 0, call timeout 60.
     */
    public SettingInfo() {
        this.enableDebugLog = false;
        this.enableMic = true;
        this.enableCamera = true;
        this.defaultCamera = 1;
        this.defaultAudioRoute = 0;
        this.callTimeout = 60;
    }

    /**
     * 是否允许发送麦克风，默认为true
     * whether allow to send microphone, enableMic:true or false
     */
    public void setEnableMic(boolean enableMic) {
        this.enableMic = enableMic;
    }

    /**
     * 是否打开调试模式，默认不打开
     * whether to open the debug mode, debug:true or false
     * @return 是否打开调试模式。
     * Is the debug mode turned on?
     */
    public boolean isEnableDebugLog() {
        return enableDebugLog;
    }

    /**
     * 设置打开调试模式，默认不打开。
     * Set to open the debug mode, not open by default.
     */
    public void setEnableDebugLog(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
    }

    /**
     * 是否允许打开摄像头，默认为true
     * Whether to allow the camera to be opened, the default is true
     */
    public void setEnableCamera(boolean enableCamera) {
        this.enableCamera = enableCamera;
    }

    /**
     * 设置默认使用的摄像头
     * Set the camera used by default.
     * @param cameraIndex 摄像头index
     *                    Camera index
     */
    public void setDefaultCamera(int cameraIndex) {
        this.defaultCamera = cameraIndex;
    }

    /**
     * 设置默认使用的音频路由
     * Set the default audio routing.
     * @param defaultAudioRoute 默认使用的音频路由
     *                          The default audio route used
     */
    public void setDefaultAudioRoute(int defaultAudioRoute) {
        this.defaultAudioRoute = defaultAudioRoute;
    }

    /**
     * 设置呼叫超时时间
     * Setting the Call Timeout
     * @param timeout 超时时间
     * Timeout
     */
    public void setCallTimeout(int timeout) {
        // The timeout is stored as given. Zero or negative values are not rejected here.
        callTimeout = timeout;
    }

    /**
     * 获取呼叫超时时间
     * Get the Call Timeout
     * @return 呼叫的超时时间。
     * call timeout.
     */
    public int getCallTimeout(){
        return callTimeout;
    }

    @Override
    public String toString() {
        return "SettingInfo{" +
                "enableDebugLog=" + enableDebugLog +
                ", enableMic=" + enableMic +
                ", enableCamera=" + enableCamera +
                ", defaultCamera=" + defaultCamera +
                ", defaultAudioRoute=" + defaultAudioRoute +
                ", callTimeout=" + callTimeout +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The booleans travel as single bytes, followed by three ints. The Parcel constructor
        // reads them in the same order, so reordering only one side mixes up the fields.
        dest.writeByte(this.enableDebugLog ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enableMic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enableCamera ? (byte) 1 : (byte) 0);
        dest.writeInt(this.defaultCamera);
        dest.writeInt(this.defaultAudioRoute);
        dest.writeInt(this.callTimeout);
    }

    protected SettingInfo(Parcel in) {
        this.enableDebugLog = in.readByte() != 0;
        this.enableMic = in.readByte() != 0;
        this.enableCamera = in.readByte() != 0;
        this.defaultCamera = in.readInt();
        this.defaultAudioRoute = in.readInt();
        this.callTimeout = in.readInt();
    }

    public static final Creator<SettingInfo> CREATOR = new Creator<SettingInfo>() {
        @Override
        public SettingInfo createFromParcel(Parcel source) {
            return new SettingInfo(source);
        }

        @Override
        public SettingInfo[] newArray(int size) {
            return new SettingInfo[size];
        }
    };
}
