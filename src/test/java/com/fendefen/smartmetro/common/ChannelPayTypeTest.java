/*
 * Checks that ChannelPayType.fromCode maps numeric codes to constants and returns null for an
 * unknown code such as 99, whereas getPayWayName returns a fallback name instead.
 */
package com.fendefen.smartmetro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChannelPayTypeTest {

    @Test
    public void codesMapToChannels() {
        assertEquals(ChannelPayType.银联交通出行, ChannelPayType.fromCode(23));
        assertEquals("微信免密支付", ChannelPayType.fromCode(21).toString());
        assertNull(ChannelPayType.fromCode(99));
        assertEquals("支付宝免密支付", ChannelPayType.getPayWayName(22));
        assertEquals("其他", ChannelPayType.getPayWayName(99));
    }
}
