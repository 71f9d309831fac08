/*
 * Derives device and install identifiers. getInstallId returns a per-install id kept in memory and
 * in an INSTALLATION file under the SdkUtils save path; on first run it uses the hash-based id
 * from getDeviceId when it looks usable, otherwise a random "install-" UUID. cachedDeviceId, set
 * from outside through setDeviceId, is what getDeviceKey and getDeviceId return on Android 10 and
 * later, so it is null there until set.
 */
package app.wechat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 *
 * 与设备id相关工具类
 */
public class DeviceIds {
    /**
     * Before Android 10 with no cached id, joins two MD5 digests with "|", taken from SdkUtils'
     * device id and Android id; a missing or empty part becomes "null", e.g. "null|<md5 of android
     * id>".
     */
    public static String getDeviceKey(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && cachedDeviceId == null) {
            String imei = SdkUtils.getDeviceId(context);
            String androidId = SdkUtils.getAndroidId(context);
            return (imei != null && !imei.isEmpty() ? SdkUtils.toMd5(imei) : "null") + "|"  + (androidId != null && !androidId.isEmpty() ? SdkUtils.toMd5(androidId) : "null");
        }
        return cachedDeviceId;
    }
    private static String generateInstallId()
    {
        return "install-" + UUID.randomUUID().toString();
    }
    /**
     * Before Android 10 this returns "" without READ_PHONE_STATE, otherwise cachedDeviceId when
     * set; failing that it builds a UUID from the IMEI and Android id hash codes, or returns "" if
     * either is empty.
     */
    public static String getDeviceId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            if (cachedDeviceId != null) {
                return cachedDeviceId;
            }
            String imei = getImei(context);
            String androidId = SdkUtils.getAndroidId(context);

            String imeiId = "";
            if (!imei.isEmpty() && !androidId.isEmpty()) {
                int imeiHash = imei.hashCode();
                int androidIdHash = androidId.hashCode();
                // The int sum and the bitwise OR of the two hashes become the high and low halves
                // of the UUID.
                imeiId = new UUID(imeiHash + androidIdHash, androidIdHash | imeiHash).toString().replace(" ","");
            }
            return imeiId;
        } else {
            return cachedDeviceId;
        }
    }
    /**
     * Computed once per process; later calls return the cached value without touching the file.
     */
    public static String getInstallId(Context context)
    {
        if (cachedInstallId == null) {
            String savePath = SdkUtils.getSavePath(context);
            File installation = new File(savePath, "INSTALLATION");
            // I/O failures are rethrown unchecked as RuntimeException.
            try {
                if (!installation.exists())
                {
                    String id = getDeviceId(context);
                    // An empty id, one under 8 characters or one containing a run of eight zeros
                    // falls back to a random install id.
                    if (id == null || id.isEmpty() || id.length() < 8 || id.indexOf("00000000") >= 0) {
                        id = generateInstallId();
                    }
                    cachedInstallId = id;
                    writeInstallId(installation, cachedInstallId);

                }else
                    cachedInstallId = readInstallId(installation);

            } catch (Exception e) { throw new RuntimeException(e); }
        }
        return cachedInstallId;
    }

    // 获取IMEI编号（国际移动设备标识）
    public static String getImei(Context context) {
        // Stays "" when the permission is missing, when the manager returns null or when the call
        // throws.
        String imei = "";
        try {
            TelephonyManager telephoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                String deviceId = telephoneMgr.getDeviceId();
                if (deviceId != null) {
                    imei = deviceId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    private static String cachedInstallId;

    /**
     * Set only through setDeviceId; null until then.
     */
    private static String cachedDeviceId;

    public static void setDeviceId(String deviceId) {
        cachedDeviceId = deviceId;
    }

    /**
     * Reads the whole file as default-charset text, the same charset writeInstallId uses, so the
     * stored id round-trips unchanged.
     */
    private static String readInstallId(File file) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
    private static void writeInstallId(File installation, String id) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
    }
}
