/*
 * Checks the device helpers and string codecs: version code, Wi-Fi MAC format, hex-to-text
 * decoding and URL encoding.
 */
package com.c.a.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceCallsAndCodecs() {
        assertEquals(1, DeviceInfo.getVersionCode(RuntimeEnvironment.getApplication()));
        String mac = DeviceInfo.getWlanMac();
        // The MAC may be empty when the device reports none. Otherwise it must be six upper-case
        // hex pairs joined by colons.
        assertTrue(mac, mac.isEmpty() || mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        assertEquals("Metro", HexCodec.hexToText("4d6574726f"));
        // Spaces become "+", and reserved and non-ASCII characters are percent-encoded as UTF-8
        // bytes.
        assertEquals("a+b%26c%3D%E5%9C%B0", HexCodec.urlEncode("a b&c=地"));
        assertEquals("", HexCodec.urlEncode(""));
        // null is treated like the empty string.
        assertEquals("", HexCodec.urlEncode(null));
    }
}
