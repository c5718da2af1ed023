/*
 * Refreshes a local copy of the more-games content. The thread opens the configured URL, streams
 * the response body straight through the zip reader, and writes each entry under the cache
 * directory. It logs a summary only when debug logs are enabled, logs an I/O failure instead of
 * throwing it, and always closes the connection.
 */
package com.hg.framework.moregames;

import com.hg.framework.FrameworkWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the more games zip in its own thread and unpacks it into the cache directory, where
 * MoreGamesBackendRichMoreGames looks for index.html.
 */
public class MoreGamesCacheUpdater extends Thread {

    private final String mModuleIdentifier;

    private final boolean mEnableDebugLogs;

    private final String mUrl;

    private final File mCacheDir;

    public MoreGamesCacheUpdater(String moduleIdentifier, boolean enableDebugLogs, String url, File cacheDir) {
        this.mModuleIdentifier = moduleIdentifier;
        this.mEnableDebugLogs = enableDebugLogs;
        this.mUrl = url;
        this.mCacheDir = cacheDir;
    }

    /**
     * Runs on this thread only when start() is called. Only IOException is caught here, so any
     * other runtime failure ends the thread uncaught.
     */
    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // The connection gets 15 s to connect, and each read gets 10 s before it throws, which
            // lands in the catch below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            unzip(conn.getInputStream());

            if (mEnableDebugLogs) {

                StringBuffer message = new StringBuffer();
                message.append("MoreGamesCacheUpdater(").append(mModuleIdentifier).append("): run()\n");
                message.append("    URL: ").append(mUrl).append("\n");
                message.append("    Unpacked into: ").append(mCacheDir.getPath()).append("\n");
                message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

                FrameworkWrapper.logDebug(message.toString());
            }
        } catch (IOException e) {
            FrameworkWrapper.logError("MoreGamesCacheUpdater(" + mModuleIdentifier + "): failed to update the cache from " + mUrl + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads entries in archive order until getNextEntry returns null, and closes the zip stream in
     * every case. Closing the zip stream also closes the connection's input stream that it wraps.
     */
    private void unzip(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buf = new byte[1024 * 4];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved relative to the cache directory, so the archive's
                // folder layout is rebuilt there.
                File file = new File(mCacheDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries may come before their folder entries, so the parent folders are created
                // for each file.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file, false);
                try {
                    int len;
                    // The zip stream reports -1 at the end of the current entry, not the whole
                    // archive, so this loop copies exactly one file in 4 KiB chunks.
                    while ((len = zip.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
