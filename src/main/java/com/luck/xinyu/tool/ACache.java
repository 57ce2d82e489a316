/*
 * Stores strings on disk, one file per key, and reads them back, dropping entries whose expiry has
 * passed. get hands out one shared instance per cache directory path. Reads, removes and writes
 * all lock that instance, so calls from different threads run one at a time. Both put methods go
 * through write, which puts the expiry line in front of the value; getAsString splits at the first
 * newline and parses that line back.
 */
package com.luck.xinyu.tool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-app disk cache of strings, kept under getCacheDir()/ACache so it outlives a restart.
 * Each key is one file named by the MD5 of the key. The first line of a file is the expiry time in
 * epoch milliseconds (0 = never), the rest is the value.
 */
public class ACache {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Keyed by absolute directory path, so every context of the same app gets the same instance;
     * guarded by the class lock taken in get.
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static synchronized ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        String path = dir.getAbsolutePath();
        ACache cache = instances.get(path);
        if (cache == null) {
            cache = new ACache(dir);
            instances.put(path, cache);
        }
        return cache;
    }

    public void put(String key, String value) {
        write(key, value, 0L);
    }

    public void put(String key, String value, int saveTimeSeconds) {
        // Expiry is absolute: put("k", "v", 60) at time T stores T + 60000. Multiplying by 1000L
        // widens to long, so a large seconds value does not overflow int.
        write(key, value, System.currentTimeMillis() + saveTimeSeconds * 1000L);
    }

    /** The value, or null when the key is absent or expired. */
    public synchronized String getAsString(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        String data;
        try {
            data = new String(readAll(file), UTF8);
        } catch (IOException e) {
            return null;
        }
        // A file with no newline has no readable expiry and is reported as absent rather than
        // returned whole.
        int nl = data.indexOf('\n');
        if (nl < 0) {
            return null;
        }
        long expires;
        try {
            expires = Long.parseLong(data.substring(0, nl));
        } catch (NumberFormatException e) {
            return null;
        }
        // 0 means no expiry. Otherwise a stale file is deleted here, so later reads skip the
        // parse.
        if (expires != 0L && System.currentTimeMillis() > expires) {
            file.delete();
            return null;
        }
        // Only the first newline splits the data, so values may themselves contain newlines.
        return data.substring(nl + 1);
    }

    public synchronized void remove(String key) {
        fileFor(key).delete();
    }

    private synchronized void write(String key, String value, long expires) {
        // A null value deletes the key instead of storing it. The nested remove takes the same
        // instance lock, which Java allows because write already holds it.
        if (value == null) {
            remove(key);
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates the file, so a rewrite replaces both the expiry and the
            // value.
            out = new FileOutputStream(fileFor(key));
            out.write((expires + "\n" + value).getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File fileFor(String key) {
        return new File(dir, md5(key));
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The 16-byte MD5 digest becomes 32 lowercase hex characters through AESHelper.bytesToHex.
     * This gives a valid file name for any key text.
     */
    private static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
            return AESHelper.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
