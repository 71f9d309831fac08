/*
 * Drives ad commands through AppRunner into a launched game and checks four things: what the game
 * hears back, the AdUtil log lines, the views in the game's frame and the requests a MockWebServer
 * receives. Small helpers cover a reward-video tap, idling the main looper, counting finished
 * loads in the log and reaching the map that SdkUtils.loadConfig returns. Ad callbacks arrive as
 * main-looper tasks, so each test decides how far to run them, either all at once with idle or one
 * at a time with runOneTask. Tests that change a config key put the old value back in a finally
 * block.
 */
package com.telmenia.msdk;

import static com.telmenia.game.AppRunner.command;
import static com.telmenia.game.AppRunner.heardKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.wechat.SdkUtils;

import com.telmenia.game.AppRunner;
import com.telmenia.game.GameActivity;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ads in a started app: reward video and splash through RewardAdManager and the ad SDK stand-in,
 * what the game hears and what the log server is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private static void tapVideo() throws Exception {
        // Position 4 and ad type 1 come back in the heard events and the log lines. The code of
        // 200 is only the command's answer; the ad's events come later through the looper.
        assertEquals(200, command("ad", "loadAndShowAD", new JSONObject().put("positionId", 4).put("adType", 1)).getInt("code"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A load counts as finished only when its success line appears in the log, so this is how the
     * tests see how many loads completed.
     */
    private static int videosLoaded() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdUtil")) {
            count += item.msg.equals("load RewardVideo ad success!") ? 1 : 0;
        }
        return count;
    }

    private static Map<String, Object> config() {
        return SdkUtils.loadConfig(RuntimeEnvironment.getApplication());
    }

    /** The game's frame: the Cocos view, then the splash ad container while it stands. */
    private static ViewGroup frame(GameActivity game) {
        // Child 0 of android.R.id.content is the frame layout that the Cocos activity sets as its
        // content. The tests expect 2 children while a splash stands and 1 otherwise.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rewardVideoPlaysThroughAndPreloadsTheNext() throws Exception {
        AppRunner.launchGame();
        assertEquals("preloaded at SDK start", 1, videosLoaded());
        tapVideo();
        idle();
        assertEquals(Arrays.asList("ad_showed", "ad_playend", "ad_award", "ad_closed"), heardKeys());
        assertEquals(4, AppRunner.heard().get(0).getInt("positionId"));
        assertEquals("the next ad preloaded on close", 2, videosLoaded());
    }

    @Test
    public void tapDuringALoadWaitsForItOrTimesOut() throws Exception {
        AppRunner.launchGame();
        tapVideo();
        // the video plays; its close starts the next load, which a tap now waits for
        shadowOf(Looper.getMainLooper()).runOneTask();
        // This tap finds the load still in flight, so it shows the waiting toast and plays once
        // the load arrives. That gives 4 + 4 = 8 events, ending in ad_closed.
        tapVideo();
        idle();
        assertEquals("正在努力加载广告，请稍稍等候……", ShadowToast.getTextOfLatestToast());
        assertEquals(8, heardKeys().size());
        assertEquals("ad_closed", heardKeys().get(7));

        tapVideo();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the load in flight is not delivered within 3 seconds
        tapVideo();
        // Polls for up to 120 × 50 ms, which is 6 s of real time, waiting for the 13th event while
        // the load stays undelivered.
        for (int i = 0; i < 120 && heardKeys().size() < 13; i++) {
            Thread.sleep(50);
        }
        assertEquals("ad_error", heardKeys().get(12));
        assertEquals("Video LoadFail(Time out)", AppRunner.heard().get(12).getString("errorMsg"));
        // Running the late load now must not start a play, so the count stays at 13.
        idle();
        assertEquals("the late ad is not played", 13, heardKeys().size());

        // a tap after the load, before the video is cached, plays it once
        tapVideo();
        shadowOf(Looper.getMainLooper()).runOneTask();
        tapVideo();
        shadowOf(Looper.getMainLooper()).runOneTask();
        tapVideo();
        idle();
        // 13 events plus two plays of 4 make 21. The first tap plays the cached video, and the two
        // taps around the next load together play only one more.
        assertEquals(21, heardKeys().size());
    }

    @Test
    public void failedLoadTellsTheGameOnlyWhenThePlayerWaits() throws Exception {
        Object videoId = config().put("videoId", "");
        try {
            AppRunner.launchGame();
            assertTrue("the preload failed unseen", heardKeys().isEmpty());
            tapVideo();
            idle();
            assertEquals(Arrays.asList("ad_error"), heardKeys());
            assertEquals("Video LoadFail(40006)", AppRunner.heard().get(0).getString("errorMsg"));
        } finally {
            config().put("videoId", videoId);
        }
    }

    @Test
    public void adEventsArePostedOnceTheLogAddressIsSetWithTheServerParams() throws Exception {
        MockWebServer server = new MockWebServer();
        // This response answers the ad-param request made at launch. Platform 3 and media_source
        // ks give the tag 3_ks, and the empty splash_id leaves the config's splash id in use.
        server.enqueue(new MockResponse().setBody(
                "{\"platform\":3,\"params\":{\"media_source\":\"ks\",\"video_id\":\"vid-9\",\"splash_id\":\"\"}}"));
        server.start();
        Object adParamUrl = config().put("adParamUrl", server.url("/").toString());
        try {
            GameActivity game = AppRunner.launchGame();
            assertEquals("3_ks", RewardAdManager.adSourceTag);
            assertEquals("the config's splash id kept", 2, frame(game).getChildCount());
            tapVideo();
            idle();
            assertEquals("nothing sent before an address is set", 1, server.getRequestCount());

            command("auth", "setLogUrl", new JSONObject().put("logUrl", server.url("/log").toString()));
            command("ad", "initCustomMap", new JSONObject().put("registerDay", 3).put("channel", 7));
            tapVideo();
            idle();
            // Removes the param request from the queue so that the next five requests are the log
            // posts.
            server.takeRequest();
            // Keyed by sequence number, so the lines sort however the posts arrive.
            Map<Integer, String[]> lines = new TreeMap<>();
            for (int i = 0; i < 5; i++) {
                RecordedRequest report = server.takeRequest(5, TimeUnit.SECONDS);
                assertEquals("/log", report.getPath());
                JSONObject body = new JSONObject(report.getBody().readUtf8());
                assertEquals("zczyeh", body.getString("app"));
                assertEquals(7, body.getInt("channel"));
                // The -1 limit keeps trailing empty fields, so every column stays in its position.
                String[] line = body.getJSONArray("logs").getString(0).split(";", -1);
                lines.put(Integer.parseInt(line[1]), line);
            }
            assertEquals(Arrays.asList(10001, 10002, 10003, 10004, 10005), Arrays.asList(lines.keySet().toArray()));
            // time;sequence;event;position;adType;sdkId;error;ecpm;regDay;scene;platform;adUnit;;source
            String[] shown = lines.get(10001);
            assertEquals(Arrays.asList("2004", "4", "1", "12", "", "0", "1", "3", "pangle", "vid-9", "", "3_ks"),
                    Arrays.asList(shown).subList(2, 14));
            assertEquals("2011", lines.get(10004)[2]);
            // The last line, event 2007, carries no price, platform or ad unit.
            assertEquals(Arrays.asList("2007", "4", "1", "12", "", "", "1", "3", "", "", "", "3_ks"),
                    Arrays.asList(lines.get(10005)).subList(2, 14));
        } finally {
            config().put("adParamUrl", adParamUrl);
            server.shutdown();
        }
    }

    @Test
    public void splashShowsOverTheGameUntilClickedAndAFailedOneIsRemoved() throws Exception {
        SdkUtils.putPreference(RuntimeEnvironment.getApplication(), "k_app_model", "game");
        GameActivity game = AppRunner.launchGame();
        assertTrue(AppRunner.logged("AdUtil", "onSplashAdShow"));
        ViewGroup splash = (ViewGroup) frame(game).getChildAt(1);
        splash.getChildAt(0).performClick();
        assertEquals(1, frame(game).getChildCount());

        Object splashId = config().put("splashId", "");
        try {
            game = AppRunner.launchGame();
            // The failed splash logs its error code and message, and no container is added to the
            // frame.
            assertTrue(AppRunner.logged("AdUtil", "onSplashLoadFail:40006,code id is empty"));
            assertEquals(1, frame(game).getChildCount());
        } finally {
            config().put("splashId", splashId);
        }
    }

    @Test
    public void otherAdCommandsAnswer() throws Exception {
        AppRunner.launchGame();
        assertEquals("1,3,5,6,7,8", command("ad", "getSurportAdTypes", new JSONObject()).getJSONObject("result").getString("value"));
        assertEquals("12", command("ad", "getSurportSdkIds", new JSONObject()).getJSONObject("result").getString("value"));
        // Every other ad type answers 200 to load, clear and visible. Yet after idling, the game
        // has heard nothing, unlike with ad type 1.
        for (int adType : new int[]{3, 5, 6, 7, 8}) {
            JSONObject args = new JSONObject().put("adType", adType).put("positionId", 2);
            assertEquals(200, command("ad", "loadAndShowAD", args).getInt("code"));
            assertEquals(200, command("ad", "clearAD", args).getInt("code"));
            assertEquals(200, command("ad", "setADVisible", args.put("visible", true)).getInt("code"));
        }
        idle();
        assertTrue(heardKeys().isEmpty());
    }
}
