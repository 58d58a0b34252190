/*
 * Exercises the disk cache through MyApplication.cacheStore and DiskCache.get. JSON objects, JSON
 * arrays and serialisable maps round-trip, timed entries expire, and the store works again after
 * CacheManager2 empties its directory and initCacheStore reopens it.
 */
package com.c.a.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.utils.CacheManager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Test
    public void keepsJsonAndObjectsUntilRemoved() throws Exception {
        // The shared store that the application sets up.
        DiskCache cache = MyApplication.cacheStore;
        cache.put("user_info_data", new JSONObject().put("NickName", "张三").put("Extension", 3));
        cache.put("QR_DATA_LIST", new JSONArray().put(new JSONObject().put("Content", "qr1")));
        assertEquals("张三", cache.getJson("user_info_data").getString("NickName"));
        assertEquals("qr1", cache.getAsJSONArray("QR_DATA_LIST").getJSONObject(0).getString("Content"));
        // remove reports true for a key that exists. Afterwards getJson gives null rather than
        // throwing.
        assertTrue(cache.remove("user_info_data"));
        assertNull(cache.getJson("user_info_data"));

        HashMap<String, Object> location = new HashMap<>();
        location.put("latitude", 34.26);
        // The third argument is a lifetime in seconds, as the 1-second entry in timedEntryExpires
        // shows.
        DiskCache.get(RuntimeEnvironment.getApplication()).put("location", location, 60);
        // HashMap.equals compares contents, so a map read back from disk passes.
        assertEquals(location, DiskCache.get(RuntimeEnvironment.getApplication()).getAsObject("location"));
    }

    @Test
    public void timedEntryExpires() throws Exception {
        MyApplication.cacheStore.put("LoginBindingWechat", "1", 1);
        assertEquals("1", MyApplication.cacheStore.getString("LoginBindingWechat"));
        // 1100 ms is just past the 1-second lifetime, and the extra 100 ms allows for clock
        // rounding.
        Thread.sleep(1100);
        assertNull(MyApplication.cacheStore.getString("LoginBindingWechat"));
    }

    @Test
    public void storeWorksAgainAfterItsDirectoryIsCleared() {
        Application app = RuntimeEnvironment.getApplication();
        MyApplication.cacheStore.put("userPhoneCode", "13800000000");
        // Closed before its files are removed, then reopened below so cacheStore refers to a fresh
        // instance.
        MyApplication.cacheStore.close();
        CacheManager2.clearAllCache(app);
        MyApplication.initCacheStore(app);
        // The old entry went with the files. The put and get that follow show the new store writes
        // to the recreated directory.
        assertNull(MyApplication.cacheStore.getString("userPhoneCode"));
        MyApplication.cacheStore.put("userPhoneCode", "13900000000");
        assertEquals("13900000000", MyApplication.cacheStore.getString("userPhoneCode"));
    }
}
