/*
 * Shows wallpapers as swipeable cards. onCreate sets up the title bar and creates the shared list
 * of bound positions. It then attaches a CardFragmentPagerAdapter and a ShadowTransformer to the
 * ViewPager before requesting the data, so the adapter stays empty until the response arrives.
 * getInfoList fetches a JSON array over HTTP; on success it sets the title from the first row and
 * hands the array to the adapter, whose page selections later update the title through
 * setNavTitle.
 */
package com.luck.xinyu.wall;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.wangchen.simplehud.SimpleHUD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WallActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private CardFragmentPagerAdapter mFragmentCardAdapter;
    private ShadowTransformer mFragmentCardShadowTransformer;
    private Button mButton;

    /**
     * Positions whose card image has been bound, held as Integer. It is package-visible so the
     * adapter and fragments can read and change it.
     */
    ArrayList alreadyLoadImgPsitionArr;

    protected static final String kGetWallUrl = "http://wall-api.example/yulu/andriod30/wall.php";
    protected static final String kNavName = "精美壁纸";
    TextView navTitleTextView;
    Context _this;
    JSONArray rowsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);

        this._this = this;
        this.alreadyLoadImgPsitionArr = new ArrayList();
        this.setContentView(R.layout.activity_wall);

        this.navTitleTextView = (TextView)findViewById(R.id.categoryTitle);
        this.navTitleTextView.setText(this.kNavName);

        Button navBackButton = (Button)findViewById(R.id.buttonBackTag);
        navBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallActivity.this.finish();
            }

        });
        Button navShareButton = (Button) findViewById(R.id.navButtonShare);
        navShareButton.setVisibility(View.INVISIBLE);


        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // The base elevation is 2dp converted to pixels.
        mFragmentCardAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager(),
                dpToPixels(2, this), this);


        mFragmentCardShadowTransformer = new ShadowTransformer(mViewPager, mFragmentCardAdapter);

        mViewPager.setAdapter(mFragmentCardAdapter);
        mViewPager.setPageTransformer(false, mFragmentCardShadowTransformer);
        // Keeps three pages on each side of the current one alive, so their fragment views and
        // bound-position entries are not dropped on every swipe.
        mViewPager.setOffscreenPageLimit(3);


        this.getInfoList();
        MyTool.xinyuTongji("open_wall");
    }

    public static float dpToPixels(int dp, Context context) {
        // For example, 2dp at density 3.0 gives 6.0 pixels.
        return dp * (context.getResources().getDisplayMetrics().density);
    }

    private void hideNetLoading(){
        SimpleHUD.dismiss();
    }

    private void getInfoList(){
        String userAgent = Options.getAppUserAgent();
        RequestParams requestParams = new RequestParams(kGetWallUrl);
        requestParams.setHeader("User-Agent", userAgent);
        // Connect timeout in milliseconds; a failure to connect reaches onError.
        requestParams.setConnectTimeout(5000);
        // Both onSuccess and onError dismiss the HUD.
        SimpleHUD.showLoadingMessage(_this, "壁纸载入中...", true);
        x.http().get(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.d("wall web onSuccess " + result);
                hideNetLoading();
                try {
                    rowsArray = new JSONArray(result);
                    LogUtil.d("wall arr " + rowsArray.toString());

                    // An empty array, or a body that is not a JSON array, throws here or above.
                    // The catch then shows a toast and the adapter keeps its old data.
                    JSONObject rowInfo = (JSONObject)rowsArray.get(0);

                    setNavTitle(rowInfo.getString("timeStr"));

                    // Kept in rowsArray and passed to the adapter, which builds one fragment per
                    // row.
                    mFragmentCardAdapter.updateData(rowsArray);

                } catch (JSONException e) {

                    Toast.makeText(_this, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("wall web onFailure");
                hideNetLoading();
                Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void setNavTitle(String time){
        this.navTitleTextView.setText(time);
    }

}
