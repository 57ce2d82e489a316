package com.luck.xinyu;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Downloads the new version's APK named by the "update_down_url" extra into external storage,
 * then hands it to the package installer and stops itself.
 */
public class UpdateService extends Service {

    protected static final String kSaveDirName = "aiXinYu";
    protected static final String kSaveFileName = "xinyu_update.apk";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String downUrl = intent == null ? null : intent.getStringExtra("update_down_url");
        if (downUrl == null || downUrl.length() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        File saveFile = new File(new File(Environment.getExternalStorageDirectory(), kSaveDirName), kSaveFileName);
        saveFile.getParentFile().mkdirs();
        LogUtil.d("update down " + downUrl + " to " + saveFile.getPath());

        RequestParams rp = new RequestParams(downUrl);
        rp.setSaveFilePath(saveFile.getPath());
        // A fresh download each time, always under the same name.
        rp.setAutoResume(false);
        rp.setAutoRename(false);

        x.http().get(rp, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                LogUtil.d("update downloaded " + result.getPath());
                Intent install = new Intent(Intent.ACTION_VIEW);
                // From Android 7 a file:// link may not leave the app: the installer reads it through FileProvider.
                Uri apk = Build.VERSION.SDK_INT >= 24
                        ? FileProvider.getUriForFile(UpdateService.this, getPackageName() + ".fileprovider", result)
                        : Uri.fromFile(result);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                // Started from a service, so the installer needs a task of its own.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("update down onError " + ex);
                Toast.makeText(UpdateService.this, "新版本下载失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }
}
