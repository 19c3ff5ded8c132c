/*
 * Same shape as BasicCallback: success with no data, or failure carrying a code and message.
 */
package com.misanix.tools.call.rtc.http.callback;

public interface ResultCallback {
    void onSuccess();
    void onFailure(int code, String message);
}
