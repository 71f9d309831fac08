/*
 * Receives JSON commands from the game's JavaScript and routes them to AppInfo calls, and also
 * exposes the game config and launch game id directly. doCommand parses the command text, picks a
 * handler by its "module" field, and each handler picks an AppInfo call by the "cmd" field,
 * reading its parameters from "args". Every reply is serialized JSON carrying an HTTP-like "code":
 * 200 when handled, 300 for an unknown module or command, 500 when JSON handling fails. The parsed
 * command is kept in a static field only while doCommand runs, so getArgs can read it from code
 * reached during that call.
 */
package com.telmenia.bridge;

import sdk.login.AuthInfoProvider;
import app.wechat.AppInfo;
import app.wechat.BridgeLogger;
import com.gaoge.zczyeh.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端JS代码调用Java代码的接口类
 * 除了getGameConfig、getDefaultGameId、getArgs，其余调用都经由doCommand按module分发
 */
public class GameToJava {
    /**
     * JSON keys read from the incoming command; "module" is read as a literal in doCommand.
     */
    private static final String SDK_NAME = "sdkName";
    private static final String CMD_NAME = "cmd";
    private static final String ARGS = "args";

    /**
     * Holds the command being executed: set when parsing succeeds and reset to null before
     * doCommand returns, so outside a doCommand call getArgs sees null.
     */
    private static JSONObject sArgs;

    /**
     * 获取游戏配置
     *
     * @return 游戏配置JsonObject格式字符串
     */
    public static String getGameConfig() {
        // Returns AppInfo's config serialized as a JSON string, without the ensureInit call that
        // most AppInfo calls below are given.
        return AppInfo.getConfigJson().toString();
    }

    /**
     * 获取默认游戏ID
     *
     * @return 游戏ID,字符串类型
     */
    public static String getDefaultGameId() {
        return AppInfo.getLaunchGameId();
    }

