/*
 * Robolectric tests that drive the auth module through AppRunner.command, the same JSON path the
 * game's script uses, and judge each outcome by the last event the game heard, parsed back from
 * the logged bridge scripts. Every test first runs the full launch through AppRunner.launchGame,
 * so the bridge callback is in place before any event is sent. WeChat's answer is replayed as a
 * real SDK message, which Android routes to WXEntryActivity.
 */
package app.wechat;

import static com.telmenia.game.AppRunner.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gaoge.zczyeh.wxapi.WXEntryActivity;
import com.telmenia.game.AppRunner;
import com.telmenia.game.GameActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login through GameToJava's auth module, and WeChat's answer through WXEntryActivity: each result
 * reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Returns only the newest event. If the game heard nothing, get(-1) throws
     * IndexOutOfBoundsException, so each caller must first issue a command that emits an event.
     */
    private static JSONObject lastHeard() throws Exception {
        List<JSONObject> heard = AppRunner.heard();
        return heard.get(heard.size() - 1);
    }

    @Test
    public void guestLoginReachesTheGame() throws Exception {
        AppRunner.launchGame();
        // Both command names take the guest path: loginType 1 answers code 200 with the device's
        // udidExt, the app model and the WeChat app id.
        for (String cmd : new String[]{"login", "showQttAuth"}) {
            command("auth", cmd, new JSONObject().put("loginType", 1));
            JSONObject result = lastHeard();
            assertEquals("auth_login_result", result.getString("eventKey"));
            assertEquals(200, result.getInt("code"));
            JSONObject data = result.getJSONObject("data");
            assertEquals(AppInfo.udidExt, data.getString("udidExt"));
            // The udidExt must be non-empty, so the equality above can't pass just because both
            // sides are empty.
            assertTrue(data.getString("udidExt").length() > 0);
            assertEquals("normal", data.getString("appModel"));
            assertEquals("wx0000000000000000", data.getString("appId"));
        }
    }

    @Test
    public void weChatLoginWithoutWeChatAnswers202() throws Exception {
        AppRunner.launchGame();
        // loginType 2 asks for WeChat, which is absent here, so the result event carries code 202.
        // showWithdrawAuth still returns true but emits an event with the same 202 code.
        command("auth", "login", new JSONObject().put("loginType", 2));
        assertEquals("auth_login_result", lastHeard().getString("eventKey"));
        assertEquals(202, lastHeard().getInt("code"));
        JSONObject reply = command("auth", "showWithdrawAuth", new JSONObject());
        assertTrue(reply.getJSONObject("result").getBoolean("value"));
        assertEquals("auth_withdraw_qutt", lastHeard().getString("eventKey"));
        assertEquals(202, lastHeard().getInt("code"));
    }

    /** Answers an auth request as WeChat does, through its SDK's channel into WXEntryActivity. */
    private static WXEntryActivity weChatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // The response is serialized into the bundle in the form WeChat sends it, and the token
        // entry is carried next to it.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The message is addressed to the app's own package, and the assertion below confirms
        // Android resolves it to WXEntryActivity.
        args.targetPkgName = "com.gaoge.zczyeh";
        args.bundle = bundle;
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // Creating the activity with the captured intent runs onCreate, which handles the message
        // and finishes.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    @Test
    public void weChatAuthAnswerReachesTheGameThroughWXEntryActivity() throws Exception {
        AppRunner.launchGame();
        // A success answer gives code 200 with the auth code under data.wxCode, and the entry
        // activity has already finished.
        WXEntryActivity entry = weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1");
        assertTrue(entry.isFinishing());
        assertEquals(200, lastHeard().getInt("code"));
        assertEquals("wx-code-1", lastHeard().getJSONObject("data").getString("wxCode"));

        // A cancel answer passes the SDK's error code through unchanged and adds the fixed failure
        // text as errorMsg.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, lastHeard().getInt("code"));
        assertEquals("微信授权失败", lastHeard().getString("errorMsg"));
    }

    @Test
    public void userCommandsAnswerFromTheirBodies() throws Exception {
        GameActivity game = AppRunner.launchGame();
        // app_clearUser empties the saved UdidExt, after which getAuthInfo reports loginType 3.
        command("auth", "app_clearUser", new JSONObject());
        assertEquals("", SdkUtils.getSavedData(game, "UdidExt", ""));
        assertEquals(3, command("auth", "getAuthInfo", new JSONObject()).getJSONObject("result").getInt("loginType"));
        // The registration time is saved as text, so regTime 1700000000 reads back as the string
        // "1700000000".
        command("auth", "setRegisterTime", new JSONObject().put("regTime", 1700000000));
        assertEquals("1700000000", SdkUtils.getSavedData(game, "RegTime", ""));
        assertTrue(command("auth", "showFeedback", new JSONObject()).getJSONObject("result").getBoolean("value"));
        // These commands have no local effect to check, but each must still answer code 200. The
        // command name serves as the assertion message, so a failure names the command.
        for (String cmd : new String[]{"isSupportRealName", "requestRealNameInfo", "openRealNameAlert",
                "isSupportOpenRealNameAlert", "showExitAlert", "faceVerify", "logout", "setGameHotFixedVersion", "reportQttInfo"}) {
            assertEquals(cmd, 200, command("auth", cmd, new JSONObject()).getInt("code"));
        }
    }

    /**
     * setUid and setLogUrl keep only their first value: uid 42 and the first server's address win
     * over uid 43 and the second server.
     */
    @Test
    public void versionUidAndLogAddressGoIntoTheReportsUidAndAddressOnce() throws Exception {
        AppRunner.launchGame();
        MockWebServer logServer = new MockWebServer();
        MockWebServer other = new MockWebServer();
        logServer.start();
        other.start();
        try {
            command("auth", "setVersion", new JSONObject().put("version", "2.3"));
            command("auth", "setUid", new JSONObject().put("uid", 42));
            command("auth", "setUid", new JSONObject().put("uid", 43));
            command("auth", "setLogUrl", new JSONObject().put("logUrl", logServer.url("/log").toString()));
            command("auth", "setLogUrl", new JSONObject().put("logUrl", other.url("/log").toString()));
            // Showing an ad sends a report with a JSON body to the log address. Idling the main
            // looper runs the queued work that sends it.
            command("ad", "loadAndShowAD", new JSONObject().put("adType", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // takeRequest waits up to 5 seconds and returns null on timeout, which makes this line
            // throw instead of hanging.
            JSONObject report = new JSONObject(logServer.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals(42, report.getInt("uid"));
            // The report's ver begins with the version "2.3" set above.
            assertEquals("2.3.1.0.0.1", report.getString("ver"));
            // The second server must receive nothing, which shows the second setLogUrl was
            // ignored.
            assertEquals(0, other.getRequestCount());
        } finally {
            logServer.shutdown();
            other.shutdown();
        }
    }
}
