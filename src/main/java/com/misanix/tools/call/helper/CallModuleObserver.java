/*
 * Receives the answer and stop requests that CallModuleHelper forwards.
 */
package com.misanix.tools.call.helper;

import com.misanix.tools.call.model.UserInfo;

public interface CallModuleObserver {

    /**
     * 接听
     */
    void onAnswerCall(UserInfo userInfo);

    void onCallStop();
}