    /**
     * 执行JS传入的命令，返回JSON格式的结果
     */
    public static String doCommand(String cmd) {
        BridgeLogger.debug("GameToJava", "########doCommand json = " + cmd);
        // Stays null when no handler produced a reply, which is the cue for the code-only fallback
        // below.
        JSONObject retObj = null;
        //错误码
        int errCode = 200;
        try {
            // Stored before dispatch so handlers, and anything they call, can reach the full
            // command through getArgs.
            sArgs = new JSONObject(cmd);
            // optString yields "" rather than null for a missing key, so the switch never receives
            // null; a missing module lands in the default branch with code 300.
            String moduleName = sArgs.optString("module");
            String sdkName = sArgs.optString(SDK_NAME);
            String cmdName = sArgs.optString(CMD_NAME);
            JSONObject args = sArgs.optJSONObject(ARGS);
            // An empty object lets every handler use optInt, optString and optBoolean without null
            // checks; missing keys then read as 0, "" or false.
            if (args == null) {
                args = new JSONObject();
            }
            switch (moduleName) {
                case "device":
                    retObj = doDeviceCommand(sdkName, cmdName, args);
                    break;
                case "ad":
                    retObj = doAdCommand(sdkName, cmdName, args);
                    break;
                case "auth"://授权相关功能
                    retObj = doAuthCommand(sdkName, cmdName, args);
                    break;
                case "webview":
                    retObj = doWebViewCommand(sdkName, cmdName, args);
                    break;
                case "share":
                    retObj = doShareCommand(sdkName, cmdName, args);
                    break;
                default:
                    // Unknown module: retObj stays null, so the reply becomes just {"code":300}
                    // with no "result".
                    errCode = 300;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the command text is not valid JSON, and also when a handler's putOpt
            // throws, since handlers declare JSONException; either way the reply is {"code":500}.
            errCode = 500;
        }
        // Handlers always return a non-null object, so this branch only runs for the 300 and 500
        // cases above.
        if (retObj == null) {
            retObj = new JSONObject();
            try {
                retObj.putOpt("code", errCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        BridgeLogger.debug("GameToJava", "ret: " + retObj);
        // Cleared after logging so getArgs does not return a finished command.
        sArgs = null;
        // Example: {"module":"device","cmd":"getAppName"} returns
        // {"code":200,"result":{"value":<name>}}, while the text "abc" returns {"code":500}.
        return retObj.toString();
    }

    /**
     * Handles the "ad" module; each branch calls ensureInit before its AppInfo call, and the reply
     * is {"code":..,"result":{..}} with "value" set only for the two query commands.
     */
    private static JSONObject doAdCommand(String sdkName, String cmdName, JSONObject args) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONObject result = new JSONObject();
        int code = 200;
        switch (cmdName) {
            case "loadAndShowAD":
                int loadADPosId = args.optInt("positionId");
                int loadADAdType = args.optInt("adType");
                // adType selects the call: 1 showVideo, 3 showInterstitial, 5 showFullVideo, 6
                // showSplash (which ignores positionId), 7 showBanner, 8 showNativeAd; any other
                // value, including a missing one read as 0, calls nothing yet still answers 200.
                if (loadADAdType == 1) {
                    AppInfo.ensureInit();
                    AppInfo.showVideo(loadADPosId);
                } else if (loadADAdType == 3) {
                    AppInfo.ensureInit();
                    AppInfo.showInterstitial(loadADPosId);
                } else if (loadADAdType == 5) {
                    AppInfo.ensureInit();
                    AppInfo.showFullVideo(loadADPosId);
                } else if (loadADAdType == 6) {
                    AppInfo.ensureInit();
                    AppInfo.showSplash();
                } else if (loadADAdType == 7) {
                    AppInfo.ensureInit();
                    AppInfo.showBanner(loadADPosId);
                } else if (loadADAdType == 8) {
                    // optJSONObject gives null when "uiInfo" is absent or not an object, and that
                    // null is passed on as is.
                    JSONObject uiInfoMap = args.optJSONObject("uiInfo");
                    AppInfo.ensureInit();
                    AppInfo.showNativeAd(loadADPosId, uiInfoMap);
                }
                break;
            case "clearAD":
                // Only adType 7 (clearBanner, no position) and 8 (clearNativeAd for positionId) do
                // anything; other types answer 200 without a call.
                int clearADPosId = args.optInt("positionId");// 指定清除的广告
                int clearADAdType = args.optInt("adType");// 指定清除的广告
                if (clearADAdType == 7) {
                    AppInfo.ensureInit();
                    AppInfo.clearBanner();
                } else if (clearADAdType == 8) {
                    AppInfo.ensureInit();
                    AppInfo.clearNativeAd(clearADPosId);
                }
                break;
            // These two commands are accepted and answered with code 200 and an empty result
            // without calling AppInfo.
            case "clearAllAD":
                break;
            case "canSeeAd":
                break;
            case "setADVisible":
                int setVisibleADPosId = args.optInt("positionId");//指定是否可见的广告
                int setVisibleADAdType = args.optInt("adType");//指定是否可见的广告
                boolean visible = args.optBoolean("visible");// 是否可见
                // adType 7 passes the visible flag to setAdMuted, adType 8 passes positionId and
                // the flag to setAdVisible; a missing "visible" reads as false.
                if (setVisibleADAdType == 7) {
                    AppInfo.ensureInit();
                    AppInfo.setAdMuted(visible);
                } else if (setVisibleADAdType == 8) {
                    AppInfo.ensureInit();
                    AppInfo.setAdVisible(setVisibleADPosId, visible);
                }
                break;
            // Both query commands put AppInfo's string under "value"; putOpt skips a null value,
            // so a null answer leaves result as {}.
            case "getSurportAdTypes":
                AppInfo.ensureInit();
                String supportedAdTypes = AppInfo.getSupportedAdTypes();
                result.putOpt("value", supportedAdTypes);
                break;
            case "getSurportSdkIds":
                AppInfo.ensureInit();
                String supportedSdkIds = AppInfo.getSupportedSdkIds();
                result.putOpt("value", supportedSdkIds);
                break;
            // Missing "registerDay" or "channel" reach setAdSize as 0.
            case "initCustomMap":
                int registerDay = args.optInt("registerDay");
                int channelId = args.optInt("channel");
                AppInfo.ensureInit();
                AppInfo.setAdSize(registerDay, channelId);
                break;
            default:
                // Unknown ad command: unlike an unknown module, the reply still carries an empty
                // "result" next to code 300.
                code = 300;
                break;
        }
        // Shared reply shape for every handler, e.g. {"code":200,"result":{"value":"..."}}.
        ret.putOpt("code", code);
        ret.putOpt("result", result);
        return ret;
    }

    /**
     * 提供各种登陆方式及退出登陆
     * */
    private static JSONObject doAuthCommand(String sdkName, String cmdName, JSONObject args) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONObject result = new JSONObject();
        int code = 200;
        switch (cmdName) {
            case "login"://登陆
                int loginType = args.optInt("loginType");
                AppInfo.ensureInit();
                AppInfo.sendLoginResult(loginType);
                break;
            case "app_clearUser"://注销用户
                AppInfo.ensureInit();
                AppInfo.clearUdidExt();
                break;
            case "getAuthInfo"://获取授权信息
                // Replaces the empty result with the provider's JSON rather than wrapping it under
                // "value", and skips ensureInit.
                result=AuthInfoProvider.getInstance().toJson();
                break;
            case "setRegisterTime"://设置注册时间
                int regTime = args.optInt("regTime");
                AppInfo.ensureInit();
                AppInfo.saveRegisterTime(regTime);
                break;
            case "reportQttInfo"://上报抢玩用户登陆信息
                String infoType = args.optString("infoType");
                String openId = args.optString("openId");
                String extStr = args.optString("extStr");
                AppInfo.ensureInit();
                AppInfo.trackEvent(infoType, openId, extStr);
                break;
            case "openQttQrGame"://打开抢玩游戏链接
                String qrGameUrl = args.optString("gameUrl");
                AppInfo.ensureInit();
                AppInfo.openWebView(qrGameUrl);
                break;
            case "showQttAuth"://弹出抢玩登录页面
                AppInfo.ensureInit();
                // Makes the same call as "login" with loginType 1, without reading any args.
                AppInfo.sendLoginResult(1);
                break;
            case "showWithdrawAuth"://弹出提现入口
                AppInfo.ensureInit();
                // The boolean from openLogin is returned under "value".
                boolean isWalletOpen = AppInfo.openLogin();
                result.putOpt("value", isWalletOpen);
                break;
            case "showFeedback"://弹出反馈入口
                AppInfo.ensureInit();
                // Called with the fixed arguments 0 and "", and its boolean is returned under
                // "value".
                boolean isFeedbackOpen = AppInfo.checkPayResult(0, "");
                result.putOpt("value", isFeedbackOpen);
                break;
            // This case and the three after it, as well as "faceVerify" and "logout" below, answer
            // 200 with an empty result and call nothing.
            case "isSupportRealName"://判断该渠道是否支持实名认证
                break;
            case "requestRealNameInfo"://请求实名详情，包含是否通过实名等
                break;
            case "openRealNameAlert"://渠道弹窗引导用户输入实名信息
                break;
            case "isSupportOpenRealNameAlert"://判断该渠道是否支持引导用户输入实名信息
                break;
            case "showExitAlert": // 是否弹出退出提示
                // Always reports false without consulting AppInfo.
                result.putOpt("value", false);
                break;
            case "faceVerify":
                break;
            case "logout":
                break;
            case "setVersion":
                String version = args.optString("version");
                AppInfo.ensureInit();
                AppInfo.setBundleId(version);
                break;
            case "setUid":
                // A missing or non-numeric "uid" reads as 0 and is still passed to preloadAd.
                int uid = args.optInt("uid");
                AppInfo.ensureInit();
                AppInfo.preloadAd(uid);
                break;
            // Accepted as a no-op with code 200.
            case "setGameHotFixedVersion":
                break;
            case "setLogUrl":
                String logUrl = args.optString("logUrl");
                AppInfo.ensureInit();
                AppInfo.setUserIdOnce(logUrl);
                break;
            default:
                code = 300;
                break;
        }
        ret.putOpt("code", code);
        ret.putOpt("result", result);
        return ret;
    }

    /**
     * Handles the "device" module: most cases call ensureInit, then put one AppInfo value under
     * "value" in the result; setter-style cases return an empty result.
     */
    private static JSONObject doDeviceCommand(String sdkName, String cmdName, JSONObject args) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONObject value = new JSONObject();
        int code = 200;
        switch (cmdName) {
            case "getIMEI":
                AppInfo.ensureInit();
                String imei = AppInfo.getAppVersion();
                value.putOpt("value", imei);
                break;
            case "getUDID":
                AppInfo.ensureInit();
                String udid = AppInfo.getUserId();
                value.putOpt("value", udid);
                break;
            case "getUserDataSavePath":
                AppInfo.ensureInit();
                String userDataSavePath = AppInfo.getStoragePath();
                value.putOpt("value", userDataSavePath);
                break;
            case "getAppName":
                AppInfo.ensureInit();
                String appName = AppInfo.getAppName();
                value.putOpt("value", appName);
                break;
            case "getAppPackageName":
                AppInfo.ensureInit();
                String packageName = AppInfo.getPackageName();
                value.putOpt("value", packageName);
                break;
            case "getChannelId":
                AppInfo.ensureInit();
                int channelId = AppInfo.getDeviceLevel();
                value.putOpt("value", channelId);
                break;
            case "getVersionCode":
                AppInfo.ensureInit();
                int versionCode = AppInfo.getBuildNumber();
                value.putOpt("value", versionCode);
                break;
            case "getVersionName":
                AppInfo.ensureInit();
                String versionName = AppInfo.getVersionName();
                value.putOpt("value", versionName);
                break;
            case "getMainGameId":
                AppInfo.ensureInit();
                int gameId = AppInfo.getMainGameId();
                value.putOpt("value", gameId);
                break;
            case "getDefaultGameId":
                AppInfo.ensureInit();
                String defaultGameId = AppInfo.getLaunchGameId();
                value.putOpt("value", defaultGameId);
                break;
            case "getOperator":
                AppInfo.ensureInit();
                int operator = AppInfo.getVersionCode();
                value.putOpt("value", operator);
                break;
            case "getApnType":
                AppInfo.ensureInit();
                int apnType = AppInfo.getNetworkType();
                value.putOpt("value", apnType);
                break;
            case "setOrientation":
                int orientation = args.optInt("orientation");
                AppInfo.ensureInit();
                AppInfo.setOrientation(orientation);
                break;
            case "getIDFA":
                AppInfo.ensureInit();
                String idfa = AppInfo.getAndroidId();
                value.putOpt("value", idfa);
                break;
            // The boolean from checkPayResult is discarded here, unlike in "showFeedback", so the
            // reply is always an empty result.
            case "callService":
                int callUid = args.optInt("uid");
                String phoneNumber = args.optString("phoneNumber");
                AppInfo.ensureInit();
                AppInfo.checkPayResult(callUid, phoneNumber);
                break;
            case "toast":
                String msg = args.optString("msg");
                AppInfo.ensureInit();
                AppInfo.showToast(msg);
                break;
            case "copyString"://复制文字到系统剪切板
                String text = args.optString("text");
                AppInfo.ensureInit();
                // The return value of this call is not put into the reply.
                AppInfo.isAppInstalled(text);
                break;
            case "getPasteString"://获取系统剪切板文字
                AppInfo.ensureInit();
                String pasteStr = AppInfo.getChannel();
                value.putOpt("value", pasteStr);
                break;
            case "openMarketApp"://打开安卓市场
                String appPkg = args.optString("appPkg");
                String marketPkg = args.optString("marketPkg");
                AppInfo.ensureInit();
                AppInfo.openUrlInApp("market://details?id=" + appPkg, marketPkg);
                break;
            case "vibrate"://震动
                // A missing "dt" reaches vibrate2 as 0.
                int dt = args.optInt("dt");
                AppInfo.ensureInit();
                AppInfo.vibrate2(dt);
                break;
            // Both shared-preference commands, and later "requestLocation" and
            // "isApplicationExist", answer 200 with an empty result and no call.
            case "setSharedPreferencesForKey":
                break;
            case "getSharedPreferencesForKey":
                break;
            case "camera":
                int type = args.optInt("imageType");
                AppInfo.ensureInit();
                AppInfo.openCamera(type);
                break;
            case "getDeviceInfo":
                AppInfo.ensureInit();
                String deviceInfo = AppInfo.getDeviceInfo();
                value.putOpt("value", deviceInfo);
                break;
            case "getDeviceName":
                AppInfo.ensureInit();
                String deviceName = AppInfo.getDeviceModel();
                value.putOpt("value", deviceName);
                break;
            case "getDrawableUrl"://获取默认启动图的地址
                // Passes the splash_default drawable's resource id to cacheDrawable and returns
                // its string under "value", without calling ensureInit first.
                String url = AppInfo.cacheDrawable(R.drawable.splash_default);
                value.putOpt("value", url);
                break;
            case "getVersionInfo":
                AppInfo.ensureInit();
                String versionInfo = AppInfo.getFullVersion();
                value.putOpt("value", versionInfo);
                break;
            case "requestLocation":
                break;
            case "isApplicationExist":
                break;
            default:
                code = 300;
                break;
        }

        // The local is named value but is sent under the same "result" key as in the other
        // handlers.
        ret.putOpt("code", code);
        ret.putOpt("result", value);
        return ret;
    }

    /**
     * Handles the "share" module; both commands return a boolean under "value", and any other
     * command answers 300.
     */
    private static JSONObject doShareCommand(String sdkName, String cmdName, JSONObject args) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONObject result = new JSONObject();
        int code = 200;
        switch (cmdName) {
            case "shareWXLink":
                String title = args.optString("title");
                String shareDesc = args.optString("desc");
                String shareUrl = args.optString("link");
                String thumbUrl = args.optString("iconUrl");
                AppInfo.ensureInit();
                // Arguments go in the order title, desc, iconUrl, link, which differs from the
                // order they are read above.
                boolean bResult = AppInfo.isAdEnabled(title, shareDesc, thumbUrl, shareUrl);
                result.putOpt("value", bResult);
                break;
            case "shareQttQuick":
                String actId = args.optString("actId");
                String actIndex = args.optString("actIndex");
                int count = args.optInt("count");
                // "attach" becomes null when absent and is passed on that way; a missing "count"
                // reads as 0.
                JSONObject share = args.optJSONObject("attach");
                AppInfo.ensureInit();
                boolean bQttResult = AppInfo.shareQttQuick(actId, actIndex, count, share);
                result.putOpt("value", bQttResult);
                break;
            default:
                code = 300;
                break;
        }
        ret.putOpt("code", code);
        ret.putOpt("result", result);
        return ret;
    }

    /**
     * Does not branch on cmdName: every "webview" command opens "webUrl" and answers 200, even
     * when the URL is missing and reads as "".
     */
    private static JSONObject doWebViewCommand(String sdkName, String cmdName, JSONObject args) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONObject value = new JSONObject();
        int code = 200;
        String url = args.optString("webUrl");
        AppInfo.ensureInit();
        AppInfo.openWebView(url);
        ret.putOpt("code", code);
        ret.putOpt("result", value);
        return ret;
    }

    /**
     * 获取当前正在执行的命令JSON
     */
    public static JSONObject getArgs() {
        // Non-null only while doCommand is between parsing and returning; elsewhere it yields
        // null.
        return sArgs;
    }

}
