/*
 * Shows a topic list that loads its first page as a JSON array and appends further pages on
 * pull-up. getInfoList replaces rowsArray and hands the same reference to DemoViewAdapter.
 * getInfoListMore asks for the rows after the last loaded id, appends them to that array in place,
 * then notifies the adapter. Pull-to-refresh and a RESULT_OK return for request code 1 both
 * restart from the first page. Every request carries the User-Agent from Options and a 5000 ms
 * connect timeout.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.luck.xinyu.model.DemoViewAdapter;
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

public class DemoFragment extends LazyFragment implements XListView.IXListViewListener {

	protected static final String kGetArticleUrl = "http://api.example/yulu/andriod20/topic/topic.php";
	/**
	 * This URL ends in id=, so the last loaded row's id is appended directly.
	 */
	protected static final String kGetArticleMoreUrl = "http://api.example/yulu/andriod20/topic/topic.php?id=";


	/**
	 * Counts loaded pages. It goes up before each load-more request and back down when the server
	 * answers nodata or the request fails.
	 */
	int curPage;

	JSONArray rowsArray;
	ArrayList<HashMap<String, String>> mylist;
	XListView myListView;
	DemoViewAdapter topicListAdapter;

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

		setContentView(R.layout.activity_main);
		myListView = (XListView) findViewById(R.id.lv_news);
		topicListAdapter = new DemoViewAdapter(getActivity());

		// Unlike the channel list, pull-up loading is on here and drives getInfoListMore.
		myListView.setPullLoadEnable(true);
		myListView.setXListViewListener(this);
		myListView.setDividerHeight(0);

		getInfoList();



		curPage = 1;
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		getInfoList();
	}

	@Override
	public void onLoadMore() {
		getInfoListMore();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK reloads; goto_tb_id is only logged here.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String goto_tb_id = data.getStringExtra("goto_tb_id");// 得到新Activity关闭后返回的数据
				LogUtil.d("goto_tb_id " + goto_tb_id);
				curPage = 1;
				getInfoList();
			}
		}
	}

	// 隐藏网络加载中
	private void hideNetLoading() {

		SimpleHUD.dismiss();

        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
	}
	
	// 获取文章列表
	private void getInfoList() {
		
		String userAgent =  Options.getAppUserAgent();

		RequestParams httpParam = new RequestParams(DemoFragment.kGetArticleUrl);
		httpParam.setHeader("User-Agent",userAgent);
		httpParam.setConnectTimeout(5000);

		// The blocking HUD appears only before the first successful load; refreshes use the list
		// header instead.
		if(rowsArray==null){
			SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);
		}



	    x.http().get(httpParam,
	            new Callback.CommonCallback<String>() {
	                @Override
	                public void onSuccess(String result) {
						LogUtil.d("web onSuccess");
						hideNetLoading();

						try {
							rowsArray = new JSONArray(result);

							LogUtil.d("rowsArray size:"+rowsArray.length());
							// The adapter shares this array, so later appends in getInfoListMore
							// reach it without a copy.
							topicListAdapter.rowsArray = rowsArray;
							// setAdapter redraws every row from the new array and returns the list
							// to its top.
							myListView.setAdapter(topicListAdapter);
						} 

						catch (JSONException  e) {
							Toast.makeText(getActivity(),"服务器维护中,请稍后再试!",Toast.LENGTH_SHORT).show();
						}

	                }
	                @Override
	                public void onError(Throwable ex, boolean isOnCallback) {
						LogUtil.d("web onFailure");	
						hideNetLoading();					
						Toast.makeText(getActivity(),"网络连接失败!",Toast.LENGTH_SHORT).show();
	                }
	                @Override
	                public void onCancelled(CancelledException cex) {
	                }
	                @Override
	                public void onFinished() {
	                   
	                }
	            });
	}	








	private void getInfoListMore() {

		// 首次加载尚未成功时没有可续载的数据
		if (rowsArray == null) {
			myListView.stopLoadMore();
			return;
		}

		// Example: with 20 rows loaded, itm is 19, and that row's id, say 57, makes the request
		// end in ?id=57. If the row has no id, lastid stays empty and the URL ends in id=.
		int itm = rowsArray.length() - 1;
		String lastid = "";
		try {
			JSONObject rowObject = (JSONObject)rowsArray.get(itm);
			lastid =rowObject.getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		
		curPage = curPage+1;

		String getLastUrl = kGetArticleMoreUrl+lastid;


		
		LogUtil.d("getLastUrl:"+getLastUrl);

		String appuas =  Options.getAppUserAgent();

		RequestParams httpParam = new RequestParams(getLastUrl);
		httpParam.setHeader("User-Agent",appuas);
		httpParam.setConnectTimeout(5000);

		x.http().get(httpParam,
	            new Callback.CommonCallback<String>() {
	                @Override
	                public void onSuccess(String result) {
						LogUtil.d("web loadmore onSuccess");
						// Closes the footer before the body is inspected, so it also stops on the
						// nodata and parse-failure paths.
						myListView.stopLoadMore();	
						
						// A body of nodata, in any letter case, marks the end of the list and
						// undoes the page increment.
						if(result.equalsIgnoreCase("nodata")){
							curPage = curPage-1;

							Toast.makeText(getActivity(),"已经是最后一页了",Toast.LENGTH_SHORT).show();
						}else{
							try {
								JSONArray moreRows = new JSONArray(result);
								
							    for(int i=0;i<moreRows.length();i++){
							        JSONObject jo=moreRows.getJSONObject(i);
							        // Appends in place to the array the adapter already holds.
							        // notifyDataSetChanged then redraws without resetting the
							        // scroll position the way setAdapter would.
							        rowsArray.put(jo);
							    }
							    
							    topicListAdapter.rowsArray = rowsArray;
							    topicListAdapter.notifyDataSetChanged();
							    
							} catch (JSONException  e) {
								Toast.makeText(getActivity(),"最后一页了!",Toast.LENGTH_SHORT).show();
						}
				}	
	                }
	                @Override
	                public void onError(Throwable ex, boolean isOnCallback) {
						LogUtil.d("web onFailure");
						// The failed page is not counted, so the next pull-up asks for the same
						// rows again.
						curPage = curPage-1;
						myListView.stopLoadMore();
						Toast.makeText(getActivity(),"网络连接失败!",Toast.LENGTH_SHORT).show();
	                }
	                @Override
	                public void onCancelled(CancelledException cex) {
	                }
	                @Override
	                public void onFinished() {
	                   
	                }
	            });		
	}	
	


	
}
