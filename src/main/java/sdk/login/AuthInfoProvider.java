/*
 * Singleton that holds static login fields and a static InitState, and exposes the fields as JSON
 * through toJson. It extends LifecycleBase to receive activity lifecycle calls; among the hooks,
 * only onCreate does work, calling initSdk while the state is NotInit or InitFail.
 */
package sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfoProvider extends LifecycleBase {
    private static AuthInfoProvider instance;
    /**
     * Static and shared by every instance; toJson reads it as it stands, and putOpt leaves out any
     * field that is null.
     */
    private static String ticket;
    private static String tk;
    private static String tuid;
    private static boolean isQttGuest;


    /**
     * The constructor discards its int argument, so ordinal() is the only number these constants
     * carry.
     */
    enum LoginType {
        UNKNOW(-1),
        GUEST(0),
        TENCENT_GUEST(1),
        WECHAT(2),
        QQ(3),
        NORMAL(4),
        CHANGBA(5),
        ACCOUNT(6);

        LoginType(int i) {
        }
    }

    public enum InitState {
        NotInit(0),
        Initing(1),
        InitSuccess(2),
        InitFail(3),
        Logining(4),
        LoginSuccess(5),
        LoginFail(6);

        InitState(int i) {
        }
    }

    /**
     * Starts as NotInit in the static initializer below.
     */
    private static InitState initState;

    static {
        LoginType loginChannel = LoginType.GUEST;
        initState = InitState.NotInit;
    }

    public static AuthInfoProvider getInstance() {
        if (instance == null) {
            instance = new AuthInfoProvider();
        }
        return instance;
    }
    private void initSdk() {
    }

    /**
     * loginType is always written as 3, whatever was stored.
     */
    public JSONObject toJson() {
        JSONObject authJson = new JSONObject();
        try {

            authJson.putOpt("ticket", ticket);
            authJson.putOpt("loginType", 3);
            authJson.putOpt("tk", tk);
            authJson.putOpt("tuid", tuid);
            authJson.putOpt("isQttGuest", isQttGuest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authJson;
    }

    @Override
    public void onCreate(Activity activity) {
        // Runs first so the base class reads the UUID prefix and authorize types from config.
        super.onCreate(activity);
        // This lets initialization retry after a failure, but not repeat while it is in progress
        // or after it has succeeded.
        if (initState == InitState.NotInit || initState ==  InitState.InitFail) {
            initSdk();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStart(Activity activity) {
    }

    public void onNewIntent(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onAttachedToWindow() {
    }
}
