/*
 * JsBridge handler that ignores the data the page sends and answers through the callback with one
 * fixed string.
 */
package com.fendefen.smartmetro.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction

/**
 * 响应网页端提交的数据
 */
internal object SubmitFromWebHandler : BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val retData = "submitFromWeb exe, response data from Java"
        function.onCallBack(retData)
    }
}
