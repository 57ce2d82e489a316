/*
 * Renders one diary entry row from a JSON record: a date built from a seconds timestamp, a mood
 * icon, short text, an optional month heading, and a tap handler that opens DiaryDetailActivity.
 * The layout and image options are set up in the constructor. The caller assigns rowInfo and calls
 * doViews, passing true only to reuse the ViewHolder saved under tag_diary_list_cell by an earlier
 * bind. The detail screen is started through the fragment in Options.global_diary_list_fragment
 * with request code 200, so that fragment receives the result.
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
import com.luck.xinyu.diary.DiaryDetailActivity;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class DiaryListContainerView extends LinearLayout {
	protected Context _context = null;
	ViewHolder viewHolder;
    public JSONObject rowInfo;
    public int position;
    
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImgOptionsUserPic;
	/**
	 * Gives month and day with the weekday in parentheses, e.g. March 5 becomes 03月05日 followed by
	 * the Chinese weekday.
	 */
	SimpleDateFormat dateFormatFull = new SimpleDateFormat("MM月dd日（EE）",Locale.CHINESE);
	
	public  DiaryListContainerView(Context context){
		super(context);
		_context = context;
		init();
	}
	
	public  DiaryListContainerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		_context = context;
		init();
	}
	
	/**
	 * The picture options show tab_user while loading, for an empty URI and on failure, and round
	 * corners by 90 / 2 = 45 pixels.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.diary_list_item, this);

		this.displayImgOptionsUserPic = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.tab_user)
			.showImageForEmptyUri(R.drawable.tab_user)
			.showImageOnFail(R.drawable.tab_user)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.resetViewBeforeLoading(true)
			.displayer(new RoundedBitmapDisplayer(90 / 2))
			.build(); // 创建配置过得DisplayImageOption对象
	}

	/**
	 * Reads day, mood, con_short and month_title; a missing key throws JSONException and binding
	 * stops at that step. With reuseHolder true, the holder must have been stored by an earlier
	 * call with false on this view.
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
				viewHolder.monthTitle = (TextView) findViewById(R.id.monthTitle);
				viewHolder.diaryIcon = (ImageView) findViewById(R.id.diaryIcon);
				viewHolder.diaryIconTxt = (TextView) findViewById(R.id.diaryIconTxt);
				viewHolder.diaryDate = (TextView) findViewById(R.id.diaryDate);
				viewHolder.diaryCon = (TextView) findViewById(R.id.diaryCon);
				viewHolder.diaryLayout = (LinearLayout) findViewById(R.id.diaryLayout);
				this.setTag(R.id.tag_diary_list_cell, viewHolder);
			}
			
			// day holds seconds since the epoch as a decimal string, multiplied by 1000 for Date;
			// e.g. "1700000000" becomes 1700000000000 ms. A non-numeric string throws
			// NumberFormatException, which the JSONException catch does not handle.
			String day = this.rowInfo.getString("day");
			Long timestamp = Long.parseLong(day)*1000;
            String diaryDateText = dateFormatFull.format(new Date(timestamp));
			
            viewHolder.diaryDate.setText(diaryDateText);
            String mood = this.rowInfo.getString("mood");
            
            
            // Only awful, bad, normal, good and happy set an icon; any other mood leaves the icon
            // as it was, including one from an earlier bind of this reused view.
            if (mood.equals("awful")) {
            	viewHolder.diaryIcon.setImageResource(R.drawable.mood_awful);
            }
            if (mood.equals("bad")) {
            	viewHolder.diaryIcon.setImageResource(R.drawable.mood_bad);
            }
            if (mood.equals("normal")) {
            	viewHolder.diaryIcon.setImageResource(R.drawable.mood_normal);
            }
            if (mood.equals("good")) {
            	viewHolder.diaryIcon.setImageResource(R.drawable.mood_good);
            }
            if (mood.equals("happy")) {
            	viewHolder.diaryIcon.setImageResource(R.drawable.mood_happy);
            }
            
            viewHolder.diaryCon.setText(this.rowInfo.getString("con_short"));
            
            // The literal "no" marks rows without a heading. GONE removes the heading's space, and
            // a later bind with a real title makes it visible again.
            String title = this.rowInfo.getString("month_title");
            if (!title.equals("no")) {
            	viewHolder.monthTitle.setVisibility(View.VISIBLE);
            	viewHolder.monthTitle.setText(title);
            } else {
            	viewHolder.monthTitle.setVisibility(View.GONE);
            }
            
			// A new listener is set on every bind; it copies nothing and reads rowInfo only when
			// tapped.
			OnReadButtonClickListener readClickListener = new OnReadButtonClickListener();
			viewHolder.diaryLayout.setOnClickListener(readClickListener);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class ViewHolder {
		TextView monthTitle;
		ImageView diaryIcon;
		TextView diaryIconTxt;
		TextView diaryDate;
		TextView diaryCon;
		LinearLayout diaryLayout;
	}

	protected class OnReadButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Copies id, mood, con_short and day into the extras diaryId, mood, conShort and day;
			// a missing key is caught and nothing is started.
			try {
				JSONObject rowInfol = DiaryListContainerView.this.rowInfo;
				LogUtil.d("go detail rowInfo "+rowInfol);
				String diaryId = rowInfol.getString("id");
				String mood = rowInfol.getString("mood");
				String conShort = rowInfol.getString("con_short");
				String day = rowInfol.getString("day");
			    
				Intent intent = new Intent(DiaryListContainerView.this._context,
						DiaryDetailActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("diaryId", diaryId);
				bundle.putString("day", day);
				bundle.putString("mood", mood);
				bundle.putString("conShort", conShort);

				intent.putExtras(bundle);

				// Starting from the stored fragment rather than this view's context sends the
				// result with request code 200 to that fragment's onActivityResult; the static
				// field must be set before any tap.
				Options.global_diary_list_fragment.startActivityForResult(intent, 200);
				
			} catch (JSONException e) {

			}
		}

	}

}
