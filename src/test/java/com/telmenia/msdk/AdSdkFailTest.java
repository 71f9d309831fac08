package com.telmenia.msdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.wechat.SdkUtils;

import com.telmenia.game.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An ad SDK that failed to start (no app id): a tap on a reward video reports the failure. It has a
 * JVM of its own, as a started SDK stays started for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkFailTest {
    @Test
    public void tapWithoutAStartedSdkReportsInitFail() throws Exception {
        // Emptied before launching, so the ad SDK start fails for want of an app id.
        SdkUtils.loadConfig(RuntimeEnvironment.getApplication()).put("adAppId", "");
        AppRunner.launchGame();
        AppRunner.command("ad", "loadAndShowAD", new JSONObject().put("adType", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // With no started SDK, the tap's error is the first event the game hears.
        JSONObject error = AppRunner.heard().get(0);
        assertEquals("ad_error", error.getString("eventKey"));
        assertEquals("sdk init fail", error.getString("errorMsg"));
    }
}
