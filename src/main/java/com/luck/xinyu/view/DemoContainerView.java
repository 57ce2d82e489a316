/*
 * Renders one list row from a JSON record: title, time and participant count as text, a picture
 * loaded through the shared ImageLoader, and a tap handler that opens TopicDetailActivity. The
 * layout and image options are set up once in the constructor. The caller then assigns rowInfo and
 * position and calls doViews, passing true only when this view was bound before, so the ViewHolder
 * saved under tag_diary_list_cell can be reused. The click handler reads rowInfo when tapped, so
 * it always uses the record assigned last.
 */
package com.luck.xinyu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.topic.TopicDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class DemoContainerView extends LinearLayout {
	protected Context _context = null;
	ViewHolder viewHolder;
    /**
     * Record to show; it must be set before doViews, which reads title, cTime, comm_num and pic,
     * while the click handler also reads id. A missing key throws JSONException and binding stops
     * at that step.
     */
    public JSONObject rowInfo;
    /**
     * Row index, stored as the tag of the read layout on each bind.
     */
    public int position;
    
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImgOptions;
	
	public  DemoContainerView(Context context){
		super(context);
		_context = context;
		init();
	}
	
	public  DemoContainerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		_context = context;
		init();
	}
	
	/**
	 * Inflating with this view as root makes the item's children children of this layout, so
	 * findViewById on this view finds them. The options cache in memory and on disk, stretch to
	 * the view bounds, use RGB_565, round corners by 1 pixel and clear the view before each load
	 * so a reused row does not show the old picture.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.demo_list_item, this);

		this.displayImgOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.resetViewBeforeLoading(true)
			.displayer(new RoundedBitmapDisplayer(1))
			.build(); // 创建配置过得DisplayImageOption对象
	}

	/**
	 * With reuseHolder true the holder comes from the tag, so an earlier call with false on the
	 * same view must have stored it; otherwise the holder is null and the first setText fails.
	 */
	public void doViews(Boolean reuseHolder) {
		try {
			if (reuseHolder) {
				LogUtil.d("diary list favo old viewHolder");
				viewHolder = (ViewHolder) this.getTag(R.id.tag_diary_list_cell);
			} else {
				/*
				 * init some variables only first time
				 */
				LogUtil.d("diary list new viewHolder");
				viewHolder = new ViewHolder();
				viewHolder.bookName = (TextView) findViewById(R.id.book_name);
				viewHolder.bookTime = (TextView) findViewById(R.id.book_time);
				viewHolder.commNum = (TextView) findViewById(R.id.comm_num);
				viewHolder.bookImageView = (ImageView) findViewById(R.id.book_icon);
				viewHolder.readLayout = (LinearLayout) findViewById(R.id.book_full_layout);
				this.setTag(R.id.tag_diary_list_cell, viewHolder);
			}
			viewHolder.bookName.setText(this.rowInfo.getString("title"));
			viewHolder.bookTime.setText(this.rowInfo.getString("cTime"));
			viewHolder.commNum.setText("已有"+this.rowInfo.getString("comm_num")+"人参与");
			
			// Title size comes from the cached title_font_size setting: size0 to size4 give 15,
			// 16, 17, 20 and 23 sp; null or any other value keeps 17.
			final ACache mCache = ACache.get(getContext());
			String fontSize = mCache.getAsString("title_font_size");
			int titleSizeNum = 17;
			if (fontSize != null) {
				if (fontSize.equals("size0")) {
					titleSizeNum = 15;
				}
				if (fontSize.equals("size1")) {
					titleSizeNum = 16;
				}
				if (fontSize.equals("size2")) {
					titleSizeNum = 17;
				}
				if (fontSize.equals("size3")) {
					titleSizeNum = 20;
				}
				if (fontSize.equals("size4")) {
					titleSizeNum = 23;
				}
			}
			viewHolder.bookName.setTextSize(titleSizeNum);

			// Picture width is the screen width minus 16dp rounded to pixels, and height is a
			// fixed 230dp. Example: density 3 on a 1080px screen gives 1080 - 48 = 1032 by 690.
			final float scale = getResources().getDisplayMetrics().density;
			int src_screenWidth = this._context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			int screenWidth = src_screenWidth - (int) (16 * scale + 0.5f);
			int picHeight1 = (int) (230 * scale);

			// Sized before displayImage so the target size is known when loading starts.
			viewHolder.bookImageView.getLayoutParams().width = screenWidth;
			viewHolder.bookImageView.getLayoutParams().height = picHeight1;
			// The listener callbacks do nothing, so loading and failure show only what the options
			// configure.
			this.imageLoader.displayImage(this.rowInfo.getString("pic"),
					viewHolder.bookImageView, this.displayImgOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// 图片开始载入
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// 图片载入失败
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// 图片载入完成

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}

					});

			// A new listener replaces the previous one on every bind; it holds no row data and
			// reads rowInfo at tap time.
			OnReadButtonClickListener readClickListener = new OnReadButtonClickListener();
			viewHolder.readLayout.setTag(this.position);
			viewHolder.readLayout.setOnClickListener(readClickListener);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class ViewHolder {
		ImageView bookImageView;
		TextView bookName;
		TextView bookTime;
		TextView commNum;
		LinearLayout readLayout;
	}

	/**
	 * Sends id, title, pic and cTime (as date) from the current rowInfo to TopicDetailActivity; if
	 * any key is missing the JSONException is caught and nothing is started.
	 */
	protected class OnReadButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {
				Intent intent = new Intent(DemoContainerView.this._context,
						TopicDetailActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("id",
						rowInfo.getString("id"));
				bundle.putString("title", rowInfo.getString("title"));
				bundle.putString("pic",
						rowInfo.getString("pic"));
				bundle.putString("date", rowInfo.getString("cTime"));

				intent.putExtras(bundle);

				DemoContainerView.this._context.startActivity(intent);
			} catch (JSONException e) {

			}
		}

	}

}
