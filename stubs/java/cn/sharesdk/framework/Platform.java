// Stand-in for ShareSDK's Platform: sign-in always succeeds with a fixed user per device and platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private static final String PREFS = "sharesdk_device";
    private static final String KEY_DEVICE = "device_uuid";

    final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The account argument is ignored in this stub; the same derived user is reported.
     */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    public PlatformDb getDb() {
        String id = UUID.nameUUIDFromBytes((deviceId() + ":" + name).getBytes(Charset.forName("UTF-8")))
                .toString().replace("-", "").substring(0, 16);
        String gender = (Character.digit(id.charAt(15), 16) % 2 == 0) ? "m" : "f";
        return new PlatformDb(id, name + "_" + id.substring(0, 6), "http://img.example/pic/100x100/" + id + ".png", gender);
    }

    /**
     * Unlike ShareSDK, which hands off to the platform's own login and may report onError or
     * onCancel, this only ever calls onComplete with the derived user, posted to the main thread;
     * with no listener set it does nothing.
     */
    private void signIn(final int action) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        PlatformDb db = getDb();
        final HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", db.getUserId());
        res.put("nickname", db.getUserName());
        res.put("icon", db.getUserIcon());
        res.put("gender", db.getUserGender());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(Platform.this, action, res);
            }
        });
    }

    /** A UUID made once per install and kept, so each platform gives the same user every time. */
    private String deviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE, id).commit();
        }
        return id;
    }

    public static class ShareParams {

        private String text;
        private String title;
        private String imagePath;

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        @Override
        public String toString() {
            return "title=" + title + " text=" + text + " imagePath=" + imagePath;
        }
    }
}
