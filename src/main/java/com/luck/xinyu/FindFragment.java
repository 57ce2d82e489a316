/*
 * Shows a fixed four-row menu in a lazily built fragment, and each row opens its own feature
 * activity. Until the fragment is first shown, the preview layout stands in for it.
 * onCreateViewLazy then inflates the shared navigation layout, hides its buttons and turns off
 * both pull gestures. It builds rowsArray from a JSON literal and attaches MyListViewAdapter. The
 * adapter takes each row's title from the JSON, picks the icon and intro text by position, and
 * stores the position as a view tag. OnCellClickListener reads that tag to choose the activity to
 * start.
 */
package com.luck.xinyu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luck.xinyu.cal.CalActivity;
import com.luck.xinyu.diary.DiaryScrollActivity;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.topic.TopicActivity;
import com.luck.xinyu.wall.WallActivity;
import com.shizhefei.fragment.LazyFragment;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class FindFragment extends LazyFragment implements XListView.IXListViewListener {

    ArrayList<HashMap<String, String>> mylist;
    /**
     * The four menu entries; the adapter's getCount reads it directly, so it must be set before
     * the adapter is attached.
     */
    JSONArray rowsArray;

    XListView myListView;
    MyListViewAdapter myListAdapter;

    TextView navTitleTextView;
    /**
     * The host activity, used as the Context for every Intent this fragment starts.
     */
    Context _this;
    int clickRow;

    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_preview, container, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        setContentView(R.layout.activity_main_nav);
        _this = getActivity();

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText("发 现");
        Button buttonFunnyBack = (Button) findViewById(R.id.buttonBackTag);
        Button buttonFunnyRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button navButtonBookmark = (Button) findViewById(R.id.navButtonBookmark);
        buttonFunnyBack.setVisibility(View.GONE);
        buttonFunnyRefresh.setVisibility(View.GONE);
        navButtonBookmark.setVisibility(View.GONE);

        myListView = (XListView) findViewById(R.id.lv_news);
        myListAdapter = new MyListViewAdapter();

        // Both pull gestures are off, so the empty onRefresh and onLoadMore are never needed.
        myListView.setPullRefreshEnable(false);
        myListView.setPullLoadEnable(false);
        myListView.setXListViewListener(this);
        myListView.setDividerHeight(0);
        myListView.setVerticalScrollBarEnabled(false);
        getInfoList();


        MyTool.xinyuTongji("open_find");

    }


    private void getInfoList(){
        try{
            // Android's org.json parser accepts unquoted keys and single-quoted strings here.
            // Entry order must match the position checks in getView and in OnCellClickListener.
            rowsArray = new JSONArray("[{title:'心语日历'},{title:'心情日记'},{title:'精美壁纸'},{title:'话题讨论'}]");
            // The adapter is attached only after parsing succeeds; if parsing throws, the list
            // stays empty.
            myListView.setAdapter(myListAdapter);
        }catch(Throwable ex){

        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }


    class MyListViewAdapter extends BaseAdapter{
        private static final String TAG = "MyListViewAdapter";

        @Override
        public int getCount() {
            return rowsArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by their position, stored as a view tag, not by item or id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view is reused, and only a missing one is inflated.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.view_find_container, null);
            }
            JSONObject row;

            try {
                row = (JSONObject) rowsArray.get(position);
                LinearLayout cellTop = (LinearLayout) v.findViewById(R.id.cellTop);
                LinearLayout cellLayout = (LinearLayout) v.findViewById(R.id.cellLayout);
                ImageView cellImg = (ImageView) v.findViewById(R.id.cellImg);
                TextView cellTitle = (TextView) v.findViewById(R.id.cellTitle);
                TextView cellIntro = (TextView) v.findViewById(R.id.cellIntro);
                LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) cellTop.getLayoutParams();
                // The top spacer is 30 dp above the first row and 15 dp above the others; at a
                // density of 2.0 these come to 60 px and 30 px.
                if(position == 0) {
                    linearParams.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,getResources().getDisplayMetrics());
                } else {
                    linearParams.height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,getResources().getDisplayMetrics());
                }
                cellTop.setLayoutParams(linearParams); //使设置好的布局参数应用到控件上

                cellTitle.setText(row.getString("title"));

                // Icons and intros exist only for positions 0 to 3, matching the four entries in
                // rowsArray.
                if(position == 0) {
                    cellImg.setImageDrawable(getResources().getDrawable( R.drawable.find_riqian));
                }
                if(position == 1) {
                    cellImg.setImageDrawable(getResources().getDrawable( R.drawable.find_diary));
                }
                if(position == 2) {
                    cellImg.setImageDrawable(getResources().getDrawable( R.drawable.find_wallpaper));
                }
                if(position == 3) {
                    cellImg.setImageDrawable(getResources().getDrawable( R.drawable.find_topic));
                }

                if(position == 0) {
                    cellIntro.setText("每天揭开新的一页，让你元气满满。");
                }
                if(position == 1) {
                    cellIntro.setText("属于你的小树洞，倾听美好与烦恼。");
                }
                if(position == 2) {
                    cellIntro.setText("每日一张，精选高清小众壁纸。");
                }
                if(position == 3) {
                    cellIntro.setText("参与讨论，一起聊聊你的想法。");
                }
                OnCellClickListener onCellClickListener = new OnCellClickListener();
                // The tag carries the row's position, so one listener class can tell the rows
                // apart.
                cellLayout.setTag(position);
                cellLayout.setOnClickListener(onCellClickListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }
    }


    protected class OnCellClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The tag holds the Integer boxed by setTag(position), and the cast unboxes it to the
            // row index, 0 to 3.
            clickRow = (int) v.getTag();
            LogUtil.d("cell clickRow " + clickRow);
            if(clickRow == 0) {
                Intent intent = new Intent(_this, CalActivity.class);
                startActivity(intent);
            }
            if(clickRow == 1) {
                Intent intent = new Intent(_this, DiaryScrollActivity.class);
                startActivity(intent);
            }
            if(clickRow == 2) {
                Intent intent = new Intent(_this, WallActivity.class);
                startActivity(intent);
            }
            if(clickRow == 3) {
                Intent intent = new Intent(_this, TopicActivity.class);
                startActivity(intent);
            }
        }

    }
}
