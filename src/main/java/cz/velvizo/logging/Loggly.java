/*
 * Each log call writes to the platform log immediately and also appends a one-line entry to a
 * shared list under the class lock. forceUpload empties that list into a batch and posts it on a
 * new thread. If the post fails, it puts the batch back at the front. Until init sets an address,
 * entries only accumulate.
 */
package cz.velvizo.logging;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote log: every entry goes to android.util.Log and is kept, tagged with the sticky values,
 * until forceUpload posts the kept entries, one a line, to the log collector given to init.
 */
public class Loggly {

    /**
     * While null, forceUpload returns at once and entries keep accumulating.
     */
    private static String sUrl;
    /**
     * Insertion order fixes the order of keys in the text appended to each entry; putting an
     * existing key replaces its value but keeps its place.
     */
    private static final Map<String, String> sSticky = new LinkedHashMap<>();
    /**
     * Pending entries, oldest first, guarded by the class lock.
     */
    private static final List<String> sEntries = new ArrayList<>();

    public static synchronized void init(String aUrl) {
        sUrl = aUrl;
    }

    public static synchronized void setStickyInfo(String aKey, String aValue) {
        sSticky.put(aKey, aValue);
    }

    public static void i(String aCategory, String aMessage) {
        Log.i(aCategory, String.valueOf(aMessage));
        keep("INFO", aCategory, aMessage);
    }

    public static void w(String aCategory, String aMessage) {
        Log.w(aCategory, String.valueOf(aMessage));
        keep("WARN", aCategory, aMessage);
    }

    public static void e(String aCategory, String aMessage) {
        Log.e(aCategory, String.valueOf(aMessage));
        keep("ERROR", aCategory, aMessage);
    }

    public static void e(String aCategory, String aMessage, Throwable aThrowable) {
        Log.e(aCategory, String.valueOf(aMessage), aThrowable);
        // Newlines in the stack trace become spaces, so the whole trace stays on one line of the
        // uploaded body.
        keep("ERROR", aCategory, aMessage + " " + Log.getStackTraceString(aThrowable).replace('\n', ' '));
    }

    /**
     * An exception-level entry without a Throwable, such as a failed server call.
     */
    public static void ex(String aCategory, String aMessage) {
        Log.e(aCategory, String.valueOf(aMessage));
        keep("EXCEPTION", aCategory, aMessage);
    }

    private static synchronized void keep(String aLevel, String aCategory, String aMessage) {
        // With sticky values {user=42}, keep("WARN", "Net", "a\nb") stores "WARN Net: a b
        // {user=42}". The map text is taken now, so later setStickyInfo calls do not change
        // earlier entries.
        sEntries.add(aLevel + " " + aCategory + ": " + String.valueOf(aMessage).replace('\n', ' ') + " " + sSticky);
    }

    /**
     * Posts the kept entries now, off the calling thread; they stay kept if the upload fails.
     */
    public static void forceUpload() {
        final String lUrl;
        final List<String> lEntries;
        synchronized (Loggly.class) {
            if (sUrl == null || sEntries.isEmpty()) {
                return;
            }
            lUrl = sUrl;
            // Copying and clearing inside the lock means entries logged during the upload wait for
            // the next call rather than being lost or sent twice.
            lEntries = new ArrayList<>(sEntries);
            sEntries.clear();
        }
        new Thread(() -> {
            try {
                HttpURLConnection lConn = (HttpURLConnection) new URL(lUrl).openConnection();
                lConn.setRequestMethod("POST");
                lConn.setDoOutput(true);
                lConn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream lOut = lConn.getOutputStream()) {
                    lOut.write(String.join("\n", lEntries).getBytes("UTF-8"));
                }
                // Any status other than 200 is thrown so that the catch below restores the batch.
                if (lConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + lConn.getResponseCode());
                }
                lConn.disconnect();
            } catch (Exception e) {
                Log.w("Loggly", "upload failed", e);
                synchronized (Loggly.class) {
                    // Index 0 puts the batch ahead of entries logged meanwhile, so the next upload
                    // keeps the original order.
                    sEntries.addAll(0, lEntries);
                }
            }
        }, "Loggly upload").start();
    }
}
