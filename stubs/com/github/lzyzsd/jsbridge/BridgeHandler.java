// Stand-in for JsBridge's BridgeHandler (com.github.lzyzsd.jsbridge), which no package registry
// serves: Java code that a page calls by name through BridgeWebView.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    /** Called on the main thread with the page's data; function takes the answer to the page. */
    void handler(String data, CallBackFunction function);
}
