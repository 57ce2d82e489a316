/*
 * Shows a list of topics fetched from a web endpoint, with pull-to-refresh and paging by the last
 * row's id. getInfoList replaces the whole list, while getInfoListMore appends the next batch to
 * the same JSONArray, which is shared with the list adapter. curPage counts pages loaded; it is
 * raised before each load-more request and lowered again when that request fails or the server
 * reports no more data. The list view's refresh and load-more callbacks, and a successful result
 * from request code 1, all lead into these two loaders.
 */
package com.luck.xinyu.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.luck.xinyu.R;
import com.luck.xinyu.model.WorldListViewAdapter;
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

public class WorldListFragment extends LazyFragment implements me.maxwin.view.XListView.IXListViewListener {

    /**
     * Holds rows loaded so far; once rows are loaded, the adapter holds the same array object, so
     * appends here show up in the list.
     */
    ArrayList<HashMap<String, String>> mylist;
    WorldListViewAdapter worldListAdapter;
    XListView myListView;
    /**
     * Page count of loaded data; refresh resets it to 1, and each load-more adds one only while
     * its request succeeds.
     */
    int clickRow,curPage;

    JSONArray rowsArray;

    protected static final String kGetArticleUrl = "http://api.example/yulu/andriod20/topic/topic.php";
    protected static final String kGetArticleMoreUrl = "http://api.example/yulu/andriod20/topic/topic.php?id=";

    //返回一个布局文件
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
        // The adapter is created here but only attached to the list after the first successful
        // load.
        myListView = (XListView) findViewById(R.id.lv_news);

        worldListAdapter = new WorldListViewAdapter(getActivity());
        // Turns on the footer whose pull calls onLoadMore.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);
        myListView.setDividerHeight(0);

        // 加载数据
        getInfoList();
        // The request above is asynchronous, so this assignment happens before any of its
        // callbacks run.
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


    //刷新数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded only on request code 1 with a successful result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The extra is only logged; the reload below fetches the first page again.
            LogUtil.d("goto_tb_id " + data.getStringExtra("goto_tb_id"));
            curPage = 1;
            getInfoList();
        }
    }

    /**
     * Ends the loading overlay and both pull indicators in one step, whichever one started the
     * request.
     */
    private void hideNetLoading() {
        SimpleHUD.dismiss();
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
    }

    private void getInfoList() {
        String ua = Options.getAppUserAgent();
        RequestParams params = new RequestParams(kGetArticleUrl);
        params.setHeader("User-Agent", ua);
        params.setConnectTimeout(5000);
        // The blocking overlay is shown only before the first successful load; after that, a
        // refresh relies on the list's own header indicator.
        if (rowsArray == null) SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web onSuccess");
                hideNetLoading();
                try {
                    // A successful response replaces all rows. Calling setAdapter again makes the
                    // list rebuild from the new array and return to the top.
                    rowsArray = new JSONArray(result);
                    LogUtil.d("rowsArray size:" + rowsArray.length());
                    worldListAdapter.rowsArray = rowsArray;
                    myListView.setAdapter(worldListAdapter);
                } catch (JSONException e) {
                    // A body that is not a JSON array leaves the old rows and adapter unchanged.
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

    private void getInfoListMore() {
        // nothing loaded yet, so there is no last id to continue from
        if (rowsArray == null) {
            myListView.stopLoadMore();
            return;
        }
        // The id of the last loaded row is the cursor. For a last row with id 57, the request goes
        // to the more-URL ending in id=57.
        int lastIndex = rowsArray.length() - 1;
        String lastUrl, lastId = "";
        try {
            JSONObject lastObj = (JSONObject) rowsArray.get(lastIndex);
            lastId = lastObj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        curPage++;
        lastUrl = kGetArticleMoreUrl + lastId;
        LogUtil.d("getLastUrl:" + lastUrl);
        String ua = Options.getAppUserAgent();
        RequestParams params = new RequestParams(lastUrl);
        params.setHeader("User-Agent", ua);
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web loadmore onSuccess");
                myListView.stopLoadMore();
                // The server answers with the literal text nodata when nothing follows the cursor,
                // so the page count is rolled back and nothing is appended.
                if (result.equalsIgnoreCase("nodata")) {
                    curPage--;
                    Toast.makeText(x.app(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray nextArray = new JSONArray(result);
                    // Each new row is appended to the shared array, so the adapter only needs
                    // notifyDataSetChanged rather than a new setAdapter.
                    for (int i = 0; i < nextArray.length(); i++) {
                        JSONObject tieziObj = nextArray.getJSONObject(i);
                        rowsArray.put(tieziObj);
                    }
                    worldListAdapter.rowsArray = rowsArray;
                    worldListAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Toast.makeText(x.app(), "最后一页了!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                // The page count was raised before sending, so a failed request undoes that.
                curPage--;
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
}
