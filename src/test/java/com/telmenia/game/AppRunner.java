package com.telmenia.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.wechat.SdkUtils;

import com.gaoge.zczyeh.R;
import com.telmenia.bridge.GameToJava;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does: the launcher's intent opens SplashActivity, and each activity the
 * app starts is followed.
 */
public final class AppRunner {
    private AppRunner() {
    }

    public static SplashActivity launchSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears intents from earlier launches in the same test, so nextStarted sees only this
        // launch's.
        shadowOf(app).clearNextStartedActivities();
        // Tests reach no outside address: unless a test set its own server, the ad parameters are
        // asked of a closed port of this machine, and the request fails at once.
        Map<String, Object> config = SdkUtils.loadConfig(app);
        if ("https://api.adconfig.example/v1/ad_parms/".equals(config.get("adParamUrl"))) {
            config.put("adParamUrl", "http://127.0.0.1:9/");
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, as a real launch does.
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Taps a button of the consent dialog: 1 agree, 2 disagree. */
    public static void tapConsent(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buttons are found through the parent of the content text, by their index there.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.tv_content).getParent();
        buttons.getChildAt(button).performClick();
    }

    /**
     * Runs the main looper until the activity hands over: it starts another and finishes, both of
     * which the app may do from its own timer and request threads.
     */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // 150 rounds of about 50 ms: roughly 7.5 seconds before giving up.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The first started intent is kept; a later one never replaces it.
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next != null && activity.isFinishing()) {
                return next;
            }
            // The pause lets the app's own threads post to the looper between idles.
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    /** Runs a command of the game's script through GameToJava.doCommand and parses the reply. */
    public static JSONObject command(String module, String cmd, JSONObject args) throws JSONException {
        // The shape the game's script sends: module, sdkName, cmd and args.
        JSONObject json = new JSONObject().put("module", module).put("sdkName", "test").put("cmd", cmd).put("args", args);
        return new JSONObject(GameToJava.doCommand(json.toString()));
    }

    /** The scripts that reached the game through Cocos2dxJavascriptJavaBridge.evalString. */
    public static List<String> gameHeard() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The events the game heard, parsed back from the scripts. */
    public static List<JSONObject> heard() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (String script : gameHeard()) {
            // Cuts the opening "G.MiddleMgr.handleEventJson('" and the closing "')", two
            // characters, leaving the quoted JSON.
            String literal = script.substring("G.MiddleMgr.handleEventJson('".length(), script.length() - 2);
            // Undoes one level of backslash escaping: \' gives ' and \\ gives \.
            events.add(new JSONObject(literal.replaceAll("\\\\(.)", "$1")));
        }
        return events;
    }

    /** The event keys the game heard, in order. */
    public static List<String> heardKeys() throws JSONException {
        List<String> keys = new ArrayList<>();
        for (JSONObject event : heard()) {
            keys.add(event.optString("eventKey"));
        }
        return keys;
    }

    public static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /** The whole first launch: consent agreed, then the game screen that SplashActivity opens. */
    public static GameActivity launchGame() throws InterruptedException {
        SplashActivity splash = launchSplash();
        // Agree; button 2 would kill the process instead.
        tapConsent(1);
        Intent next = nextStarted(splash);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // Runs the game's posted start-up work before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }
}
