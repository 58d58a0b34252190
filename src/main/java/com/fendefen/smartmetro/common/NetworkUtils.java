package com.fendefen.smartmetro.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether the active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the account's Extension gets ride QR codes: only 3 does, as QRTradeFragment shows
     * the QR section for 3 alone.
     */
    public static boolean supportsQrCode(int extension) {
        return extension == 3;
    }
}
