/*
 * Runs an HTTP signaling exchange for WebRTC over one shared OkHttp client. An SDP offer is POSTed
 * and its answer, Link header and an absolute delete URL are handed to a DetailedCallback; ICE
 * candidates are then PATCHed to a resource URL, and the resource is removed with DELETE.
 * Separately, addIceServersFromLinks parses a Link header, GETs each "ice-server" URL and appends
 * the parsed servers to a shared list that getIceServers copies out. Every request is enqueued
 * asynchronously, so callbacks run on OkHttp's threads, while setup errors thrown on the caller's
 * thread are reported with code -1.
 */
package com.misanix.tools.call.rtc.http;

import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.rtc.http.callback.BasicCallback;
import com.misanix.tools.call.rtc.http.callback.DetailedCallback;
import com.misanix.tools.call.rtc.http.callback.ResultCallback;
import com.misanix.tools.call.rtc.http.callback.TextCallback;
import com.misanix.tools.call.rtc.http.interceptor.HttpLoggingInterceptor;
import com.misanix.tools.call.utils.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class HttpSignalingClient {
    private static final String TAG = "HttpHelper";
    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_NO_CONTENT = 204;
    /**
     * Only postSdpOffer checks this code, so that a busy stream gets its own message instead of
     * the generic SDP failure.
     */
    private static final int STATUS_CONFLICT = 409;

    private static boolean debugLogEnabled;
    private static volatile HttpSignalingClient instance;

    /**
     * Double-checked locking on the volatile field builds at most one instance even when several
     * threads call this at once.
     */
    public static HttpSignalingClient getInstance() {
        if (instance == null) {
            synchronized (HttpSignalingClient.class) {
                if (instance == null) {
                    instance = new HttpSignalingClient();
                }
            }
        }
        // Refreshed from the debug-log flag on every getInstance() call, so isDebugLogEnabled()
        // reflects that flag as of the most recent call, not construction.
        debugLogEnabled = CallModuleConfig.enableDebugLog;
        return instance;
    }

    /**
     * One client serves every request below, so all calls share its interceptor, its 10-second
     * timeouts and OkHttp's connection pool and dispatcher.
     */
    private OkHttpClient httpClient;
    // Filled from the answers' Link headers on OkHttp's threads, read when connections are built.
    private final CopyOnWriteArrayList<PeerConnection.IceServer> iceServers = new CopyOnWriteArrayList<>();

    private HttpSignalingClient() {
        httpClient = createHttpClient();
    }


    public boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    /**
     * The ICE servers fetched so far from Link headers, for the connections built after them.
     */
    public List<PeerConnection.IceServer> getIceServers() {
        // Returns a snapshot, so servers added later by fetches still in flight do not appear in a
        // list already handed out.
        return new ArrayList<>(iceServers);
    }

    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public void postSdpOffer(String whipEndpoint, String sdpOffer,
                             DetailedCallback callback) {
        // Same as the four-argument overload with no extra headers.
        postSdpOffer(whipEndpoint, sdpOffer, null, callback);
    }

    private boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void postSdpOffer(String whipEndpoint, String sdpOffer,
                             Map<String, String> optionalHeaders,
                             DetailedCallback callback) {
        // Catches errors thrown while the request is built, such as a null offer or a URL OkHttp
        // cannot parse, and reports them to the callback with code -1 on the caller's thread.
        try {
            RequestBody body = RequestBody.create(
                    Objects.requireNonNull(MediaType.parse("application/sdp")), sdpOffer);

            Request.Builder builder = new Request.Builder()
                    .url(whipEndpoint)
                    .addHeader("Content-Type", "application/sdp")
                    .addHeader("Accept", "application/sdp")
                    .post(body);

            if (optionalHeaders != null) {
                // addHeader appends, so a caller header whose name is already present is sent
                // alongside the existing one rather than replacing it.
                for (Map.Entry<String, String> entry : optionalHeaders.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            Request request = builder.build();
            // enqueue returns at once; the outcome arrives later on an OkHttp worker thread, so
            // callbacks must not assume the caller's thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error(TAG, "SDP Offer 请求失败: " + e.getMessage());
                    if (callback != null) {
                        // Network errors such as a timeout after 10 seconds or a refused
                        // connection share code -1 with the setup errors below.
                        callback.onFailure(-1, "网络请求失败: " + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body can be read only once, so it is read here before branching and
                        // the same text serves both the success and the error paths.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        String linkHeader = response.header("Link");
                        String locationHeader = response.header("Location");
                        Logger.debug(TAG, "SDP Offer 响应: " + response.code() + " " + responseBody);
                        Logger.debug(TAG, "SDP Offer 响应: url:" + whipEndpoint + " linkHeader:"
                                + linkHeader + " locationHeader:" + locationHeader);
                        String deleteUrl = "";
                        if (locationHeader != null && !locationHeader.isEmpty()) {
                            // 相对路径，基于原 URL 解析为绝对路径
                            HttpUrl baseUrl = HttpUrl.parse(whipEndpoint);
                            if (baseUrl != null) {
                                HttpUrl resolved = baseUrl.resolve(locationHeader); // 自动处理相对路径
                                if (resolved != null) {
                                    deleteUrl = resolved.toString();
                                    Logger.debug(TAG, "deleteUrl: " + deleteUrl);
                                }
                            }

                        }
                        // Both 200 and 201 count as success; location is the raw header, possibly
                        // relative, while deleteUrl is the resolved absolute form.
                        if (response.code() == STATUS_CREATED || response.code() == STATUS_OK) {
                            String location = getLocationHeader(response);
                            if (callback != null) {
                                callback.onComplete(responseBody, location, linkHeader, deleteUrl);
                            }
                        } else if (response.code() == STATUS_CONFLICT) {
                            if (callback != null) {
                                callback.onFailure(STATUS_CONFLICT, "流通道被占用: " + responseBody);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(response.code(), "SDP 交换失败: " + responseBody);
                            }
                        }
                    } finally {
                        // Closing in finally releases the connection even when a callback throws.
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "发送 SDP Offer 异常: " + e.getMessage(), e);
            if (callback != null) {
                callback.onFailure(-1, "发送 SDP Offer 异常: " + e.getMessage());
            }
        }
    }

    public void sendIceCandidate(String resourceUrl, IceCandidate candidate,
                                 ResultCallback callback) {
        // Any exception here, including a null candidate, is reported as code -1 without a request
        // being sent.
        try {
            JSONObject json = new JSONObject();
            // The candidate is sent as a JSON object with three fields, while the request is
            // labelled with the trickle-ICE fragment media type.
            json.put("candidate", candidate.sdp);
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);

            RequestBody body = RequestBody.create(
                    Objects.requireNonNull(MediaType.parse("application/trickle-ice-sdpfrag")),
                    json.toString()
            );

            Request request = new Request.Builder()
                    .url(resourceUrl)
                    .addHeader("Content-Type", "application/trickle-ice-sdpfrag")
                    .patch(body)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error(TAG, "发送 ICE 候选失败: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailure(-1, "网络请求失败: " + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read only on failure, for the error message; a 204 carries
                        // none.
                        if (response.code() == STATUS_NO_CONTENT || response.code() == STATUS_OK) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            String errorBody = response.body() != null ?
                                    response.body().string() : "";
                            if (callback != null) {
                                callback.onFailure(response.code(), "发送 ICE 候选失败: " + errorBody);
                            }
                        }
                    } finally {
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "发送 ICE 候选异常: " + e.getMessage(), e);
            if (callback != null) {
                callback.onFailure(-1, "发送 ICE 候选异常: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a bodyless DELETE, usually to the deleteUrl produced by postSdpOffer; unlike the other
     * requests, a network failure here is passed to the callback without being logged.
     */
    public void deleteResource(String resourceUrl, BasicCallback callback) {
        try {
            Request request = new Request.Builder()
                    .url(resourceUrl)
                    .delete()
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(-1, "删除资源失败: " + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.code() == STATUS_OK || response.code() == STATUS_NO_CONTENT) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            String errorBody = response.body() != null ?
                                    response.body().string() : "";
                            if (callback != null) {
                                callback.onFailure(response.code(), "删除资源失败: " + errorBody);
                            }
                        }
                    } finally {
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "删除资源异常: " + e.getMessage(), e);
            if (callback != null) {
                callback.onFailure(-1, "删除资源异常: " + e.getMessage());
            }
        }
    }

    //------------------------------Link头-------------------------------------------

    private List<Map<String, String>> parseLinkHeader(String linkHeader) {
        List<Map<String, String>> links = new ArrayList<>();

        if (linkHeader == null || linkHeader.isEmpty()) {
            return links;
        }

        String[] linkParts = linkHeader.split(",");
        for (String linkPart : linkParts) {
            String[] parts = linkPart.split(";");
            // A link with no parameters at all is skipped, because without a rel it could never be
            // selected.
            if (parts.length < 2) continue;

            String url = parts[0].trim();
            Map<String, String> link = new HashMap<>();

            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                String[] keyValue = param.split("=");
                // Only parameters with exactly one "=" are kept, and keys are not trimmed, so rel
                // = "x" would be stored under "rel " and never match.
                if (keyValue.length == 2) {
                    link.put(keyValue[0], keyValue[1].replaceAll("\"", ""));
                }
            }

            // Angle brackets are stripped from the target; "url" is set last, so it overwrites any
            // parameter that was itself named url.
            link.put("url", url.replaceAll("[<>]", ""));
            links.add(link);
        }

        return links;
    }

    private void fetchIceServers(String url) {
        // Fetches without a callback, so problems are only logged.
        fetchIceServers(url, null);
    }

    /**
     * The callback is used only when the URL is rejected or building the request throws; HTTP
     * failures and successful fetches are reported only through the log and the iceServers list.
     */
    private void fetchIceServers(String url,TextCallback callback) {
        try {
            if (isValidUrl(url)) {
                Logger.debug(TAG, "正在获取 ICE 服务器配置: " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .get()
                        .build();

                // The request runs asynchronously, so the shared list grows at some later time and
                // callers reading getIceServers straight after may not see these servers yet.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.error(TAG, "获取 ICE 服务器配置失败: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (response.code() == STATUS_OK) {
                                String responseBody = response.body() != null ?
                                        response.body().string() : "";

                                if (!responseBody.isEmpty()) {
                                    // 响应体含有 TURN 凭据，不写入日志
                                    Logger.debug(TAG, "成功获取 ICE 服务器配置");
                                    List<PeerConnection.IceServer> servers = parseIceServers(responseBody);
                                    if (!servers.isEmpty()) {
                                        // addAllAbsent skips any server equal, by
                                        // IceServer.equals, to one already held, so repeated Link
                                        // headers for the same config do not duplicate entries.
                                        iceServers.addAllAbsent(servers);
                                        Logger.debug(TAG, "已添加 " + servers.size() + " 个 ICE 服务器");

                                    } else {
                                        Logger.warn(TAG, "未解析到有效的 ICE 服务器配置");
                                    }
                                } else {
                                    Logger.warn(TAG, "ICE 服务器配置响应体为空");
                                }
                            } else {
                                Logger.error(TAG, "获取 ICE 服务器配置失败，状态码: " + response.code());
                            }
                        } catch (Exception e) {
                            Logger.errorWithThrowable(TAG, "解析 ICE 服务器配置异常: " + e.getMessage(), e);
                        } finally {
                            response.close();
                        }
                    }
                });
            } else {
                Logger.error(TAG, "无效的 URL: " + url);
                if (callback!=null){
                    callback.onResult("无效的 URL: " + url);
                }

            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "添加 ICE 服务器异常: " + e.getMessage(), e);
            if (callback!=null){
                callback.onResult("异常: " + e.getMessage());
            }
        }
    }

    /**
     * Each link whose rel is exactly ice-server triggers its own asynchronous fetch, and the
     * method returns before any of them finish. Passing the linkHeader from postSdpOffer's
     * onComplete here is what fills getIceServers.
     */
    public void addIceServersFromLinks(String linkHeader) {
        List<Map<String, String>> links = parseLinkHeader(linkHeader);
        for (Map<String, String> link : links) {
            if ("ice-server".equals(link.get("rel"))) {
                String url = link.get("url");
                if (url != null) {
                    fetchIceServers(url);
                }
            }
        }
    }

    /**
     * Expects one JSON object; "urls" may be a string or an array. For
     * {"urls":["turn:a","turn:b"],"username":"u","credential":"p"} it builds two servers that
     * share u and p. On any exception, whatever servers were built before it are returned.
     */
    private List<PeerConnection.IceServer> parseIceServers(
            String jsonData) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(jsonData);

            if (!json.has("urls")) {
                Logger.warn(TAG, "ICE 配置中没有 urls 字段");
                return iceServers;
            }

            List<String> urlList = new ArrayList<>();
            Object urlsObj = json.get("urls");

            // A urls value of any other type, such as a number, leaves the list empty and ends the
            // parse below.
            if (urlsObj instanceof String) {
                urlList.add((String) urlsObj);
            } else if (urlsObj instanceof JSONArray) {
                JSONArray urlsArray = (JSONArray) urlsObj;
                for (int i = 0; i < urlsArray.length(); i++) {
                    urlList.add(urlsArray.getString(i));
                }
            }

            if (urlList.isEmpty()) {
                return iceServers;
            }
            String username = json.has("username") ?
                    json.getString("username") : null;
            String credential = json.has("credential") ?
                    json.getString("credential") : null;

            for (String url : urlList) {
                PeerConnection.IceServer.Builder builder =
                        PeerConnection.IceServer.builder(url);

                // Credentials are applied only when both are present; a username alone results in
                // servers without authentication.
                if (username != null && credential != null) {
                    builder.setUsername(username);
                    builder.setPassword(credential);
                }

                iceServers.add(builder.createIceServer());
                // Only the username is logged; the credential is kept out of the log.
                Logger.debug(TAG, "添加 ICE 服务器: " + url +
                        (username != null ? " (用户名: " + username + ")" : ""));
            }

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "解析 ICE 服务器 JSON 异常: " + e.getMessage(), e);
        }

        return iceServers;
    }

    private String getLocationHeader(Response response) {
        // Returns "" instead of null when the header is missing, so onComplete never receives a
        // null location.
        String locationHeader = response.header("Location");
        if (locationHeader != null && !locationHeader.isEmpty()) {
            return locationHeader;
        }
        return "";
    }


}
