package com.misanix.tools.call.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话信息
 * Call information
 * Contains the type, parameters, user information and other key information of the call.
 */
public class CallInfo implements Parcelable {

    /**
     * Types of imported or called calls
     * Passive voice: 1
     * Passive video: 2
     * Dial-out voice: 3
     * Dial-out video: 4
     * Passive, indicating that the other party initiated and the local side passively accepts it.
     */
    private int type;

    /**
     * Type of call
     * 1: one-to-one call
     */
    private int callType;

    /**
     * The id of the call
     */
    private String roomId;

    /**
     * The name of the call
     */
    private String roomName;

    /**
     * User information
     */
    private UserInfo userInfo;

    /**
     * List of User Information
     */
    private List<UserInfo> userInfoList;

    /**
     * Whether to open window
     */
    private boolean isOpenPage;

    /**
     * @param type         Call type, for details, see:
     *                     -1: Passive voice
     *                     -2: Passive video
     *                     -3: Dial-out voice
     *                     -4: Dial-out video
     * @param callType     呼叫类型，一对一呼为 1
     * @param roomId       呼叫的 id
     * @param roomName     呼叫的名称
     * @param userInfo     用户信息
     * @param userInfoList 用户信息列表
     */
    public CallInfo(int type, int callType, String roomId, String roomName,
                    UserInfo userInfo, List<UserInfo> userInfoList) {
        // This constructor always sets isOpenPage to false; use the seven-argument constructor to
        // request a pop-up page.
        this.type = type;
        this.callType = callType;
        this.roomId = roomId;
        this.roomName = roomName;
        this.userInfo = userInfo;
        this.userInfoList = userInfoList;
        this.isOpenPage = false;
    }

    /**
     * @param type         Call type, for details, see:
     *                     -1: Passive voice
     *                     -2: Passive video
     *                     -3: Dial-out voice
     *                     -4: Dial-out video
     * @param callType     呼叫类型，一对一呼为 1
     * @param roomId       The id of the call
     * @param roomName     The name of the call
     * @param userInfo     User Information
     * @param userInfoList List of user information
     * @param isOpenPage   Is it a window pop-up?
     */
    public CallInfo(int type, int callType, String roomId, String roomName,
                    UserInfo userInfo, List<UserInfo> userInfoList,  Boolean isOpenPage) {
        this.type = type;
        this.callType = callType;
        this.roomId = roomId;
        this.roomName = roomName;
        this.userInfo = userInfo;
        this.userInfoList = userInfoList;
        // The Boolean is auto-unboxed into the primitive field, so passing null throws a
        // NullPointerException.
        this.isOpenPage = isOpenPage;

    }

    /**
     * 是否是一对一呼
     *
     * @return true：一对一呼
     */
    public boolean isOneToOneCall(){
        return this.callType == 1;
    }

    /**
     * 获取呼叫类型（一对一呼等）
     *
     * @return 呼叫类型
     */
    public int getCallType() {
        return callType;
    }

    /**
     * 获取呼叫的名称
     *
     * @return 呼叫的名称
     */
    public String getRoomName() {
        return roomName;
    }

    /**
     * 获取呼叫类型（呼进来、呼出去，语音、视频）
     *
     * @return 1：呼入语音，2：呼入视频，3：呼出语音，4：呼出视频
     */
    public int getType() {
        return type;
    }

    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 获取用户列表
     *
     * @return 用户列表
     */
    public List<UserInfo> getUserInfoList() {
        return userInfoList;
    }

    /**
     * 确认呼叫是否需要弹窗
     *
     * @return true:弹窗
     */
    public boolean isOpenPage(){
        return this.isOpenPage;
    }

    /**
     * 是否是呼入呼叫
     *
     * @return true:是呼入
     */
    public boolean isIncomingType() {
        // Only types 1 and 2 count as incoming; 3, 4 and any other value return false.
        return type == 1 || type == 2;
    }

    /**
     * 是否是语音类型
     *
     * @return true:语音
     */
    public boolean isVoiceType() {
        // Types 1 and 3 are voice and types 2 and 4 are video. A value outside 1..4 makes both
        // isVoiceType and isVideoType return false.
        return type == 1 || type == 3;
    }

    /**
     * 是否是视频类型
     *
     * @return true:视频
     */
    public boolean isVideoType() {
        return type == 2 || type == 4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CallInfo callInfo = (CallInfo) o;

        if (type != callInfo.type)
            return false;
        if (callType != callInfo.callType)
            return false;
        // Every field takes part in equality, including isOpenPage. Keep this list in step with
        // hashCode.
        if (isOpenPage!= callInfo.isOpenPage)
            return false;
        if (roomId != null ? !roomId.equals(callInfo.roomId) : callInfo.roomId != null)
            return false;
        if (roomName != null ? !roomName.equals(callInfo.roomName) : callInfo.roomName != null)
            return false;
        if (userInfo != null ? !userInfo.equals(callInfo.userInfo) : callInfo.userInfo != null)
            return false;
        return userInfoList != null ?
                userInfoList.equals(callInfo.userInfoList) : callInfo.userInfoList == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals. For example, type=1 and callType=1 give 31*1+1=32
        // before the string and list terms are added.
        int result = type;
        result = 31 * result + callType;
        result = 31 * result + (roomId != null ? roomId.hashCode() : 0);
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        result = 31 * result + (userInfo != null ? userInfo.hashCode() : 0);
        result = 31 * result + (userInfoList != null ? userInfoList.hashCode() : 0);
        result = 31 * result + (isOpenPage ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "CallInfo{" +
                "type=" + type +
                ", callType=" + callType +
                ", roomId='" + roomId + '\'' +
                ", roomName='" + roomName + '\'' +
                ", userInfo=" + userInfo +
                ", userInfoList=" + userInfoList +
                ", isOpenPage="+isOpenPage+
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.callType);
        // roomName is written before roomId. The Parcel constructor must read them in the same
        // order, or the two values swap silently.
        dest.writeString(this.roomName);
        dest.writeString(this.roomId);
        dest.writeParcelable(this.userInfo, flags);
        // A null list is written as an empty marker and comes back as an empty ArrayList. A
        // round-tripped copy of an instance with a null list is then not equal to the original.
        dest.writeList(this.userInfoList);
        // The boolean travels as one byte, 1 or 0. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (this.isOpenPage ? 1 : 0));
    }

    protected CallInfo(Parcel in) {
        this.type = in.readInt();
        this.callType = in.readInt();
        this.roomName = in.readString();
        this.roomId = in.readString();
        // The UserInfo class loader is needed so the nested Parcelable can be recreated on the
        // receiving side.
        this.userInfo = in.readParcelable(UserInfo.class.getClassLoader());
        // readList fills an existing list, so the list has to be created before it is read into.
        this.userInfoList = new ArrayList<>();
        in.readList(this.userInfoList, UserInfo.class.getClassLoader());
        this.isOpenPage = in.readByte() != 0;
    }

    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo createFromParcel(Parcel source) {
            return new CallInfo(source);
        }

        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };
}
