/*
 * Shows a calendar card or poster image read from aiXinYu/card.jpg on external storage, and lets
 * the user save a copy or share it. Saving writes a timestamped JPEG into the same directory and
 * broadcasts a media scan so the gallery picks it up. Sharing opens the OnekeyShare picker. A
 * completed share and every save attempt each post the "type" extra to a statistics endpoint. When
 * the activity is destroyed, the card.jpg file is deleted.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CardActivity extends Activity {

	String type;
	/**
	 * Path of card.jpg, used as the preview source, as the share image and as the file removed in
	 * onDestroy.
	 */
	String tmpFilePath;
	protected static final String kSendXinyuShareIncUrl = "http://share-stats.example/yulu/tongji/xinyuShareTongji.php";

	/**
	 * Decoded once in init; saving compresses this bitmap again rather than copying the file.
	 */
	Bitmap newBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card);
		init();

	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only card.jpg is removed; copies written by savePic use their own names and are kept.
		File file = new File(tmpFilePath);
		file.delete();
		LogUtil.d("tmpFile delete");
	}



	public void init(){
		Button backButton = (Button) findViewById(R.id.buttonAccountBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				finish();
			}
		});

		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras with a "type" string; "card" and "poster" choose
		// the title, and any other value leaves the layout's own title.
		type = bundle.getString("type");

		TextView textView = (TextView) findViewById(R.id.card_title);
		if (type.equalsIgnoreCase("card")) {
			textView.setText("心语日历");
		}
		
		if (type.equalsIgnoreCase("poster")) {
			textView.setText("心语海报");
		}

		
		File newfile = new File(Environment.getExternalStorageDirectory(),"aiXinYu");
		tmpFilePath = newfile.getPath()+"/card.jpg";
		
		newBitmap = BitmapFactory.decodeFile(tmpFilePath);

		ImageView iView = (ImageView) findViewById(R.id.yulan_pic);
		iView.setImageBitmap(newBitmap);
		OnButtonClickListener listener = new OnButtonClickListener();
		Button save_pic = (Button) findViewById(R.id.save_pic);
		save_pic.setTag("save_pic");
		save_pic.setOnClickListener(listener);

		Button share_pic = (Button) findViewById(R.id.share_pic);
		share_pic.setTag("share_pic");
		share_pic.setOnClickListener(listener);
		
	}

	protected class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {

				// The tags set in init are the same string literals compared here, which is how a
				// click is routed to save or share.
				if (v.getTag() == "save_pic") {
					// The counter is posted before the save is tried, so it counts failed saves
					// too.
					xinyuShareNumInc(type);
					savePic();
				}
                if (v.getTag() == "share_pic") {
					showShare(true,null,false);
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private void savePic(){
		// Current time in milliseconds keeps each saved copy's name distinct.
		String fileName = System.currentTimeMillis() + ".jpg";// 获取时间

		File newfile = new File(Environment.getExternalStorageDirectory(),
				"aiXinYu");
		if (!newfile.exists()) {
			newfile.mkdir();// 如果不存在则创建此目录
		}
		// This local shadows the field, so the scan broadcast below names the new copy while the
		// field still points at card.jpg.
		String tmpFilePath = newfile.getPath() + "/" + fileName;
		LogUtil.d("tmpFilePath "+tmpFilePath);

		File picFile = new File(newfile, fileName);
		// try-with-resources closes the stream on both the success and the failure paths; JPEG
		// quality 100 keeps full quality.
		try (FileOutputStream fos = new FileOutputStream(picFile)) {
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(CardActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {

			e.printStackTrace();
			Toast.makeText(CardActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
			// Returning here skips the media scan and the success message.
			return;
		}

		// 通知图库更新

		Intent scannerIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
				+ tmpFilePath));
		sendBroadcast(scannerIntent);		
		Toast.makeText(CardActivity.this, "保存成功!"+ "请在相册的"+"aiXinYu"+"目录下查看!", Toast.LENGTH_SHORT).show();
	}

       /**
        * Returns the file path stored in the DATA column only when the query yields exactly one
        * row. It returns null for a null uri or any other row count, throws when the resolver
        * returns no cursor, and always closes the cursor.
        */
       private static String getFilePathByContentResolver(Context context, Uri uri) {
               if (null == uri) {
                       return null;
               }
               Cursor c = context.getContentResolver().query(uri, null, null, null, null);
               String filePath  = null;
               if (null == c) {
                       throw new IllegalArgumentException("Query on " + uri + " returns null result.");
               }
               try {
                       if ((c.getCount() != 1) || !c.moveToFirst()) {
                       } else {
                               filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                       }
               } finally {
                       c.close();
               }
               return filePath;
       }

	/**
	 * Called with silent true and no platform, so the picker is shown. Two platforms are hidden
	 * from it, and results arrive in OneKeyShareCallback.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(tmpFilePath);  //图片路径

		oks.setSilent(silent);
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);

		oks.setCallback(new OneKeyShareCallback());
		
		oks.show(CardActivity.this);
	}
	
	
	
	
	
	public class OneKeyShareCallback implements PlatformActionListener {

		

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			
			// Only a completed share is counted; errors and cancellations just show a message.
			xinyuShareNumInc(type);

			Toast.makeText(CardActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void onError(Platform plat, int action, Throwable throwable) {
			Toast.makeText(CardActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void onCancel(Platform plat, int action) {
			Toast.makeText(CardActivity.this, "分享已取消", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	/**
	 * Asynchronous fire-and-forget POST with a form field "type"; every callback only logs, so a
	 * network failure never reaches the user.
	 */
	protected void xinyuShareNumInc(String shareType) {
		RequestParams params = new RequestParams(kSendXinyuShareIncUrl);
		params.addBodyParameter("type", shareType);
		
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				LogUtil.d("share_num inc web onSuccess");
				LogUtil.d("share_num inc result " + result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("share_num inc web onFailure");
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				LogUtil.d("share_num inc web onCancelled");
			}

			@Override
			public void onFinished() {
				LogUtil.d("share_num inc web onFinished");
			}
		});

	}

	
	
}
