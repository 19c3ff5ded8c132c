package com.misanix.tools.call.rtc.http.callback;

/**
 * 文本回调接口
 */
public interface TextCallback {
    /**
     * 请求结果回调
     * @param result 返回结果
     */
    void onResult(String result);
}
