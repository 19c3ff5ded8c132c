/*
 * OkHttp interceptor that, around each call, can dump the outgoing request and the incoming
 * response to the debug log under the HttpHelper tag. intercept checks the HttpSignalingClient
 * singleton's flag, logs the request through logRequest, passes it down the chain, then hands the
 * response to logResponse. logResponse returns the same response object, so the caller still reads
 * the full body. IOExceptions while reading a body for the log are caught and reported as errors,
 * not thrown.
 */
package com.misanix.tools.call.rtc.http.interceptor;

import com.misanix.tools.call.utils.Logger;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Logs each request and response only while HttpSignalingClient reports debug logging. Otherwise
 * traffic passes through unchanged and unlogged.
 */
public class HttpLoggingInterceptor implements Interceptor {
    private void logRequest(Request request) {
        Logger.debug("HttpHelper", "====== HTTP Request ======");
        Logger.debug("HttpHelper", "URL: " + request.url());
        Logger.debug("HttpHelper", "Method: " + request.method());

        Headers headers = request.headers();
        if (headers.size() > 0) {
            Logger.debug("HttpHelper", "--- Request Headers ---");
            for (int i = 0; i < headers.size(); i++) {
                String headerName = headers.name(i);
                String headerValue = headers.value(i);
                // Masks Authorization values in the log only; the request sent on still carries
                // the real header.
                if ("Authorization".equalsIgnoreCase(headerName) || "authorization".equalsIgnoreCase(headerName)) {
                    headerValue = "***";
                }
                Logger.debug("HttpHelper", headerName + ": " + headerValue);
            }
        }

        RequestBody body = request.body();
        if (body != null) {
            try {
                // Copies the body into a local okio Buffer and decodes it as UTF-8 whatever its
                // content type, so binary bodies show up as garbled text.
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                String bodyString = buffer.readUtf8();
                Logger.debug("HttpHelper", "--- Request Body ---");
                Logger.debug("HttpHelper", bodyString);
            } catch (IOException e) {
                Logger.error("HttpHelper", "打印请求体失败: " + e.getMessage());
            }
        }
        Logger.debug("HttpHelper", "========================");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The debug-log flag is checked once before proceed and once after it. If it changes in
        // between, a request can be logged without its response, or the reverse.
        if (com.misanix.tools.call.rtc.http.HttpSignalingClient.getInstance().isDebugLogEnabled()) {
            logRequest(request);
        }

        // An IOException from the network propagates to OkHttp untouched, so a failed call gets no
        // response log.
        Response response = chain.proceed(request);

        if (com.misanix.tools.call.rtc.http.HttpSignalingClient.getInstance().isDebugLogEnabled()) {
            return logResponse(response);
        }

        return response;
    }

    private Response logResponse(Response response) {
        Logger.debug("HttpHelper", "====== HTTP Response ======");
        Logger.debug("HttpHelper", "URL: " + response.request().url());
        Logger.debug("HttpHelper", "Status Code: " + response.code() + " " + response.message());

        Headers headers = response.headers();
        if (headers.size() > 0) {
            Logger.debug("HttpHelper", "--- Response Headers ---");
            for (int i = 0; i < headers.size(); i++) {
                // Response header values are logged as they are, with no masking.
                Logger.debug("HttpHelper", headers.name(i) + ": " + headers.value(i));
            }
        }

        if (response.body() != null) {
            try {
                // peekBody copies at most 1,048,576 bytes without consuming the real body, so a 2
                // MiB body logs only its first 1 MiB while the caller can still read all of it.
                String bodyString = response.peekBody(1024 * 1024).string();
                Logger.debug("HttpHelper", "--- Response Body ---");
                Logger.debug("HttpHelper", bodyString);
            } catch (IOException e) {
                Logger.error("HttpHelper", "打印响应体失败: " + e.getMessage());
            }
        }
        Logger.debug("HttpHelper", "========================");
        return response;
    }
}
