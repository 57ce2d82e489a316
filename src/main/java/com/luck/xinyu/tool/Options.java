package com.luck.xinyu.tool;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.luck.xinyu.BuildConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.xutils.DbManager;

import java.util.HashMap;

/** App-wide settings and shared state. */
public class Options {

    /** "login" right after a login, "logout" after a logout; the diary calendar reads and clears it. */
    public static String diaryLoginStatus = "logout";

    /** The support FragmentManager of the home tabs, for the share dialog of the home list. */
    public static FragmentManager global_fragment_mangaer;
    /** The support FragmentManager of the favourites screen, for its share dialog. */
    public static FragmentManager global_favo_fragment_mangaer;
    /** The diary list tab, which receives the result of the diary detail screen. */
    public static Fragment global_diary_list_fragment;
    /** The diary calendar tab, which receives the results of the diary screens. */
    public static Fragment global_diary_cal_fragment;
    /** Months ("yyyy-M") whose diary moods the open diary calendar already fetched; cleared when its view goes. */
    public static HashMap<String, String> calYmGetCache = new HashMap<>();

    private static DisplayImageOptions listOptions;
    private static final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("xinyu.db")
            .setDbVersion(1);

    public static String getAppUserAgent() {
        return "xinyu/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** List pictures: cached in memory and on disk, shown as a plain BitmapDrawable. */
    public static synchronized DisplayImageOptions getListOptions() {
        if (listOptions == null) {
            listOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return listOptions;
    }

    /** The app's database (favourites, bookmarks, comment likes and reports). */
    public static DbManager.DaoConfig getDbOptions() {
        return daoConfig;
    }
}
