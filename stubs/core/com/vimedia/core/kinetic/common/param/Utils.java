// Stand-in for the maker's core SDK, which can't be had: device and app values read through Android,
// and the registration values the host gave CoreManager.
package com.vimedia.core.kinetic.common.param;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vimedia.core.kinetic.api.CoreManager;

public class Utils {
    private static Context context() {
        return CoreManager.getInstance().getContext();
    }

    public static String get_ext_path() {
        return context().getExternalFilesDir(null).getPath();
    }

    public static String get_package_name() {
        return context().getPackageName();
    }

    public static String get_app_ver() {
        try {
            return context().getPackageManager().getPackageInfo(get_package_name(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String get_androidid() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String get_imei() {
        try {
            String imei = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String get_mac() {
        try {
            String mac = ((WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String get_appid() {
        return CoreManager.getInstance().getParam("appid");
    }

    public static String get_prjid() {
        return CoreManager.getInstance().getParam("prjid");
    }

    public static String get_appkey() {
        return CoreManager.getInstance().getParam("appkey");
    }

    public static String getChannel() {
        return CoreManager.getInstance().getParam("channel");
    }

    public static String get_c_lsn() {
        return CoreManager.getInstance().getParam("lsn");
    }
}
