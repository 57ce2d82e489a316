/*
 * Builds a settings-style screen whose rows each carry a string tag and share one click listener
 * that acts on that tag: clearing the image disk cache, sending feedback mail, opening the help or
 * favourites screens, sharing the app, rating it in the store, and syncing favourites. Syncing
 * shows a dialog offering a Weibo or QQ login. socialLogin authorizes through ShareSDK, and on
 * completion userRegOrLogin posts the profile to the server with xUtils. It then hands the JSON
 * reply to a MoreFragment that stores the login and uploads the local favourites. init() runs
 * after setContentView so the tagged rows exist.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.cola.loader.ColaProgress;
import com.lidroid.xutils.util.LogUtils;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.AESHelper;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.wangchen.simplehud.SimpleHUD;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MoreActivity extends Activity {
	
	/**
	 * Starts false for each new activity instance, so the guard in onCreate only skips setup when
	 * onCreate runs again on this same object.
	 */
	public boolean _isCreated = false;
	public final static String kShareFriendsUrl = "http://apps.example/down.php";
	/**
	 * Progress dialog for cache clearing, held in a field so the clean branch can dismiss it after
	 * deletion.
	 */
	ColaProgress showLoading;
	
	/**
	 * One shared listener for every row; the action is chosen only by the tag that init() set, so
	 * a row with no matching tag does nothing.
	 */
	protected class OnButtonClickListener implements View.OnClickListener {  
		public void onClick(View v) {  	
			Log.d("xxx", "click tag " + v.getTag());	
			try {
				// Deletion runs right here in the click handler, between showing and dismissing
				// the progress dialog, and the success message follows only if no exception
				// reached the catch below.
				if(v.getTag() == "clean") {
					showLoading = ColaProgress.show(MoreActivity.this, "缓存清空中...", true, false, null);
					
			        // Resolves the same cache subdirectory name the image loader is pointed at,
			        // then empties it file by file.
			        File cacheDir=StorageUtils.getOwnCacheDirectory(getApplicationContext(), "xinyuImgs/Cache");
			        String diskCachePath = cacheDir.getPath();
			        LogUtils.d("diskCachePath:" + diskCachePath);
					delAllFile(diskCachePath);
					
					showLoading.dismiss();
					SimpleHUD.showSuccessMessage(MoreActivity.this, "缓存已清空~");
				} else if(v.getTag() == "feed") {
					sendFeedbackEmail();
				} else if(v.getTag() == "help") {
					Intent mainIntent = new Intent(MoreActivity.this, HelpActivity.class);
					MoreActivity.this.startActivity(mainIntent);
				} else if(v.getTag() == "favo") {
					Intent mainIntent = new Intent(MoreActivity.this, FavoActivity.class);
					MoreActivity.this.startActivity(mainIntent);
				} else if(v.getTag() == "share") {
					showShare(true, null, false);
				} else if(v.getTag() == "star") {
					// A market: URI opens this package's store listing; the new-task flag starts
					// it outside this activity's task.
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else if(v.getTag() == "sync") {
					syncFavo();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }  
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Layout and listeners are set up only once per instance.
        if (!_isCreated) {
        	_isCreated = true;
        	
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(R.layout.activity_more);
        	init();
        	
        } 
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Each row is fetched by id, tagged, and given the same listener. If a view is missing, the
	 * exception is caught and printed, and the rows after it stay unwired.
	 */
	public void init() {	
		try {
		    OnButtonClickListener listener = new OnButtonClickListener(); 
		    
		    LinearLayout ly = null;
		    
		    ly = (LinearLayout) findViewById(R.id.lyFeedback);
		    ly.setTag("feed");
            ly.setOnClickListener(listener);
            
		    ly = (LinearLayout) findViewById(R.id.lyCleanCache);
		    ly.setTag("clean");
            ly.setOnClickListener(listener);
            
            ly = (LinearLayout) findViewById(R.id.lyHelp);
		    ly.setTag("help");
            ly.setOnClickListener(listener);
            
            ly = (LinearLayout) findViewById(R.id.lyFavo);
		    ly.setTag("favo");
            ly.setOnClickListener(listener);
            
            ly = (LinearLayout) findViewById(R.id.lyShare);
		    ly.setTag("share");
            ly.setOnClickListener(listener);
            
            ly = (LinearLayout) findViewById(R.id.lyStar);
		    ly.setTag("star");
            ly.setOnClickListener(listener);
            
            ly = (LinearLayout) findViewById(R.id.syncFavo);
		    ly.setTag("sync");
            ly.setOnClickListener(listener);
             
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The positive button logs in with Weibo and the neutral one with QQ; dismissing the dialog
	 * does nothing.
	 */
	public void syncFavo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("快速登录");
        builder.setMessage("登录之后，可以把收藏同步到账号里，之后重新安装APP，再次登陆，收藏可以同步回来哦~");
        builder.setPositiveButton("新浪微博登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				socialLogin(SinaWeibo.NAME);
			}
		});
        builder.setNeutralButton("QQ账号登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				socialLogin(QQ.NAME);
			}
		});
        builder.show();
	}
	
	/**
	 * The SDK is initialised before the platform is looked up, and the listener is attached before
	 * authorize() so the completion callback is not missed.
	 */
	private void socialLogin(String name) {
		ShareSDK.initSDK(this);
		final Platform socialPlatform = ShareSDK.getPlatform(this, name);
		
		socialPlatform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable t) {
    			Log.d("login userinfo", "login onError");
            }
 
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            	Log.d("login userinfo", "login onComplete");
            	
        		// After authorization the platform's local db holds the user id, name and icon,
        		// which are forwarded unchanged to the server call.
        		String userId = socialPlatform.getDb().getUserId();
        		String nickName = socialPlatform.getDb().getUserName();
        		String profileImage = socialPlatform.getDb().getUserIcon();
        		
            	Log.d("login userinfo", "login " + name + " " + userId + " " + nickName + " " + profileImage);
            	
            	userRegOrLogin(name, userId, nickName, profileImage);
            }
 
            @Override
            public void onCancel(Platform platform, int action) {
            	Log.d("login userinfo", "login onCancel");
            }
        });
		socialPlatform.authorize();
	}
	
	/**
	 * Posts a form to the shared register-or-login URL. Example: a socialLogin with SinaWeibo.NAME
	 * sends plat_name "weibo", and any name other than QQ.NAME maps to "weibo" too.
	 */
	public void userRegOrLogin(String platName, final String userId, final String nickName, final String profileImage) {
		// The login of MoreFragment: login.php, then its own steps keep the user and sync the favourites.
		String safeKey = "";
		try {
			// The key field is the hex form of an AES encryption made with AESHelper; if
			// encryption throws, the initial value is posted instead.
			safeKey = AESHelper.bytesToHex(new AESHelper().encrypt("no"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams(MoreFragment.kSocialRegOrLoginUrl);
		params.addBodyParameter("idfa", "android");
		params.addBodyParameter("key", safeKey);
		params.addBodyParameter("device_token", "no");
		params.addBodyParameter("plat_name", platName.equals(QQ.NAME) ? "qq" : "weibo");
		params.addBodyParameter("plat_uid", userId);
		params.addBodyParameter("nick_name", nickName);
		params.addBodyParameter("profile_img", profileImage);
		// Gender is read from the same platform db that socialLogin used for the other profile
		// fields.
		params.addBodyParameter("gender", ShareSDK.getPlatform(this, platName).getDb().getUserGender());
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// A detached MoreFragment is used only for its helpers. It gets this
					// activity's ACache before saving the login, then records the reply's status
					// and uploads local favourites.
					MoreFragment more = new MoreFragment();
					more.mCache = ACache.get(MoreActivity.this);
					more.saveLoginInfoToLocal(json);
					more.loginRegStatus = json.getString("status");
					more.sendDbFromLocalToServer();
					SimpleHUD.showSuccessMediumMessage(MoreActivity.this, "登录成功,已将收藏同步到您的账号!");
				} catch (JSONException e) {
					// Reached when the reply is not JSON or lacks "status"; network failures go to
					// onError instead.
					SimpleHUD.showErrorMessage(MoreActivity.this, "登录失败，请稍后再试!");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				SimpleHUD.showErrorMessage(MoreActivity.this, "登录失败，请稍后再试!");
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
	
	public void sendFeedbackEmail() {
    	// ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
    	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
    	intent.putExtra(Intent.EXTRA_SUBJECT, "美图心语 反馈");
    	String body = "反馈内容：<br/><br/><br/><br/><br/><br/>应用名称：美图心语<br/>应用版本：1.9<br/>设备型号：" + android.os.Build.MODEL + "<br/>系统版本：" + android.os.Build.VERSION.RELEASE;  
    	// The body is written as HTML so the line breaks survive. It carries the device model and
    	// OS release to identify the reporter's setup.
    	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
    	startActivity(intent);
    }
	
	/**
	 * Deletes every regular file under path, recursing into subdirectories, while the directories
	 * themselves remain. A path that does not exist, or a plain file, returns without change.
	 */
	public  void delAllFile(String path) {
	    File file = new File(path);
	    if (!file.exists()) {
	        return;
	    }
	    if (!file.isDirectory()) {
	        return;
	    }
	    String[] tempList = file.list();
	    File temp = null;
	    for (int i = 0; i < tempList.length; i++) {
	        // Avoids a doubled separator when path already ends with one; the recursive call below
	        // builds its path with "/".
	        if (path.endsWith(File.separator)) {
	            temp = new File(path + tempList[i]);
	        } else {
	            temp = new File(path + File.separator + tempList[i]);
	        }
	        if (temp.isFile()) {
	            temp.delete();
	        }
	        if (temp.isDirectory()) {
	            delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
	        }
	    }
	}
	
	/**
	 * Called with silent true and no fixed platform, so the share dialog lists the available
	 * platforms for the user to choose.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		final String shareTitle = "美图心语";
		final String shareText = "一段美文，一幅插画，愉悦你的眼，温暖你的心！";
		final String sharePicUrl = "http://cdn.example/icons/app.png";
		
		final String shareUrl = kShareFriendsUrl; 
		
		final OnekeyShare oks = new OnekeyShare();

		oks.setTitle(shareTitle);
		oks.setText(shareText);
		
		oks.setImageUrl(sharePicUrl);
		oks.setTitleUrl(shareUrl);
		oks.setUrl(shareUrl);
		
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setDialogMode();

		// Per-platform edits made just before sending. For example, Weibo gets the bracketed app
		// name, the slogan and the download URL as one text, and WeChat Moments gets that prefix
		// and slogan as its title.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			
			if("SinaWeibo".equals(platform.getName())) {
				//在使用 getName 获得平台名称后对分享内容进行编辑
				paramsToShare.setText("【美图心语】"+shareText+kShareFriendsUrl); 
			} 
			
			if("WechatMoments".equals(platform.getName())) {
				paramsToShare.setTitle("【美图心语】"+shareText);
			}
			
		}
		});
		// Hides WeChat Favorite from the list of platforms offered in the share dialog.
		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.show(this);
	}

}
