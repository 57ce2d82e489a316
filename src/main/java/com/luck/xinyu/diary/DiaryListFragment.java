/*
 * Shows the logged-in user's diary entries in a pull-to-refresh list built from JSON fetched from
 * a server, and opens screens to write or view entries. onCreateViewLazy builds the view and calls
 * getInfoList; pull-down runs getInfoList again, which replaces rowsArray, while pull-up runs
 * getInfoListMore, which appends the next page keyed by the last row's "day". The adapter reads
 * rowsArray by reference, so every replacement is assigned back to it before notifying. A result
 * for request code 100 triggers a refresh, and results for request code 200 edit or remove the
 * matching row locally without a network call.
 */
package com.luck.xinyu.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.luck.xinyu.R;
import com.luck.xinyu.model.DiaryListViewAdapter;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.shizhefei.fragment.LazyFragment;
import com.wangchen.simplehud.SimpleHUD;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DiaryListFragment extends LazyFragment implements XListView.IXListViewListener {
	/**
	 * Callers append the uid, then "&pd=" and the platform id, and for paging also "&day=".
	 */
	protected static final String kGetDiaryListUrl = "http://api.example/yulu/andriod20/diary/list.php?uid=";
	String userUuid;
	String userPd;
	XListView myListView;
	DiaryListViewAdapter diaryListAdapter;
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * Stays null until a response parses, which makes getInfoList show the loading HUD and makes
	 * getInfoListMore skip paging.
	 */
	JSONArray rowsArray;
	int clickRow;
	/**
	 * Set per getInfoList call so its callback knows whether to attach the adapter or only notify
	 * it.
	 */
	boolean listFirstLoadData;
	boolean isNoDiaryTipVisible = false;

	@Override
	protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.layout_preview, container, false);
	}

	@Override
	protected void onDestroyViewLazy() {
		super.onDestroyViewLazy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.d("DiaryListFragment setUserVisibleHint");
		if (isVisibleToUser) {
			LogUtil.d("DiaryListFragment onResume");
			if(isNoDiaryTipVisible){				
				LogUtil.d("DiaryListFragment isNoDiaryTipVisible " + isNoDiaryTipVisible);
			}
			if(!Options.diaryLoginStatus.equals("logout")){
				Options.diaryLoginStatus.equals("login");
			}
		}
	}

	@Override
	protected void onCreateViewLazy(Bundle savedInstanceState) {
		super.onCreateViewLazy(savedInstanceState);
		setContentView(R.layout.activity_diary_list);
		
		// Publishes this instance in a static field so other code can reach the list.
		Options.global_diary_list_fragment = this;
		
		myListView = (XListView)findViewById(R.id.lv_news);
		diaryListAdapter = new DiaryListViewAdapter(getActivity());
		// Pull-up paging calls back into onLoadMore, and pull-down calls onRefresh.
		myListView.setPullLoadEnable(true);
		myListView.setXListViewListener(this);
		myListView.setDividerHeight(0);

		// Starts the first load; the result arrives asynchronously, after the button listener
		// below is set.
		getInfoList();
        
        //写日记按钮的监听事件      
        RelativeLayout diaryPostButton = (RelativeLayout)findViewById(R.id.diary_write_view);
        diaryPostButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goPostView();
			}
        });

        MyTool.xinyuTongji("open_diary");		//埋点统计
	}

	@Override
	public void onRefresh() {
		getInfoList();
	}

	@Override
	public void onLoadMore() {
		getInfoListMore();
	}
	
	//加载隐藏
	private void hideNetLoading(){
		// Stops both the header and footer spinners, because getInfoList's callbacks use this
		// however the load began.
		SimpleHUD.dismiss();
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}
	
	private void getInfoList(){
        //从缓存中获取用户信息
		final ACache mCache = ACache.get(getActivity());
        // Read again on every load so a login or logout since the last load takes effect; a null
        // uuid is treated as logged out.
        userUuid = mCache.getAsString("user_uuid");
        userPd = mCache.getAsString("plat_uid");
        final RelativeLayout noDiaryTipView = (RelativeLayout)findViewById(R.id.noDiaryTip);
        if(userUuid == null){//用户没有登录
        	myListView.setVisibility(View.INVISIBLE);
        	noDiaryTipView.setVisibility(View.VISIBLE);
        	isNoDiaryTipVisible = true;
        	return;
        }
		String getListUrl = kGetDiaryListUrl+userUuid+"&pd="+userPd;
    	LogUtil.d("diary getListUrl " + getListUrl);
		String xinyuUA = Options.getAppUserAgent();
			
		RequestParams params=new RequestParams(getListUrl);
		params.setHeader("User-Agent",xinyuUA);
		params.setConnectTimeout(5000);
		
		//显示加载动画
		if(rowsArray == null){
			// The HUD appears only while no rows have loaded yet; later refreshes rely on the
			// list's own pull header.
			SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);
			listFirstLoadData = true;
		}else{
			listFirstLoadData = false;
		}
		
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d("web onSuccess");
				hideNetLoading();
					// A "nodata" body, in any letter case, means the user has no entries, so the
					// tip replaces the list.
					if(result.equalsIgnoreCase("nodata")){
						myListView.setVisibility(View.INVISIBLE);
						noDiaryTipView.setVisibility(View.VISIBLE);
						isNoDiaryTipVisible = true;
						return;
					}
					
					myListView.setVisibility(View.VISIBLE);
					noDiaryTipView.setVisibility(View.INVISIBLE);
					isNoDiaryTipVisible = false;
					
		        	try {
		        		// The whole response replaces the rows, so a refresh drops pages appended
		        		// by load-more.
		        		rowsArray = new JSONArray(result);
		        		diaryListAdapter.rowsArray = rowsArray;
		        		// Because rowsArray stays null after a failed or empty first load, the
		        		// next attempt takes the setAdapter branch again.
		        		if(listFirstLoadData){
		        			myListView.setAdapter(diaryListAdapter);
		        		}else{
		        			diaryListAdapter.notifyDataSetChanged();
		        		}
		        	} catch (JSONException e) {
		        		// A body that is not a JSON array leaves rowsArray and the list as they
		        		// were.
		        		Toast.makeText(x.app(), "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
		        	}
					
				}
				
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("web onFailure");
				hideNetLoading();
				Toast.makeText(x.app(), "网络连接失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}
	
	private void getInfoListMore(){
		//还没有加载过列表
		if(rowsArray == null){
			// With nothing loaded there is no last row to page from, so the footer is just
			// stopped.
			myListView.stopLoadMore();
			return;
		}
		String lastUrl;
    	//找到最后一行
		JSONObject lastRowInfo;
		String lastDate = "";
		try {
			// The last row is the paging cursor: if it has day X, the request ends in "&day=X" and
			// the server answers with the page after it.
			lastRowInfo = (JSONObject)rowsArray.get(rowsArray.length()-1);
	    	LogUtil.d("lastRowInfo " + lastRowInfo);
	    	lastDate = lastRowInfo.getString("day");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		lastUrl = kGetDiaryListUrl+userUuid+"&pd="+userPd+"&day="+lastDate;
    	LogUtil.d("diary getLastUrl:" + lastUrl);
        
		String xinyuUA = Options.getAppUserAgent();

		RequestParams params=new RequestParams(lastUrl);
		params.setHeader("User-Agent",xinyuUA);
		params.setConnectTimeout(5000);
		
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d("web loadmore onSuccess");

				// Paging never shows the HUD, so only the footer needs stopping.
				myListView.stopLoadMore();
				if(result.equalsIgnoreCase("nodata")){
					//已经到最后一页了
					Toast.makeText(x.app(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
					return;
				}
				
	        	
	        	try {
	        		JSONArray rowsTmpArray = new JSONArray(result);
	        		int rowsTmpArrayLen = rowsTmpArray.length();	        		
	        		JSONObject rowsTmpArrayRow;
	        		for( int i=0;i<rowsTmpArrayLen;i++)
	        		{
	        			rowsTmpArrayRow = rowsTmpArray.getJSONObject(i);
	        			// Rows go into the same array the adapter already holds, so notifying is
	        			// enough to show them.
	        			rowsArray.put(rowsTmpArrayRow);
	        		}
	        		diaryListAdapter.rowsArray = rowsArray;
	        		diaryListAdapter.notifyDataSetChanged();
	        	} catch (JSONException e) {
	        		// Rows parsed before a bad element have already been appended, so a partial
	        		// page still appears after this message.
	        		Toast.makeText(x.app(), "最后一页了!", Toast.LENGTH_SHORT).show();
	        	}
			}
				
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.d("web onFailure");
				myListView.stopLoadMore();
				Toast.makeText(x.app(), "网络连接失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}
	
	//发表日记页面
	public void goPostView(){
		//先判断是否登录
		if(userUuid == null){
			// userUuid is only set by getInfoList, so this reflects the login state at the last
			// load.
			Toast.makeText(getActivity(), "请先登录！",Toast.LENGTH_SHORT).show();
		}else{//跳转到发布页面
			Intent intent = new Intent(getActivity(), DiaryPostActivity.class);
			// Request code 100 routes the post screen's result to the first case below.
			startActivityForResult(intent, 100);
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
        // 100 is the post screen; 200 is an entry's detail screen, whose result Intent carries the
        // entry id.
        switch (requestCode) {
		case 100://发表日记返回
			if(resultCode == Activity.RESULT_OK){
				//发布成功，刷新列表
				onRefresh();
			}
			if(resultCode == Activity.RESULT_CANCELED){
	            LogUtil.d("diary post onActivityResult RESULT_CANCELED");
			}
			break;
		case 200://日记详情返回
        	if(resultCode == Activity.RESULT_OK){
            	LogUtil.d("diary detail onActivityResult RESULT_OK");
            	//以日记详情页的结果更新列表中对应的行
            	String dataId = data.getStringExtra("id");
            	String dataDay = data.getStringExtra("day");
            	String dataMood = data.getStringExtra("mood");
            	String dataConShort = data.getStringExtra("con_short");
            	
        		JSONArray rowsTmpArray;
				try {
					rowsTmpArray = new JSONArray();
				
	        		JSONObject rowsTmpArrayRow;
	        		// Rows are copied in order into a new array, and every row whose id matches
	        		// gets day, mood and con_short from the extras; if no id matches, the list is
	        		// unchanged.
	        		for( int i=0;i<rowsArray.length();i++)
	        		{
	        			rowsTmpArrayRow = rowsArray.getJSONObject(i);
	        			if(rowsTmpArrayRow.getString("id").equals(dataId)){
	        				rowsTmpArrayRow.put("day", dataDay);
	        				rowsTmpArrayRow.put("mood", dataMood);
	        				rowsTmpArrayRow.put("con_short", dataConShort);
	        			}
	        			rowsTmpArray.put(rowsTmpArrayRow);
	        		}
	        		rowsArray = rowsTmpArray;
	        		diaryListAdapter.rowsArray = rowsArray;
	        		diaryListAdapter.notifyDataSetChanged();
	        	
				} catch (JSONException e) {}                		
            	
            }
        	// RESULT_FIRST_USER means the entry was deleted on the detail screen.
        	if(resultCode == Activity.RESULT_FIRST_USER){
            	LogUtil.d("diary detail onActivityResult RESULT_FIRST_USER");
            	//从列表中删除该日记
            	String dataId = data.getStringExtra("id");
            	
        		JSONArray rowsTmpArray;
				try {
					rowsTmpArray = new JSONArray();
					//拷贝
					JSONObject rowsTmpArrayRow;
	        		// Keeps every row whose id differs, so rows with ids 5, 7 and 9 and a deleted
	        		// id 7 leave 5 and 9; any duplicates of that id all go.
	        		for( int i=0;i<rowsArray.length();i++)
	        		{
	        			rowsTmpArrayRow = rowsArray.getJSONObject(i);
	        			//id不相等的时候才加进去，也就是删除
	        			if(!rowsTmpArrayRow.getString("id").equals(dataId)){
	        				rowsTmpArray.put(rowsTmpArrayRow);
	        			}
	        		}
	        		rowsArray = rowsTmpArray;
	        		diaryListAdapter.rowsArray = rowsArray;
	        		diaryListAdapter.notifyDataSetChanged();
	        	
				} catch (JSONException e) {}
        		
            }
        	if(resultCode == Activity.RESULT_CANCELED){
	            LogUtil.d("diary detail onActivityResult RESULT_CANCELED");
			}
        	break;
        }
	}
}
