package com.luck.xinyu.tool;

import android.content.Context;
import android.widget.Toast;

/**
 * Short ad status messages. A null Context (a fragment already detached) shows nothing.
 */
public class TToast {

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, duration).show();
    }
}
