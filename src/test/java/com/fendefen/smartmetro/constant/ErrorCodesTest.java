/*
 * Checks that ErrorCodes.getMessage returns text for known codes and a single fallback for any
 * other code, including 400 and -1.
 */
package com.fendefen.smartmetro.constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodesTest {

    @Test
    public void knownCodesHaveTextsOthersTheFallback() {
        assertEquals("用户登陆过期", ErrorCodes.getMessage(101));
        assertEquals("账号未找到", ErrorCodes.getMessage(4220));
        assertEquals("未知错误", ErrorCodes.getMessage(400));
        assertEquals("未知错误", ErrorCodes.getMessage(-1));
    }
}
