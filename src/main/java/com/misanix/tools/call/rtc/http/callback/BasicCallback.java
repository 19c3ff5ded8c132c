/*
 * Reports an outcome with no payload: success, or failure with a numeric code and message.
 */
package com.misanix.tools.call.rtc.http.callback;

public interface BasicCallback {
    void onSuccess();
    void onFailure(int code, String message);
}
