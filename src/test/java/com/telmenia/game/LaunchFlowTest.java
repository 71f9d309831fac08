/*
 * Robolectric tests that drive the real start-up path: SplashActivity with its consent dialog, the
 * ad-parameter request, the hand-over to GameActivity, and then the game screen's back key,
 * orientation and events. AppRunner plays the launcher and follows each started activity.
 * launchWithAdParams points the shared config at a MockWebServer for one launch and restores it
 * afterwards. Values kept in shared preferences, such as the consent result, the app model and the
 * registration time, decide what later launches in the same test do.
 */
package com.telmenia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import app.wechat.AppInfo;
import app.wechat.DeviceIds;
import app.wechat.SdkUtils;

import com.gaoge.zczyeh.R;
import com.telmenia.bridge.BridgeHelper;
import com.telmenia.msdk.RewardAdManager;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch and the game screen, through the activities: consent, ad parameters, first-entry
 * permissions, registration time, back key, orientation and events to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * An ad-parameter answer with platform 2 and media source gdt. The tests expect it to switch
     * the app to game mode and to yield the ad source tag "2_gdt".
     */
    private static final String PARAMS = "{\"platform\":2,\"params\":{\"media_source\":\"gdt\",\"video_id\":\"vid-2\"}}";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Consent counts as given once the preference file holds any value under this key; the value
     * itself isn't checked.
     */
    private static boolean agreed() {
        return app().getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).contains("userAgreementResult");
    }

    /** Launches the app with the ad-parameter address on the given server, into the game. */
    private static GameActivity launchWithAdParams(MockWebServer server) throws Exception {
        Map<String, Object> config = SdkUtils.loadConfig(app());
        // loadConfig hands back the live config map, so this put changes what SplashActivity
        // reads. put also returns the old address, which the finally block restores so later
        // launches aren't pointed at a stopped server.
        Object adParamUrl = config.put("adParamUrl", server.url("/").toString());
        try {
            SplashActivity splash = AppRunner.launchSplash();
            // A second launch within a test finds consent already stored and shows no dialog, so
            // the tap is made only when needed.
            if (!agreed()) {
                AppRunner.tapConsent(1);
            }
            Intent next = AppRunner.nextStarted(splash);
            assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
            return Robolectric.buildActivity(GameActivity.class, next).setup().get();
        } finally {
            config.put("adParamUrl", adParamUrl);
        }
    }

    @Test
    public void consentLinksAgreeAndDisagree() throws Exception {
        AppRunner.launchSplash();
        // Disagreeing kills the process and stores no consent.
        AppRunner.tapConsent(2);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(agreed());

        SplashActivity splash = AppRunner.launchSplash();
        // Two dialogs have been shown in total: the one refused above and the one this launch
        // shows.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The dialog text carries two clickable spans, the user agreement first and the privacy
        // policy second, each opening its own page.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(content);
        assertEquals("https://www.gaoge.example/service.html", shadowOf(splash).getNextStartedActivity().getDataString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        links[1].onClick(content);
        assertEquals("https://www.gaoge.example/privacy.html", shadowOf(splash).getNextStartedActivity().getDataString());

        AppRunner.tapConsent(1);
        assertTrue(agreed());
        // Agreeing starts the ad SDK, which shows up as its onAppCreate log line.
        assertTrue("the ad SDK started", AppRunner.logged("AdUtil", "onAppCreate"));
        AppRunner.nextStarted(splash);

        splash = AppRunner.launchSplash();
        assertEquals("a later launch asks no more", 2, ShadowDialog.getShownDialogs().size());
        AppRunner.nextStarted(splash);
    }

    @Test
    public void adParamsSwitchToGameModeAndAStoredGameModeSkipsTheRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(PARAMS));
        server.start();
        try {
            GameActivity game = launchWithAdParams(server);
            // The request path carries the package, device id and channel as query parameters.
            assertEquals("/zczyeh?packageName=com.gaoge.zczyeh&deviceId=" + DeviceIds.getDeviceId(game) + "&channel=1",
                    server.takeRequest().getPath());
            assertTrue(DeviceIds.getDeviceId(game).length() > 8);
            // The answer is stored raw and switches the app model to game, both in preferences and
            // in AppInfo. The ad source tag joins platform and media_source with an underscore.
            assertEquals("game", SdkUtils.getPreference(game, "k_app_model", ""));
            assertEquals(PARAMS, SdkUtils.getPreference(game, "k_Ad_Params", ""));
            assertEquals("game", AppInfo.appModel);
            assertEquals("2_gdt", RewardAdManager.adSourceTag);

            // The second launch finds the stored game mode and sends no request, so the count
            // stays at 1.
            launchWithAdParams(server);
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void failedAdParamsRequestKeepsTheAdConfigAndEntersTheGame() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        // An ad config with platform 5 and no media source is set beforehand, and it must survive
        // the 500 answer, leaving the tag "5_00".
        RewardAdManager.setAdConfig("", "{\"platform\":5}");
        try {
            GameActivity game = launchWithAdParams(server);
            assertEquals(1, server.getRequestCount());
            assertEquals("5_00", RewardAdManager.adSourceTag);
            // Nothing is stored and the app stays in normal mode, yet the game still opens.
            assertEquals("", SdkUtils.getPreference(game, "k_Ad_Params", ""));
            assertEquals("normal", AppInfo.appModel);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aManifestWithoutTheAppModelStillEntersTheGame() throws Exception {
        // Removing APP_MODEL from the manifest metadata checks that start-up copes without it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("APP_MODEL");
        SplashActivity splash = AppRunner.launchSplash();
        AppRunner.tapConsent(1);
        assertEquals(GameActivity.class.getName(), AppRunner.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void permissionsAreAskedOnTheFirstEntryOnly() throws Exception {
        // With phone state already granted, the first entry requests exactly the two storage
        // permissions and clears the needRequestPermissions flag.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GameActivity game = AppRunner.launchGame();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertFalse(AppInfo.needRequestPermissions);

        // A second full launch requests no permissions.
        game = AppRunner.launchGame();
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void registrationTimeIsKeptAndHandedToTheAds() throws Exception {
        GameActivity game = AppRunner.launchGame();
        long stored = Long.parseLong(SdkUtils.getSavedData(game, "RegTime", ""));
        // The registration time is stored in seconds, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored) < 60);

        // Moving it back three days and a minute (3*86400+60 seconds) puts registration past three
        // full days, which the ad report counts as day 4.
        long threeDaysAgo = stored - 3 * 86400 - 60;
        SdkUtils.putSavedData(game, "RegTime", "" + threeDaysAgo);
        // A fresh GameActivity must keep an existing registration time rather than overwrite it.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("" + threeDaysAgo, SdkUtils.getSavedData(game, "RegTime", ""));

        MockWebServer server = new MockWebServer();
        server.start();
        try {
            AppRunner.command("auth", "setLogUrl", new JSONObject().put("logUrl", server.url("/log").toString()));
            AppRunner.command("ad", "loadAndShowAD", new JSONObject().put("adType", 1));
            shadowOf(Looper.getMainLooper()).idle();
            String line = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8())
                    .getJSONArray("logs").getString(0);
            // The report's first log line is semicolon-separated, and field 8 holds the
            // registration day. The -1 limit keeps trailing empty fields instead of dropping them.
            assertEquals("registration day 4", "4", line.split(";", -1)[8]);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void backKeyWarnsThenClosesWithinTwoSeconds() throws Exception {
        GameActivity game = AppRunner.launchGame();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only warns.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());

        // idleFor advances the uptime clock the tracker reads. After 2100 ms the 2000 ms window
        // has passed, so this press only warns and opens a new window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("a press after the window warns again", 2, ShadowToast.shownToastCount());
        assertFalse(game.isFinishing());

        // This press comes 1500 ms after the last one, inside the window, so it finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(game.isFinishing());
    }

    @Test
    public void configurationChangeRelocksTheOrientation() throws Exception {
        GameActivity game = AppRunner.launchGame();
        Configuration config = game.getResources().getConfiguration();
        AppInfo.setOrientation(1);
        // The requested orientation is reset first, so the check proves that
        // onConfigurationChanged re-applies the orientation stored in AppInfo.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        game.onConfigurationChanged(config);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        AppInfo.setOrientation(2);
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        game.onConfigurationChanged(config);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    public void eventsReachTheGameEscapedAndAreDroppedWithoutACallback() throws Exception {
        // With no callback set, the event is only logged and nothing reaches the game.
        BridgeHelper.setCallback(null);
        BridgeHelper.sendEvent(new JSONObject().put("eventKey", "early"));
        assertTrue(AppRunner.logged("BridgeHelper", "no callback set, event dropped"));
        assertTrue(AppRunner.gameHeard().isEmpty());

        AppRunner.launchGame();
        // The JSON is escaped again for the single-quoted script literal: the apostrophe becomes
        // \' and each backslash of the JSON text is doubled.
        BridgeHelper.sendEvent(new JSONObject().put("msg", "it's a \\ path"));
        assertEquals("G.MiddleMgr.handleEventJson('{\"msg\":\"it\\'s a \\\\\\\\ path\"}')", AppRunner.gameHeard().get(0));
    }
}
