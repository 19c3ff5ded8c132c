package com.misanix.tools.call.rtc.http.callback;

/**
 * 详细回调接口
 */
public interface DetailedCallback {
    /**
     * 请求成功回调
     */
    void onComplete(String sdpAnswer, String location, String link, String resourceUrl);
    
    /**
     * 请求失败回调
     * @param httpCode 响应码
     * @param message 失败描述
     */
    void onFailure(int httpCode, String message);
}
