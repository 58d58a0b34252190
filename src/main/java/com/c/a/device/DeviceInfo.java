/*
 * Static helpers that read device and app identifiers: the version code, the Android ID, the phone
 * number, the IMEI and the wlan0 MAC address. The phone-number and IMEI helpers return "" when
 * READ_PHONE_STATE is not granted. The SIM-slot checks call TelephonyManager and
 * SubscriptionManager methods by name through reflection, and these callers treat a failure as a
 * null or -1 result.
 */
package com.c.a.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {

    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // The result stays 0 when the package lookup throws.
        int i = 0;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            i = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return i;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static String getPhoneNumber(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (manager != null) {
                // Slot index 1 is checked. When it holds a ready SIM, the result joins the default
                // line number and the reflective per-subscription number with a comma.
                int slotIndex = 1;
                if (isSimReady(context, slotIndex)) {
                    String number = manager.getLine1Number();
                    Object o = invokeTelephony(context, "getLine1Number", getSubscriptionId(context, slotIndex));
                    // When the reflective call fails, o is null and string concatenation writes
                    // the text "null" after the comma.
                    return number + "," + o;
                }
                // This is the fallback when that slot has no ready SIM: only the default line
                // number.
                return manager.getLine1Number();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns false below API 22, when the reflective call returns null, or when the state is
     * SIM_STATE_ABSENT or SIM_STATE_UNKNOWN.
     */
    public static boolean isSimReady(Context context, int slotIndex) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        Object o = invokeTelephony(context, "getSimState", slotIndex);
        // The reflected result is parsed from its text form, so the returned object must print as
        // an integer.
        return o != null && !(Integer.parseInt(o.toString()) == TelephonyManager.SIM_STATE_ABSENT
                || Integer.parseInt(o.toString()) == TelephonyManager.SIM_STATE_UNKNOWN);
    }

    /**
     * Returns the first id from SubscriptionManager.getSubId(slot), found by reflection. Any
     * exception gives -1, and so does the case below API 22, where subManager stays null.
     */
    public static int getSubscriptionId(Context context, int slotIndex) {
        SubscriptionManager subManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }
        try {
            Class<?> aClass = Class.forName(subManager.getClass().getName());

            Method method = aClass.getMethod("getSubId", new Class[]{int.class});

            Object obj = method.invoke(subManager, slotIndex);
            if (obj != null) {
                int[] subIds = (int[]) obj;
                return subIds[0];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Looks up a public method with that name that takes one int on the runtime class of the
     * TelephonyManager, and invokes it. A null result and any exception both give null.
     */
    public static Object invokeTelephony(Context context, String methodName, int arg){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m;
            m = c.getMethod(methodName, int.class);

            Object invoke = m.invoke(telephonyManager, arg);
            if (invoke != null){
                return invoke;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    public static String getImei(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (mTelephony != null) {
                // On API 23 and up with exactly two phone slots, both device ids are returned as
                // "id0,id1". Otherwise the single default id is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTelephony.getPhoneCount() == 2) {
                    String deviceIdOne = mTelephony.getDeviceId(0);
                    String deviceIdTwo = mTelephony.getDeviceId(1);
                    return deviceIdOne + "," + deviceIdTwo;
                }
                return mTelephony.getDeviceId();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Scans all network interfaces for one named wlan0, ignoring case, and formats its hardware
     * address. An interface without an address is skipped, and "" is returned when none qualifies.
     */
    public static String getWlanMac() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null) {
            return "";
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            String name = nif.getName().toLowerCase();
            if (name.equals("wlan0")) {
                byte[] macBytes = new byte[0];
                try {
                    macBytes = nif.getHardwareAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is printed as two uppercase hex digits plus a colon, so bytes
                    // 0x0A, 0xBC give "0A:BC:". The step below drops the last colon.
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        }

        return "";
    }
}
