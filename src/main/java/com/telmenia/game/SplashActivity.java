/*
 * Launch screen that puts everything behind a stored agreement to the privacy terms. If the user
 * accepted earlier, it starts the ad SDK at once. Otherwise it shows a dialog that cannot be
 * cancelled: Agree stores the acceptance and continues, while Disagree kills the process. Ad setup
 * races an OAID lookup against a 3.5-second timer, and both paths clear the shared timer field
 * under a lock, so whichever gets there second does nothing. fetchAdParams then either goes
 * straight to GameActivity in game mode or first requests ad parameters from a configured URL.
 * Finally, enterMainActivity records the first-run permission request, launches GameActivity and
 * finishes.
 */
package com.telmenia.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.wechat.AppInfo;
import app.wechat.BridgeLogger;
import app.wechat.DeviceIds;
import sdk.game.common.HttpHelper;
import app.wechat.SdkUtils;

import com.telmenia.msdk.RewardAdManager;
import com.gaoge.zczyeh.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Set in initAndCheckAgreement. fetchAdParams and enterMainActivity read it from timer and
     * HTTP callback threads, where this activity has no other reference.
     */
    private static Activity currentActivity;
    /**
     * Comes from the APP_MODEL manifest meta-data and stays null when that entry is missing.
     */
    private static String appModel;

    /**
     * Non-null only while the 3.5-second fallback is pending and no OAID result has arrived. Both
     * race paths read and clear it while holding this activity's lock.
     */
    private Timer timer = null;
    private Dialog privacyDialog;
    private SpannableStringBuilder agreementText; // 用户协议显示内容
    /**
     * Any activity result carrying this code restarts SDK init, whatever its resultCode.
     */
    private int requestCode = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BridgeLogger.info("##SplashActivity", "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // When the launcher reopens an existing task, this extra splash instance closes itself
        // instead of rerunning the agreement check and SDK setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_splash);

        initAndCheckAgreement();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            startSdkInit();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("##SplashActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // 拦截主页键
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initAndCheckAgreement();
    }

    @Override
    protected void onPause() {
        Log.d("##SplashActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("##SplashActivity", "onResume");
        super.onResume();
    }

    // 自定义Dialog：显示用户协议和隐私政策
    private void showPrivacyDialog() {
        // The layout's own tv_content text is read and replaced with a linked copy. The wording
        // stays in the layout, and only the two bracketed titles become links.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView txtPrivacy = view.findViewById(R.id.tv_content);
        String content = txtPrivacy.getText().toString();
        txtPrivacy.setText(linkifyAgreement(content));
        // Without LinkMovementMethod, taps on a ClickableSpan are not delivered.
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        privacyDialog.show();

        // 设置Dialog的宽高
        privacyDialog.setCancelable(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = privacyDialog.getWindow().getAttributes();
        // Each side is 80% of the screen, using integer math. For example, a width of 1080 px
        // gives 864. The size is applied after show().
        params.width = metrics.widthPixels * 80 / 100;
        params.height = metrics.heightPixels * 80 / 100;
        privacyDialog.getWindow().setAttributes(params);
        // A transparent window background leaves only the layout's own background visible.
        privacyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    // 用户协议、隐私政策设置为URL
    private CharSequence linkifyAgreement(String content) {
        String privacyUrl = SdkUtils.getConfigValue(this, "privacyUrl");// 隐私链接
        String serviceUrl = SdkUtils.getConfigValue(this, "serviceUrl");// 用户协议链接

        agreementText = new SpannableStringBuilder(content);
        // 使用正则匹配协议文本
        Pattern serv = Pattern.compile("《用户协议》");
        Pattern priv = Pattern.compile("《隐私政策》");
        // Every occurrence of each title is linked. Adding spans does not change the text, so
        // match offsets stay valid while spans are added.
        Matcher matServ = serv.matcher(agreementText);
        while (matServ.find()) {
            addLinkSpan(agreementText, matServ, serviceUrl);
        }

        Matcher matPriv = priv.matcher(agreementText);
        while (matPriv.find()) {
            addLinkSpan(agreementText, matPriv, privacyUrl);
        }
        return agreementText;
    }

    // 为协议文本添加超链接
    private void addLinkSpan(SpannableStringBuilder agreementText, Matcher matcher, final String url) {
        int start = matcher.start();
        int end = matcher.end();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(url);
                // startActivity throws ActivityNotFoundException if no installed app handles the
                // parsed URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // 设置显示带下划线的文字
                ds.setUnderlineText(true);
            }
        };

        // 设置显示的文字颜色
        int color = 0xFFFF7E00;
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // The color span excludes both ends. The click span is SPAN_EXCLUSIVE_INCLUSIVE, so it
        // would also grow over text inserted right after a title, but this text is never edited.
        agreementText.setSpan(foregroundColorSpan, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setSpan(clickableSpan, start, end, android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    // 用户同意隐私协议
    public void onClickAgree(View view) {
        // privacyDialog is dereferenced, so this handler assumes the dialog has been shown.
        privacyDialog.dismiss();

        // 读取自己APP的配置文件
        SharedPreferences settings = getSharedPreferences("userAgreementResult", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("userAgreementResult", true);
        // apply() writes to disk in the background, but the in-memory value is visible to the next
        // read at once.
        editor.apply();

        startSdkInit();
    }

    // 用户拒绝隐私协议
    public void onClickDisagree(View view) {
        privacyDialog.dismiss();
        // Ends the process immediately, without finishing activities or running any further
        // lifecycle code.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void initAndCheckAgreement() {
        currentActivity = this;

        // 获取 AndroiManifest.xml 中的 <meta_data> 参数
        try {
            // Any failure here, including missing meta-data, is only printed. appModel then keeps
            // its earlier value, or null on a first run.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no metaData or no APP_MODEL, the exception is caught and
            // appModel stays null, which the later equality checks allow for.
            appModel = appInfo.metaData.getString("APP_MODEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 读取自己APP的配置文件-协议结果
        SharedPreferences settings = getSharedPreferences("userAgreementResult", MODE_PRIVATE);
        // Defaults to false, so the dialog is shown until Agree has been tapped once.
        boolean userAgreementResult = settings.getBoolean("userAgreementResult", false);

        // 用户协议检测
        if (userAgreementResult) {
            startSdkInit();
        } else {
            showPrivacyDialog();
        }
    }

    // 广告SDK初始化
    private void initAdSdk() {
        // Fallback: if no OAID result arrives within 3500 ms, the ad parameters are fetched
        // anyway.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clearing timer here tells the OAID callback that the fallback already fired, so
                // it does not fetch a second time; a callback that came first has cleared it.
                synchronized (SplashActivity.this) {
                    if (timer == null) {
                        return;
                    }
                    timer = null;
                }
                fetchAdParams();
            }
        }, 3500);

        Application application = getApplication();
        Map<String, Object> sdkConfig = SdkUtils.loadConfig(this);

        RewardAdManager.onApplicationCreate(application, sdkConfig);

        // 读取配置中的 channel 和 udidPrex，并保存到 AppInfo 类中
        String channelStr = sdkConfig.get("channel").toString();
        String udidPrex = sdkConfig.get("udidPrex").toString();
        int channel = Integer.parseInt(channelStr);
        // The numeric channel goes to setBrightness, and the udidPrex text goes to setChannel.
        AppInfo.setBrightness(channel);
        AppInfo.setChannel(udidPrex);

        RewardAdManager.fetchOaid(new RewardAdManager.OaidCallback() {
            @Override
            public void onResult(int code, String oaid) {
                BridgeLogger.info("##SplashActivity", "oaid init, code = " + code);
                // The device id is stored before the race check, so fetchAdParams sees it even
                // when the timer has already won.
                DeviceIds.setDeviceId(oaid);
                synchronized (SplashActivity.this) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        // A result that wins the race still waits 1000 ms before fetching. It uses
                        // a new Timer because a cancelled Timer cannot schedule again.
                        Timer delayTimer = new Timer();
                        delayTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                fetchAdParams();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    private void startSdkInit() {
        initAdSdk();
    }

    // 非 game 模式时从后台获取广告参数
    // 请求失败时不更新广告配置，直接进入游戏
    private void fetchAdParams() {
        // 读取上次广告参数
        String adParams = SdkUtils.getPreference(currentActivity, "k_Ad_Params", "");

        // 如果是 game 模式，直接进入游戏
        String appModelPref = SdkUtils.getPreference(currentActivity, "k_app_model", "");
        // Game mode, set either by an earlier saved server answer or by the manifest, skips the
        // network request and reuses the saved parameters, which may be empty.
        if (appModelPref.equals("game") || "game".equals(appModel)) {
            AppInfo.appModel = "game";
            RewardAdManager.setAdConfig("game", adParams);
            enterMainActivity();
            return;
        }

        Application application = getApplication();
        String paramId = SdkUtils.getConfigValue(application, "adParamId");
        // The URL joins adParamUrl, adParamId and the query string. For example, a base of .../p/,
        // an id of 7 and channel 3 give .../p/7?packageName=...&deviceId=...&channel=3.
        String url = SdkUtils.getConfigValue(application, "adParamUrl") + paramId;
        String packageName = currentActivity.getPackageName();
        String deviceId = DeviceIds.getDeviceId(currentActivity);
        int channel = SdkUtils.getChannel(currentActivity);
        url += ("?" + "packageName=" + packageName + "&deviceId=" + deviceId + "&channel=" + channel);

        HttpHelper.get(url, new HttpHelper.HttpCallback() {
            @Override
            public void onResponse(int code, String res) {
                // Starts from the manifest value and switches to game only if the response carries
                // params.
                String appModel = SplashActivity.appModel;
                // res is dereferenced, so a 200 response needs a non-null body. An empty body is
                // treated as a failure.
                if (code == 200 && res.length() > 0) {
                    SdkUtils.putPreference(currentActivity, "k_Ad_Params", res);

                    try {
                        JSONObject jo = new JSONObject(res);
                        // Any object under params switches to game mode and saves that choice, so
                        // later launches take the early return in fetchAdParams.
                        if(jo.optJSONObject("params") != null) {
                            appModel = "game";
                            SdkUtils.putPreference(currentActivity, "k_app_model", "game");
                        }
                    } catch (Exception e) {
                        BridgeLogger.error("##SplashActivity", "广告参数解析失败" + e.getMessage());
                    }

                    RewardAdManager.setAdConfig(appModel, res);
                    BridgeLogger.info("##SplashActivity", "成功获取广告参数：" + res);
                } else {
                    BridgeLogger.error("##SplashActivity", "无法获取到广告参数");
                }
                // On failure, appModel stays at the manifest value, which may be null, and the
                // game is still entered.
                AppInfo.appModel = appModel;
                enterMainActivity();
            }
        });
    }

    private void enterMainActivity() {
        // Stops the fallback timer if it is still pending when the game is entered.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        final String KEY = "permissionsRequested";
        SharedPreferences pref = getSharedPreferences("GameSharedPreferences", MODE_PRIVATE);
        boolean permissionsRequested = pref.getBoolean(KEY, false);
        // Only the first launch sets needRequestPermissions. GameActivity clears it after
        // requesting, and this saved key stops it from being set again.
        if (!permissionsRequested) {
            AppInfo.needRequestPermissions = true;

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KEY, true);
            editor.apply();
        }
        startActivity(new Intent(currentActivity, GameActivity.class));
        // The splash is finished through currentActivity, because this method can run on a timer
        // or HTTP thread.
        currentActivity.finish();
    }
}
