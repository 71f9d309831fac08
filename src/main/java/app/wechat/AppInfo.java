/*
 * Static bridge between the Cocos2d-x game activity and Android services: nearly every method
 * reads the shared static activity and forwards to RewardAdManager, WeChatHelper, SdkUtils or
 * DeviceIds, or calls platform APIs itself. activity and instance both start null, so initSDK must
 * run before anything that touches them; ensureInit runs it lazily with the current Cocos2dx
 * context. initSDK stores the activity, creates the Tracker, loads or creates the saved udidExt,
 * and builds the config JSON that getConfigJson returns. logUrl and uid are one-time values: once
 * set, later calls to setUserIdOnce and preloadAd leave them alone.
 */
package app.wechat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.telmenia.bridge.BridgeHelper;
import com.telmenia.msdk.RewardAdManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo {

    /**
     * Created per instance in initSDK; isBannerReady and startTracking reach it through the static
     * instance, so both need initSDK to have run first.
     */
    private Tracker tracker;
    /**
     * Assigned only in initSDK, so every method that dereferences it needs initSDK to have run
     * first.
     */
    private static Cocos2dxActivity activity;
    public static void setAdSize(int registerDay, int channel) {
        RewardAdManager.setSceneAndChannel(registerDay, channel);
    }
    public static boolean clearBanner() {
        Log.i("JNI", "ad_clearBanner");
        RewardAdManager.clearBanner();
        return true;
    }
    /**
     * Optional prefix for getUserId; null or empty means the bare install id is returned.
     */
    private static String channel;
    /**
     * Built in initSDK or lazily by getConfigJson; buildConfigJson assigns a fresh empty object
     * before filling it, so after a failed build this is non-null but may be empty.
     */
    private static JSONObject configJson;
    public static boolean clearNativeAd(int positionId) {
        Log.i("JNI", "ad_clearNative");
        RewardAdManager.clearNative(positionId);
        return true;
    }
    /**
     * Answers true for any type without checking it.
     */
    public static boolean isAdTypeSupported(String adType) {
        return true;
    }
    public static String getSupportedAdTypes() {
        Log.i("JNI", "ad_getSupportAdTypes");
        return RewardAdManager.getAdTypeList();
    }
    public static void setAdVisible(int positionId, boolean visible) {
        RewardAdManager.setAdVisible(positionId, visible);
    }
    public static String getStoragePath() {
        return SdkUtils.getSavePath(activity);
    }

    /**
     * Shares the title, description, icon URL and link through WeChatHelper.shareText and returns
     * its result.
     */
    public static boolean isAdEnabled(String title, String desc, String iconUrl, String link) {
        return WeChatHelper.shareText(title, desc, iconUrl, link);
    }

    /**
     * Does nothing; the parameter shadows the static activity field, which stays set.
     */
    public static void destroy(Cocos2dxActivity activity) {
    }
    public static boolean isNativeReady(int i) {
        return true;
    }
    /**
     * Only takes effect while logUrl is still empty: the url goes to both
     * RewardAdManager.reportUrl and logUrl, so later calls return early. Passing an empty string
     * leaves logUrl empty, so a later call can still set it.
     */
    public static void setUserIdOnce(String url) {
        if (logUrl.length() > 0)
            return;
        RewardAdManager.reportUrl = url;
        logUrl = url;
    }
    /**
     * 1 requests sensor landscape and 2 portrait; any other value is still stored in orientation
     * but leaves the requested orientation unchanged.
     */
    public static void setOrientation(int orientation) {
            AppInfo.orientation = orientation;
            if (orientation == 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == 2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
    }
    /**
     * Returns SdkUtils.getChannel for the activity.
     */
    public static int getDeviceLevel() {
        return SdkUtils.getChannel(activity);
    }

    /**
     * Starts WeChatHelper.login with argument 2 and reports true without waiting for any result.
     */
    public static boolean openLogin() {
        WeChatHelper.login(2);
        return true;
    }

    public static void showBanner(int id) {
        Log.i("JNI", "ad_loadAndShowBanner");
        RewardAdManager.loadAndShowBanner(id);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
    /**
     * Pipe-joined fields in fixed order: model, Android release, SdkUtils screen resolution, then
     * signature hash, e.g. "model|release|resolution|hash".
     */
    public static String getDeviceInfo() {
        return Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + SdkUtils.getScreenResolution(activity) + "|" + SdkUtils.getSignatureHash(activity);
    }
    /**
     * Returns false when a packageName is given but not installed, or when urlStr is null; with a
     * null packageName the VIEW intent may open in any app that handles it. FLAG_ACTIVITY_NEW_TASK
     * is added before launching.
     */
    public static boolean openUrlInApp(String urlStr, String packageName) {
        if ((packageName != null && !hasInstalledPackage(packageName)) || urlStr == null) {
            return false;
        }
        Uri uri = Uri.parse(urlStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Linear scan over every package PackageManager reports; packageName must be non-null because
     * equals is called on it.
     */
    public static boolean hasInstalledPackage(String packageName) {
        List<PackageInfo> apps = activity.getPackageManager().getInstalledPackages(0);
        if (apps == null) {
            return false;
        }
        for (int i = 0; i < apps.size(); i++) {
            if (packageName.equals(apps.get(i).packageName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Ignores both arguments and always returns true.
     */
    public static boolean checkPayResult(int uid, String phoneNumber) {
        return true;
    }
    /**
     * Copies text to the clipboard through SdkUtils.copyToClipboard and returns its result.
     */
    public static boolean isAppInstalled(String text) {
        return SdkUtils.copyToClipboard(activity, text);
    }

    public static void setChannel(String ch) {
        channel = ch;
    }

    public static int getBuildNumber() {
        return SdkUtils.getVersionCode(activity);
    }

    /**
     * Joins the channel prefix and the DeviceIds install id with "_", e.g. channel "c1" and
     * install id "x9" give "c1_x9"; with no channel the result is just "x9", and a null install id
     * becomes the literal text "null".
     */
    public static String getUserId() {
        String installId = DeviceIds.getInstallId(activity);
        if (installId == null) {
            installId = "null";
        }
        if (channel == null || channel.isEmpty()) {
            return installId;
        }
        return channel + "_" + installId;
    }
    /**
     * Integer.parseInt throws NumberFormatException if the mainGameId config value is missing or
     * not an integer.
     */
    public static int getMainGameId() {
        return Integer.parseInt(SdkUtils.getConfigValue(activity, "mainGameId"));
    }
    /**
     * Returns SdkUtils.getSimType for the activity.
     */
    public static int getVersionCode() {
        return SdkUtils.getSimType(activity);
    }

    /**
     * Set only after every step of initSDK succeeds; ensureInit skips initialization once it is
     * true.
     */
    public static boolean initialized;
    public static boolean needRequestPermissions;
    /**
     * Replaced on every initSDK call, or created lazily by getInstance.
     */
    private static AppInfo instance;

    /**
     * Returns the current clipboard text from SdkUtils.getClipboardText.
     */
    public static String getChannel() {
        return SdkUtils.getClipboardText(activity);
    }

    /**
     * Maps the active connection to a code: 0 for none or unrecognised, 1 for Wi-Fi, 2 for
     * 2G-class mobile subtypes, 3 for 3G-class ones, 4 for LTE. Any other mobile subtype and any
     * other transport, such as Ethernet, also give 0.
     */
    public static int getNetworkType() {
        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which maps to 0.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subtype = networkInfo.getSubtype();
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }
    /**
     * Defaults to 2, the code setOrientation treats as portrait.
     */
    public static int orientation = 2;
    /**
     * Passes the value on to SdkUtils.setChannel.
     */
    public static void setBrightness(int channel) {
        SdkUtils.setChannel(channel);
    }

    public static void trackEvent(String infoType, String openId, String extStr) {
    }

    /**
     * Rebuilds configJson with seven sections: ad, auth, balance, share, update, pay and device.
     * Device and share values come from SdkUtils.getConfigValue and the current appModel. The
     * sections are attached to configJson only at the end of the try, so an exception anywhere
     * leaves configJson empty and is swallowed silently.
     */
    private static void buildConfigJson() {
        configJson = new JSONObject();
        JSONObject adConfigJSON = new JSONObject();
        JSONObject authConfigJSON = new JSONObject();
        JSONObject balanceConfigJSON = new JSONObject();
        JSONObject deviceConfigJSON = new JSONObject();
        JSONObject payConfigJSON = new JSONObject();
        JSONObject updateConfigJSON = new JSONObject();
        JSONObject shareConfigJSON = new JSONObject();
        try {
            JSONArray adTypes = new JSONArray();
            JSONObject adMSDK = new JSONObject();
            adMSDK.putOpt("name", "GroMore");
            adMSDK.putOpt("sdkName", "msdk");
            adTypes.put(adMSDK);
            adConfigJSON.putOpt("list", adTypes);

            balanceConfigJSON.putOpt("sdkName", "balance");

            deviceConfigJSON.putOpt("sdkName", "device");
            String defaultGameId = SdkUtils.getConfigValue(activity, "launchGameId");
            String mainGameId = SdkUtils.getConfigValue(activity, "mainGameId");
            String shareUrl = SdkUtils.getConfigValue(activity, "shareUrl");
            String serviceUrl = SdkUtils.getConfigValue(activity, "serviceUrl");
            String privacyUrl = SdkUtils.getConfigValue(activity, "privacyUrl");
            deviceConfigJSON.putOpt("mainGameId", mainGameId);
            deviceConfigJSON.putOpt("defaultGameId", defaultGameId);
            deviceConfigJSON.putOpt("serviceUrl", serviceUrl);
            deviceConfigJSON.putOpt("privacyUrl", privacyUrl);
            // appModel is read at build time; a later change is not reflected until the config is
            // rebuilt.
            deviceConfigJSON.putOpt("appModel", appModel);

            updateConfigJSON.putOpt("sdkName", "update");

            shareConfigJSON.putOpt("sdkName", "share");
            shareConfigJSON.putOpt("appId", "");
            shareConfigJSON.putOpt("shareUrl", shareUrl);

            JSONArray authTypes = new JSONArray();
            JSONObject authNormal = new JSONObject();
            authNormal.putOpt("name", "Normal");
            authNormal.putOpt("sdkName", "native");
            authNormal.putOpt("authType", 4);
            authTypes.put(authNormal);
            authConfigJSON.putOpt("list", authTypes);

            configJson.putOpt("ad", adConfigJSON);
            configJson.putOpt("auth", authConfigJSON);
            configJson.putOpt("balance", balanceConfigJSON);
            configJson.putOpt("share", shareConfigJSON);
            configJson.putOpt("update", updateConfigJSON);
            configJson.putOpt("pay", payConfigJSON);
            configJson.putOpt("device", deviceConfigJSON);
        } catch (Exception e) {

        }
    }

    /**
     * Builds on first use when initSDK has not already done so; needs activity to be set, because
     * the build reads config values through it.
     */
    public static JSONObject getConfigJson() {
        if (configJson == null) {
            buildConfigJson();
        }
        return configJson;
    }

    /**
     * loginType 2 starts WeChatHelper.login(1). Any other value immediately sends a successful
     * auth_login_result event through BridgeHelper, with code 200 and empty ticket, platform and
     * wxCode, carrying appModel, udidExt and WeChatHelper.appId.
     */
    public static void sendLoginResult(final int loginType) {
        if (loginType == 2) {
            WeChatHelper.login(1);
        }else {
            JSONObject authCode = new JSONObject();
            try {
                authCode.putOpt("ticket", "");
                authCode.putOpt("platform", "");
                authCode.putOpt("authType", 1);
                authCode.putOpt("loginType", 0);
                authCode.putOpt("appModel", appModel);
                authCode.putOpt("udidExt", udidExt);
                authCode.putOpt("wxCode", "");
                authCode.putOpt("appId", WeChatHelper.appId);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Each try guards only the putOpt calls; if one throws, the event is still sent with
            // the fields added before it.
            JSONObject paramObj = new JSONObject();
            try {
                paramObj.putOpt("module", "auth");
                paramObj.putOpt("sdkName", "qtt");
                paramObj.putOpt("eventKey", "auth_login_result");
                paramObj.putOpt("code", 200);
                paramObj.putOpt("data", authCode);
                paramObj.putOpt("errorMsg", "success");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            BridgeHelper.sendEvent(paramObj);
        }
    }


    public static void showVideo(int id) {
        Log.i("JNI", "ad_loadAndShowVideo");
        RewardAdManager.loadAndShowRewardVideo(id);
    }

    /**
     * Only logs; no ad is requested.
     */
    public static void showSplash() {
        Log.i("JNI", "ad_loadAndShowSplash");
    }

    public static boolean shareQttQuick(String actId, String actIndex, int count, JSONObject attach) {
        return true;
    }

    public static void showInterstitial(int id) {
        Log.i("JNI", "ad_loadAndShowInterstitial");
        RewardAdManager.loadAndShowInterstitial(id);
    }

    /**
     * Delegates to the Tracker created in initSDK.
     */
    public static boolean isBannerReady() {
        return instance.tracker.isReady();
    }

    public static void startTracking() {
        instance.tracker.start();
    }

    /**
     * Order matters: activity must be set before SdkUtils.init, the saved-data reads and
     * buildConfigJson, which all use it. initialized is set last, so if any step throws it stays
     * false and ensureInit will try again.
     */
    public static void initSDK(Cocos2dxActivity context) {
        instance = new AppInfo();
        activity = context;
        AppInfo.getInstance().tracker = new Tracker(context);
        SdkUtils.init(activity);
        udidExt = SdkUtils.getSavedData(activity, "UdidExt", "");
        // On first launch, or after clearUdidExt, a random number in 0 to 100000 becomes the id,
        // e.g. 0.42317 * 100000 rounds to 42317, and is saved under UdidExt.
        if (udidExt == null || udidExt.isEmpty()) {
            udidExt = "" + Math.round(Math.random() * 100000);
            SdkUtils.putSavedData(activity, "UdidExt", udidExt);
        }
        buildConfigJson();
        initialized = true;
    }

    /**
     * Casts the current Cocos2dx context, so that context must be a Cocos2dxActivity.
     */
    public static void ensureInit() {
        if (!initialized) {
            initSDK((Cocos2dxActivity) Cocos2dxActivity.getContext());
        }
    }

    /**
     * Starts the VIEW intent from the activity without extra flags; the URL is parsed as given.
     */
    public static void openWebView(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * imageType doubles as the request code, so the captured image comes back to the activity's
     * onActivityResult under that code.
     */
    public static void openCamera(int imageType) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), imageType);
    }

    /**
     * Appends the full version, e.g. "1.2" with version name "3.0" and build 45 gives
     * "1.2.3.0.45".
     */
    public static void setBundleId(String version) {
        RewardAdManager.appVersion = version + "." + getFullVersion();
    }

    public static AppInfo getInstance() {
        if( instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    /**
     * The first call stores uid and passes it to RewardAdManager.setUserId; once a positive uid is
     * stored, later calls return early.
     */
    public static void preloadAd(int uid) {
        if (AppInfo.uid > 0)
            return;
        AppInfo.uid = uid;
        RewardAdManager.setUserId(uid);
        Log.d("广告预加载","广告预加载");
    }

    public static void showFullVideo(int id) {
        Log.i("JNI", "ad_loadAndShowFullVideo");
        RewardAdManager.loadAndShowFullVideo(id);
    }
    public static void setAppKey(String appKey) {

    }

    public static void showNativeAd(int id, JSONObject uiInfo) {
        Log.i("JNI", "ad_loadAndShowNative");
        RewardAdManager.loadAndShowNative(id, uiInfo);
    }

    public static String appModel = "";
    /**
     * Saved under the UdidExt key; loaded or generated in initSDK and sent in login result events.
     */
    public static String udidExt = "";
    /**
     * Stays empty until setUserIdOnce stores the first non-empty URL.
     */
    public static String logUrl = "";

    /**
     * Written by preloadAd; while it is 0 or negative, preloadAd still accepts a new value.
     */
    public static int uid;
    /**
     * Writes resource resId as a quality-100 JPEG to "<save path>/<resId>.jpg" and returns that
     * path; an existing file is returned as is, without being rewritten. The drawable must be a
     * BitmapDrawable, or the cast throws; on any failure the stream is closed, the partial file
     * deleted and "" returned.
     */
    public static String cacheDrawable(int resId) {
        String imagePath = SdkUtils.getSavePath(activity) + "/" + resId + ".jpg";
        File file = new File(imagePath);
        if (file.exists())
            return imagePath;
        FileOutputStream out = null;
        try {
            // 在手机上创建一个文件
            file.createNewFile();
            // 写入数据
            out = new FileOutputStream(file);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) activity.getResources().getDrawable(resId);
            bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            file.delete();
        }
        return "";
    }
    /**
     * Forwards the flag to RewardAdManager.setBannerVisible.
     */
    public static void setAdMuted(boolean visible) {
        RewardAdManager.setBannerVisible(visible);
    }

    /**
     * Returns DeviceIds.getDeviceKey, turning null into the literal text "null".
     */
    public static String getAndroidId() {
        String deviceKey = DeviceIds.getDeviceKey(activity);
        if (deviceKey == null) {
            deviceKey = "null";
        }
        return deviceKey;
    }
    /**
     * Stored as the decimal text of time under the RegTime key.
     */
    public static void saveRegisterTime(int time) {
        SdkUtils.putSavedData(activity, "RegTime", time + "");
    }

    /**
     * Returns SdkUtils.getDeviceId for the activity.
     */
    public static String getAppVersion() {
        return SdkUtils.getDeviceId(activity);
    }

    /**
     * Clears only the saved value; the in-memory udidExt stays until the next initSDK, which then
     * generates a new one.
     */
    public static void clearUdidExt() {
        SdkUtils.putSavedData(activity, "UdidExt", "");
    }

    public static String getAppName() {
        String appName;
        try {
            // Any Throwable from the label lookup yields "".
            appName = String.valueOf(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
        } catch (Throwable e) {
            e.printStackTrace();
            appName = "";
        }
        return appName;
    }

    public static String getLaunchGameId() {
        return SdkUtils.getConfigValue(activity, "launchGameId");
    }

    public static String getPackageName() {
        return activity.getPackageName();
    }

    /**
     * Returns RewardAdManager.sdkId as text.
     */
    public static String getSupportedSdkIds() {
        Log.i("JNI", "ad_getSupportSdkIds");
        return RewardAdManager.sdkId + "";
    }

    /**
     * Version name plus build number, e.g. "3.0" and 45 give "3.0.45".
     */
    public static String getFullVersion() {
        return getVersionName() + "." + Integer.toString(getBuildNumber());
    }

    public static String getVersionName() {
        return SdkUtils.getVersionName(activity);
    }

    /**
     * Posts to the UI thread because Toast must be shown there, so callers may be on any thread.
     */
    public static void showToast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("MissingPermission")
    public static void vibrate2(int time) {
        // API 26 and later use a one-shot VibrationEffect at default amplitude; older releases use
        // vibrate(long). Both take time in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
        }
    }
}
