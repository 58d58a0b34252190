package com.fendefen.smartmetro.k;

/**
 * Mainland mobile numbers: 11 digits, "1" then 3-9.
 */
public class PhoneValidator {

    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
