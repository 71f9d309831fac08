/*
 * Wraps a mediated ad SDK for a game, keeping all state in static fields shared by the public
 * entry points and the SDK listeners. onApplicationCreate must run first: it reads ad and app ids
 * from a config map and starts the analytics library. onActivityCreate then records the activity
 * and screen size, adds a full-screen splash container, and initialises and starts the ad SDK.
 * adLoadState and pendingShow coordinate one reward video, which is preloaded after start and
 * after each close, shown at once when cached, or shown when caching finishes if a tap came while
 * it was loading. Lifecycle events go to the game as JSON through trackAdEvent and to reportUrl as
 * semicolon-separated log lines through reportEventDetailed.
 */
package com.telmenia.msdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.applog.i;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one ad state exists per process; currentActivity must be set by
 * onActivityCreate before any method that runs on the UI thread or creates an ad loader.
 */
public class RewardAdManager {

  public static String logTag = "AdUtil";
  private static String adAppId = ""; // 广告sdk appid
  private static String gameAppId = ""; // 游戏自己的appid
  private static String videoCodeId = ""; // 拉取视频广告所用的广告id
  /**
   * Starts from the config key splashId and is replaced by a non-empty splash_id passed to
   * setAdConfig.
   */
  private static String splashCodeId = "";
  /**
   * Written into every report line and every trackAdEvent payload.
   */
  public static int sdkId = 12;
  /**
   * Defaults to 1 and is changed by setSceneAndChannel; it is written into every report line.
   */
  private static int sceneId = 1;
  /**
   * Parsed from the config key channel; initAdSdk copies it into the SDK segment info when it
   * runs, so a later setSceneAndChannel only affects reports.
   */
  private static int channel = 0;
  public static int userId = 0;
  /**
   * 1-based day count since registration, computed in initAdSdk and written into every report
   * line.
   */
  private static int regDay = 1;
  /**
   * Sent as the ver field of each report; this class does not assign it.
   */
  public static String appVersion;
  private static Activity currentActivity;
  private static FrameLayout rootLayout;
  /**
   * Holds the splash view on top of rootLayout; it is set to null once removed.
   */
  private static FrameLayout splashLayout;
  /**
   * Real display size in pixels, used as the accepted image size for splash ads.
   */
  private static int screenWidth, screenHeight;
  /**
   * Set by setAdConfig; the splash ad is loaded on SDK start only when it equals game, so
   * setAdConfig has to run before the SDK start callback fires.
   */
  private static String sceneName = "";

  /**
   * Set only by the SDK start success callback; until then loadAndShowRewardVideo reports an error
   * and returns.
   */
  private static boolean sdkReady = false;
  /**
   * Last position passed to loadAndShowRewardVideo; every reward callback and the timeout report
   * use it.
   */
  private static int adPosition = 0;
  private static int loadRequestCount = 0;
  /**
   * At most one 3-second timeout is pending; each load callback cancels it so a finished load is
   * not reported as a timeout.
   */
  private static Timer loadTimer;
  /**
   * Only the value 1 blocks a new request; 0, -1, and 2 without a stored ad all lead to a fresh
   * request on the next tap.
   */
  private static int adLoadState = 0;  //0未加载 1加载中 2已加载 -1加载失败
  /**
   * Set from the argument of requestRewardVideo, and cleared by showRewardVideo and by the load
   * timeout.
   */
  private static boolean pendingShow = false; //加载中时点播放是否自动播放
  /**
   * The last loaded reward ad; onAdShow reads its mediation data, and close or a play error clears
   * it.
   */
  private static TTRewardVideoAd rewardVideoAd;

  public interface OaidCallback {

    /**
     * Called with code 200 and the value reported by the analytics library.
     */
    void onResult(int code, String oaid);
  }

  public interface JavaToGameListener {

    /**
     * Receives the JSON strings built by trackAdEvent.
     */
    void onMessage(String jsonString);
  }

