/*
 * Fetches the day's calendar-card data as JSON from a server, renders it onto a Canvas as a
 * bitmap, and shows it in the image view. From there the card can be shared through the ShareSDK
 * one-key share panel or saved as a JPEG under the external storage folder "aiXinYu". The shared
 * state is calInfoObj, which getInfoList fills after a successful response; sharing and saving
 * re-render the card from it. showShare returns early while calInfoObj is null, so neither works
 * until the request has succeeded. displayCalImg also stores the server's date in serverTodayYmd.
 */
package com.luck.xinyu.cal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.wangchen.simplehud.SimpleHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 心语日历
 */
public class CalActivity extends Activity {

	protected static final String kNavName = "心语日历";
	/**
	 * Endpoint that getInfoList requests with a GET; the body must be a JSON object with the keys
	 * read in displayCalImg.
	 */
	protected static final String kGetCalUrl = "http://cal.example/yulu/andriod30/cal.php";

	Context _this;
	ImageView calImageView;
	/**
	 * Last parsed response. It is null until a request succeeds, and reset to null when rendering
	 * fails. showShare, saveCalImgForQQ and savePic each re-render from it.
	 */
	JSONObject calInfoObj;
	/**
	 * Assigned only in displayCalImg, from the "ymd" key of the response.
	 */
	String serverTodayYmd; // 服务器当天日期

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with the no-title light
		// theme.
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
		_this = this;
		setContentView(R.layout.activity_cal);

