package com.c.a.device;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one cache per directory per process.
 */
public class DiskCache {

    private CacheStore store;

    /**
     * Keys are the absolute directory path plus "_" and the current process id.
     */
    private static Map<String, DiskCache> instances =  new HashMap<String, DiskCache>();

    public static DiskCache get(Context context){
        return getNamed(context, "UCityAnalysis");
    }

    public static DiskCache getNamed(Context context, String name){
        // 50,000,000 bytes (about 50 MB), with no practical cap on the file count.
        long sizeLimit = 50000000L;
        int countLimit = Integer.MAX_VALUE;
        return getOrCreate(new File(context.getFilesDir(), name), sizeLimit, countLimit);
    }

    public static DiskCache getOrCreate(File dir, long sizeLimit, int countLimit){
        // Turning a File into a string gives its path, so this lookup key matches the
        // getAbsolutePath() key used by put.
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
        // Creation fails with an exception if the directory is missing and cannot be made.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + directory.getAbsolutePath());
        }

        store =  new CacheStore(directory, maxSize, maxCount);

    }



    public class CacheStore {
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;
        private final long maxSize;
        private final int maxCount;
        private final Map<File, Long> indexed = Collections.synchronizedMap(new HashMap<File, Long>());
        protected File dir;

        /**
         * The size and file count start at 0 and stay there until the background scan finishes.
         */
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

        /**
         * Runs on a new thread, so the constructor returns before the existing files are counted.
         */
        private void scanAsync() {
            // index the existing files and their total size in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] cachedFiles = dir.listFiles();
                    if (cachedFiles != null) {
                        int count = 0;
                        int size = 0;
                        for (File cachedFile : cachedFiles) {
                            size += fileSize(cachedFile);
                            count += 1;
                            // Each file is indexed by its last-modified time.
                            indexed.put(cachedFile, cachedFile.lastModified());
                        }
                        // These set calls replace the counters rather than add to them, so they
                        // reflect only what this scan found.
                        totalSize.set(size);
                        fileCount.set(count);
                    }
                }
            }).start();
        }
    }
}
