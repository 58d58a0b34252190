package com.fendefen.smartmetro.constant;

/**
 * Texts for the server's error Codes.
 */
public class ErrorCodes {

    /**
     * Never null: a code without its own text gives "未知错误".
     */
    public static String getMessage(int code) {
        switch (code) {
            case 101:
                return "用户登陆过期";
            case 4123:
                return "登录状态已过期，请重新登录";
            case 4142:
                return "需要先绑定卡";
            case 4220:
                return "账号未找到";
            case 4221:
                return "账号已经被使用";
            default:
                return "未知错误";
        }
    }
}
