// Stand-in for JsBridge's CallBackFunction (com.github.lzyzsd.jsbridge), which no package registry
// serves: the way back from a BridgeHandler to the page that called it.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
