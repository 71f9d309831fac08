/*
 * Static helpers that read device, package and configuration facts, keeping process-wide state in
 * static fields. Several lookups cache their first good answer (android id, device id, SIM type,
 * channel, the XML config map, the saved-data JSON), so later calls skip the system query. Saved
 * data goes through getSavePath, which itself reads UUID_PREFIX from the config, and then through
 * readFile or writeFile on a JSON file named by savedDataFileName. init warms the three device
 * caches, and both it and getScreenResolution cast their context to Activity.
 */
package app.wechat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import app.channel.ChannelProvider;

import com.gaoge.zczyeh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SdkUtils {
    /**
     * Parsed contents of the saved-data file; null until getSavedData or putSavedData first loads
     * it, then shared by both.
     */
    private static JSONObject savedData;
    /**
     * Fallback value from setChannel, returned by getChannel only when the channel read from
     * ChannelProvider is not positive.
     */
    private static int channel;
    /**
     * -1 means not read yet; after the first getChannel with a non-null context it holds the
     * parsed id or 0.
     */
    private static int storedChannel = -1;
    /**
     * -1 means unknown; getSimType puts it back to -1 when the permission is denied, so the next
     * call retries.
     */
    private static int simType = -1;
    private static String androidId;
    /**
     * Null means not looked up yet; "" is a cached empty answer.
     */
    private static String deviceId;
    private static String savedDataFileName = "GSAVEDDATA";
    /**
     * Posts the clipboard write to the UI thread and returns true at once, before the write has
     * run, so the result does not report success.
     */
    public static boolean copyToClipboard(final Activity context, final String s) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("copy", s));
            }
        });
        return true;
    }
    /**
     * A denied call returns "" without caching it, so the id is read once the permission is granted.
     */
    public static String getAndroidId(Context context) {
        if (androidId != null) {
            return androidId;
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }
    public static int getChannel(Context context){
        if (context == null) {
            return 0;
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric id, which leaves
        // storedChannel at -1.
        if (storedChannel == -1) {
            String channelId = ChannelProvider.readChannelId(context);
            if (channelId != null && !channelId.isEmpty()) {
                storedChannel = Integer.parseInt(channelId);
            } else {
                storedChannel = 0;
            }
        }
        // A stored 0 (no id) defers to setChannel; for example, no id and setChannel(7) gives 7.
        if (storedChannel > 0) {
            return storedChannel;
        }
        return channel;
    }
    public static String getDeviceId(Context context) {
        // Setting "" before any check marks the lookup as done, so on Android Q and later the
        // empty id is cached and never queried again.
        if (deviceId != null) {
            return deviceId;
        } else {
            deviceId = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return deviceId;
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Reset to null so a later call, once the permission is granted, tries again.
            deviceId = null;
            return "";
        }
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to the Settings android id when the telephony device id is null.
        deviceId = tm.getDeviceId() != null ? tm.getDeviceId() : Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }
    /**
     * Result codes: 0 unknown, 1, 2 or 3 for the operator groups matched below. The first result
     * read with the permission is cached for the process; a denied call gives 0 uncached.
     */
    public static int getSimType(Activity context) {
        if (simType != -1){
            return simType;
        }
        // Set before the checks so that a run with no match caches 0.
        simType = 0;
        boolean hasPermission = PermissionUtils.hasPhoneStatePermission(context);
        Log.i("Util", "isGranted=" + hasPermission);
        // Below Android M the permission result is ignored and the lookup goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission){
            simType = -1;
            return 0;
        }
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSimOperator();

        // First pass: the operator code from getSimOperator must equal one of the listed codes
        // exactly.
        if (imsi != null && imsi.length() > 0) {
            if (!imsi.equals("46000") && !imsi.equals("46002") && !imsi.equals("46007") && !imsi.equals("898600")) {
                if (!imsi.equals("46001") && !imsi.equals("46006")) {
                    if (imsi.equals("46003") || imsi.equals("46005")) {
                        simType = 3;
                    }
                } else {
                    simType = 2;
                }
            } else {
                simType = 1;
            }
        }
        // Second pass, only when the first found no match: the subscriber id is matched by prefix,
        // so an id starting with 46001 gives 2. Any exception leaves simType at 0, which is then
        // cached.
        if (simType == 0) {
            try {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imsi = tm.getSubscriberId();
                    if (imsi != null) {
                        if (!imsi.startsWith("46000") && !imsi.startsWith("46002") && !imsi.startsWith("46007")) {
                            if (!imsi.startsWith("46001") && !imsi.startsWith("46006")) {
                                if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                                    simType = 3;
                                }
                            } else {
                                simType = 2;
                            }
                        } else {
                            simType = 1;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return simType;
    }
    public static String getPreference(Context context, String name, String defaultValue) {
        // Reads the private "PackageInfo" preferences file that putPreference writes.
        SharedPreferences settings = context.getSharedPreferences("PackageInfo", Context.MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }
    public static String getClipboardText(Context context) {
        // Concatenates the text of every clip item; with no primary clip the result is "".
        String clipboardString = "";
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            int count = clipData.getItemCount();
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                CharSequence str = item.coerceToText(context);
                clipboardString += str;
            }
        }
        return clipboardString;
    }
    public static String getScreenResolution(Context context) {
        if (context == null) {
            return null;
        }
        // The result is width*height in pixels, for example "1080*1920".
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        StringBuilder sb = new StringBuilder();
        sb.append(screenWidth).append("*").append(screenHeight);
        return sb.toString();
    }
    /**
     * Tag-name-to-text map read from the XML resource, loaded lazily by loadConfig and shared with
     * getConfigValue.
     */
    private static Map<String, Object> sdkConfig;
    public static String getConfigValue(Context context, String key) {
        // loadConfig gives null only when the parser is null; after a parse error the partly
        // filled map is kept and is not reloaded.
        if (sdkConfig == null) {
            sdkConfig = loadConfig(context);
        }
        String sValue = null;
        if (sdkConfig != null && sdkConfig.get(key) != null) {
            sValue = sdkConfig.get(key).toString();
        }
        // A missing key and a missing config both give "".
        return (sValue == null)?"":sValue;
    }
    public static String getSavePath(Context context) {
        String storageState = Environment.getExternalStorageState();

        String filePath = "";
        // A non-empty UUID_PREFIX becomes a trailing subfolder; prefix "abc" gives a path ending
        // in "/.<package>/abc/".
        String uuidPrefix = getConfigValue(context, "UUID_PREFIX");
        if (uuidPrefix != null && uuidPrefix.length() > 0) {
            uuidPrefix += File.separator;
        }
        filePath = uuidPrefix +  "";
        String pkgName = "." + context.getPackageName();
        String savePath;
        boolean isGranted = PermissionUtils.hasStoragePermissions(context);
        int version = Build.VERSION.SDK_INT;
        // Below Android Q with storage permission the folder sits at the external storage root, or
        // under internal files if storage is not mounted; otherwise it sits under the app-specific
        // external files dir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isGranted) {
            if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + pkgName + File.separator + filePath;
            } else {
                savePath = context.getFilesDir() + File.separator + pkgName + File.separator + filePath;
            }
        } else {
            savePath = context.getExternalFilesDir("") + File.separator + pkgName + File.separator + filePath;
        }

        Log.i("Util", "version=" + version + ", isGranted=" + isGranted + ", savePath=" + savePath);
        // If the folder is missing and cannot be created, falls back to the root of the internal
        // files dir.
        if (savePath != null && !savePath.isEmpty()) {
            File savePathFolder = new File(savePath);
            if (!savePathFolder.exists()) {
                if (!savePathFolder.mkdirs()) {
                    savePath =  context.getFilesDir() + File.separator + "";
                }
            }
        }
        return savePath;
    }
    public static Map<String, Object> loadConfig(Context context) {
        if (sdkConfig == null) {
            try {
                XmlResourceParser xrp = context.getResources().getXml(R.xml.sdk_config_msdk);
                if (xrp == null) {
                    return null;
                }
                sdkConfig = new HashMap<String, Object>();
                int eventType;
                // Every start tag except root becomes a key holding the tag's text; a repeated tag
                // name keeps its last value.
                for(eventType = xrp.getEventType();eventType!=XmlPullParser.END_DOCUMENT;eventType=xrp.next()){
                    if(eventType==XmlPullParser.START_TAG){
                        if(!xrp.getName().equals("root")){
                            sdkConfig.put(xrp.getName(),xrp.nextText());
                        }
                    }
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sdkConfig;
    }
    public static String getSignatureHash(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
            // Hashes only the first signing certificate; the 20-byte SHA-1 encodes to 27 URL-safe
            // characters, and any failure gives "".
            byte[] bArray = pi.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(bArray);

            return new String(Base64.encode(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) {
        }
        return "";
    }
    public static String getSavedData(Context context, String key, String defaultValue) {
        // Loaded once per process, and a missing file starts an empty object. On a read or parse
        // failure savedData stays null and the default is returned, so the next call retries.
        if (savedData == null) {
            String savePath = SdkUtils.getSavePath(context);
            File file = new File(savePath, savedDataFileName);
            try {
                if (file.exists()) {
                    String content = readFile(file);
                    savedData = new JSONObject(content);
                } else {
                    savedData = new JSONObject();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        // Empty strings count as absent, so a stored "" reads back as the default.
        String ret = savedData.optString(key);
        return (ret == null || ret.isEmpty())?defaultValue:ret;
    }
    public static int getVersionCode(Context context) {
        try {
            // A null context, a null package manager or an empty package name gives 0.
            if (context != null && context.getPackageManager() != null && context.getPackageName() != null && !context.getPackageName().equals("")) {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null) {
                    return info.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public static String getVersionName(Context context) {
        try {
            if (context != null && context.getPackageManager() != null && context.getPackageName() != null && !context.getPackageName().equals("")) {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                String versionName = null;
                if (info != null && (versionName = info.versionName) != null) {
                    return versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static void init(Context context) {
        getAndroidId(context);
        getDeviceId(context);
        // The cast means init needs an Activity context, or it throws ClassCastException.
        getSimType((Activity)context);
    }
    public static String toMd5(String str) {
        String ret = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Each byte becomes two lowercase hex digits, zero-padded, so 0x0A gives "0a" and the
            // result is 32 characters.
            byte[] digest = md5.digest(str.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                int i = (b & 0xFF);
                if (i < 0x10) sb.append('0');
                sb.append(Integer.toHexString(i));
            }
            ret = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        return ret;
    }
    private static String readFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // Reads the whole file into one buffer sized by its length and decodes it with the
        // platform default charset.
        byte[] buffer = new byte[(int) raf.length()];
        raf.readFully(buffer);
        raf.close();
        return new String(buffer);
    }
    public static void setChannel(int c) {
        channel = c;
    }
    public static boolean putPreference(Context context,String name,String value) {
        SharedPreferences settings = context.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        // commit writes synchronously; true is returned whatever commit reports.
        editor.commit();
        return true;
    }
    /**
     * Rewrites the whole JSON file on every put. If nothing was loaded before, the file is loaded
     * first, so the keys already saved are kept.
     */
    public static void putSavedData(Context context, String key, String value) {
        if (savedData == null) {
            getSavedData(context, key, "");
        }
        // Still null when the load failed, so this write replaces the file with an object holding
        // only this key.
        if (savedData == null) {
            savedData = new JSONObject();
        }
        try {
            savedData.put(key, value);
            String savePath = SdkUtils.getSavePath(context);
            File file = new File(savePath, savedDataFileName);
            writeFile(file, savedData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void writeFile(File file, String content) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        // Encodes with the platform default charset, as readFile decodes, and overwrites the whole
        // file.
        fos.write(content.getBytes());
        fos.close();
    }
}
