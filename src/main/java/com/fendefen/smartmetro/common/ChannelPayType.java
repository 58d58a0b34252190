package com.fendefen.smartmetro.common;

/**
 * The payment channels of an account's automatic payment (the server's ChannelPay code). A
 * constant's name is its display text.
 */
public enum ChannelPayType {
    微信免密支付(21), 支付宝免密支付(22), 银联交通出行(23), 苏宁免密支付(24);

    private final int code;

    ChannelPayType(int code) {
        this.code = code;
    }

    /**
     * null for a code with no channel.
     */
    public static ChannelPayType fromCode(int code) {
        for (ChannelPayType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * The channel's display text, "其他" for a code with no channel.
     */
    public static String getPayWayName(int code) {
        ChannelPayType type = fromCode(code);
        return type == null ? "其他" : type.name();
    }
}
