/*
 * The constructor takes resultStatus straight from the map, then walks the result text pair by
 * pair, keeping the keys it knows and ignoring the rest. Any value it does not find stays null,
 * and the getters only read the stored fields.
 */
package com.fendefen.smartmetro.util;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map of the Alipay AuthTask: resultStatus, and in result an "&"-joined list of
 * key=value pairs (auth_code, result_code, alipay_open_id, user_id, ...).
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;
    private String targetId;

    /**
     * With removeBrackets, the quotes around each value in result are dropped.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves every field null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // With no result text, only resultStatus is set.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        String openId = null;
        String userId = null;
        for (String pair : result.split("&")) {
            // Pieces without '=' are skipped; only the first '=' splits key from value, so a value
            // may itself contain '='.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            // A quoted value like "abc" in quotes becomes abc; a single quote character is left as
            // it is.
            if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // If a key repeats, its last value wins.
            if (key.equals("auth_code")) {
                authCode = value;
            } else if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("alipay_open_id")) {
                openId = value;
            } else if (key.equals("user_id")) {
                userId = value;
            }
        }
        // The account the code was granted by: its open id, or the older user id.
        targetId = TextUtils.isEmpty(openId) ? userId : openId;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTargetId() {
        return targetId;
    }
}
