/*
 * Checks the phone and ID card rules: an 11-digit number with an allowed prefix passes, while a
 * bad second digit, ten digits or null fail; an 18-character ID passes with an X check character
 * in either case, fails with a wrong last digit, and the 15-digit form passes while 13 digits
 * fail.
 */
package com.fendefen.smartmetro.k;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

    @Test
    public void phoneAndIdCardRules() {
        assertTrue(PhoneValidator.isValidPhone("13812345678"));
        assertFalse(PhoneValidator.isValidPhone("12812345678"));
        assertFalse(PhoneValidator.isValidPhone("1381234567"));
        assertFalse(PhoneValidator.isValidPhone(null));

        assertTrue(IdCardValidator.isValidIdCard("11010519491231002X"));
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002x"));
        assertFalse(IdCardValidator.isValidIdCard("110105194912310021"));
        assertTrue(IdCardValidator.isValidIdCard("110105491231002"));
        assertFalse(IdCardValidator.isValidIdCard("1101054912310"));
    }
}
