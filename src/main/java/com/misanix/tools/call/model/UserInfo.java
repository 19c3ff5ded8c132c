/*
 * Holds one call participant's id, nickname, avatar and pull and push URLs, all set at
 * construction and never changed afterwards, and carries them between Android components as a
 * Parcelable. writeToParcel writes the five strings in a fixed order. The Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must always change
 * together.
 */
package com.misanix.tools.call.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息
 * User information: the stream id, nickname, avatar and the WHEP (pull) and WHIP (push) URLs.
 */
public class UserInfo implements Parcelable {

    /**
     * Returned by getStreamId, so the user id also serves as the stream id.
     */
    private String userId;

    private String userName;

    private String headImage;

    /**
     * getPullToken returns this URL exactly as given. Likewise getPushToken returns userPushUrl.
     */
    private String userPullUrl;

    private String userPushUrl;

    public UserInfo(String userId, String userName, String headImage,
                    String userPullUrl, String userPushUrl) {
        this.userId = userId;
        this.userName = userName;
        this.headImage = headImage;
        this.userPullUrl = userPullUrl;
        this.userPushUrl = userPushUrl;
    }

    /**
     * 获取流 id（用户 id）
     */
    public String getStreamId() {
        return userId;
    }

    /**
     * 获取昵称
     */
    public String getNickname() {
        return userName;
    }

    /**
     * 获取头像地址
     */
    public String getAvatarUrl() {
        return headImage;
    }

    /**
     * 获取拉流（WHEP）地址
     */
    public String getPullToken() {
        return userPullUrl;
    }

    /**
     * 获取推流（WHIP）地址
     */
    public String getPushToken() {
        return userPushUrl;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", headImage='" + headImage + '\'' +
                ", userPullUrl='" + userPullUrl + '\'' +
                ", userPushUrl='" + userPushUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names. The reads in UserInfo(Parcel) depend only on position,
        // so swapping two writes here would swap those fields on the receiving side without any
        // error.
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.headImage);
        dest.writeString(this.userPullUrl);
        dest.writeString(this.userPushUrl);
    }

    protected UserInfo(Parcel in) {
        this.userId = in.readString();
        this.userName = in.readString();
        this.headImage = in.readString();
        this.userPullUrl = in.readString();
        this.userPushUrl = in.readString();
    }

    /**
     * Android finds this static field by name when it unparcels a UserInfo. createFromParcel
     * delegates to the protected Parcel constructor. newArray only sizes an array of nulls.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
