/*
 * Every call reads or writes one private preferences file afresh, so the calls can come in any
 * order. Before any call, the defaults (not stopped, time 0, empty set) keep the prompt hidden
 * until three distinct chats are saved.
 */
package cz.velvizo.whatsnew.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import cz.velvizo.whatsnew.QeReviewDialog;

/**
 * Rules for the review prompt, kept in SharedPreferences: it is shown once enough different
 * chats were started, not before the remind-later time and never after the user stopped it;
 * force shows it at once.
 */
public class QeReviewHelper {

    private static final String PREFS = "QeReviewHelper";
    private static final String INITIATED_CHATS = "InitiatedChats";
    private static final String STOP_SHOWING = "StopShowing";
    private static final String REMIND_LATER_TIME = "RemindLaterTime";
    public static final int MIN_INITIATED_CHATS = 3;

    private static SharedPreferences prefs(Context aContext) {
        return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void showUserReviewDialog(Context aContext, boolean aForce) {
        SharedPreferences lPrefs = prefs(aContext);
        // Saving ids a, b, a gives a set of size 2, so the prompt waits for a third distinct id.
        if (aForce || (!lPrefs.getBoolean(STOP_SHOWING, false)
                && System.currentTimeMillis() >= lPrefs.getLong(REMIND_LATER_TIME, 0)
                && lPrefs.getStringSet(INITIATED_CHATS, new HashSet<>()).size() >= MIN_INITIATED_CHATS)) {
            new QeReviewDialog(aContext).show();
        }
    }

    public static void saveInitiatedChats(Context aContext, String aContactId) {
        // The set returned by getStringSet must not be modified, so the ids are copied into a new
        // set before adding. A repeated id leaves the size unchanged.
        Set<String> lChats = new HashSet<>(prefs(aContext).getStringSet(INITIATED_CHATS, new HashSet<>()));
        lChats.add(aContactId);
        prefs(aContext).edit().putStringSet(INITIATED_CHATS, lChats).apply();
    }

    public static void stopShowingReview(Context aContext) {
        prefs(aContext).edit().putBoolean(STOP_SHOWING, true).apply();
    }

    public static void saveRemindLaterTime(Context aContext, long aSeconds) {
        // Seconds become an absolute time in milliseconds; 86400 means one day from now.
        prefs(aContext).edit().putLong(REMIND_LATER_TIME, System.currentTimeMillis() + aSeconds * 1000).apply();
    }
}