		TextView navTitle = (TextView) this.findViewById(R.id.categoryTitle);
		navTitle.setText(kNavName);
		Button backTag = (Button) this.findViewById(R.id.buttonBackTag);
		backTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button navButtonShare = (Button) this.findViewById(R.id.navButtonShare);
		navButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Silent sharing with no fixed platform, so the panel lists the platforms for the
				// user to choose from.
				showShare(true, null, false);
			}
		});

		calImageView = (ImageView) this.findViewById(R.id.cal_pic);
		calImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the card opens the same share panel as the navigation button.
				showShare(true, null, false);
			}
		});
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = (calendar.get(Calendar.MONTH) + 1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Month and day are not zero-padded, so a single-digit month stays one digit. To match,
		// the server's "ymd" value must use the same unpadded year/month/day form.
		String localTodayYmd = year + "/" + month + "/" + day;
		LogUtil.d("cal day localTodayYmd " + localTodayYmd);
		LogUtil.d("cal day serverTodayYmd " + serverTodayYmd);
		// equalsIgnoreCase returns false for null, so the request runs whenever this instance
		// holds no server date yet, as well as when the dates differ.
		if (!localTodayYmd.equalsIgnoreCase(serverTodayYmd))
			getInfoList();

		MyTool.xinyuTongji("open_cal");
	}

	private void hideNetLoading() {

		SimpleHUD.dismiss();
	}

	private void getInfoList() {
		// The app's user-agent string is sent as a header, and the connection timeout is 5000 ms.
		String ua = Options.getAppUserAgent();
		RequestParams params = new RequestParams(kGetCalUrl);
		params.setHeader("User-Agent", ua);
		params.setConnectTimeout(5000);
		SimpleHUD.showLoadingMessage(_this, "日签载入中...", true);
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String ret) {
				LogUtil.d("cal web onSuccess " + ret);
				// The loading HUD is dismissed before parsing, so it also closes when the body
				// turns out not to be JSON.
				hideNetLoading();
				try {
					// displayCalImg catches its own JSONException, so only a body that is not JSON
					// reaches the toast. Missing keys give a null bitmap, which clears the image
					// view and keeps no card to share or save.
					calInfoObj = new JSONObject(ret);
					LogUtil.d("cal json " + calInfoObj.toString());
					Bitmap bitmap = displayCalImg(calInfoObj, false);
					if (bitmap == null)
						calInfoObj = null;
					calImageView.setImageBitmap(bitmap);
				} catch (JSONException e) {
					Toast.makeText(_this, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("cal web onFailure");
				hideNetLoading();
				// Any transport failure only shows a toast and leaves calInfoObj as it was.
				Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});

	}

	/**
	 * Draws the card from infoObj and returns it, or returns null when a required key is missing,
	 * since org.json getString and getInt throw JSONException for absent keys. With
	 * isResizeAndAddOtherView true, a strip is added below the frame and the share icon is drawn
	 * into it; that version is used for sharing and saving. Sizes come from two factors: density
	 * scales spacing, and screen width divided by 500 scales fonts. For example, a width of 1080
	 * and density 3 give percent 2.16 and a 60 px border inset.
	 */
	private Bitmap displayCalImg(JSONObject infoObj, boolean isResizeAndAddOtherView) {
		try {
			String lunarTxt = infoObj.getString("lunar");
			String monthTxt = infoObj.getString("month");
			String monthEnTxt = infoObj.getString("month_en");
			String weekTxt = infoObj.getString("week");
			String dayTxt = infoObj.getString("day");
			String shouldTxt = infoObj.getString("should");
			String titleTxt = infoObj.getString("title");
			serverTodayYmd = infoObj.getString("ymd");
			int month_num = infoObj.getInt("month_num");

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float scale = dm.density; // dip与px的比例
			int widthPixels = dm.widthPixels;
			// Font sizes follow screen width. At a width of 1080, percent is 2.16 and the day
			// number is (int)(2.16*218) = 470 px.
			float percent = widthPixels / 500f; // 字号按屏宽缩放

			int backgroundColor = android.graphics.Color.WHITE;
			int textColor = Color.rgb(50, 70, 86); // 文字颜色
			int carddayColor = Color.rgb(214, 112, 123); // 日期颜色
			int sPerShareTxt = Color.rgb(188, 188, 188); // #bcbcbc

			TextPaint bgPaint = new TextPaint();

			int padding2 = (int) (scale * 20.0f); // 边框 线 上下左右间距
			int padding2_2 = (int) (scale * 30.0f);
			int padding2_3 = (int) (scale * 35.0f); // 心语上方间距
			int padding2_4 = (int) (scale * 15.0f); // 农历上下间距
			// At density 3, the month column starts at 210+60 = 270 px from the left. The week
			// column mirrors it, ending at 1080-270 = 810 on a 1080-wide screen.
			int fixMonthLeft = (int) (scale * 70.0f) + padding2; // 月份列左边距
			int fixWeekRight = widthPixels - fixMonthLeft; // 星期列右边界
			int fixMonthTop = (int) (scale * 40.0f); // 月份 星期列顶部间距

			int lunarFontWith = (int) (percent * 20.0f); // 农历
			int monthEnFont = (int) (percent * 23.0f); // 英文月份 心语
			int monthZhFont = (int) (percent * 16.0f); // 中文月份 星期
			int dayFontWith = (int) (percent * 218.0f); // 日期
			int shouldFon = (int) (percent * 36.0f); // 适合
			int nofityFont = (int) (percent * 12.0f); // 说辞文字
			// Two-digit months get a tighter gap between characters (2 dp instead of 3 dp). At
			// density 3 that is 6 px instead of 9 px.
			int fixMwidth = (month_num > 9 ? (int) (scale * 2.0f) : (int) (scale * 3.0f)); // 月份 星期字间距
			Typeface jiangxi_font = Typeface.createFromAsset(_this.getAssets(), "fonts/jiangxizhuokai-Regular.ttf");
			// 画边框
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(6.0f);
			Paint paintLeft = new Paint();
			paintLeft.setColor(Color.BLACK);
			paintLeft.setStrokeWidth(5.0f);

			// 画农历lunar
			TextPaint lunarPaint = new TextPaint();
			lunarPaint.setColor(textColor);
			lunarPaint.setTextSize(lunarFontWith);
			lunarPaint.setTypeface(jiangxi_font);
			StaticLayout lunarsl = new StaticLayout(lunarTxt, lunarPaint, widthPixels, Layout.Alignment.ALIGN_CENTER, 1.0F,
					0.0F, true);
			int lunarH = lunarsl.getHeight();

			// 画月
			TextPaint monthPaint = new TextPaint();
			monthPaint.setColor(textColor);
			monthPaint.setTextSize(monthZhFont);
			monthPaint.setTypeface(jiangxi_font);
			// The width of one CJK character is used as its height when the month and week
			// characters are stacked vertically.
			int month_m_height = (int) monthPaint.measureText("月"); // 一个字大小

			// 画日期数字
			TextPaint dayPaint = new TextPaint();
			dayPaint.setColor(carddayColor);
			dayPaint.setTextSize(dayFontWith);
			dayPaint.setTypeface(Typeface.DEFAULT_BOLD);
			dayPaint.setTypeface(jiangxi_font);
			StaticLayout daysl = new StaticLayout(dayTxt, dayPaint, widthPixels, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
					true);
			int dayH = daysl.getHeight();
			// 画month 英文月份
			TextPaint monthEnPaint = new TextPaint();
			monthEnPaint.setColor(textColor);
			monthEnPaint.setTextSize(monthEnFont);
			monthEnPaint.setTypeface(jiangxi_font);
			int monthEnWidth = (int) monthEnPaint.measureText(monthEnTxt); // 英文月份宽度
			int monthEnHeight = (int) monthEnPaint.measureText("A"); // 英文月份高度

			// 画适合
			TextPaint shouldshPaint = new TextPaint();
			shouldshPaint.setColor(textColor);
			shouldshPaint.setTextSize(shouldFon);
			shouldshPaint.setTypeface(jiangxi_font);
			StaticLayout shouldsl = new StaticLayout(shouldTxt, shouldshPaint, widthPixels, Layout.Alignment.ALIGN_CENTER,
					1.0F, 0.0F, true);
			int shouldH = shouldsl.getHeight();

			// 画心语
			TextPaint titlePaint = new TextPaint();
			titlePaint.setColor(textColor);
			titlePaint.setTextSize(monthEnFont);
			titlePaint.setTypeface(jiangxi_font);
			// Wraps inside the frame with the border inset on each side twice. It is left-aligned
			// with 1.3 line spacing, unlike the centered layouts above.
			StaticLayout titlsl = new StaticLayout(titleTxt, titlePaint, widthPixels - padding2 * 2 - padding2 * 2,
					Layout.Alignment.ALIGN_NORMAL, 1.3F, 0.0F, true);
			int titleH = titlsl.getHeight();

			// 画说辞
			TextPaint noPaint = new TextPaint();
			noPaint.setColor(sPerShareTxt);
			noPaint.setTextSize(nofityFont);
			noPaint.setTypeface(jiangxi_font);
			String noticeStr = "分享自『美图心语』App";
			StaticLayout nosl = new StaticLayout(noticeStr, noPaint, widthPixels, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
					true);

			// **** 分享增加按钮
			int shareBeginTop = 0;
			int shareBtnH = 0;
			int addHeight = 0;
			// The extra strip height is the top gap plus the icon height, minus 5 dp. At density 3
			// that is 30+129-15 = 144 px.
			if (isResizeAndAddOtherView) {
				shareBeginTop = (int) (scale * 10.0F);

				shareBtnH = (int) (scale * 43.0F);

				addHeight = shareBeginTop + shareBtnH - (int) (scale * 5.0F);
			}

			// 月份 星期列高
			int mhH = month_m_height * 2 + fixMwidth;
			// Total card height: the measured text heights plus fixed spacing. For two-digit
			// months the month column gets half an extra character and gap. The fixed part equals
			// 4*padding2 + 2*padding2_4 + fixMonthTop + 2*padding2_2 + padding2_3, which is
			// 240+90+120+180+105 = 735 px at density 3.
			int bodyHeight = lunarH + (month_num > 9 ? (month_m_height + fixMwidth) / 2 + mhH : mhH) + dayH + // 第一部分
					shouldH + titleH + (padding2 * 2 + padding2_4 * 2 + fixMonthTop + padding2_2 + padding2 + padding2_2
							+ padding2_3 + padding2);// 第二部分

			// **** 正式开始 canvas 绘制=====
			int newBitmapWidth = widthPixels;
			// The bitmap is taller than bodyHeight by the share strip. The frame below uses
			// bodyHeight, so the icon sits outside the border.
			int newBitmapHeight = bodyHeight + addHeight;
			LogUtil.d("newBitmapWidth " + newBitmapWidth + " newBitmapHeight " + bodyHeight);
			Bitmap bitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			bgPaint.setColor(backgroundColor);
			canvas.drawRect(0.0F, 0.0F, widthPixels, newBitmapHeight, bgPaint); // 填充其余空间白色

			// 加边框
			canvas.drawLine(padding2, padding2, padding2 + newBitmapWidth - padding2 * 2, padding2, paint);
			canvas.drawLine(padding2 + newBitmapWidth - padding2 * 2, padding2, padding2 + newBitmapWidth - padding2 * 2,
					padding2 + bodyHeight - padding2 * 2, paint);
			canvas.drawLine(padding2 + newBitmapWidth - padding2 * 2, padding2 + bodyHeight - padding2 * 2, padding2,
					padding2 + bodyHeight - padding2 * 2, paint);
			canvas.drawLine(padding2, padding2 + bodyHeight - padding2 * 2, padding2, padding2, paint);

			// Part 1
			// 画农历
			canvas.translate(0.0f, padding2 + padding2_4);
			lunarsl.draw(canvas);
			// 画线下
			canvas.translate(0.0f, padding2 + padding2_4);
			canvas.drawLine(padding2, 0, padding2 + newBitmapWidth - padding2 * 2, 0, paintLeft);

			// 画 月份
			char[] charMonths = monthTxt.toCharArray();
			LogUtil.d("monthCharHeight " + month_m_height);
			int MoverTop = 0;
			for (int i = 0; i < charMonths.length; i++) {
				// drawText takes the baseline as y. The characters go down one per step of
				// character height plus gap, starting at fixMonthTop.
				canvas.drawText(String.valueOf(charMonths[i]), fixMonthLeft, fixMonthTop + MoverTop, monthPaint);
				MoverTop += (month_m_height + fixMwidth);
			}

			// 画 week
			char[] charDays = weekTxt.toCharArray();
			// Starts one character width left of the week column's right edge, so the column ends
			// at fixWeekRight.
			int MoverLeft = fixWeekRight - month_m_height;
			MoverTop = 0;
			for (int i = 0; i < charDays.length; i++) {
				canvas.drawText(String.valueOf(charDays[i]), MoverLeft, fixMonthTop + MoverTop, monthPaint);
				MoverTop += (month_m_height + fixMwidth);
			}

			// 画 英文month
			int monthEntaLeft = (newBitmapWidth - monthEnWidth) / 2;
			// Centers the English month vertically on the stacked month column. The width of "A"
			// stands in for the text height. For two-digit months it centers on a three-character
			// column instead.
			int monthEnTop = (mhH - monthEnHeight) / 2;
			if (month_num > 9)
				monthEnTop = (month_m_height * 3 + fixMwidth * 2 - monthEnHeight) / 2;
			canvas.translate(0F, fixMonthTop);
			canvas.drawText(monthEnTxt, monthEntaLeft, monthEnTop, monthEnPaint);

			// 画日期
			canvas.translate(0.0f, monthEnTop + padding2_2);
			daysl.draw(canvas);

			// 画适合
			canvas.translate(0.0f, dayH + padding2);
			shouldsl.draw(canvas);

			// Part 2
			canvas.translate(0.0f, shouldH + padding2_2);
			canvas.drawLine(padding2, 0, padding2 + newBitmapWidth - padding2 * 2, 0, paintLeft); // 线上

			float text_width = titlePaint.measureText(titleTxt);
			float moveLeft = padding2 + padding2;
			if (((newBitmapWidth - text_width) / 2) > moveLeft)// 心语较短时居中
				moveLeft = (newBitmapWidth - text_width) / 2;
			canvas.translate(moveLeft, padding2_3);
			titlsl.draw(canvas);

			if (isResizeAndAddOtherView) {
				// Undoes the horizontal shift of the title so the icon is centered on the full
				// width, then moves below the title.
				canvas.translate(-1F * moveLeft, titleH + padding2_3);
				// 加入分享
				Bitmap addBitmap = BitmapFactory.decodeResource(_this.getResources(), R.drawable.cal_share_icon); // 被添加的小图片
				int width = addBitmap.getWidth(); // 源图片的宽度
				int height = addBitmap.getHeight(); // 源图片的高度

				Paint paintAdd = new Paint();
				// The icon is scaled to the strip height while keeping its aspect ratio. A 200x100
				// icon with shareBtnH 129 becomes 258 wide and is placed at left (1080-258)/2 =
				// 411.
				float scaleWidth = ((float) shareBtnH) / height;
				int shareBtnW = (Math.round(width * scaleWidth));
				int addBitmapLeft = (newBitmapWidth - shareBtnW) / 2; // 居中 小图片的left左边距
				// 取得想要缩放的matrix参数
				Matrix matrix = new Matrix();
				matrix.postScale(((float) shareBtnW) / width, scaleWidth);
				addBitmap = Bitmap.createBitmap(addBitmap, 0, 0, width, height, matrix, true);

				canvas.drawBitmap(addBitmap, addBitmapLeft, shareBeginTop, paintAdd);
			}

			return bitmap;

		} catch (JSONException e) {
			return null;
		}

	}

	private void showShare(boolean silent, String platform, boolean showContentEdit) {
		// Renders from calInfoObj, which is set only after a successful response in getInfoList;
		// until then there is nothing to share.
		if (calInfoObj == null)
			return;
		// Renders a fresh card that includes the share icon strip, rather than reusing the bitmap
		// shown on screen.
		final Bitmap bitmap = displayCalImg(calInfoObj, true);
		final OnekeyShare oks = new OnekeyShare();
		oks.setImageData(bitmap);
		oks.setSilent(silent);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 定制分享Qzone 本地图片问题
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// For QQ and QZone the card is also written to a file and its path passed on. If
				// the write permission is missing, the path is not set and only QZone shows a hint
				// toast.
				if ("QQ".equals(platform.getName()) || "QZone".equals(platform.getName())) {
					if (saveCalImgForQQCheck())
						paramsToShare
								.setImagePath(new File(Environment.getExternalStorageDirectory(), "aiXinYu").getPath()
										+ "/cal.jpg");
					else if ("QZone".equals(platform.getName()))
						Toast.makeText(_this, "需要同意存储权限才能分享到QZone哦~", Toast.LENGTH_SHORT).show();

				}
			}
		});
		// Adds a "save to album" entry to the share panel, which goes through the same permission
		// check as saving.
		oks.setCustomerLogo(BitmapFactory.decodeResource(getResources(), R.drawable.save_img), "保存到相册",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveImgToAlbumCheck();// 保存图片到相册
					}
				});

		// WeChat Favorites and SMS are left out of the platform list.
		oks.addHiddenPlatform(WechatFavorite.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);
		oks.setCallback(new OneKeyShareCallback());
		oks.show(_this);

		MyTool.xinyuTongji("share_cal");
	}

	/**
	 * Reports the share result with toasts; only a completed share records the "share_cal_suc"
	 * statistics event.
	 */
	public class OneKeyShareCallback implements PlatformActionListener {

		@Override
		public void onCancel(Platform platform, int action) {
			Toast.makeText(_this, "分享已取消", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Toast.makeText(_this, "分享成功", Toast.LENGTH_SHORT).show();
			MyTool.xinyuTongji("share_cal_suc");
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Toast.makeText(_this, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true after writing the file when the permission is already held, or always below API
	 * 23, where it is granted at install time. Otherwise it requests the permission with request
	 * code 31 and returns false, and the share goes ahead without a file path.
	 */
	private boolean saveCalImgForQQCheck() {
		boolean canShare = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(_this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				// 没有写存储权限 请求打开
				ActivityCompat.requestPermissions((Activity) _this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 31);
				canShare = false;
			} else {
				// 有写存储权限
				saveCalImgForQQ();
				canShare = true;
			}
		} else {
			saveCalImgForQQ();
			canShare = true;
		}
		return canShare;
	}

	/**
	 * Writes the card over the same fixed file, cal.jpg, each time. mkdir creates only the last
	 * folder level. Write errors are only printed, so the caller still returns true and passes the
	 * path.
	 */
	private void saveCalImgForQQ() {
		File dir = new File(Environment.getExternalStorageDirectory(), "aiXinYu");
		if (!dir.exists())
			dir.mkdir();
		String tmpFilePath = dir.getPath() + "/" + "cal.jpg";
		LogUtil.d("tmpFilePath " + tmpFilePath);
		File file = new File(dir, "cal.jpg");
		Bitmap bitmap = displayCalImg(calInfoObj, true);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves immediately only when the write permission is already held or the device is below API
	 * 23. Otherwise both branches request it with request code 100 and nothing is saved by this
	 * call.
	 */
	private void saveImgToAlbumCheck() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API 23
		{
			if (ContextCompat.checkSelfPermission(_this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				// 没有写存储权限
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) _this,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					ActivityCompat.requestPermissions((Activity) _this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 100);
				} else
					ActivityCompat.requestPermissions((Activity) _this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 100);
			} else // 已有写存储权限
				savePic();
		} else
			savePic();
	}

	private void savePic() {
		// The millisecond timestamp in the file name keeps successive saves from overwriting one
		// another.
		Bitmap img = displayCalImg(calInfoObj, true);
		String fileName = System.currentTimeMillis() + ".jpg";
		File dir = new File(Environment.getExternalStorageDirectory(), "aiXinYu");
		if (!dir.exists())
			dir.mkdir();
		String tmpFilePath = dir.getPath() + "/" + fileName;
		LogUtil.d("tmpFilePath " + tmpFilePath);
		File file = new File(dir, fileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// 保存相册刷新
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.parse("file://" + tmpFilePath);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

		Toast.makeText(this, "保存成功!请在相册的" + "aiXinYu" + "目录下查看!", Toast.LENGTH_SHORT).show();
		MyTool.xinyuTongji("save_cal");

	}

	
}
