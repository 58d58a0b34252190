/*
 * Checks OrderStatus.getStatusName on string codes: known codes give their names, while an unknown
 * code and null both give the same fallback instead of throwing.
 */
package com.fendefen.smartmetro.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrderStatusTest {

    @Test
    public void statusNames() {
        assertEquals("已完成", OrderStatus.getStatusName("290"));
        assertEquals("待补款", OrderStatus.getStatusName("280"));
        assertEquals("已退款", OrderStatus.getStatusName("999"));
        assertEquals("未知状态", OrderStatus.getStatusName("1"));
        assertEquals("未知状态", OrderStatus.getStatusName(null));
    }
}
