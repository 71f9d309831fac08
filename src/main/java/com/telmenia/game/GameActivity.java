/*
 * Hosts the Cocos2d-x game. On create, and again on every new intent, it starts the SDKs, saves a
 * first-launch time in seconds and registers the ad manager's and bridge helper's event callbacks.
 * Those callbacks reach JavaScript through dispatchEvent, which evaluates
 * G.MiddleMgr.handleEventJson on the GL thread. Most lifecycle callbacks call the superclass and
 * then forward to the AuthInfoProvider singleton. A permission request runs only when
 * AppInfo.needRequestPermissions was set before this activity started, and the flag is cleared
 * before the request is made.
 */
package com.telmenia.game;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.wechat.AppInfo;
import app.wechat.PermissionUtils;
import app.wechat.SdkUtils;
import app.wechat.WeChatHelper;

import sdk.login.AuthInfoProvider;

import com.telmenia.bridge.BridgeCallback;
import com.telmenia.bridge.BridgeHelper;
import com.telmenia.msdk.RewardAdManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GameActivity extends Cocos2dxActivity {
    private WindowManager windowManager;
    private LinearLayout overlayView = null;
    private final String logTag = GameActivity.class.getName();
    /**
     * When true, the next onResume removes overlayView through windowManager if both are non-null,
     * then drops both references and resets the flag.
     */
    public boolean overlayPending = false;
    /**
     * Sent with the permission request. onRequestPermissionsResult forwards every result without
     * checking this code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    private void dispatchEvent(final String eventName) {
        // 将事件分发到 Cocos 主线程
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The name is escaped so that a quote or backslash inside it cannot close the
                // single-quoted JS literal early. For example, it's becomes
                // handleEventJson('it\'s').
                String js = "G.MiddleMgr.handleEventJson('" + escapeForJsString(eventName) + "')";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    // 转义后放入单引号包裹的 JS 字符串字面量中
    private static String escapeForJsString(String value) {
        // A null name gives null, and the concatenation in dispatchEvent turns that into the text
        // null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first. Escaping them after the quotes would also double the
        // backslash just added before each quote.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void initialize() {
        setupSdk();
    }

    private void setupSdk() {
        AppInfo.initSDK(this);
        Application application = getApplication();
        AuthInfoProvider.getInstance().onAppCreate(application);

        // 首次启动时记录注册时间（秒）
        String savedDate = SdkUtils.getSavedData(this, "RegTime", "");
        if (savedDate == null || savedDate.isEmpty()) {
            // Milliseconds divided by 1000 give Unix seconds, which are saved as a decimal string
            // under RegTime and reused on every later launch.
            long now = new Date().getTime() / 1000;
            savedDate = "" + now;
            SdkUtils.putSavedData(this, "RegTime", savedDate);
        }
        // A saved value that is not a decimal integer throws NumberFormatException here.
        int regTime = Integer.valueOf(savedDate);

        AuthInfoProvider.getInstance().onCreate(this);
        // 初始化广告SDK
        RewardAdManager.onActivityCreate(this, mFrameLayout, regTime, new RewardAdManager.JavaToGameListener() {
            @Override
            public void onMessage(String event) {
                dispatchEvent(event);
            }
        });

        WeChatHelper.register(this);

        BridgeHelper.setCallback(new BridgeCallback() {
            @Override
            public void onEvent(String event) {
                dispatchEvent(event);
            }
        });

        // 首次进入游戏时申请尚未授予的权限
        if (AppInfo.needRequestPermissions) {
            // The flag is cleared before the request, so a later onNewIntent, which reruns this
            // method, does not ask again.
            AppInfo.needRequestPermissions = false;
            List<String> permissions = new ArrayList<>();
            if (!PermissionUtils.hasPhoneStatePermission(this)) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!PermissionUtils.hasStoragePermissions(this)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // The list is passed even when both checks already passed and it is empty.
            PermissionUtils.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthInfoProvider.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AuthInfoProvider.getInstance().onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // The superclass handler is not called, so AuthInfoProvider alone decides what the back
        // press does.
        AuthInfoProvider.getInstance().onBackPressed(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // A value of 1 requests sensor landscape and 2 requests portrait. Any other value leaves
        // the requested orientation unchanged.
        if (AppInfo.orientation == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (AppInfo.orientation == 2){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onConfigurationChanged(config);
        AuthInfoProvider.getInstance().onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 解决状态栏图标和文字颜色设置
        String lightIcons = SdkUtils.getConfigValue(this, "lightIcons");
        // The config value is dereferenced, so it must not be null for this key. Only the exact
        // text false selects the non-light style, and the call is made before super.onCreate.
        if(lightIcons.equals("false"))
            super.setStatusBarContrastStyle(false);

        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initialize();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "onDestroy");

        super.onDestroy();
        AuthInfoProvider.getInstance().onDestroy(this);
        AppInfo.destroy(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When AppInfo.isBannerReady is true, the back key calls AppInfo.startTracking and is
        // consumed. Otherwise default handling runs, which ends in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(AppInfo.isBannerReady()) {
                AppInfo.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reruns the full setup, including the RegTime check and both callback registrations, for
        // each new intent delivered to this activity.
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthInfoProvider.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AuthInfoProvider.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        AuthInfoProvider.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();
        // The flag is reset before the view removal, so the removal is tried at most once per
        // setting of the flag.
        if (overlayPending) {
            overlayPending = false;
            if(overlayView != null && windowManager != null)
                windowManager.removeView(overlayView);
            overlayView = null;
            windowManager = null;
        }
        AuthInfoProvider.getInstance().onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AuthInfoProvider.getInstance().onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AuthInfoProvider.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AuthInfoProvider.getInstance().onStop(this);
    }
}
