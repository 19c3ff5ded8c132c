/*
 * Wraps a result code, a message and optional extra data for callbacks. toJson builds a fastjson
 * object from all three, while the Parcelable path carries only code and message, so data never
 * crosses a parcel.
 */
package com.misanix.tools.call.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/**
 * 事件
 * event
 */
public class CallbackEvent implements Parcelable {


    /**
     * 返回码
     * return code
     */
    private int code;

    /**
     * message提示语
     * message prompt
     */
    private String message;

    /** 其他携带数据 */
    private Object data;

    /**
     * Message defaults to an empty string rather than null, so toJson and the parcel carry "" for
     * code-only events.
     */
    public CallbackEvent(int code) {
        this.code = code;
        this.message = "";
    }

    public CallbackEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        // The data key is left out when data is null. Strings, integers and booleans go in as JSON
        // values, and anything else becomes its toString text; for example, a Long 5 is stored as
        // the string "5".
        if (data != null) {
            if (data instanceof String) {
                json.put("data", data);
            } else if (data instanceof Integer || data instanceof Boolean) {
                json.put("data", data);
            } else {
                json.put("data", data.toString());
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return "CallbackEvent{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor must read fields in this same order: code, then message.
        dest.writeInt(this.code);
        dest.writeString(this.message);
    }

    protected CallbackEvent(Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
    }

    public static final Creator<CallbackEvent> CREATOR = new Creator<CallbackEvent>() {
        @Override
        public CallbackEvent createFromParcel(Parcel source) {
            return new CallbackEvent(source);
        }

        @Override
        public CallbackEvent[] newArray(int size) {
            return new CallbackEvent[size];
        }
    };
}
