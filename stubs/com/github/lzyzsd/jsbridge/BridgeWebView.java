// Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge), which no package registry
// serves. A WebView whose page can call Java handlers registered by name. The page calls
//     JsBridge.callHandler(name, data, callbackId)
// and, when the handler answers and callbackId is not empty, the view runs
//     window.jsBridgeCallback(callbackId, answer)
// in the page. Handlers run on the main thread.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library, which talks to window.WebViewJavascriptBridge through a URL scheme, this
 * stub adds a JavascriptInterface named JsBridge and has no setDefaultHandler, send or Java-side
 * callHandler.
 */
public class BridgeWebView extends WebView {

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * This is the only constructor here; the library also has (Context) and (Context,
     * AttributeSet).
     */
    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addJavascriptInterface(new PageSide(), "JsBridge");
    }

    /** A later handler under the same name replaces the earlier one. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    private void dispatch(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            return;
        }
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(String answer) {
                if (!TextUtils.isEmpty(callbackId)) {
                    loadUrl("javascript:window.jsBridgeCallback && window.jsBridgeCallback("
                            + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer) + ")");
                }
            }
        });
    }

    /**
     * What the page sees as JsBridge. Public, so the WebView may call into it; its calls come on
     * a WebView thread, not the main one.
     */
    public final class PageSide {

        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(handlerName, data, callbackId);
                }
            });
        }
    }
}
