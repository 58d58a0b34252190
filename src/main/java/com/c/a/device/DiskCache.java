/*
 * A file-backed key/value cache with one instance per directory and process. Every typed put and
 * get turns into bytes and goes through put(key, byte[], seconds) and getAsBinary, which
 * synchronize on the cache. Each entry is a file named after the key's hash. CacheStore keeps a
 * size and count index of those files and deletes the least recently used ones once a limit is
 * passed. When the store is built, a background thread fills the index from the files already on
 * disk.
 */
package com.c.a.device;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiskCache {

    private CacheStore store;

    /**
     * The key is the absolute directory path plus "_" and the process id, so each process gets its
     * own instance for a given directory.
     */
    private static Map<String, DiskCache> instances =  new HashMap<String, DiskCache>();

    public static DiskCache get(Context context){
        return getNamed(context, "UCityAnalysis");
    }

    public static DiskCache getNamed(Context context, String name){
        // The limit is 50,000,000 bytes, and the file count is effectively unlimited.
        long sizeLimit = 50000000L;
        int countLimit = Integer.MAX_VALUE;
        return getOrCreate(new File(context.getFilesDir(), name), sizeLimit, countLimit);
    }

    public static DiskCache getOrCreate(File dir, long sizeLimit, int countLimit){
        // The string from getAbsoluteFile() equals getAbsolutePath(), so this lookup and the put
        // below use the same key.
        DiskCache cache = instances.get(dir.getAbsoluteFile()+processSuffix());
        if(cache == null){
            cache = new DiskCache(dir, sizeLimit, countLimit);
            instances.put(dir.getAbsolutePath()+processSuffix(), cache);
        }
        return cache;
    }

    private static String processSuffix(){
        return "_"+ android.os.Process.myPid();
    }

    private DiskCache(File directory, long maxSize, int maxCount) {
        // The directory must exist or be creatable, otherwise construction fails with a
        // RuntimeException.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + directory.getAbsolutePath());
        }

        store =  new CacheStore(directory, maxSize, maxCount);

    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int seconds) {
        put(key, value.getBytes(UTF8), seconds);
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString());
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    public void put(String key, byte[] value) {
        put(key, value, 0);
    }

    /**
     * Each entry is one file: its deadline in milliseconds (0 when it never expires), a space,
     * then the value's bytes. A lifetime of 0 or less keeps the entry until it is removed.
     */
    public synchronized void put(String key, byte[] value, int seconds) {
        // Multiplying by 1000L keeps the math in long, so large lifetimes don't overflow int. For
        // example, seconds = 60 at now = 1,000,000 gives deadline 1,060,000, written as "1060000
        // ".
        long deadline = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        // Any earlier entry's size is subtracted while its file still has its old length, before
        // the stream below truncates it.
        File file = store.newFile(key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((deadline + " ").getBytes(UTF8));
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is deleted and never counted. The earlier value under this key
            // is gone as well.
            file.delete();
            return;
        }
        // The file is counted only after it is fully written, and this call may evict other
        // entries.
        store.added(file);
    }

    /**
     * The value is stored with Java serialization. If serialization fails, nothing is written and
     * the previous entry stays.
     */
    public void put(String key, Serializable value, int seconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        put(key, bytes.toByteArray(), seconds);
    }

    /**
     * Returns null for a missing, unreadable or expired entry; an expired one is removed.
     */
    public synchronized byte[] getAsBinary(String key) {
        // store.get also marks the entry as just used, for LRU eviction.
        File file = store.get(key);
        if (file == null) return null;
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            data = new byte[(int) in.length()];
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        // The header is the text before the first space. For "0 abc", space = 1, the deadline is 0
        // (never expires) and "abc" is returned. A file without a space gives null.
        int space = 0;
        while (space < data.length && data[space] != ' ') space++;
        if (space == data.length) return null;
        long deadline;
        try {
            deadline = Long.parseLong(new String(data, 0, space, UTF8));
        } catch (NumberFormatException e) {
            return null;
        }
        // An entry counts as expired only when the current time is strictly past its nonzero
        // deadline.
        if (deadline != 0 && System.currentTimeMillis() > deadline) {
            remove(key);
            return null;
        }
        return Arrays.copyOfRange(data, space + 1, data.length);
    }

    public String getString(String key) {
        byte[] data = getAsBinary(key);
        return data == null ? null : new String(data, UTF8);
    }

    public JSONObject getJson(String key) {
        String text = getString(key);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getString(key);
        try {
            return text == null ? null : new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null for a missing entry, bytes that don't deserialize, or a class that can't be
     * found.
     */
    public Object getAsObject(String key) {
        byte[] data = getAsBinary(key);
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // Adjusts the counters and deletes the file. It returns false when no file existed or the
        // delete failed.
        return store.remove(store.file(key));
    }

    /**
     * Drops this cache from the per-directory instances, so the next get or getOrCreate for the
     * directory opens a new one (after its files were cleared, for example).
     */
    public void close() {
        // Removes every map entry whose value is this instance.
        instances.values().remove(this);
    }



    /**
     * Indexes entry files by their last-use time and keeps running totals of bytes and file count,
     * which added uses to evict.
     */
    public class CacheStore {
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;
        private final long maxSize;
        private final int maxCount;
        /**
         * The map is synchronized because the scan thread fills it while cache calls may run at
         * the same time.
         */
        private final Map<File, Long> indexed = Collections.synchronizedMap(new HashMap<File, Long>());
        protected File dir;

        private CacheStore(File directory, long sizeLimit, int countLimit) {
            this.dir = directory;
            this.maxSize = sizeLimit;
            this.maxCount = countLimit;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            this.scanAsync();
        }

        private long fileSize(File file) {
            return file.length();
        }

        private File file(String key) {
            // The file name is the key's hashCode in decimal, so keys with equal hash codes share
            // one file.
            return new File(dir, String.valueOf(key.hashCode()));
        }

        /** The entry's file, or null when there is none; a read counts as a use. */
        private File get(String key) {
            File file = file(key);
            if (!file.exists()) return null;
            long now = System.currentTimeMillis();
            // The modification time is updated too, so a later scan after restart sees the same
            // recency.
            file.setLastModified(now);
            indexed.put(file, now);
            return file;
        }

        /** The file to write for key; an earlier entry under it leaves the counters. */
        private File newFile(String key) {
            File file = file(key);
            forget(file);
            return file;
        }

        private void forget(File file) {
            // Only indexed files change the counters, so forgetting a file twice or forgetting an
            // unknown file has no effect. The size must be read before the file is deleted or
            // rewritten.
            if (indexed.remove(file) != null) {
                totalSize.addAndGet(-fileSize(file));
                fileCount.decrementAndGet();
            }
        }

        /** Counts a written file, then removes the least recently used ones over the limits. */
        private void added(File file) {
            long now = System.currentTimeMillis();
            file.setLastModified(now);
            indexed.put(file, now);
            totalSize.addAndGet(fileSize(file));
            fileCount.incrementAndGet();
            // Eviction continues while either limit is exceeded and at least one other file
            // remains. The file just added is never chosen.
            while ((totalSize.get() > maxSize || fileCount.get() > maxCount) && indexed.size() > 1) {
                File oldest = null;
                // Iterating a synchronizedMap requires holding its lock.
                synchronized (indexed) {
                    for (Map.Entry<File, Long> entry : indexed.entrySet()) {
                        if (!entry.getKey().equals(file)
                                && (oldest == null || entry.getValue() < indexed.get(oldest))) {
                            oldest = entry.getKey();
                        }
                    }
                }
                // remove updates the counters, so the loop condition sees the new totals.
                remove(oldest);
            }
        }

        private boolean remove(File file) {
            forget(file);
            return file.delete();
        }

        private void scanAsync() {
            // index the existing files and their total size in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // listFiles returns null when the directory can't be listed. The counters then
                    // stay as they are.
                    File[] cachedFiles = dir.listFiles();
                    if (cachedFiles != null) {
                        int count = 0;
                        int size = 0;
                        for (File cachedFile : cachedFiles) {
                            size += fileSize(cachedFile);
                            count += 1;
                            indexed.put(cachedFile, cachedFile.lastModified());
                        }
                        // The totals are set, not added, so they replace whatever added or forget
                        // counted before the scan finished.
                        totalSize.set(size);
                        fileCount.set(count);
                    }
                }
            }).start();
        }
    }
}
