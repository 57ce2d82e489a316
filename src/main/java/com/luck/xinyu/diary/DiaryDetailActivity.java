/*
 * Shows one diary entry: it reads the id, mood, summary and a Unix-seconds day from the launching
 * intent, fills the date and mood views, shows the summary, then fetches the full text from the
 * server and swaps it in. The height of the text view before the summary is set serves as a
 * one-line baseline; the text is left-aligned when the full text is taller. Editing opens the post
 * screen for request 300, and an OK result refreshes every view and makes back return RESULT_OK
 * with the new fields. Deleting asks for confirmation, calls the server, drops that month's
 * calendar cache entry and returns RESULT_FIRST_USER. Sharing swaps a footer label, checks storage
 * permission, saves the diary layout as a JPEG and opens a share panel on that file.
 */
package com.luck.xinyu.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.wangchen.simplehud.SimpleHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DiaryDetailActivity extends Activity {
	// 获取日记内容
	protected static final String kGetDiaryDetailUrl = "http://diary.example/yulu/andriod20/diary/detail.php?id=";
	// 删除日记
	protected static final String kDelDiarylUrl = "http://diary.example/yulu/andriod20/diary/del.php?id=";

	/**
	 * Alias of this activity, used inside the anonymous callbacks for toasts, the HUD and the
	 * share panel.
	 */
	Context _context = DiaryDetailActivity.this;
	/**
	 * Set together with userPd in getDiaryConFormServer and reused by doDelDiary, so a delete
	 * sends whatever the cache held when the fetch started.
	 */
	String userUuid;
	String userPd;
	String diaryId;
	/**
	 * Seconds since the epoch, kept as a string; every conversion multiplies it by 1000 before
	 * building a Date.
	 */
	String diaryDay;
	String diaryMood;
	TextView diaryDateTxt;
	ImageView diaryIcon;
	TextView diaryIconTxt;
	ImageView diaryIconTxtBg;
	String diaryConShort;
	TextView diaryText;
	String diaryCon;
	/**
	 * Baseline height for "single line"; stays 0 until the runnable posted in init has run.
	 */
	int diaryConSingleHeight = 0;

	/**
	 * Becomes true only after an edit returns RESULT_OK, and decides which result goBackView
	 * sends.
	 */
	boolean alreadyEdit = false;

	// 短日期显示
	private SimpleDateFormat dateFormatShort = new SimpleDateFormat("yy/MM/dd",
			Locale.CHINESE);
	// 网络日记取出后,存入日历缓存时的日期
	private SimpleDateFormat dateFormatForCal = new SimpleDateFormat("yyyy-M",
			Locale.CHINESE);

	String diaryDateShort;

	/**
	 * Directory name under the external storage root that holds the shared image.
	 */
	String saveImgPathName = "aiXinYu";
	/**
	 * Written by saveBitmapToAlbumTmp and read by showShare, so the save must run before the share
	 * panel is built.
	 */
	String tmpFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉activity的标题和状态
		setTheme(android.R.style.Theme_Light_NoTitleBar);

		// 兼容性沉浸ui
		StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);

		// setTheme above runs before this inflation, so the layout is built with the no-title
		// theme.
		setContentView(R.layout.activity_diary_detail);
		init();
	}

	public void init() {
		// 上级activity传过来的数据
		Bundle data = getIntent().getExtras();
		// All four extras are required; a day string that is not a plain integer makes
		// Long.parseLong throw here.
		diaryId = data.getString("diaryId");
		diaryMood = data.getString("mood"); // awful bad normal good happy
		diaryConShort = data.getString("conShort");

		diaryDay = data.getString("day"); // 日期 单位是秒
		// For example, day "86400" becomes 86400000 ms, one day after the epoch.
		long auditTime = Long.parseLong(diaryDay) * 1000L;
		diaryDateShort = dateFormatShort.format(new Date(auditTime));

		// 返回列表
		ImageButton button_back = (ImageButton) findViewById(R.id.diary_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackView();
			}
		});
		// 编辑日记
		ImageButton button_edit = (ImageButton) findViewById(R.id.diary_edit);
		button_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goEditView();
			}
		});
		// 删除
		ImageButton button_del = (ImageButton) findViewById(R.id.diary_del);
		button_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goDelDiary();
			}
		});
		// 分享日记
		ImageButton button_share = (ImageButton) findViewById(R.id.diary_share);
		button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goShareDiary();
			}
		});

		diaryDateTxt = (TextView) findViewById(R.id.diaryDateTxt);
		diaryIcon = (ImageView) findViewById(R.id.diaryIcon);
		diaryIconTxt = (TextView) findViewById(R.id.diaryIconTxt);
		diaryIconTxtBg = (ImageView) findViewById(R.id.diaryIconTxtBg);
		diaryText = (TextView) findViewById(R.id.diaryText);
		diaryDateTxt.setText(diaryDateShort);
		setMoodView();

		// 先用摘要填充,待主线程的布局都设置完成了,再取数据[判断日记高度，是靠左还是居中]
		diaryText.post(new Runnable() {
			@Override
			public void run() {
				// Read before the summary is set, so the baseline is the height the layout gives
				// its initial text.
				diaryConSingleHeight = diaryText.getHeight();
				diaryText.setText(diaryConShort);
			}
		});

		// 从服务器上取数据
		getDiaryConFormServer();
	}

	/**
	 * Each of the five mood keys sets an icon, a label and a label background; a value matching
	 * none leaves the three views as they were.
	 */
	public void setMoodView() {
		if (diaryMood.equals("awful")) {
			diaryIcon.setImageResource(R.drawable.mood_awful);
			diaryIconTxt.setText("超烂");
			diaryIconTxtBg.setImageResource(R.drawable.mood_awful_textbg);
		}
		if (diaryMood.equals("bad")) {
			diaryIcon.setImageResource(R.drawable.mood_bad);
			diaryIconTxt.setText("不爽");
			diaryIconTxtBg.setImageResource(R.drawable.mood_bad_textbg);
		}
		if (diaryMood.equals("normal")) {
			diaryIcon.setImageResource(R.drawable.mood_normal);
			diaryIconTxt.setText("一般");
			diaryIconTxtBg.setImageResource(R.drawable.mood_normal_textbg);
		}
		if (diaryMood.equals("good")) {
			diaryIcon.setImageResource(R.drawable.mood_good);
			diaryIconTxt.setText("高兴");
			diaryIconTxtBg.setImageResource(R.drawable.mood_good_textbg);
		}
		if (diaryMood.equals("happy")) {
			diaryIcon.setImageResource(R.drawable.mood_happy);
			diaryIconTxt.setText("狂喜");
			diaryIconTxtBg.setImageResource(R.drawable.mood_happy_textbg);
		}
	}

	// 从服务器上取得数据
	public void getDiaryConFormServer() {
		// 取出自己的user_uuid/plat_uid
		ACache mCache = ACache.get(DiaryDetailActivity.this);
		userUuid = mCache.getAsString("user_uuid");
		userPd = mCache.getAsString("plat_uid");
		// The query carries the entry id plus the cached user id and platform id.
		String getDetailUrl = kGetDiaryDetailUrl + diaryId + "&uid=" + userUuid
				+ "&pd=" + userPd;
		LogUtil.d("getDetailUrl " + getDetailUrl);

		String ua = Options.getAppUserAgent();
		RequestParams params = new RequestParams(getDetailUrl);
		params.setHeader("User-Agent", ua);
		params.setConnectTimeout(5000);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d("getDiaryConFormServer web onSuccess " + result);
				// 未提取到数据
				if (result.equals("nodata")) {
					SimpleHUD.showErrorMessage(_context,
							"这篇日记可能已经删除，请在首页刷新后重试！");
					new Handler().postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 2000);
					return;
				}
				try {
					JSONObject jObj = new JSONObject(result);
					// A missing "con" key throws JSONException, which lands in the toast branch
					// while the summary stays on screen.
					diaryCon = jObj.getString("con");
					diaryText.setText(diaryCon);
					diaryText.post(new Runnable() { // 等界面按新内容布局后再取高度
						@Override
						public void run() {
							int conHeight = diaryText.getHeight();
							// 显示行数超过1行，改为靠左显示,方便排版
							if (conHeight > diaryConSingleHeight) {
								diaryText.setGravity(Gravity.LEFT);
							}
						}
					});
				} catch (JSONException e) {
					Toast.makeText(_context, "获取日记内容失败,请稍后再试!",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("web onFailure");
				Toast.makeText(_context, "网络连接失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	// 返回上级列表
	public void goBackView() {
		// After an edit the list gets the new fields under "con_short" and the other keys;
		// otherwise it gets RESULT_CANCELED with no data.
		if (alreadyEdit) {
			Intent intent = new Intent();
			intent.putExtra("id", diaryId);
			intent.putExtra("day", diaryDay);
			intent.putExtra("mood", diaryMood);
			intent.putExtra("con_short", diaryConShort);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
		}
		finish();
	}

	// 拦截返回按键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Both down and up of the back key are consumed, but only the first down (repeat count
			// 0) acts, so holding the key does not call goBackView again.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				goBackView();
			}
			return true; // 防止事件继续传递
		}
		return super.dispatchKeyEvent(event); // 其他事件继续传递
	}

	// 编辑日记
	public void goEditView() {
		Intent intent = new Intent(_context, DiaryPostActivity.class);
		Bundle data = new Bundle();
		data.putString("diaryId", diaryId);
		data.putString("mood", diaryMood); // awful bad normal good happy
		// This is null until the server fetch has succeeded, since only that path and an edit
		// result set diaryCon.
		data.putString("con", diaryCon);
		data.putString("day", diaryDay);
		intent.putExtras(data);
		// Request code 300 is the one handled in onActivityResult.
		startActivityForResult(intent, 300);
	}

	// 收到下级回传来的数据，更新显示
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("diary detail onActivityResult requestCode " + requestCode
				+ " resultCode " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 300: {
			// Replaces every shown field from the returned extras and checks alignment again;
			// unlike the fetch path, a height equal to the baseline resets CENTER, and a shorter
			// height leaves the gravity unchanged.
			if (resultCode == Activity.RESULT_OK) {
				alreadyEdit = true;
				diaryMood = data.getStringExtra("mood");
				diaryCon = data.getStringExtra("con");
				diaryConShort = data.getStringExtra("con_short");
				diaryDay = data.getStringExtra("day"); // 日期
				long auditTime = Long.parseLong(diaryDay) * 1000L;
				diaryDateShort = dateFormatShort.format(new Date(auditTime));
				diaryDateTxt.setText(diaryDateShort);
				setMoodView();
				diaryText.setText(diaryCon);
				diaryText.post(new Runnable() { // 主线程还没处理界面改变，得通过post的异步方式
					@Override
					public void run() {
						int conHeight = diaryText.getHeight();
						if (conHeight > diaryConSingleHeight) { // 多行，靠左显示
							diaryText.setGravity(Gravity.LEFT);
						}
						if (conHeight == diaryConSingleHeight) { // 居中显示
							diaryText.setGravity(Gravity.CENTER);
						}
					}
				});
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				LogUtil.d("diary detail onActivityResult RESULT_CANCELED");
			}
			break;
		}
		}
	}

	// 删除这篇日记
	public void goDelDiary() {
		// Not cancelable, so only the buttons close it; the null negative listener just dismisses.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage("确定删除这篇日记？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doDelDiary();
							}
						}).setNegativeButton("取消", null).show();
	}

	// 正式执行删除
	public void doDelDiary() {
		String delDiaryUrl = kDelDiarylUrl + diaryId + "&uid=" + userUuid
				+ "&pd=" + userPd;
		LogUtil.d("delDiaryUrl " + delDiaryUrl);

		String ua = Options.getAppUserAgent();
		RequestParams params = new RequestParams(delDiaryUrl);
		params.setHeader("User-Agent", ua);
		params.setConnectTimeout(5000);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d("del diary web onSuccess " + result);
				// Only the exact reply "yes" counts as a deletion; any other body shows the
				// failure toast.
				if (result.equals("yes")) {
					// 删除单条日历缓存
					// 转为服务器端的格式
					long auditTime = Long.parseLong(diaryDay) * 1000L;
					// The key has the "yyyy-M" form, with no leading zero on the month, e.g. March
					// gives the year followed by "-3", so only the cached month holding this entry
					// is dropped.
					String cacheYearMonth = dateFormatForCal.format(new Date(
							auditTime));
					// 单条的删除，使用网络日记
					Options.calYmGetCache.remove(cacheYearMonth);

					// 成功后返回上一页(列表)
					Intent intent = new Intent();
					intent.putExtra("id", diaryId);
					// RESULT_FIRST_USER lets the list tell a deletion, with its id, apart from the
					// OK and canceled results of goBackView.
					setResult(Activity.RESULT_FIRST_USER, intent);
					finish();
				} else {
					Toast.makeText(_context, "删除日记失败,请稍后再试!",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("web onFailure");
				Toast.makeText(_context, "网络连接失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	// 分享提示
	public void goShareDiary() {
		// 改变提示显示
		TextView diaryBottom = (TextView) findViewById(R.id.diaryBottom);
		// The footer swap happens before the capture so the image carries the app label;
		// goShareDiaryDelay or a permission denial swaps it back.
		diaryBottom.setVisibility(View.GONE);
		TextView fromAppText = (TextView) findViewById(R.id.fromAppText);
		fromAppText.setVisibility(View.VISIBLE);

		// 10ms 之后再截图日记
		new Handler().postDelayed(new Runnable() {
			public void run() {
				goShareDiaryDelayCheck();
			}
		}, 10);
	}

	// 延时10ms后，做6.0版本权限检测
	public void goShareDiaryDelayCheck() {
		// Storage permission is asked for at runtime only on API 23 and above; older versions go
		// straight to the capture.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int writePermissionCheck = ContextCompat.checkSelfPermission(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						60);
			} else {
				goShareDiaryDelay();
			}
		} else {
			goShareDiaryDelay();
		}
	}

	// 用户的回调
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 60) {
			// An empty result array counts as a denial, which restores the footer labels without
			// capturing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				goShareDiaryDelay();
			} else {
				findViewById(R.id.diaryBottom).setVisibility(View.VISIBLE);
				findViewById(R.id.fromAppText).setVisibility(View.GONE);
				Toast.makeText(this, "需要同意存储权限才能分享[日记图片]哦~",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 真正去截图日记
	public void goShareDiaryDelay() {
		// 截图日记 范围
		LinearLayout diaryView = (LinearLayout) findViewById(R.id.diaryView);
		// Captured before the labels are restored, so the image keeps the app label.
		Bitmap b = screenShot(diaryView);

		TextView diaryBottom = (TextView) findViewById(R.id.diaryBottom);
		diaryBottom.setVisibility(View.VISIBLE);
		TextView fromAppText = (TextView) findViewById(R.id.fromAppText);
		fromAppText.setVisibility(View.GONE);

		// 保存到sd卡上，方便分享
		saveBitmapToAlbumTmp(b);

		boolean silent = true;
		String firstPlatform = null;
		boolean dialogMode = false;
		showShare(silent, firstPlatform, dialogMode);
	}

	public Bitmap screenShot(View view) {
		// Sized to the view's current size at four bytes per pixel, e.g. 1080 by 1500 needs about
		// 6.5 MB; createBitmap throws if either side is 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	private void saveBitmapToAlbumTmp(Bitmap bitmap) {
		File appDir = new File(Environment.getExternalStorageDirectory(),
				saveImgPathName);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		// The name is fixed, so each share overwrites the previous image.
		String fileName = "diary.jpg";
		tmpFilePath = appDir.getPath() + "/" + fileName;
		LogUtil.d("tmpFilePath " + tmpFilePath);

		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting; JPEG keeps no alpha channel.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showShare(boolean silent, String platform,
			boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();

		// imagePath是图片的本地路径
		oks.setImagePath(tmpFilePath);

		oks.setSilent(silent);
		// With silent true and no platform the panel lists the platforms instead of sending
		// directly.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 隐藏特定的平台
		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);

		oks.setTheme(OnekeyShareTheme.CLASSIC);

		oks.show(_context);
	}

}
