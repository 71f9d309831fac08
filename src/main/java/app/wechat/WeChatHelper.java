/*
 * Wraps the WeChat open SDK for login and text sharing and reports results to the bridge as JSON
 * events. register must run first: it reads wxAppId from the SDK config and creates and registers
 * the shared IWXAPI that login and shareText use. login records the login type, then either sends
 * an auth request or, when WeChat is missing, sends a code 202 event at once. onAuthResult builds
 * an event from a code and WeChat code, and its eventKey depends on the recorded type. AuthHandler
 * parses token and user-info JSON from handler messages into static fields.
 */
package app.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telmenia.bridge.BridgeHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatHelper {
    private static String logTag = "WeChat";
    private static JSONObject tokenJson;
    private static JSONObject userInfoJson;
    /**
     * 2 selects the "auth_withdraw_qutt" event key in both login and onAuthResult; any other value
     * selects "auth_login_result".
     */
    private static int loginType = 0;
    private static IWXAPI wxApi;
    /**
     * Empty until register runs; copied into every auth result.
     */
    public static String appId = "";
    public static void register(Activity activity){
        AuthHandler authHandler = new AuthHandler(activity);
        // 第一步初始化
        appId = SdkUtils.getConfigValue(activity.getApplication(), "wxAppId");
        wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
        // 将用户App注册到微信
        wxApi.registerApp(appId);
    }
    public static void login(int type){
        loginType = type;
        // 第二步发送授权
        if (!wxApi.isWXAppInstalled()) {
            String noInstallWechat = "您的设备未安装微信客户端";
            Log.e(logTag,noInstallWechat);
            JSONObject responseJson = new JSONObject();
            try {
                responseJson.putOpt("module", "auth");
                responseJson.putOpt("sdkName", "wechat");
                responseJson.putOpt("eventKey", loginType==2?"auth_withdraw_qutt":"auth_login_result");
                responseJson.putOpt("code", 202);
                responseJson.putOpt("wx_appId", "");
                responseJson.putOpt("wx_code", "");
                responseJson.putOpt("errorMsg", "未安装微信客户端");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BridgeHelper.sendEvent(responseJson);
            return;
        }

        Log.e(logTag,"开始请求微信授权");
        SendAuth.Req authReq = new SendAuth.Req();
        // 应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        authReq.scope = "snsapi_userinfo";
        // 用于保持请求和回调的状态，授权请求后原样带回给第三方
        authReq.state = "wechat_sdk_demo_test";
        // Returns without waiting for the user's answer in WeChat.
        wxApi.sendReq(authReq);
    }
    /**
     * The title, iconUrl and link arguments are not used. The message always goes to the chat scene, and
     * the text doubles as the description.
     */
    public static boolean shareText(String title, String text, String iconUrl, String link){
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is the transaction id, so two shares in the same
        // millisecond get the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口，发送数据到微信
        wxApi.sendReq(req);
        return true;
    }
    /**
     * Code 200 gives errorMsg "success" and any other code the failure text; the data block is the
     * same either way.
     */
    public static void onAuthResult(int code,String wxCode){
        JSONObject authData = new JSONObject();
        try {
            authData.putOpt("authType", 2);
            authData.putOpt("loginType", 2);
            authData.putOpt("appModel", AppInfo.appModel);
            authData.putOpt("udidExt", AppInfo.udidExt);
            authData.putOpt("wxCode", wxCode);
            authData.putOpt("appId",appId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject responseJson = new JSONObject();
        try {
            responseJson.putOpt("module", "auth");
            responseJson.putOpt("sdkName", "wx");
            responseJson.putOpt("eventKey", loginType==2?"auth_withdraw_qutt":"auth_login_result");
            responseJson.putOpt("code", code);
            responseJson.putOpt("data", authData);
            responseJson.putOpt("errorMsg", code==200?"success":"微信授权失败");
        } catch (Exception e) {
            e.printStackTrace();
        }
        BridgeHelper.sendEvent(responseJson);
    }
    /**
     * what 1 stores the parsed token JSON and 4 the user-info JSON; a missing or malformed result
     * is logged and leaves the previous value.
     */
    private static class AuthHandler extends Handler {
        public AuthHandler(Activity activity) {
            new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle bundle = msg.getData();
            switch (what) {
                case 1: //获取token回调
                    try {
                        // 获取accessToken
                        tokenJson = new JSONObject(bundle.getString("result"));
                        Log.d(logTag,"获取微信token");
                    } catch (Exception e) {
                        Log.e(logTag,e.getMessage());
                    }
                    break;
                case 4: //获取用户信息回调
                    try {
                        // 获取userInfo
                        userInfoJson = new JSONObject(bundle.getString("result"));
                        Log.d(logTag,"获取用户信息返回" + userInfoJson.toString());
                    } catch (Exception e) {
                        Log.e(logTag,e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
