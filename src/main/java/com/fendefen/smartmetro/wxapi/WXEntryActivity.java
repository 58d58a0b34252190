/*
 * Handles WeChat SDK callbacks. Every incoming intent, whether at creation or when the screen is
 * reused, goes to the shared API object, which calls back onReq or onResp. Both callbacks close
 * the screen.
 */
package com.fendefen.smartmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's callback screen: an auth response hands its code to LoginActivity, which logs in with
 * it when it resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that created the screen.
        setIntent(intent);
        MyApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled auth responses, and every other response type, leave LoginActivity's
        // fields untouched.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LoginActivity.wechatAuthCode = ((SendAuth.Resp) resp).code;
            // Stored after the code, so a reader that sees the flag finds the code already in
            // place.
            LoginActivity.wechatAuthPending = true;
        }
        // Runs for every response, so the screen never stays open after a callback.
        finish();
    }
}
