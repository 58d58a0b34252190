package com.fendefen.smartmetro.enums;

/**
 * The kinds of rows in the message centre. Enum constants are Serializable, so a type travels as
 * the "EnumMessageType" intent extra.
 */
public enum MessageType {
    未知, 订单相关, 通知, 活动
}
