/*
 * Collects device and app facts as strings or ints for request fields. Lookups that need a
 * permission or a system service sit inside try/catch and fall back to an empty string. CPU facts
 * come from parsing /proc/cpuinfo lines of the form "key: value" through readCpuInfo.
 */
package com.lib.commonlib.utils.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lib.commonlib.utils.VersionTools;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device facts for the protocol's request fields. A value the system withholds
 * (no phone permission, no telephony) comes back as "".
 */
public class TelephonyUtil {

    public static String getOsType() {
        return "Android";
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException when the phone-state permission is missing; the
            // catch turns that, like a missing TelephonyManager, into an empty string.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the same fallbacks as getImei: no manager, a null value and a thrown exception
            // all give an empty string.
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMac(Context context) {
        try {
            // Reads the hardware address of the interface named wlan0; when that interface is
            // missing or the system returns no address, the result is empty.
            java.net.NetworkInterface ni = java.net.NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // Formats uppercase digits, two per byte, separated by colons: {0x0A, 0x1B} gives
                // "0A:1B".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int getSystemVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getTelephonyModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getAppVersion(Context context) {
        return VersionTools.getAppVersion(context);
    }

    /**
     * The store that installed the app, "" when unknown.
     */
    public static String getChannelId(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer becomes an empty string, and so does a failed package lookup, which
            // the catch absorbs.
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Screen size as "widthxheight" in pixels.
     */
    public static String getDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getCpuType() {
        // SUPPORTED_ABIS lists the ABIs in order of preference, so index 0 is the primary one.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * The processor's model name from /proc/cpuinfo.
     */
    public static String getCpuName() {
        String name = readCpuInfo("model name");
        // When no "model name" line exists, falls back to the "Processor" key, because cpuinfo
        // layouts use different keys.
        return name.isEmpty() ? readCpuInfo("Processor") : name;
    }

    /**
     * The chip (the "Hardware" line of /proc/cpuinfo, e.g. MT6753), else Build.HARDWARE.
     */
    public static String getCpuName2() {
        String name = readCpuInfo("Hardware");
        return name.isEmpty() ? Build.HARDWARE : name;
    }

    private static String readCpuInfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Compares the trimmed text before the first colon with the key, exactly. A line
                // with no colon, or one that starts with a colon, is skipped, and the first match
                // wins. Example: "Processor\t: rev 4" with the key Processor gives "rev 4".
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
            // no cpuinfo on this system
        }
        return "";
    }
}