  private interface ResponseCallback {

    /**
     * Gets 200 with the body text when a body was read, or 102 with error when any exception was
     * thrown.
     */
    void onResponse(int code, String message);
  }

  private static JavaToGameListener javaToGameListener;

  /**
   * Returns null when the settings lookup throws.
   */
  private static String readAndroidId(Context context) {
    String str = null;
    try {
      str = Settings.System.getString(context.getContentResolver(), "android_id");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  public static String getAdTypeList() {
    return "1,3,5,6,7,8";
  }

  /**
   * Privacy settings for the ad SDK: write-external, Android ID and record-audio access are
   * refused, the Android ID and MAC are returned empty, and the remaining overrides keep the
   * superclass behaviour.
   */
  private static TTCustomController createCustomController() {
    return new TTCustomController() {
      @Override
      public boolean isCanUseWifiState() {
        return super.isCanUseWifiState();
      }

      @Override
      public String getDevOaid() {
        return super.getDevOaid();
      }

      public boolean isCanUseWriteExternal() {
        return false;
      }

      public boolean isCanUseAndroidId() {
        return false;
      }

      public String getAndroidId() {
        return "";
      }

      @Override
      public MediationPrivacyConfig getMediationPrivacyConfig() {
        return new MediationPrivacyConfig() {
          @Override
          public boolean isLimitPersonalAds() {
            return super.isLimitPersonalAds();
          }

          @Override
          public boolean isProgrammaticRecommend() {
            return super.isProgrammaticRecommend();
          }
        };
      }

      @Override
      public boolean isCanUsePermissionRecordAudio() {
        return false;
      }

      @Override
      public String getMacAddress() {
        return "";
      }
    };
  }

  /**
   * Runs the request on a new thread, so the callback is invoked on that background thread, not
   * the UI thread.
   */
  private static void postJson(String url, String json, ResponseCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          OkHttpClient client = new OkHttpClient();
          Request request = new Request.Builder().addHeader("Content-type", "application/json")
              .url(url).post(
                  RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
              .build();
          Response response = client.newCall(request).execute();
          String res = response.body().string();
          // The code passed is 200 whenever the body could be read, whatever the HTTP status.
          callback.onResponse(200, res);
        } catch (Exception e) {
          callback.onResponse(102, "error");
        }
      }
    }).start();
  }

  /**
   * Hands the callback the a field of the object given to the registered listener, with code 200,
   * and logs it; a null callback only gets the log line.
   */
  public static void fetchOaid(OaidCallback oaidCallback) {
    com.bytedance.applog.a_2.e(new i() {
      @Override
      public void a(i.a_2 aVar) {
        Log.i("AdUtil", "GameLog:appLog获取oaid gOaid=" + aVar.a);
        if (oaidCallback != null) {
          oaidCallback.onResult(200, aVar.a);
        }
      }
    });
  }

  private static void initAdSdk(Application app, int regTimeStamp) {
    // 注册天数，从1开始计
    long currentStamp = new Date().getTime() / 1000;
    // regTimeStamp is in seconds; registration 50 hours ago gives 180000 / 86400 = 2 whole days,
    // so regDay is 3. A future timestamp gives zero or a negative count, which the clamp below
    // turns into 1.
    int regDayCount = (int) ((currentStamp - regTimeStamp) / (3600 * 24));
    regDay = regDayCount + 1;
    if (regDay < 1) {
      regDay = 1;
    }
    MediationConfigUserInfoForSegment userInfoForSegment = new MediationConfigUserInfoForSegment();
    // The segment user id is the Android ID, which is null if the lookup failed.
    userInfoForSegment.setUserId(readAndroidId(app));
    userInfoForSegment.setGender("male");
    userInfoForSegment.setChannel("" + channel);
    userInfoForSegment.setSubChannel("" + channel);
    int adAge = 999;
    userInfoForSegment.setAge(adAge);
    userInfoForSegment.setUserValueGroup("msdk-normal-group");
    Map<String, String> customInfos = new HashMap<>();
    customInfos.put("regDay", "" + regDay);
    userInfoForSegment.setCustomInfos(customInfos);
    MediationConfig mediationConfig = new MediationConfig.Builder()
        .setMediationConfigUserInfoForSegment(userInfoForSegment)
        .build();
    // init must come before start, which reports success or failure asynchronously.
    TTAdSdk.init(app, new TTAdConfig.Builder()
            .appId(adAppId)
            .useMediation(true)
            .supportMultiProcess(true)
            .customController(createCustomController())
            .setMediationConfig(mediationConfig)
            .build()
    );
    TTAdSdk.start(new TTAdSdk.Callback() {
      @Override
      public void success() {
        // The flag is set before the preload so the first tap after start takes the normal path;
        // the preload does not auto-play.
        sdkReady = true;
        requestRewardVideo(false); //不自动播放
        if (sceneName.equals("game")) {
          // 拉取广告
          loadSplashAd(0);
        }
      }

      @Override
      public void fail(int code, String msg) {
        Log.i(logTag, "tt sdk init fail: " + " code = " + code + " msg = " + msg);
      }
    });
  }

  public static void loadAndShowBanner(int positionId) {
  }

  public static void loadAndShowInterstitial(int positionId) {
  }

  public static void loadAndShowFullVideo(int positionId) {
  }

  public static void loadAndShowNative(int positionId, JSONObject uiInfo) {

  }

  public static void loadSplashAd(int posId) {
    // Creating the loader and loading run on the UI thread; 3500 is passed as the load timeout.
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(currentActivity);
        AdSlot splashSlot = new AdSlot.Builder()
            .setCodeId(splashCodeId)
            .setImageAcceptedSize(screenWidth, screenHeight)
            .build();
        adNative.loadSplashAd(splashSlot, new TTAdNative.CSJSplashAdListener() {
          @Override
          public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
            Log.i(logTag, "onSplashLoadSuccess");
            // 这里不要展示，等onSplashRenderSuccess回调之后再进行展示
          }

          @Override
          public void onSplashLoadFail(CSJAdError csjAdError) {
            Log.i(logTag, "onSplashLoadFail:" + csjAdError.getCode() + "," + csjAdError.getMsg());
            // Removing the container on failure uncovers the game; reports for splash use position
            // 0 and ad type 6.
            removeSplashView();
            reportEventDetailed(2005,0,6,
                "Splash LoadFail("+csjAdError.getCode()+")",null);
          }

          @Override
          public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
            showSplashAd(csjSplashAd);
          }

          @Override
          public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
            removeSplashView();
            reportEventDetailed(2005,0,6,
                "Splash LoadFail("+csjAdError.getCode()+")",null);
          }
        }, 3500);
      }
    });
  }

  /**
   * Each tap either waits on a load already running, shows a ready ad, or starts a load that plays
   * as soon as the ad is cached.
   */
  public static void loadAndShowRewardVideo(int posId) {
    adPosition = posId;
    loadRequestCount += 1;
    Log.i(logTag, "========loadAndShowVideo ");
    if (!sdkReady) {
      // Only the game is told here; nothing is sent to reportUrl.
      trackAdEvent("ad_error", adPosition, 1,501,"sdk init fail",null);
      return;
    }
    // While loading, the tap only sets pendingShow and restarts the timeout, so two taps at 0 s
    // and 2 s move the timeout to 5 s.
    if (adLoadState == 1) {
      Log.i(logTag,"广告还在加载中……");
      showToast("正在努力加载广告，请稍稍等候……");
      pendingShow = true;
      if (loadTimer != null) {
        loadTimer.cancel();
        loadTimer = null;
      }
      loadTimer = new Timer();
      loadTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs on the Timer thread; if still loading it cancels the auto-play and reports the
          // timeout, but the load goes on and a later cached ad is stored without showing.
          if (adLoadState == 1) {
            pendingShow = false;
            Log.e(logTag, "load RewardVideo ad timeout");
            trackAdEvent("ad_error", adPosition, 1,501,"Video LoadFail(Time out)",null);
            reportEventDetailed(2005, adPosition, 1,
                "Video LoadFail(Time out)", null);
          }
        }
      },3000);
      return;
    }
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // An ad is shown only when both stored and marked loaded; otherwise a new load with
        // auto-play starts.
        if (rewardVideoAd != null && adLoadState == 2) {
          showRewardVideo(rewardVideoAd);
        } else {
          requestRewardVideo(true); //自动播放
        }
      }
    });
  }

  /**
   * Sets the state before the load starts so taps that arrive meanwhile take the waiting path;
   * results arrive in loadListener.
   */
  private static void requestRewardVideo(boolean autoPlay) {
    adLoadState = 1;
    pendingShow = autoPlay;
    TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(currentActivity);
    // Attaches a custom data string for each of three mediated networks.
    MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
        .setExtraObject("pangle", "pangleRewardCustomData")
        .setExtraObject("gdt", "gdtRewardCustomData")
        .setExtraObject("baidu", "baiduRewardCustomData")
        .build();
    AdSlot adSlot = new AdSlot.Builder()
        .setCodeId(videoCodeId)
        .setOrientation(1)
        .setMediationAdSlot(mediationAdSlot)
        .build();
    adNative.loadRewardVideoAd(adSlot, loadListener);
  }

  /**
   * Built by setAdConfig as platform_mediaId; until then it is null, which %s writes as null in
   * report lines.
   */
  public static String adSourceTag;

  /**
   * Must run after onApplicationCreate, since initAdSdk uses the ad app id read there.
   */
  public static void onActivityCreate(Activity activity, FrameLayout mainLayout, int regTimeStamp,
      JavaToGameListener g2j) {
    Log.i(logTag, "onActCreate");
    currentActivity = activity;
    rootLayout = mainLayout;
    javaToGameListener = g2j;
    DisplayMetrics metrics = new DisplayMetrics();
    // Real metrics include the system bars, so the size is the full display.
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    layoutParams.gravity = Gravity.CENTER;//设置内容显示到中心
    splashLayout = new FrameLayout(activity); //用来装开屏广告
    // Added last with full-size params, so the splash container covers the existing children of
    // mainLayout.
    rootLayout.addView(splashLayout,layoutParams);
    initAdSdk(activity.getApplication(), regTimeStamp);
  }

  /**
   * Each config key must be present: a missing key makes get return null and toString throw, and
   * channel must parse as an int.
   */
  public static void onApplicationCreate(Application app, Map<String, Object> config) {
    Log.i(logTag, "onAppCreate");
    adAppId = config.get("adAppId").toString();
    videoCodeId = config.get("videoId").toString();
    splashCodeId = config.get("splashId").toString();
    gameAppId = config.get("gameAppId").toString();
    String oppoChannel = config.get("channel").toString();
    channel = Integer.parseInt(oppoChannel);
    String appLogId = config.get("applogId").toString();
    com.bytedance.applog.o applogConfig = new com.bytedance.applog.o(appLogId, oppoChannel);
    applogConfig.x0(0);
    com.bytedance.applog.a_2.d(true);
    applogConfig.t0(true);
    com.bytedance.applog.a_2.b(app, applogConfig);
  }

  public static void setBannerVisible(boolean visible) {
  }

  /**
   * Changes only what later report lines carry; the SDK segment channel was fixed when initAdSdk
   * ran.
   */
  public static void setSceneAndChannel(int sceneId, int channel) {
    RewardAdManager.sceneId = sceneId;
    RewardAdManager.channel = channel;
  }

  /**
   * For {"platform":3,"params":{"media_source":"ab","video_id":"v1"}} the video id becomes v1, the
   * splash id is kept, and adSourceTag is 3_ab; null, empty or unparsable input gives 0_00.
   */
  public static void setAdConfig(String sceneCode, String adParam) {
    int platform = 0;
    String mediaId = "";
    sceneName = sceneCode;
    if (adParam != null && !adParam.isEmpty()) {
      try {
        JSONObject config = new JSONObject(adParam);
        if (config.has("platform")) {
          platform = config.optInt("platform");
        }
        JSONObject params = config.optJSONObject("params");
        if (params != null) {
          mediaId = params.optString("media_source");
          // These locals shadow the static fields, hence the class-qualified assignments below.
          String videoCodeId = params.optString("video_id");
          String splashCodeId = params.optString("splash_id");
          if (videoCodeId != null && !videoCodeId.isEmpty()) {
            RewardAdManager.videoCodeId = videoCodeId;
          }
          if (splashCodeId != null && !splashCodeId.isEmpty()) {
            RewardAdManager.splashCodeId = splashCodeId;
          }
        }
      } catch (Exception e) {
        Log.e(logTag, "广告参数解析失败"+e.getMessage());
      }
    }
    // optString yields an empty string for a missing key, so this default also covers that case.
    if (mediaId == null || mediaId.isEmpty()) {
      mediaId = "00";
    }
    adSourceTag = platform + "_" + mediaId;
  }

  public static void setAdVisible(int positionId, boolean visible) {
  }

  public static void setUserId(int userId) {
    RewardAdManager.userId = userId;
    // Also hands the id as a string to the analytics library.
    com.bytedance.applog.a_2.f("" + userId);
  }

  //激励视频广告加载回调
  private static TTAdNative.RewardVideoAdListener loadListener = new TTAdNative.RewardVideoAdListener() {

    @Override
    public void onError(int code, String msg) {
      Log.e(logTag, "load RewardVideo ad error : " + code + ", " + msg);
      // The game hears about a failed load only if a tap is waiting; the report is sent every
      // time.
      if (pendingShow) { //在加载中点过播放
        // 激励广告加载失败
        trackAdEvent("ad_error", adPosition, 1,501,"Video LoadFail("+code+")",null);
      }
      reportEventDetailed(2005, adPosition, 1,
          "Video LoadFail("+code+")", null);
      // -1 lets the next tap start a new request instead of waiting.
      adLoadState = -1;//0未加载 1加载中 2加载完毕-1加载失败
      if (loadTimer != null) {
        loadTimer.cancel();
        loadTimer = null;
      }

    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
      Log.i(logTag, "load RewardVideo ad success!");
      adLoadState = 2;
      rewardVideoAd = ad;
      if (loadTimer != null) {
        loadTimer.cancel();
        loadTimer = null;
      }
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
      adLoadState = 2;
      rewardVideoAd = ad;
      Log.i(logTag, "onRewardVideoCached....缓存成功");
      if (pendingShow) { //在加载中点过播放
        // showRewardVideo resets adLoadState to 0 and pendingShow to false, so the state written
        // above lasts only until it is shown.
        showRewardVideo(ad);
      }
      reportEvent(2007, adPosition, 1);
      if (loadTimer != null) {
        loadTimer.cancel();
        loadTimer = null;
      }
    }

    @Override
    public void onRewardVideoCached() {
    }
  };
  //激励视频广告交互回调
  private static TTRewardVideoAd.RewardAdInteractionListener interactionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
    @Override
    public void onAdShow() {
      Log.i(logTag, "onRewardedAdShow");
      // Reads mediation data from the stored ad, so rewardVideoAd must still refer to the ad being
      // shown.
      JSONObject addInfo = buildEcpmInfo(rewardVideoAd.getMediationManager());
      trackAdEvent("ad_showed", adPosition, 1,200,null,addInfo);
      reportEventDetailed(2004, adPosition, 1, "", addInfo);
    }

    @Override
    public void onAdVideoBarClick() {
      Log.i(logTag, "onRewardClick");
      reportEvent(2009, adPosition, 1);
    }

    @Override
    public void onAdClose() {
      rewardVideoAd = null;
      adLoadState = 0;
      Log.i(logTag, "onRewardedAdClosed");
      // The next ad is preloaded without auto-play so the following tap can usually show at once.
      requestRewardVideo(false);
      // 激励广告关闭
      trackAdEvent("ad_closed", adPosition, 1,200,null,null);
      reportEvent(2011, adPosition, 1);
    }

    @Override
    public void onVideoComplete() {
      Log.i(logTag, "onVideoComplete");
      // 激励广告播放完成
      trackAdEvent("ad_playend", adPosition, 1,200,null,null);
      reportEvent(2008, adPosition, 1);
    }

    @Override
    public void onVideoError() {
      Log.i(logTag, "onVideoError");
      trackAdEvent("ad_error", adPosition, 1,500,"video play error",null);
      reportEventDetailed(2005, adPosition, 1,
          "video play error", null);
      rewardVideoAd = null;
      // -1 makes the next tap request a new ad.
      adLoadState = -1;
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

    }

    @Override
    public void onSkippedVideo() {
      reportEvent(2010, adPosition, 1);
    }

    @Override
    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
      // The game gets ad_award only for a valid reward; the report is sent either way.
      if (isRewardValid) {
        // 激励广告奖励
        trackAdEvent("ad_award", adPosition, 1,200,null,null);
      }
      reportEvent(2003, adPosition, 1);
    }
  };

  /**
   * Report line without error text or eCPM data.
   */
  private static void reportEvent(int eventId, int posId, int adType) {
    reportEventDetailed(eventId, posId, adType, null, null);
  }

  /**
   * While null or empty, reportEventDetailed sends nothing.
   */
  public static String reportUrl;

  /**
   * The first report carries 10001; synchronized keeps increments and line building from
   * interleaving.
   */
  private static int sequence = 10000;

  /**
   * Line layout is
   * time;sequence;eventId;pos;adType;sdkId;error;preEcpm;regDay;sceneId;ptfId;ritId;platform;source,
   * for example time;10001;2011;3;1;12;;;2;1;;;;0_00 without eCPM data.
   */
  private static synchronized void reportEventDetailed(int eventId, int posId, int adType, String error,
      JSONObject addInfo) {
    if (reportUrl == null || reportUrl.isEmpty()) {
      return;
    }
    sequence += 1;
    // Formatted in the device time zone.
    String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    if (error == null) {
      error = "";
    }
    String logStrFront = String.format(Locale.US, "%d;%d;%d;%s", posId, adType, sdkId, error);
    String logStrLast;
    if (addInfo != null) {
      String preEcpm = addInfo.optString("preEcpm");
      String ptfId = addInfo.optString("ptfId");
      String ritId = addInfo.optString("ritId");
      String platformName = "";
      // Both branches give the same eleven fields after the event id, so positions stay fixed; the
      // platform name field is always empty.
      logStrLast = String.format(Locale.US,
          "%s;%s;%d;%d;%s;%s;%s;%s", logStrFront, preEcpm, regDay, sceneId, ptfId, ritId,
          platformName, adSourceTag);
    } else {
      logStrLast = String.format(Locale.US, "%s;;%d;%d;;;;%s", logStrFront, regDay, sceneId,
          adSourceTag);
    }
    String logStr = timeStr + ";" + sequence + ";" + eventId + ";" + logStrLast;
    List<String> logs = new ArrayList<>();
    logs.add(logStr);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.putOpt("app", gameAppId);
      jsonObject.putOpt("realtime", 1);
      jsonObject.putOpt("uid", userId);
      jsonObject.putOpt("ver", appVersion);
      jsonObject.putOpt("channel", channel);
      jsonObject.putOpt("uuid", "");
      jsonObject.putOpt("logs", new JSONArray(logs));
      // The post is asynchronous and its response is only logged.
      postJson(reportUrl, jsonObject.toString(), new ResponseCallback() {
        @Override
        public void onResponse(int code, String message) {
          Log.i(logTag, "返回Code=" + code + ", msg=" + message);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void showSplashAd(CSJSplashAd ad) {
    // The listener is attached before the view is added; closing removes the whole splash
    // container.
    ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
      @Override
      public void onSplashAdShow(CSJSplashAd csjSplashAd) {
        Log.i(logTag, "onSplashAdShow");
        // Splash shows are reported with position 0 and ad type 6.
        reportEventDetailed(2004, 0, 6, "",
            buildEcpmInfo(csjSplashAd.getMediationManager()));
      }

      @Override
      public void onSplashAdClick(CSJSplashAd csjSplashAd) {
      }

      @Override
      public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
        removeSplashView();
      }
    });
    splashLayout.addView(ad.getSplashView());
  }

  private static void showRewardVideo(TTRewardVideoAd ad) {
    // The state is reset before showing, so a tap while the video is up starts a new request
    // instead of reusing the ad being played, and a cache callback still to come does not show it
    // again.
    adLoadState = 0;
    pendingShow = false;
    // Every shown ad uses the shared interactionListener, which reports against adPosition and
    // rewardVideoAd.
    ad.setRewardAdInteractionListener(interactionListener);
    ad.showRewardVideoAd(currentActivity);
  }

  private static void removeSplashView(){
    // The null check makes a second call a no-op.
    if(splashLayout != null){
      rootLayout.removeView(splashLayout);
      splashLayout = null;
    }
  }

  public static void clearBanner() {
  }

  public static void clearNative(int positionId) {
  }

  private static void sendToGame(JSONObject json) {
    Log.i("JavaToGame", json.toString());
    // Without a registered listener the event is only logged and dropped.
    if (javaToGameListener != null) {
      javaToGameListener.onMessage(json.toString());
    } else {
      Log.e("JavaToGame", "please call JavaToGame.setJavaToGame() first");
    }
  }

  // 广告埋点
  public static void trackAdEvent(String eventKey, int positionId, int adType, int code, String errorMsg, JSONObject addInfo) {
    // putOpt skips null values, so errorMsg and addInfo are left out when null; the message is
    // sent on the caller's thread, the Timer thread in the timeout case.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.putOpt("module", "ad");
      jsonObject.putOpt("sdkName", "QttAd");
      jsonObject.putOpt("eventKey", eventKey);
      jsonObject.putOpt("code", code);
      jsonObject.putOpt("positionId", positionId);
      jsonObject.putOpt("sdkId", sdkId);
      jsonObject.putOpt("adType", adType);
      jsonObject.putOpt("taskId", 0);
      jsonObject.putOpt("addInfo", addInfo);
      jsonObject.putOpt("errorMsg", errorMsg);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    sendToGame(jsonObject);
  }

  private static void showToast(String msg) {
    // Toasts must be shown on the UI thread, and callers include the SDK callback path.
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Returns null when the manager or its shown eCPM is null, which makes reportEventDetailed use
   * its no-eCPM branch; the keys match the ones read there.
   */
  private static JSONObject buildEcpmInfo(MediationBaseManager manager) {
    JSONObject ecpmInfo = null;
    if (manager != null) {
      MediationAdEcpmInfo ecpm = manager.getShowEcpm();
      if (ecpm != null) {
        String preEcpm = ecpm.getEcpm();
        String platform = ecpm.getSdkName();
        String ritId = ecpm.getSlotId();
        ecpmInfo = new JSONObject();
        try {
          ecpmInfo.putOpt("preEcpm", preEcpm);
          ecpmInfo.putOpt("ptfId", platform);
          ecpmInfo.putOpt("ritId", ritId);
          ecpmInfo.putOpt("unit", 1);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return ecpmInfo;
  }
}
