/*
 * Turns the numeric card type into the label a card screen shows; it holds no state and accepts
 * any int.
 */
package com.fendefen.smartmetro.util;

/**
 * The bank's CardType code as the card kind shown to the user.
 */
public class CardTypeMapper {

    /**
     * 1 debit, 2 credit; "" for other codes, which the next screen leaves unshown.
     */
    public static String mapCardType(int cardType) {
        switch (cardType) {
            case 1:
                return "借记卡";
            case 2:
                return "信用卡";
            default:
                return "";
        }
    }
}
