/*
 * Shows one row of a list: a fixed user name, a title, a time, a count and a rounded avatar, all
 * read from the JSONObject in rowInfo. The view inflates its own layout once when it is
 * constructed and builds the avatar display options. The owner sets rowInfo and then calls
 * doViews, which finds the child views or takes them back from the view tag, then binds the row.
 * Tapping the count area shows a toast with the row id.
 */
package com.luck.xinyu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.xinyu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class WorldListContainerView extends LinearLayout{

    protected Context _context = null;
    /**
     * Row being shown. It must be set before doViews and is read again on each tap, so a click
     * reflects whichever row was assigned last.
     */
    public JSONObject rowInfo;
    public int position;
    public class ViewHolder {
        ImageView userIcon;
        TextView userName;
        TextView diaryCon;
        TextView diaryDate;
        TextView zanNum;
        LinearLayout zanLayout;
    }
    ViewHolder viewHolder;
    DisplayImageOptions displayImgOptionsUserPic;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public WorldListContainerView(Context context){
        super(context);
        this._context = context;
        init();
    }

    public WorldListContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        init();
    }

    /**
     * Inflates world_list_item with this view as parent, so the row's children become children of
     * this LinearLayout and findViewById on this finds them.
     */
    private void init(){
        LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(_context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.world_list_item, this);
        // Each avatar load shows the tab_user drawable while loading, for an empty URI and on
        // failure, and caches in memory and on disk. The bitmap is drawn with rounded corners of
        // radius 45, and resetViewBeforeLoading clears a recycled icon first so the previous row's
        // avatar does not linger.
        displayImgOptionsUserPic = new DisplayImageOptions.Builder()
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
                .displayer(new RoundedBitmapDisplayer(45))
                .build();

    }

    /**
     * Pass true only after an earlier call with false on this same view, because that call stores
     * the ViewHolder under tag_diary_list_cell. A null Boolean cannot be unboxed.
     */
    public void doViews(Boolean reuse){


        try {
            if(reuse){
                LogUtil.d("diary list favo old viewHolder");
                viewHolder = (ViewHolder)this.getTag(R.id.tag_diary_list_cell);
            }else{
                LogUtil.d("diary list new viewHolder");
                viewHolder = new ViewHolder();
                viewHolder.userIcon = (ImageView)this.findViewById(R.id.userIcon);
                viewHolder.userName = (TextView)this.findViewById(R.id.userName);
                viewHolder.diaryCon = (TextView)this.findViewById(R.id.diaryCon);
                viewHolder.diaryDate = (TextView)this.findViewById(R.id.diaryDate);
                viewHolder.zanNum  = (TextView)this.findViewById(R.id.zanNum);
                viewHolder.zanLayout = (LinearLayout)this.findViewById(R.id.zanLayout);

                this.setTag(R.id.tag_diary_list_cell, viewHolder);
            }

            // The keys are read in the order title, cTime, comm_num, pic. If one is missing,
            // getString throws and the catch ends the bind, so views after that key keep the
            // previous row's values; for example, a missing comm_num leaves the old count and the
            // old avatar.
            viewHolder.userName.setText("Fantasy");
            viewHolder.diaryCon.setText(rowInfo.getString("title"));
            viewHolder.diaryDate.setText(rowInfo.getString("cTime"));
            viewHolder.zanNum.setText(rowInfo.getString("comm_num"));

            imageLoader.displayImage(rowInfo.getString("pic"), viewHolder.userIcon, displayImgOptionsUserPic, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {


                }
            });

            // A new listener on each bind replaces the one set by the earlier bind.
            OnReadButtonClickListener onReadButtonClickListener = new OnReadButtonClickListener();
            viewHolder.zanLayout.setOnClickListener(onReadButtonClickListener);

        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    protected class OnReadButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            try{
                // For a row without an id, getString throws and the click does nothing.
                Toast.makeText(_context, "赞 id " + rowInfo.getString("id"), Toast.LENGTH_SHORT).show();
            }catch (JSONException e){

            }
        }
    }
}
