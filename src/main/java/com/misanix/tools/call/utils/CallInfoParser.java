/*
 * Turns fastjson objects into CallInfo, SettingInfo and UserInfo models, and throws a checked
 * Exception when required fields are absent. parseCallInfo reads the call fields, then passes the
 * single caller object and every element of the user list to parseUserInfo. One bad user entry
 * therefore fails the whole call. parseSettingInfo works on its own and copies six fields onto a
 * fresh SettingInfo through its setters.
 */
package com.misanix.tools.call.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.SettingInfo;
import com.misanix.tools.call.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼叫信息解析工具类
 * 统一处理CallInfo、SettingInfo和UserInfo的解析逻辑
 */
public abstract class CallInfoParser {
    
    /**
     * 解析CallInfo对象
     */
    public static CallInfo parseCallInfo(JSONObject jsonObject) throws Exception {
        // type and callType are unboxed from Integer, so a missing key fails here with a
        // NullPointerException before the roomId check is reached.
        int type = jsonObject.getInteger("type");
        int callType = jsonObject.getInteger("callType");
        String roomId = jsonObject.getString("roomId");
        String roomName = jsonObject.getString("roomName");
        
        if (roomId==null||roomName==null) {
            throw new Exception("roomId or roomName is null");
        }

        
        // userInfo is optional: when it is absent the model receives null, but an object that is
        // present and incomplete still throws from parseUserInfo.
        JSONObject userInfoObj = jsonObject.getJSONObject("userInfo");
        UserInfo userInfo = null;
        if (userInfoObj != null) {
            userInfo = parseUserInfo(userInfoObj);
        }
        
        List<UserInfo> userInfoList =new ArrayList<>();
        JSONArray userInfoListArray = jsonObject.getJSONArray("userInfoList");
        if (userInfoListArray != null) {
            for (int i = 0; i < userInfoListArray.size(); i++) {
                JSONObject userInfoObjItem = userInfoListArray.getJSONObject(i);
                UserInfo item = parseUserInfo(userInfoObjItem);
                userInfoList.add(item);
            }
        }

        // A missing key and an empty array both end here, so every accepted call carries at least
        // one user in its list.
        if (userInfoList.isEmpty()) {
            throw new Exception("userInfoList is empty");
        }

        // An absent isOpenPage defaults to false instead of failing, unlike the numeric fields
        // above.
        Boolean isOpenPage = jsonObject.getBoolean("isOpenPage");

        if (isOpenPage==null) {
            isOpenPage = false;
        }

        
        return new CallInfo(type, callType, roomId, roomName, userInfo, userInfoList,isOpenPage);
    }


    public static SettingInfo parseSettingInfo(JSONObject jsonObject) throws Exception {
        if (jsonObject==null) {
            throw new Exception("obj is null");
        }

        SettingInfo settingInfo = new SettingInfo();
        // Every setting is required: each getter result is unboxed into a primitive, so any
        // missing key ends in a NullPointerException instead of a default value.
        boolean enableDebugLog = jsonObject.getBoolean("enableDebugLog");
        boolean enableMic = jsonObject.getBoolean("enableMic");
        boolean enableCamera = jsonObject.getBoolean("enableCamera");
        int defaultCamera = jsonObject.getInteger("defaultCamera");
        int defaultAudioRoute = jsonObject.getInteger("defaultAudioRoute");
        int callTimeout = jsonObject.getInteger("callTimeout");

        settingInfo.setEnableDebugLog(enableDebugLog);
        settingInfo.setEnableMic(enableMic);
        settingInfo.setEnableCamera(enableCamera);
        settingInfo.setDefaultCamera(defaultCamera);
        settingInfo.setDefaultAudioRoute(defaultAudioRoute);
        settingInfo.setCallTimeout(callTimeout);
        

        return settingInfo;
    }

    
    /**
     * 解析UserInfo对象
     */
    public static UserInfo parseUserInfo(JSONObject jsonObject) throws Exception {
        String userId = jsonObject.getString("userId");
        String userName = jsonObject.getString("userName");
        String headImage = jsonObject.getString("headImage");
        String userPullUrl = jsonObject.getString("userPullUrl");
        String userPushUrl = jsonObject.getString("userPushUrl");
        
        // The values are logged before validation, so rejected entries still appear in debug
        // output.
        Logger.debug("parseUserInfo", "userId:"+userId+" userName:"+userName+" headImage:"+headImage+" userPullUrl:"+userPullUrl+" userPushUrl:"+userPushUrl);
        
        // All five strings are mandatory; empty strings pass, and only absent (null) values are
        // rejected.
        if (userId==null||userName==null||headImage==null||userPullUrl==null||userPushUrl==null) {
            throw new Exception("userInfo is null");
        }
        
        return new UserInfo(userId, userName, headImage, userPullUrl,userPushUrl);
    }

}
