/*
 * Shows the signed-in user's own comments in a pull-to-refresh list, fetched from a remote
 * endpoint keyed by the user uuid cached in ACache. onCreate wires the views and calls
 * getInfoList, which replaces rowsArray; onLoadMore calls getInfoListMore, which appends the next
 * page using the last row's id as a cursor. rowsArray is shared by the adapter, the paging code
 * and the click listener. alreadyLoadListView decides whether the adapter draws one placeholder
 * cell or real comment rows, and whether setNewsListView re-binds the adapter or only notifies it.
 * Tapping a row fetches its topic by type_id and opens TopicDetailActivity with that topic's
 * fields.
 */
package com.luck.xinyu.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.topic.TopicDetailActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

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

public class CommActivity extends Activity implements XListView.IXListViewListener{
    Context context;
    XListView myListView;
    MyListViewAdapter myListAdapter;
    
    /**
     * False makes the adapter draw a single placeholder cell from row 0's title; true makes it
     * draw real comment rows. setNewsListView sets it to true on the first bind, so later binds
     * only notify the adapter.
     */
    boolean alreadyLoadListView;
    ArrayList<HashMap<String,String>> mylist;
	DbManager.DaoConfig daoConfig;
	
    //设置主页文字
	TextView navTitleTextView;
	/**
	 * Backing data for the list: a refresh replaces it, and load-more appends to it in place.
	 */
	JSONArray rowsArray;
	int runCount;
	int clickRow;
	/**
	 * Page-size threshold: a response with at least this many rows means more may exist, so the
	 * footer loader is enabled.
	 */
	int pageIndex,pageSize=10;
	String userUuid;

	public final static String kTopicInfoUrl = "http://content-host.example/yulu/andriod20/topic/topic_info.php?id=";
	public final static String kUserCommListUrl = "http://content-host.example/yulu/andriod20/topic/user_comm_list.php?uid=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
    	StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
		setContentView(R.layout.activity_main_nav);
		
		userUuid = ACache.get(CommActivity.this).getAsString("user_uuid");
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
		
