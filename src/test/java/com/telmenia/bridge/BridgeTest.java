/*
 * Robolectric tests that send each GameToJava command through AppRunner.command and check either
 * its JSON reply or its visible effect on the shadowed device: started intents, toasts, clipboard,
 * vibrator and orientation. Device state such as permissions and the SIM operator is set before
 * launchGame, so that the launch and the queries read it.
 */
package com.telmenia.bridge;

import static com.telmenia.game.AppRunner.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import app.wechat.AppInfo;
import app.wechat.DeviceIds;

import com.telmenia.game.AppRunner;
import com.telmenia.game.GameActivity;

import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's bridge: each GameToJava command in a running game reaches its AppInfo body.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Every reply nests its answer under result.value. toString turns numbers and booleans into
     * text, so 1 compares as "1" and true as "true".
     */
    private static String value(String module, String cmd) throws Exception {
        return command(module, cmd, new JSONObject()).getJSONObject("result").get("value").toString();
    }

    @Test
    public void deviceQueriesAnswerFromTheDeviceAndTheConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and SIM operator must be in place before launch, since the operator query
        // answers from them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        GameActivity game = AppRunner.launchGame();

        String oaid = DeviceIds.getDeviceId(game);
        // The IMEI is empty even with the permission, because no device id was set on the
        // telephony shadow. The UDID is the device id with the zc_ prefix, and IDFA is the bare
        // id.
        assertEquals("", value("device", "getIMEI"));
        assertEquals("zc_" + oaid, value("device", "getUDID"));
        assertEquals(oaid, value("device", "getIDFA"));
        // The save path ends in a hidden folder named after the package, followed by the app name.
        assertTrue(value("device", "getUserDataSavePath").endsWith("/.com.gaoge.zczyeh/zczyeh/"));
        assertEquals("zczyeh", value("device", "getAppName"));
        assertEquals("com.gaoge.zczyeh", value("device", "getAppPackageName"));
        assertEquals("1", value("device", "getChannelId"));
        assertEquals("1", value("device", "getVersionCode"));
        assertEquals("1.0.0", value("device", "getVersionName"));
        assertEquals("1.0.0.1", value("device", "getVersionInfo"));
        assertEquals("1001", value("device", "getMainGameId"));
        assertEquals("1001", value("device", "getDefaultGameId"));
        assertEquals("1001", GameToJava.getDefaultGameId());
        assertEquals("2", value("device", "getOperator"));
        // Robolectric's network is a mobile one of the 2G class
        assertEquals("2", value("device", "getApnType"));
        assertEquals(Build.MODEL, value("device", "getDeviceName"));
        // Device info is pipe-separated and starts with the model, then the OS release.
        assertTrue(value("device", "getDeviceInfo").startsWith(Build.MODEL + "|" + Build.VERSION.RELEASE + "|"));

        // getDrawableUrl answers with a file path, and the file must begin with the JPEG
        // start-of-image bytes FF D8.
        try (FileInputStream jpeg = new FileInputStream(value("device", "getDrawableUrl"))) {
            assertEquals(0xFF, jpeg.read());
            assertEquals(0xD8, jpeg.read());
        }

        // The raw game config exposes the same device section that the answers above come from.
        JSONObject device = new JSONObject(GameToJava.getGameConfig()).getJSONObject("device");
        assertEquals("1001", device.getString("mainGameId"));
        assertEquals("https://www.gaoge.example/privacy.html", device.getString("privacyUrl"));
    }

    @Test
    public void deviceActionsReachTheDevice() throws Exception {
        GameActivity game = AppRunner.launchGame();
        // Clears the intents started during launch, so the checks below see only those the
        // commands start.
        shadowOf(game).clearNextStartedActivities();

        // orientation 1 locks sensor landscape and 2 locks portrait.
        command("device", "setOrientation", new JSONObject().put("orientation", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        command("device", "setOrientation", new JSONObject().put("orientation", 2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

        command("device", "toast", new JSONObject().put("msg", "hello"));
        // The toast and the clipboard write are posted to the main thread, so the looper must be
        // idled before reading them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        command("device", "copyString", new JSONObject().put("text", "invite-42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite-42", value("device", "getPasteString"));

        command("device", "vibrate", new JSONObject().put("dt", 300));
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        JSONObject market = new JSONObject().put("appPkg", "com.gaoge.zczyeh").put("marketPkg", "com.market.app");
        command("device", "openMarketApp", market);
        assertNull("no market app installed", shadowOf(game).getNextStartedActivity());
        PackageInfo marketApp = new PackageInfo();
        marketApp.packageName = "com.market.app";
        shadowOf(game.getPackageManager()).installPackage(marketApp);
        command("device", "openMarketApp", market);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.gaoge.zczyeh", view.getDataString());
        assertEquals("com.market.app", view.getPackage());
        // A direct call with a null second argument still opens the URL through a view intent.
        AppInfo.openUrlInApp("https://gaoge.example/", null);
        assertEquals("https://gaoge.example/", shadowOf(game).getNextStartedActivity().getDataString());

        // The camera capture is started for a result, with imageType used as the request code.
        command("device", "camera", new JSONObject().put("imageType", 7));
        ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(7, camera.requestCode);

        assertEquals(200, command("device", "callService", new JSONObject().put("uid", 5)).getInt("code"));
    }

    @Test
    public void webViewAndQrGameOpenTheUrl() throws Exception {
        GameActivity game = AppRunner.launchGame();
        // The webview module opens webUrl whatever the cmd name is.
        command("webview", "anything", new JSONObject().put("webUrl", "https://www.gaoge.example/help"));
        assertEquals("https://www.gaoge.example/help", shadowOf(game).getNextStartedActivity().getDataString());
        command("auth", "openQttQrGame", new JSONObject().put("gameUrl", "https://www.gaoge.example/qr"));
        Intent qr = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qr.getAction());
        assertEquals("https://www.gaoge.example/qr", qr.getDataString());
    }

    @Test
    public void shareCommandsAnswerTrue() throws Exception {
        AppRunner.launchGame();
        JSONObject link = new JSONObject().put("title", "t").put("desc", "d").put("link", "https://www.gaoge.example/s");
        // Both share commands answer true here.
        assertEquals("true", command("share", "shareWXLink", link).getJSONObject("result").get("value").toString());
        assertEquals("true", command("share", "shareQttQuick", new JSONObject().put("count", 1))
                .getJSONObject("result").get("value").toString());
    }

    @Test
    public void unknownOrMalformedCommandsAnswerTheirCodes() throws Exception {
        // An unknown module answers 300 even before launch, and text that isn't JSON answers 500.
        // An unknown cmd in a known module also answers 300, and getArgs is null afterwards.
        assertEquals(300, command("nothing", "x", new JSONObject()).getInt("code"));
        assertEquals(500, new JSONObject(GameToJava.doCommand("{not json")).getInt("code"));
        AppRunner.launchGame();
        assertEquals(300, command("device", "nothing", new JSONObject()).getInt("code"));
        assertNull(GameToJava.getArgs());
    }

    @Test
    public void imeiIsReadOnlyWithThePhonePermission() {
        Application app = RuntimeEnvironment.getApplication();
        // With a device id set but no READ_PHONE_STATE, getImei returns the empty string. It
        // returns the id only after the grant.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        assertEquals("", DeviceIds.getImei(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", DeviceIds.getImei(app));
    }
}
