/*
 * Main screen activity that hosts a three-page, tab-driven pager and starts several background
 * checks when it is created. onCreate reads the channel from the manifest and opens the shared
 * ACache. It then fires async HTTP requests for online config, app update, a promoted app and
 * notices, and on API 23+ schedules a permission check. Update and promo responses are stored in
 * fields and shown as dialogs after a delay; ACache entries record dismissals so those dialogs
 * stay hidden for a while. Every runtime-permission result comes back through
 * onRequestPermissionsResult and is dispatched by request code.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DisplayUtil;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.view.MainContainerView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.shizhefei.view.viewpager.SViewPager;
import com.umeng.analytics.MobclickAgent;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Fields are shared between async callbacks, dialog listeners and the permission result handler,
 * which all run back on the activity; several are public so that other classes can read them.
 */
public class TabMainActivity extends FragmentActivity {

	/**
	 * 主界面由ViewPager和底部Tab组成：首页、发现、我的
	 */
	private IndicatorViewPager indicatorViewPager;
	/**
	 * Bottom tab bar; IndicatorViewPager links it with the pager so that tapping a tab switches
	 * the page.
	 */
	private FixedIndicatorView indicator;

	/**
	 * Only logs and defers to the superclass; no layout is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.d("TabMainActivity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
	}



	/**
	 * Filled from the UMENG_CHANNEL manifest meta-data and sent as the pt query parameter by
	 * checkUpdate and checkOtherApp; if the lookup throws it stays null, and string concatenation
	 * then sends the text "null".
	 */
	protected String channel = null;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always fall outside the 2-second window.
	 */
	private long exitTime = 0;

  	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		setTheme(android.R.style.Theme_Light_NoTitleBar);

		StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);

		setContentView(R.layout.activity_tabmain);

		// metaData can be null when the app declares no meta-data, so getString may throw; the
		// broad catch keeps startup going with channel left unset.
		try {
			if (channel == null) {
				channel = getPackageManager().getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA).metaData
						.getString("UMENG_CHANNEL");
			}
			LogUtil.d("menu umeng channel " + channel);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must be assigned before checkOnlineConfig, whose success callback writes into this
		// cache.
		mCacheTab = ACache.get(this);

		// All four checks are asynchronous, so the order here only sets the order in which
		// requests are sent, not the order of their callbacks.
		checkOnlineConfig();
		//默认开始就检查应用更新
		checkUpdate();
		//默认开始就检查是否有另外的app需要弹窗下载
		checkOtherApp();
		//是否有点赞或评论提醒
		checkNotice();

		// checkSelfPermission and requestPermissions exist only from API 23, so the startup
		// permission check is skipped on older systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		}

		initImageLoader(getApplicationContext());

		// Publishes the fragment manager and a fresh cache map through static fields for other
		// classes; each creation of this activity replaces the previous map.
		Options.global_fragment_mangaer = getSupportFragmentManager();
		Options.calYmGetCache = new HashMap<>();


		SViewPager viewPager = (SViewPager) findViewById(R.id.tabmain_viewPager);
		indicator = (FixedIndicatorView) findViewById(R.id.tabmain_indicator);
		// Selected tab text is red and unselected text dark gray, both at size 11.
		indicator.setOnTransitionListener(new OnTransitionTextListener().setColor(Color.parseColor("#EE4E54"), Color.parseColor("#262626")).setSize(11, 11));

		indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
		indicatorViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));

		// With swiping disabled, pages change only through tab taps; an offscreen limit of 4 is
		// above the three pages, so each fragment stays alive once it is created.
		viewPager.setCanScroll(false);
		viewPager.setOffscreenPageLimit(4);

	}

	//处理生命周期
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics session covers exactly the time in
		// the foreground.
		MobclickAgent.onResume(this);
	}



	@Override
	public void onPause() {
		super.onPause();
		// Stops any playing video when the screen leaves the foreground.
		JCVideoPlayer.releaseAllVideos();
		MobclickAgent.onPause(this);

	}

	public void onDestory() {
		super.onDestroy();
	}



	/**
	 * Three loader threads at lowered priority, a 2 * 1024 * 1024 = 2,097,152-byte memory cache,
	 * one size per image in memory, MD5-hashed disk file names capped at 100 files, and LIFO
	 * ordering so the newest requests load first.
	 */
	public void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

	}

    /**
     * Key-value cache used for online config values and read by other modules.
     */
    ACache mCacheTab;


	/**
	 * Back presses are always consumed (both down and up events return true), so the default back
	 * handling never runs; every other key goes to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// Only the first down event acts; repeats and the up event are swallowed without
			// effect.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				LogUtil.d("dispatchKeyEvent onKeyDown");
				//两次返回间隔超过2秒时先处理视频全屏返回，否则提示再按一次退出
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					if (JCVideoPlayer.backPress()) {
						return true;
					}
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					LogUtil.d("dispatchKeyEvent 退出代码 ");
					finish();

				}
			}
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}



	/////////////////////////////////////////////////////////
	// 应用更新
	/////////////////////////////////////////////////////////
	public String checkUpdate_result;
	public static final String kCheckUpdateUrl = "http://app-server.example/yulu/andriod30/checkUpdate.php";
	/**
	 * Sends channel and device brand; on success it keeps the raw response and shows the dialog 5
	 * seconds later, and only if the activity is not finishing by then.
	 */
	public void checkUpdate() {
		final String url = kCheckUpdateUrl + "?pt=" + channel + "&bd=" + Build.BRAND;
		LogUtil.d("checkUpdate url " + url);
		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(final String result) {
				LogUtil.d("checkUpdate onSuccess");
				checkUpdate_result = result;
				// new Handler() binds to the looper of the thread running this callback, which
				// then also runs the delayed dialog code.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) showUpdateDialog(checkUpdate_result);
					}
				}, 5000);
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {LogUtil.d("checkUpdate onFailure");}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	public String updateType;
	public String updateDownUrl;
	public String updateVersion;
	/**
	 * Expects JSON with type, url, version, status, title and msg; any missing key throws a
	 * JSONException that is swallowed, so no dialog appears. type, url and version are stored in
	 * fields before the status test because the button handlers read them later.
	 */
	public void showUpdateDialog(String kCheckUpdateResultType) {
		try {
			JSONObject jsonObject = new JSONObject(kCheckUpdateResultType);
			updateType = jsonObject.getString("type");
			updateDownUrl = jsonObject.getString("url");
			updateVersion = jsonObject.getString("version");

			String status = jsonObject.getString("status");
			// The suppression key includes the version, so a newer version prompts again even if
			// an older one was dismissed.
			String clickCancel = ACache.get(TabMainActivity.this).getAsString("click_update_" + updateVersion);
			Boolean kHasClickUpdate = (clickCancel != null && clickCancel.equals("yes")) ? true : false;
			if (status.equals("yes") && !kHasClickUpdate) {
				// Not cancelable, so the dialog closes only through one of its two buttons.
				new AlertDialog.Builder(TabMainActivity.this).setCancelable(false)
						.setTitle(jsonObject.getString("title"))
						.setMessage(jsonObject.getString("msg"))
						.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateNewVersion();
							}
						})
						.setNegativeButton("以后再说",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelOrClickUpdateApp();
							}
						}).show();
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Reads updateType and updateDownUrl set by showUpdateDialog; a type other than "app" or
	 * "browser" does nothing.
	 */
	public void updateNewVersion() {
		if (updateType.equalsIgnoreCase("app")) {
			//版本不支持运行时权限，或者已经获取存储权限时 直接进入下载
			if (Build.VERSION.SDK_INT < 23||checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				downloadNewVersion();
			}else{
				// We do not have this permission. Let's ask the user
				final String[] PERMISSIONS = new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// Code 1000 comes back to onRequestPermissionsResult, which calls
				// downloadNewVersion when the first result is granted.
				requestPermissions(PERMISSIONS, 1000);
			}
		}
		if (updateType.equalsIgnoreCase("browser")) {
			cancelOrClickUpdateApp();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(updateDownUrl);
			intent.setData(content_url);
			startActivity(intent);
		}
	}


	/**
	 * Records the click first, then passes the URL to UpdateService in the "update_down_url"
	 * extra.
	 */
	public void downloadNewVersion() {
		cancelOrClickUpdateApp();
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("update_down_url", updateDownUrl);
		startService(intent);
	}


	/**
	 * Stores "yes" under the version key with a 24 * 3600 = 86400-second lifetime;
	 * showUpdateDialog treats the entry as a dismissal until it expires. Both dialog buttons end
	 * up here, directly or through the download paths.
	 */
	public void cancelOrClickUpdateApp() {
		//同一版本1天内不再弹窗
		ACache.get(this).put("click_update_" + updateVersion, "yes", 24*3600);
	}



	/**
	 * 底部“我的”tab，用于显示提醒红点
	 */
	public BGABadgeTextView tabMyTextview;
	/////////////////////////////////////////////////////////
	// 系统通知 tab我的红点
	/////////////////////////////////////////////////////////
	public static final String kCheckNoticeUrl = "http://app-server.example/yulu/andriod20/notice/checkNotice.php?uid=";

	/**
	 * Skips the request when no user_uuid is stored; a "no" reply means nothing new. Otherwise it
	 * reads like and comment counts, stores them through DisplayUtil and puts a dot on the third
	 * tab, which relies on tabMyTextview having been set by the adapter in onCreate.
	 */
	public void checkNotice() {

		String uuid = ACache.get(getApplicationContext()).getAsString("user_uuid");
		if (uuid == null) {
			return;
		}
		String url = kCheckNoticeUrl + uuid;

		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(final String result) {
				LogUtil.d("checkNotice onSuccess " + result);
				if (result.equalsIgnoreCase("no")) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					int zan_num = jsonObject.getInt("zan_num");
					int comm_num = jsonObject.getInt("comm_num");
					// Example: zan_num 0 and comm_num 2 give a sum of 2, so the dot is shown; 0
					// and 0 leave any existing badge as it was.
					if (zan_num + comm_num > 0) {
						DisplayUtil.setNoticeNum(zan_num, comm_num, getApplicationContext());
						tabMyTextview.showCirclePointBadge();
					}

				} catch (JSONException e) {

				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {LogUtil.d("checkNotice onFailure");}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	/**
	 * Clears the dot that checkNotice shows.
	 */
	public void hideBadge(){
		tabMyTextview.hiddenBadge();
	}


	/**
	 * 在线参数，逐项写入ACache供其他模块读取
	 */
	public static final String kCheckOnlineConfigUrl = "http://app-server.example/yulu/andriod30/checkOnlineConfig.php";

	/**
	 * Copies each top-level key of the reply into mCacheTab with no expiry, using getString, which
	 * turns non-string values into text; existing entries with the same key are overwritten. A
	 * parse error part-way through keeps the keys already written.
	 */
	public void checkOnlineConfig() {

		RequestParams params = new RequestParams("http://app-server.example/yulu/andriod30/checkOnlineConfig.php");
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(final String result) {
				LogUtil.d("checkOnlineConfig onSuccess " + result);
				if (result.equalsIgnoreCase("no")) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					Iterator<?> it = jsonObject.keys();
					while (it.hasNext()) {
						// 获得key
						String key = it.next().toString();
						String data = jsonObject.getString(key);

						LogUtil.d("checkOnlineConfig onSuccess key " + key + " data " + data);
						mCacheTab.put(key, data);

					}

				} catch (JSONException e) {

				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {LogUtil.d("checkNotice onFailure");}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}

	/**
	 * tabNames and tabIcons are indexed by the same position and getCount uses only
	 * tabNames.length, so both arrays must stay the same length.
	 */
	private class MyAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

		private String[] tabNames = {"首页", "发现", "我的"};
		private int[] tabIcons = {R.drawable.maintab_1_selector, R.drawable.maintab_2_selector, R.drawable.maintab_4_selector};
		private LayoutInflater inflater;

		public MyAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			Context appContext = TabMainActivity.this.getApplicationContext();
			inflater = LayoutInflater.from(appContext);
		}

		@Override
		public int getCount() {
			return tabNames.length;
		}

		/**
		 * Reuses convertView when given; the tab layout's root must be a BGABadgeTextView for the
		 * cast. The icon is set above the text.
		 */
		@Override
		public View getViewForTab(int position, View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tab_main, container, false);
			}
			BGABadgeTextView textView = (BGABadgeTextView) convertView;
			textView.setText(tabNames[position]);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[position], 0, 0);
			// The third tab's view is kept so that checkNotice and hideBadge can reach its badge.
			if (position == 2) {
				tabMyTextview = textView;
			}
			return textView;
		}

		@Override
		public Fragment getFragmentForPage(int position) {
			Fragment fragment = null;
			if (position == 0) {
				fragment = new MainScrollFragment();
			} else if (position == 1) {
				fragment = new FindFragment();
			} else if (position == 2) {
				fragment = new MoreFragment();
				((MoreFragment)fragment).tabMainThis = TabMainActivity.this;
			}
			return fragment;

		}
	}

	/**
	 * Same flow as checkUpdate, but with a 3-second delay instead of 5 before showing its dialog.
	 */
	public void checkOtherApp() {
		//检验是否有其他app需要弹窗
		final String url = kCheckOtherAppUrl + "?pt=" + channel + "&bd=" + Build.BRAND;
		LogUtil.d("checkOtherApp url " + url);
		RequestParams params = new RequestParams(url);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(final String result) {
				LogUtil.d("checkOtherApp onSuccess");
				checkOtherApp_result = result;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) showDownloadAppDialog(checkOtherApp_result);
					}
				}, 3000);
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {LogUtil.d("checkOtherApp onFailure");}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});

	}

	public String checkOtherApp_result;
	public String otherAppId;
	public String otherAppDownUrl;
	public static final String kCheckOtherAppUrl = "http://app-server.example/yulu/andriod30/checkOtherApp.php";
	/**
	 * Expects url, id, status, title, msg, btn_cancel, btn_confirm and icon_url; a missing key
	 * aborts silently. Suppression is keyed by the app id rather than by a version.
	 */
	public void showDownloadAppDialog(String kCheckOtherAppResult) {
		try {
			JSONObject jsonObject = new JSONObject(kCheckOtherAppResult);
			otherAppDownUrl = jsonObject.getString("url");
			otherAppId = jsonObject.getString("id");

			String status = jsonObject.getString("status");
			String clickCancel = ACache.get(this).getAsString("click_app_" + otherAppId);
			Boolean kHasClickUpdate = (clickCancel != null && clickCancel.equals("yes")) ? true : false;
			//点击过取消或下载后不再弹
			if (status.equals("yes") && !kHasClickUpdate) {
				new SweetAlertDialog(TabMainActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
						.setTitleText(jsonObject.getString("title"))
						.setContentText(jsonObject.getString("msg"))
						.setCancelText(jsonObject.getString("btn_cancel"))
						.setConfirmText(jsonObject.getString("btn_confirm"))
						.setCustomImageUrl(jsonObject.getString("icon_url"))
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								LogUtil.d("dialog cancel click");
								sDialog.dismiss();
								// Both buttons record the click, so one app id is offered at most
								// once until the entry expires.
								cancelOrClickOtherApp();
							}
						})
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								LogUtil.d("go download app: " + otherAppDownUrl);
								sDialog.dismiss();
								cancelOrClickOtherApp();
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(otherAppDownUrl);
								intent.setData(content_url);
								// Opens the download URL with whatever app handles ACTION_VIEW for
								// it.
								startActivity(intent);
							}
						})
						.show();
			}
		} catch (JSONException e) {
		}
	}

	public void cancelOrClickOtherApp() {
		// 10 * 365 * 24 * 3600 = 315,360,000 seconds, about ten years, which still fits in an int.
		ACache.get(this).put("click_app_" + otherAppId, "yes", 10*365*24*3600);
	}

	/**
	 * Filled by checkPermissionsDelay and read later by the confirm button in showPermissionsTip;
	 * each check replaces the list.
	 */
	List<String> lackedPermission;

	/**
	 * Waits 2 seconds after startup, then checks only if the activity is not finishing.
	 */
	public void checkPermissions() {
		//延迟检查并申请电话和存储权限
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) checkPermissionsDelay();
			}
		}, 2000);
	}

	/**
	 * Builds the list of missing permissions and a tag for the tip text; for example, both missing
	 * gives [WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE] and "write_storage_and_read_phone". Nothing
	 * happens when both are granted.
	 */
	public void checkPermissionsDelay() {


		lackedPermission = new ArrayList<>();
		String showDialogTips = "no";
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			showDialogTips = "write_storage";
		}
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
			if (showDialogTips.equalsIgnoreCase("no")) {
				showDialogTips = "read_phone";
			}else {
				showDialogTips = "write_storage_and_read_phone";
			}
		}

		//检查出哪些未赋于权限 就提示用户申请或前去开启
		if (lackedPermission.size() > 0) {
			// When the system says a rationale is due for either permission, an explanation dialog
			// comes first; otherwise the request goes out directly under code 1024.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionsTip(showDialogTips);
			}else {
				//首次直接申请；已被永久拒绝时，申请结果里再引导去设置中手动开启
				requestPermissions(lackedPermission.toArray(new String[lackedPermission.size()]), 1024);
			}
		}
	}

	/**
	 * Maps the tag to its explanation text; the dialog has only a confirm button, which requests
	 * the same list under code 1024.
	 */
	public void showPermissionsTip(String showDialogTips) {
		if (showDialogTips.equalsIgnoreCase("no")) {
			return;
		}
		String alertMsg = "";
		if (showDialogTips.equalsIgnoreCase("write_storage"))
			alertMsg = "存储：浏览图片和视频缓存需要本地读写，方便浏览并节约流量。";
		if (showDialogTips.equalsIgnoreCase("read_phone"))
			alertMsg = "电话：通过电话权限确认本机设备ID，以保证个性化推荐效果，提高账户安全系数。";
		if (showDialogTips.equalsIgnoreCase("write_storage_and_read_phone"))
			alertMsg = "存储：浏览图片视频缓存需要本地读写，方便浏览并节约流量。\n\n电话：通过电话权限确认本机设备ID，以保证个性化推荐效果，提高账户安全系数。";


		new SweetAlertDialog(TabMainActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setTitleText("开启权限能更好的提供内容")
				.setContentText(alertMsg)
				.setConfirmText("允 许")
				.setCustomImage(R.drawable.winking_face)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						String[] strPermissions = new String[lackedPermission.size()];
						lackedPermission.toArray(strPermissions);
						requestPermissions(strPermissions, 1024);
					}
				})
				.show();
	}

	/**
	 * Shown when a request is denied and the system no longer offers a rationale; the confirm
	 * button opens this app's details screen in system settings.
	 */
	public void showOpenPermissionsTip() {
		new SweetAlertDialog(TabMainActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setTitleText("开启权限能更好的提供内容")
				.setContentText("存储：浏览图片视频缓存需要本地读写，方便浏览并节约流量。\n\n电话：通过电话权限确认本机设备ID，以保证个性化推荐效果，提高账户安全系数。")
				.setCancelText("取消")
				.setConfirmText("去开启")
				.setCustomImage(R.drawable.face_blowing)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				})
				.show();
	}

	/**
	 * Any single denial returns false; an empty array counts as all granted.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Dispatches by request code: 1024 is the startup check, 100 saves a shared image, 1000
	 * resumes the update download, and 10 and 20 only show toasts.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode==1024){
			if (!hasAllPermissionsGranted(grantResults)) {
				boolean needOpenSettings = false;
				// After a denial, a false rationale for a requested permission leads to the
				// settings tip instead of asking again.
				for (String permstr:permissions){
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							permstr)) {
						needOpenSettings = true;
					}
				}
				if (needOpenSettings) {
					showOpenPermissionsTip();
					return;
				}
			}
		}


		//存储权限通过 就保存图片到相册
		if (requestCode == 100){
			// Only the first result is checked; the image URL is read from the cache key
			// share_img_url and saved through a new MainContainerView.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//保存图片
				String imageUrl = ACache.get(this).getAsString("share_img_url");
				new MainContainerView(this).saveImgToAlbum(imageUrl);

			}else{
				Toast.makeText(this, "需要同意存储权限才能保存图片哦~", Toast.LENGTH_SHORT).show();
			}
		}

		//存储权限开启就立刻下载新版本apk
		if (requestCode == 1000) {
			// A grant here continues the update that updateNewVersion paused for this permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				downloadNewVersion();
			}
		}

		//存储权限结果提示：心语日历
		if (requestCode == 10) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "现在可以制作[心语日历]了~",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "需要同意存储权限才能制作[心语日历]哦~",Toast.LENGTH_SHORT).show();
			}
		}
		//存储权限结果提示：心语海报
		if (requestCode == 20) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Toast.makeText(this, "现在可以制作[心语海报]了~",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "需要同意存储权限才能制作[心语海报]哦~",Toast.LENGTH_SHORT).show();
			}
		}
	}


}
