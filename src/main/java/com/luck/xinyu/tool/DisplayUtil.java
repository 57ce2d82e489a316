/*
 * Static helpers with no state of their own. The notice counts live in the notice_num preferences
 * file, written as a pair and read back as JSON.
 */
package com.luck.xinyu.tool;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DisplayUtil {

    private static final String NOTICE_PREFS = "notice_num";

    public static int dipToPix(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 is 4.5, plus 0.5
        // gives 5.
        return (int) (dp * density + 0.5f);
    }

    /** Length where each non-ASCII (e.g. Chinese) character counts two. */
    public static int getTextLength(String text) {
        int len = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 chars, so "ab中" gives 1 + 1 + 2 = 4.
            len += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return len;
    }

    /** Keeps the unread like and comment counts. */
    public static void setNoticeNum(int zanNum, int commNum, Context context) {
        // apply writes to disk in the background, but reads through the same preferences see the
        // new values at once.
        context.getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("zan_num", zanNum)
                .putInt("comm_num", commNum)
                .apply();
    }

    /** {"zan_num": int, "comm_num": int}, both 0 before any setNoticeNum. */
    public static JSONObject getNoticeNum(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE);
        Map<String, Integer> nums = new HashMap<>();
        nums.put("zan_num", sp.getInt("zan_num", 0));
        nums.put("comm_num", sp.getInt("comm_num", 0));
        // Built from a map that always holds both keys, so the JSON has both.
        return new JSONObject(nums);
    }
}
