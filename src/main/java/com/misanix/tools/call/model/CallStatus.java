package com.misanix.tools.call.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/**
 * 通话状态
 * <p>
 * Call status
 */
public class CallStatus implements Parcelable {

    /**
     * 通话状态
     * Call status
     */
    private int callState;

    /**
     * 麦克风状态
     * <p>
     * Microphone status
     */
    private int micState;

    /**
     * 摄像头状态
     * Camera status
     */
    private int cameraState;

    /**
     * 当前音频路由状态
     * <p>
     * Current audio routing status
     */
    private int audioRouteState;

    /**
     * 信号质量显示
     * <p>
     * Signal quality display
     */
    private int callQuality;

    /**
     * Values are stored as given, with no range checks.
     */
    public CallStatus(int callState, int micState, int cameraState,
                     int audioRouteState, int callQuality) {
        this.callState = callState;
        this.micState = micState;
        this.cameraState = cameraState;
        this.audioRouteState = audioRouteState;
        this.callQuality = callQuality;
    }

    /**
     * Apart from the call state, this constructor starts mic, camera and audio route at 1 and
     * quality at 0.
     */
    public CallStatus(int callState) {
        this.callState = callState;
        this.micState = 1;
        this.cameraState = 1;
        this.audioRouteState = 1;
        this.callQuality = 0;
    }

    /** Set the current audio routing status
     * @param audioRouteState the current audio routing status
     */
    public void setAudioRouteState(int audioRouteState) {
        this.audioRouteState = audioRouteState;
    }

    /**
     * 获取当前的通话状态
     * @return 呼叫状态
     * Get the current call status
     */
    public int getCallState() {
        return this.callState;
    }

    /**
     * 设置当前的通话状态
     * @param callState 呼叫状态
     * Set the current call status
     */
    public void setCallState(int callState) {
        this.callState = callState;
    }

    /**
     * 设置当前的摄像头状态
     * @param cameraState 摄像头状态
     * Set the current camera status
     */
    public void setCameraState(int cameraState) {
        this.cameraState = cameraState;
    }

    /**
     * 设置当前的麦状态
     * @param micState 麦状态
     */
    public void setMicState(int micState) {
        this.micState = micState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "CallStatus{" +
                "callState=" + callState +
                ", micState=" + micState +
                ", cameraState=" + cameraState +
                ", audioRouteState=" + audioRouteState +
                ", callQuality=" + callQuality +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is callState, micState, cameraState, audioRouteState, callQuality. The
        // Parcel constructor reads in exactly this order, so any change must be made on both
        // sides.
        dest.writeInt(this.callState);
        dest.writeInt(this.micState);
        dest.writeInt(this.cameraState);
        dest.writeInt(this.audioRouteState);
        dest.writeInt(this.callQuality);
    }

    protected CallStatus(Parcel in) {
        this.callState = in.readInt();
        this.micState = in.readInt();
        this.cameraState = in.readInt();
        this.audioRouteState = in.readInt();
        this.callQuality = in.readInt();
    }

    /** 获取信号质量显示
     * @return 信号质量
     * Get signal quality display
     */
    public int getCallQuality() {
        return callQuality;
    }

    /** 设置信号质量显示
     * @param callQuality 信号质量
     * Set signal quality display
     */
    public void setCallQuality(int callQuality) {
        this.callQuality = callQuality;
    }

    /**
     * The JSON keys match the field names, so renaming a key changes what readers of this JSON
     * receive.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("callState", callState);
        json.put("micState", micState);
        json.put("cameraState", cameraState);
        json.put("audioRouteState", audioRouteState);
        json.put("callQuality", callQuality);
        return json;
    }

    public static final Parcelable.Creator<CallStatus> CREATOR = new Parcelable.Creator<CallStatus>() {
        @Override
        public CallStatus createFromParcel(Parcel source) {
            return new CallStatus(source);
        }

        @Override
        public CallStatus[] newArray(int size) {
            return new CallStatus[size];
        }
    };
}
