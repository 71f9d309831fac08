/*
 * Launches the splash activity through AppRunner, agrees to consent, and builds the game activity
 * from the intent that the splash started. It then checks the SDK start-up and the ad preload, the
 * WeChat app id, and that a bridge event reaches the game as a JavaScript call.
 */
package com.telmenia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.wechat.AppInfo;
import app.wechat.WeChatHelper;

import com.telmenia.bridge.BridgeHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the app launched as Android launches it, consent agreed, into the game, with the app's
 * log printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchesThroughConsentIntoTheGame() throws Exception {
        ShadowLog.stream = System.out;
        SplashActivity splash = AppRunner.launchSplash();
        System.out.println("== consent dialog shown: tapping agree");
        AppRunner.tapConsent(1);
        // The splash starts the game only once consent is agreed, so the intent is read after the
        // tap.
        Intent next = AppRunner.nextStarted(splash);
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());

        System.out.println("== SplashActivity started " + next.getComponent().getClassName());
        // setup runs create, start and resume, but the SDKs answer through posted main-looper
        // tasks; without the idle, AppInfo and the preload log line would not yet be set.
        Robolectric.buildActivity(GameActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppInfo.initialized);
        assertTrue("the ad SDK started and preloaded a video", AppRunner.logged("AdUtil", "onRewardVideoCached....缓存成功"));
        assertEquals("wx0000000000000000", WeChatHelper.appId);
        // The game hears the event as handleEventJson with the JSON passed as a single-quoted
        // string.
        BridgeHelper.sendEvent(new JSONObject().put("eventKey", "ping"));
        assertTrue(AppRunner.gameHeard().contains("G.MiddleMgr.handleEventJson('{\"eventKey\":\"ping\"}')"));
    }
}