		// Load-more stays off until the first response proves a full page came back.
		myListView.setPullLoadEnable(false);
		myListView.setXListViewListener(this);
		alreadyLoadListView = false;
		// The list has no adapter until this first response arrives.
		getInfoList();
	}
	@Override
	protected void onResume() {
		LogUtil.d("on Resume");
        super.onResume();
    }
	
	public void onRefresh(){
    	// Stops any playing video before the list contents are replaced.
    	JCVideoPlayer.releaseAllVideos();
		getInfoList();
	}

	@Override
	public void onLoadMore() {
		//新闻列表上拉刷新，加载更多***
		getInfoListMore();
	}

	/**
	 * A smooth scroll may stop short on long lists. After 100 ms, if the first visible position is
	 * still above 0, setSelection jumps straight to the top.
	 */
	public void scrollToListviewTop(final AbsListView view){
    	view.smoothScrollToPosition(0);//回到顶部
    	new Handler().postDelayed(new Runnable() {  
    	    public void run() {  
    	    	int firstPos = view.getFirstVisiblePosition();
    	    	if(firstPos>0)view.setSelection(0); 
    	    }  
    	  }, 100); 
    }
	private void hideNetLoading(){
		// Runs on both success and failure of the first-page request, so the header and footer
		// spinners always stop and the title is restored.
		navTitleTextView.setText("我的评论");
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}
	//下拉刷新全部资讯列表
	private void getInfoList(){
		String newsListUrl = kUserCommListUrl+userUuid;
		String user_agent = Options.getAppUserAgent();
		RequestParams entity = new RequestParams(newsListUrl);
		entity.setHeader("User-Agent", user_agent);
		entity.setConnectTimeout(5*1000);
		x.http().get(entity, new Callback.CommonCallback<String>(){
	        @Override  
	        public void onSuccess(String response) {
	            LogUtil.d("web onSuccess");
	            hideNetLoading();
	            // A literal "nodata" body (any case) means the user has no comments. A one-row
	            // array holding only a title is built so the adapter draws the placeholder layout,
	            // and load-more is switched off.
	            if(response.equalsIgnoreCase("nodata")){
	            	//用户没有评论过
	            	try{
	            		rowsArray = new JSONArray("[{title:'您还没有评论过'}]");
	            	} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	            	// Must be false before setAdapter, so getView picks the placeholder layout
	            	// instead of reading con and cTime, which this row lacks.
	            	alreadyLoadListView = false;
	            	myListView.setPullLoadEnable(false);
	            	myListView.setAdapter(myListAdapter);
	            	return;
	            }
	            try{//服务器抽风
	            	rowsArray = new JSONArray(response);
	            	// Reset so that setNewsListView re-binds the adapter instead of only notifying
	            	// it, which rebuilds the list from the new array.
	            	alreadyLoadListView = false;
	            	LogUtil.d("rowsArray size:"+rowsArray.length());
		        		
		            // Example: 10 rows returned enables the footer; 7 rows leaves the flag as it
		            // was.
		            if (rowsArray.length()>=pageSize){
		        		myListView.setPullLoadEnable(true);
		        		}
		            setNewsListView();
	    		} catch(JSONException  e){
	    			// A non-JSON body fails in the JSONArray constructor, so rowsArray keeps its
	    			// previous rows.
	    			Toast.makeText(context, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
	    		}
	            
	        }
	        @Override  
	        public void onError(Throwable ex, boolean isOnCallback) {
	            LogUtil.d("web onFailure");
				hideNetLoading();
				Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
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
	 * Paging is cursor-based: the id of the last row held is sent as lastId, and the next page is
	 * requested relative to it.
	 */
	private void getInfoListMore(){
		//取得数据集最后一个的lastId
		int lastIndex = rowsArray.length()-1;
		// If the last row has no "id", the cursor stays empty and the request is still sent with
		// an empty lastId.
		String lastArticle_id = "";
		try {
			JSONObject lastRowInfo = (JSONObject) rowsArray.get(lastIndex);
			lastArticle_id = lastRowInfo.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String newsListUrl = kUserCommListUrl+userUuid+"&lastId="+lastArticle_id;
		LogUtil.d("getLastUrl:"+newsListUrl);
        //加入用户信息
        String user_agent = Options.getAppUserAgent();
        RequestParams entity = new RequestParams(newsListUrl);
        entity.setHeader("User-Agent", user_agent);
        entity.setConnectTimeout(5*1000);
        x.http().get(entity, new Callback.CommonCallback<String>(){
            @Override  
            public void onSuccess(String response) {
                LogUtil.d("web loadmore onSuccess");
                myListView.stopLoadMore();
                //那么就是无更多的帖子资讯了
                if(response.equalsIgnoreCase("nodata")){
                	myListView.setPullLoadEnable(false);
          		 Toast.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT).show();
          		 return;
                }
                try {
                	JSONArray jsonCateList = new JSONArray(response);
			        // New rows go into the same rowsArray the adapter reads, so the
			        // notifyDataSetChanged in setNewsListView is enough to show them.
			        for (int idx = 0; idx < jsonCateList.length(); idx++) {
			            JSONObject rowInfo = jsonCateList.getJSONObject(idx);
			            rowsArray.put(rowInfo);
			        }
		        	// A short page is the last one: with pageSize 10, a page of 4 rows switches
		        	// the footer off.
		        	if(jsonCateList.length()<pageSize )myListView.setPullLoadEnable(false);
		        	setNewsListView();
                } catch(JSONException e){
		        	 Toast.makeText(context, "最后一页了!", Toast.LENGTH_SHORT).show();
		        }
            }  
            @Override  
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                myListView.stopLoadMore();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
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
	 * The first call binds the adapter and marks the list as loaded; later calls only notify it. A
	 * null array leaves the list untouched.
	 */
	private void setNewsListView(){
		if (rowsArray != null){	
			if (alreadyLoadListView){
				myListAdapter.notifyDataSetChanged();
			}else{
				alreadyLoadListView = true;
	    		myListView.setAdapter(myListAdapter);	
			}
		}
	}
	
	/**
	 * Each cell layout carries its row position as a tag, set in getView. The click reads the tag
	 * back to find that row's type_id and open the topic.
	 */
	protected class OnCellClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clickRow = (Integer) v.getTag();
			LogUtil.d("cell clickRow "+clickRow);
			try {
				JSONObject rowInfo = (JSONObject) rowsArray.get(clickRow);
				LogUtil.d("cell rowInfo "+rowInfo);
				String typeId = rowInfo.getString("type_id");
				goTopicPage(typeId);
			} catch (JSONException e) {
				
			}
		}
	}
	/**
	 * Fetches the topic object for the given id and passes its id, title, pic and cTime (stored
	 * under "date") to TopicDetailActivity. If any of these fields is missing, no screen opens and
	 * a toast is shown instead.
	 */
	public void goTopicPage(String typeId){
		String topicInfoUrl = kTopicInfoUrl+typeId;
		String user_agent = Options.getAppUserAgent();
		RequestParams entity = new RequestParams(topicInfoUrl);
		entity.setHeader("User-Agent", user_agent);
		entity.setConnectTimeout(5*1000);
		x.http().get(entity, new Callback.CommonCallback<String>(){
            @Override  
            public void onSuccess(String response) {
                LogUtil.d("web onSuccess");
                try{//服务器抽风
                	JSONObject rowInfo = new JSONObject(response);
    	    		Intent intent = new Intent(context, TopicDetailActivity.class);
	                Bundle bundle = new Bundle();  
	                bundle.putString("id", rowInfo.getString("id"));
	                bundle.putString("title", rowInfo.getString("title"));
	                bundle.putString("pic", rowInfo.getString("pic"));
	                bundle.putString("date", rowInfo.getString("cTime"));
	                intent.putExtras(bundle);  
	                startActivity(intent);
	        	} catch(JSONException e){

	        	    	Toast.makeText(context, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
	        	}
                
            }
            @Override  
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                // hideNetLoading here also resets the title and stops the list spinners.
                hideNetLoading();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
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
	 * Adapter over rowsArray. getItem and getItemId return fixed values; rows are read directly
	 * from rowsArray by position.
	 */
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
			// Placeholder mode: a single cell showing row 0's title, tagged "loading" under
			// tag_comm_cell.
			if (!alreadyLoadListView){
				convertView = getLayoutInflater().inflate(R.layout.view_comm_loading, null);
				
				JSONObject cell1Info;
    			String title=null;
				try {
					cell1Info = (JSONObject) rowsArray.get(0);
					title = cell1Info.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				TextView loadingTitle = (TextView)convertView.findViewById(R.id.loadingTitle);
				loadingTitle.setText(title);
				convertView.setTag(R.id.tag_comm_cell,"loading");//设置cell的type 
				return convertView;
			}
			
			// Recycled views are reused; the title, date, reply visibility and click tag are set
			// again on every call.
			if (convertView == null) {//没有cell就重构
				convertView = getLayoutInflater().inflate(R.layout.view_comm_user_container, null);
			} 
			try {
				JSONObject rowInfo = (JSONObject) rowsArray.get(position);
				TextView postTitle = (TextView)convertView.findViewById(R.id.postTitle);
				TextView postDate = (TextView)convertView.findViewById(R.id.postDate);
				
				postTitle.setText(rowInfo.getString("con"));
				postDate.setText(rowInfo.getString("cTime"));	
				
				// The reply block is shown only when reply_uid is non-empty. It renders
				// reply_uname in color, followed by a full-width colon and reply_con.
				String replyUid = rowInfo.getString("reply_uid");
				LinearLayout replyLayout = (LinearLayout) convertView.findViewById(R.id.replyLayout);
				if (replyUid.equalsIgnoreCase("")){
					replyLayout.setVisibility(View.GONE);
				}else{
					replyLayout.setVisibility(View.VISIBLE);
					TextView replyTitle = (TextView)convertView.findViewById(R.id.replyTitle);
					replyTitle.setText(Html.fromHtml("<font color=\"#5880BC\">"+rowInfo.getString("reply_uname")+"："+"</font>"+rowInfo.getString("reply_con")));
				}
				
				LinearLayout cellLayout = (LinearLayout) convertView.findViewById(R.id.cellLayout);
				OnCellClickListener clickListener = new OnCellClickListener();
				// The position tag lets OnCellClickListener find the row; a new listener is
				// attached on each bind.
				cellLayout.setTag(position);
				cellLayout.setOnClickListener(clickListener);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}
	
	

}
