/*
 * Shows a fixed two-row notice menu, likes and replies, each with an unread-count badge read from
 * the counts stored by DisplayUtil. getInfoList builds the rows locally, with no network call.
 * Tapping a row clears that row's count, locally and on the server, when the count is above zero,
 * then opens ZanActivity or ReplyActivity. onStart notifies the adapter, so the badges re-read the
 * stored counts whenever the screen comes back. zan_num and comm_num are refreshed in getView and
 * then used by the click listener and by clearNoticeNum.
 */
package com.luck.xinyu.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NoticeActivity extends Activity implements XListView.IXListViewListener{
    Context context;
    String curCateId;
    XListView myListView;
    MyListViewAdapter myListAdapter;
    
    boolean alreadyLoadListView;
    ArrayList<HashMap<String,String>> mylist;
	DbManager.DaoConfig daoConfig;
	
    //设置主页文字
	TextView navTitleTextView;
	JSONArray rowsArray;
	int runCount;
	/**
	 * The last unread counts read in getView; clicks and clearNoticeNum use whatever the most
	 * recent bind stored.
	 */
	int clickRow,zan_num=0,comm_num=0;
	int pageIndex,pageSize=10;
	
	public final static String kClearNoticeUrl = "http://notice-host.example/yulu/andriod20/notice/clearNotice.php?uid=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
    	StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
		setContentView(R.layout.activity_main_nav);
		
		context = this;
		
		navTitleTextView = (TextView)findViewById(R.id.categoryTitle);
		Button buttonCategoryRefresh = (Button)findViewById(R.id.buttonFunnyRefreshForEmpty);
		Button buttonFunnyRefresh = (Button)findViewById(R.id.buttonFunnyRefresh);
		Button bookmarkBtn = (Button)findViewById(R.id.navButtonBookmark);
        Button backBtn = (Button)findViewById(R.id.buttonBackTag);
        
        buttonFunnyRefresh.setVisibility(View.GONE);
        bookmarkBtn.setVisibility(View.GONE);
        buttonCategoryRefresh.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);
        
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		myListView = (XListView)findViewById(R.id.lv_news);
		myListAdapter = new MyListViewAdapter();
		
		// The list is a fixed two-row menu, so neither pull-to-refresh nor load-more applies.
		myListView.setPullRefreshEnable(false);//禁止下拉刷新
		myListView.setPullLoadEnable(false);
		myListView.setXListViewListener(this);
		alreadyLoadListView = false;
		getInfoList();
	}

	@Override
	protected void onStart(){
		// Returning from the likes or replies screen redraws the rows, so each badge re-reads the
		// stored counts.
		if (alreadyLoadListView){
			myListAdapter.notifyDataSetChanged();
		}
		super.onStart();
	}
	@Override
	protected void onResume() {
		LogUtil.d("on Resume");
        super.onResume();
    }
	
	public void onRefresh(){
	}

	@Override
	public void onLoadMore() {
	}


	/**
	 * Row 0 is likes and row 1 is replies. This order decides each row's icon, badge count and
	 * target screen.
	 */
	private void getInfoList(){
		rowsArray = new JSONArray();
		try {
			rowsArray = new JSONArray("[{title:'点赞'},{title:'回复'}]");
			myListView.setAdapter(myListAdapter);
			alreadyLoadListView = true;
		} catch (Throwable e) {
          
        }
	}
	
	//清空通知数量并且去消除用户中心图标提醒
	public void clearNoticeNum(String t){
		// t is "zan" or "comm": the matching stored count is set to 0 while the other keeps its
		// last read value, then the server is asked to clear the same type. Without a cached uuid,
		// nothing is changed.
		String userUuid = ACache.get(context).getAsString("user_uuid");
		if (userUuid==null) return;
		
		if (t.equalsIgnoreCase("zan")){
			DisplayUtil.setNoticeNum(0, comm_num,context);
		}
		if (t.equalsIgnoreCase("comm")){
			DisplayUtil.setNoticeNum(zan_num,0,context);
		}
		// The server response is only logged; the local count is already zero whether or not the
		// request succeeds.
		String noticeNumUrl = kClearNoticeUrl+userUuid+"&t="+t;
        //加入用户信息
        RequestParams entity = new RequestParams(noticeNumUrl);
        x.http().get(entity, new Callback.CommonCallback<String>(){
            @Override  
            public void onSuccess(String response) {
                LogUtil.d("clearNoticeNum onSuccess "+response);
            }  
            @Override  
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("clearNoticeNum onFailure");
            }  
            @Override  
            public void onCancelled(Callback.CancelledException cex) {
            }  
            @Override  
            public void onFinished() {
            }
        });
	}
	
	protected class OnCellClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the position set in getView: 0 opens ZanActivity and 1 opens
			// ReplyActivity, each first clearing its count only when that count is above zero.
			clickRow = (Integer) v.getTag();
			LogUtil.d("cell clickRow "+clickRow);
			if (clickRow==0){
				if (zan_num>0)clearNoticeNum("zan"); 
				Intent intent = new Intent(context, ZanActivity.class);
		        startActivity(intent);
			}
			if (clickRow==1){
				if (comm_num>0)clearNoticeNum("comm");
				Intent intent = new Intent(context, ReplyActivity.class);
		        startActivity(intent);
			}
		}
	}
	
	class MyListViewAdapter extends BaseAdapter {
		private static final String TAG = "MyListViewAdapter";
		 
		@Override 
		public int getCount() { 
			return rowsArray.length(); 
		}
		@Override 
		public Object getItem(int position) { 
			return null; 
		} 
		@Override 
		public long getItemId(int position) {
			return 0;
		}
		// 创建一个View：convertView == null时新建，不为null时复用
		@SuppressWarnings("null")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {//没有cell就重构
				convertView = getLayoutInflater().inflate(R.layout.view_notice_container, null);
			} 
			try {
				JSONObject rowInfo = (JSONObject) rowsArray.get(position);
				LinearLayout cellTop = (LinearLayout) convertView.findViewById(R.id.cellTop);
				LinearLayout cellLayout = (LinearLayout) convertView.findViewById(R.id.cellLayout);
				ImageView cellImg = (ImageView) convertView.findViewById(R.id.cellImg);
				TextView cellTitle = (TextView) convertView.findViewById(R.id.cellTitle);
				TextView noticeNum = (TextView)convertView.findViewById(R.id.noticeNum);
				
				// The top section is shown only above the first row.
				if (position == 0){
					cellTop.setVisibility(View.VISIBLE);
				} else {
					cellTop.setVisibility(View.GONE);
				}
				
				cellTitle.setText(rowInfo.getString("title"));	
				if (position==0){
					cellImg.setImageDrawable(getResources().getDrawable(R.drawable.cell_zan));
				}else {
					cellImg.setImageDrawable(getResources().getDrawable(R.drawable.cell_comm));
				}
				
				// The counts are re-read on every bind, so the badges follow whatever DisplayUtil
				// currently stores. For example, after likes are cleared, a stored zan_num of 0
				// hides row 0's badge on the next redraw.
				JSONObject nObject = DisplayUtil.getNoticeNum(context);
        		zan_num = nObject.getInt("zan_num");
        		comm_num = nObject.getInt("comm_num");
        		LogUtil.d("zan_num "+zan_num);
        		noticeNum.setVisibility(View.VISIBLE);
        		// The badge shows the number only when it is positive; a count of zero hides it.
        		if (position == 0){
        			if (zan_num>0){
        				noticeNum.setText(Integer.toString(zan_num));	
        			} else{
        				noticeNum.setVisibility(View.GONE);
        			}
        		}
        		if (position==1){
        			if (comm_num>0){
        				noticeNum.setText(Integer.toString(comm_num));	
        			}else {
        				noticeNum.setVisibility(View.GONE);
        			}
        		}
				
				
				OnCellClickListener clickListener = new OnCellClickListener();
				// The position tag routes the click to the right screen in OnCellClickListener.
				cellLayout.setTag(position);
				cellLayout.setOnClickListener(clickListener);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
