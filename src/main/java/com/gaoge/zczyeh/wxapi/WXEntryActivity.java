/*
 * Receives the intent WeChat sends back, lets the SDK dispatch it to this handler's onReq or
 * onResp, and then finishes at once, so the activity never stays on screen. Only auth responses
 * are acted on. A success hands code 200 and the auth code to WeChatHelper.onAuthResult, and any
 * other result hands on the SDK's error code with an empty string.
 */
package com.gaoge.zczyeh.wxapi;

import android.app.Activity;
import android.os.Bundle;

import app.wechat.WeChatHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat calls back after a request: an auth response goes on to
 * WeChatHelper.onAuthResult, then the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeChatHelper.appId, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WeChatHelper.onAuthResult(200, ((SendAuth.Resp) resp).code);
            } else {
                // The response's own code is not read on failure, so a null code is harmless here.
                WeChatHelper.onAuthResult(resp.errCode, "");
            }
        }
    }
}
