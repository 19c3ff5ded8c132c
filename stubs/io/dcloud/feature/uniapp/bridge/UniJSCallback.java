// Stand-in for the uni-app SDK's UniJSCallback, written for this project: no registry serves
// the uni-app SDK. The host hands in objects of this type; the module calls them with results.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invokeAndKeepAlive(Object data);
}
