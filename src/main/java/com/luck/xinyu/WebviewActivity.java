/*
 * Shows an article in a WebView, built from an id passed in the launching Intent, lets the page's
 * script trigger a share of that article, and can place a banner ad below the page. onCreate calls
 * init, which shows a loading HUD, loads the article, keeps link clicks inside the same WebView,
 * and picks one of two ad loaders from the cached "banner_ad" value. Both ad paths shrink the
 * WebView's layout height by the ad's pixel height when the ad first appears, and grow it back
 * when the ad is closed or dismissed. adAlreadyShow keeps those two steps paired. onDestroy
 * releases the WebView, the HUDs and whichever ad object was created.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DislikeDialog;
import com.luck.xinyu.tool.TTAdManagerHolder;
import com.luck.xinyu.tool.TToast;
import com.luck.xinyu.tool.UIUtils;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.wangchen.simplehud.SimpleHUD;

import java.util.List;

import org.lcsky.SVProgressHUD;
import org.xutils.common.util.LogUtil;

public class WebviewActivity extends Activity implements UnifiedBannerADListener {
    /**
     * The article id is appended directly to this URL, so an id of "42" loads the page ending in
     * "?id=42".
     */
    protected static final String kGetArticleDetailUrl = "https://articles.example/yulu/andriod10/articleDetail.php?id=";
    /**
     * Share links start from this base; showShare may swap its "firstsite.example" host part for
     * another domain.
     */
    protected static final String kGetArticleShareUrl = "https://share.firstsite.example/yulu/andriod10/articleDetail.php?id=";
    String url = "";
    WebView webView = null;
    String shareUrl;
    String shareTitle;
    ViewGroup adContainer;
    /**
     * Pixel height of the shown banner, which is subtracted from and later added back to the
     * WebView height.
     */
    int adHeight;
    /**
     * Boxed flags that init sets to false just before either ad loader runs; adAlreadyLoad blocks
     * a second banner load and adAlreadyShow records whether the WebView is currently shrunk.
     */
    Boolean adAlreadyLoad;
    Boolean adAlreadyShow;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout is drawn without a title
        // bar.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarTranslucent(this);
        setContentView(R.layout.activity_webshow);
        init();
    }
    public void finish() {
        LogUtil.d("article webview finish");
        // Removing every view from the decor view detaches the WebView and ad container at once,
        // before the activity finishes.
        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        view.removeAllViews();
        super.finish();  // 销毁当前Activity
    }

    protected void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
        // This closes any progress HUD still attached to this activity, the loading HUD of init too.
        SVProgressHUD.dismiss(this);
        SimpleHUD.dismiss();
        if (bannerAdView != null)
            bannerAdView.destroy();
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }

    /**
     * Expects the Intent extras to hold "id"; showShare later reads "title" and "pic" from the
     * same extras.
     */
    public void init() {
        SimpleHUD.showLoadingMessage(this, "美文载入中...", true);
        Bundle bundle = getIntent().getExtras();
        String id = bundle.getString("id");
        url = kGetArticleDetailUrl + id;


        // 步骤1：初始化WebView组件
        webView = (WebView) findViewById(R.id.helpWebView);

        // 步骤2：设置WebView属性，能够执行Javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Compatibility mode lets an https page load some http sub-resources such as images,
            // which the default strict mode on newer devices blocks.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The page's script reaches the share action as Android.showAndroidShare(); only methods
        // annotated with JavascriptInterface are exposed.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");


        //WebView加载web资源

        webView.clearCache(true);
        // The cache is cleared just before this call, including disk files, so the article is
        // fetched from the network rather than from a stored copy.
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            // 覆盖 WebViewClient 的 shouldOverrideUrlLoading方法，让WebView中的页面继续响应链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps followed links inside this WebView
                // instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This dismisses the loading HUD shown in init, as does onDestroy.
                SimpleHUD.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown here; the loading HUD is left for onPageFinished or
                // onDestroy to close.
                Toast.makeText(WebviewActivity.this, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }
        });

        //show banner ad
        String webAdType = ACache.get(this).getAsString("banner_ad");
        LogUtil.d("webAdType:" + webAdType);
        // If no value is cached, no ad is requested; a cached value other than "qq" or "bu" (case
        // ignored) also requests none.
        if (webAdType != null) {
            adAlreadyShow = false;
            adAlreadyLoad = false;
            if (webAdType.equalsIgnoreCase("qq")) {
                loadQqBannerAd();
            }
            if (webAdType.equalsIgnoreCase("bu")) {
                loadBuBannerAd();
            }
        }
    }


    /**
     * Bridge object registered under the name "Android"; it keeps the context it is given, but
     * sharing runs on the enclosing activity.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        /** Share the article from the web page */
        @JavascriptInterface
        public void showAndroidShare() {
            // Sharing from the page is silent, has no preset platform and no content editor; these
            // arguments pass straight to showShare.
            showShare(true,null, false);
        }
    }
    /**
     * Builds the share link as the share base plus id plus "&share=1", so id "42" gives
     * "...?id=42&share=1". When the cached "domain_t_20" equals "mine", the "firstsite.example"
     * part is replaced by the cached "domain_u_20", or by "secondsite.example" if that value is
     * missing or empty. shareTitle and shareUrl are stored in fields because the customize
     * callback reads them later.
     */
    private void showShare(boolean silent, String platform, boolean showContentEdit) {
        Bundle bundle = getIntent().getExtras();
        String id = bundle.getString("id");
        shareTitle = bundle.getString("title");
        String shareImage = bundle.getString("pic");
        shareUrl = kGetArticleShareUrl + id + "&share=1";
        LogUtil.d("article shareUrl " + shareUrl);
        ACache cache = ACache.get(this);
        String domainType = cache.getAsString("domain_t_20");
        String domainUrl;
        Log.d("domainType","domainType: " + domainType);
        if (domainType != null && (domainType.equalsIgnoreCase("mine"))) {
            domainUrl = cache.getAsString("domain_u_20");
            Log.d("domainUrl","domainUrl: " + domainUrl);
            if (domainUrl != null && !domainUrl.isEmpty()) {
                shareUrl = shareUrl.replace("firstsite.example", domainUrl);
            } else {
                shareUrl = shareUrl.replace("firstsite.example", "secondsite.example");
            }
            Log.d("shareUrl","shareUrl: " + shareUrl);
        }

        OnekeyShare oks = new OnekeyShare();

        // title标题
        oks.setTitle(shareTitle);

        // text是分享文本
        oks.setText(shareTitle);

        // 网络图片的url地址
        oks.setImageUrl(shareImage);

        // 分享链接
        oks.setTitleUrl(shareUrl);
        oks.setUrl(shareUrl);
        oks.setSilent(silent);

        // 设置分享风格
        oks.setTheme(OnekeyShareTheme.CLASSIC);

        if (platform != null) {
            oks.setPlatform(platform);
        }
        // Sets per-platform text: SinaWeibo gets the title followed by the link, Wechat and QQ get
        // a fixed app line, and any other platform keeps the title set above.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setText(shareTitle + " " + shareUrl);
                }
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
            }
        });

        oks.show(this);

    }



    UnifiedBannerView bannerAdView;
    /**
     * The flag stops a second banner view from being added; only onADClosed clears it again.
     */
    protected void loadQqBannerAd() {
        if (adAlreadyLoad)
            return;
        adAlreadyLoad = true;
        adContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);
        // The activity itself is the listener, so the onAD* callbacks below receive this banner's
        // events.
        this.bannerAdView = new UnifiedBannerView(this,"YOUR_QQ_BANNER_POS_ID",this);
        adContainer.addView(this.bannerAdView,this.getUnifiedBannerLayoutParams());
        this.bannerAdView.loadAD();
    }
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Banner height is the screen width divided by 6.4 and rounded, so a 1080 px wide screen
        // gives a 1080 x 169 px banner (168.75 rounds to 169).
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onADReceive() {

    }

    @Override
    public void onADExposure() {
        // The container's laid-out height is used as the ad height; if it is still 0, nothing
        // changes and adAlreadyShow stays false.
        Log.i("admsg:","Banner AD Exposured "+adContainer.getHeight());
        adHeight = adContainer.getHeight();
        if (adHeight > 0 && adAlreadyShow == false) {
            int webHeight = webView.getHeight();
            // Example: a 1800 px WebView with a 169 px banner is set to 1631 px so the page ends
            // above the ad.
            webView.getLayoutParams().height = webHeight - adHeight;
            webView.requestLayout();
            adAlreadyShow = true;
        }
    }

    @Override
    public void onADClosed() {
        Log.i("admsg:","Banner AD Closed");
        // Clearing the load flag allows loadQqBannerAd to add a new banner if it is called again.
        adAlreadyLoad = false;
        // The height is given back only if onADExposure had shrunk the WebView, so a close without
        // a prior exposure leaves the layout alone.
        if (adHeight > 0 && adAlreadyShow) {
            int webHeight = webView.getHeight();
            webView.getLayoutParams().height = webHeight + adHeight;
            webView.requestLayout();
            adAlreadyShow = false;
        }
    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADOpenOverlay() {

    }

    @Override
    public void onADCloseOverlay() {

    }

    @Override
    public void onNoAD(AdError adError) {

    }


    private TTAdNative mTTAdNative;
    /**
     * Unlike the other loader, this one has no load-once guard; each call creates a new native ad
     * loader.
     */
    protected void loadBuBannerAd() {
        LogUtil.d("loadBuBannerAd");
        adContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);
        // Width is the screen width in dp truncated to a whole number, and height is width / 6.4
        // rounded, so 360 dp gives a requested size of 360 x 56 dp.
        float w = (int) UIUtils.getScreenWidthDp(this);
        float h = Math.round(w / 6.4f);
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_BU_BANNER_CODE_ID") //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(w, h) //期望模板广告view的size,单位dp
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            //加载失败回调
            @Override
            public void onError(int code, String message) {
                TToast.show(WebviewActivity.this, "load error : " + code + ", " + message);
                // On failure the container is emptied; the WebView was never shrunk on this path,
                // so its height is left as it is.
                adContainer.removeAllViews();
            }

            //加载成功回调
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Only the first ad returned is used; it rotates every 30 seconds (30 * 1000 ms),
                // and render() must be called before its view arrives in onRenderSuccess.
                mTTAd = ads.get(0);
                mTTAd.setSlideIntervalTime(30 * 1000);
                bindAdListener(mTTAd);
                // The start time is kept so the render callbacks can log how many milliseconds
                // rendering took.
                startTime = System.currentTimeMillis();
                TToast.show(WebviewActivity.this, "load success!");
                mTTAd.render();//调用render开始渲染广告
            }
        });
    }

    /**
     * Attaches the show and render callbacks, then the dislike handling, then a download listener
     * only when the ad is a download-type ad.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        LogUtil.d("bindAdListener " + ad);
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {

                LogUtil.d("bindAdListener onAdClicked");
                TToast.show(WebviewActivity.this, "广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                LogUtil.d("bindAdListener onAdShow");
                TToast.show(WebviewActivity.this, "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogUtil.d("bindAdListener render fail:" + (System.currentTimeMillis() - startTime));
                TToast.show(WebviewActivity.this, msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                //返回view的宽高 单位 dp
                LogUtil.d("bindAdListener render suc:" + (System.currentTimeMillis() - startTime));
                TToast.show(WebviewActivity.this, "渲染成功");
                // The rendered view replaces anything already in the container, so a later render
                // does not stack views.
                adContainer.removeAllViews();
                adContainer.addView(view);
                float density = getResources().getDisplayMetrics().density;
                // The SDK reports height in dp and it is converted to pixels here: 56 dp at
                // density 3.0 gives 168 px.
                adHeight = (int)(height * density);
                LogUtil.d("bindAdListener adHeight: " + adHeight);
                // The WebView is shrunk only on the first render; if rendering succeeds again
                // while adAlreadyShow is true, only the view is replaced.
                if (adHeight > 0 && adAlreadyShow == false) {
                    int webHeight = webView.getHeight();
                    webView.getLayoutParams().height = webHeight - adHeight;
                    webView.requestLayout();
                    adAlreadyShow = true;
                }
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // Ads that are not download-type return here, with their dislike handling already bound.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                TToast.show(WebviewActivity.this, "点击开始下载", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // The "downloading" toast is shown once for the life of the activity, because
                // mHasShowDownloadActive is never reset.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    TToast.show(WebviewActivity.this, "下载中，点击暂停", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                TToast.show(WebviewActivity.this, "下载暂停，点击继续", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                TToast.show(WebviewActivity.this, "下载失败，点击重新下载", Toast.LENGTH_LONG);
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                TToast.show(WebviewActivity.this, "安装完成，点击图片打开", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                TToast.show(WebviewActivity.this, "点击安装", Toast.LENGTH_LONG);
            }
        });
    }
    /**
     * With customStyle true, a DislikeDialog is built from the ad's filter words, and nothing is
     * bound if there are none; with false, the SDK's default dislike popup is used. The only call
     * in this class passes false.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            //使用自定义样式
            List<FilterWord> words = ad.getFilterWords();
            PersonalizationPrompt personalizationPrompt = ad.getPersonalizationPrompt();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(this, words, personalizationPrompt);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    TToast.show(WebviewActivity.this, "点击 " + filterWord.getName());
                    adContainer.removeAllViews();
                    int webHeight = webView.getHeight();
                    // Removing the ad gives its pixel height back to the WebView, and clearing
                    // adAlreadyShow lets a later render shrink it again.
                    webView.getLayoutParams().height = webHeight + adHeight;
                    webView.requestLayout();
                    adAlreadyShow = false;
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
//使用默认模板中默认dislike弹出样式

        ad.setDislikeCallback(this, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                TToast.show(WebviewActivity.this, "点击 " + value);
//用户选择不喜欢原因后，移除广告展示
                adContainer.removeAllViews();
                int webHeight = webView.getHeight();
                // Same restore step as the custom dialog: the container is emptied, the WebView
                // grows back by adHeight, and the shown flag is cleared.
                webView.getLayoutParams().height = webHeight + adHeight;
                webView.requestLayout();
                adAlreadyShow = false;
            }

            @Override
            public void onCancel() {
                // Cancelling the popup only shows a toast; the ad and the layout stay as they are.
                TToast.show(WebviewActivity.this, "点击取消 ");
            }

            @Override
            public void onRefuse() {

            }
        });
    }
    /**
     * Kept so onDestroy can destroy the native ad; it is set only when a load returns at least one
     * ad.
     */
    private TTNativeExpressAd mTTAd;
    /**
     * Time in milliseconds when render was requested, read by the render callbacks' log lines.
     */
    private long startTime = 0;
    private boolean mHasShowDownloadActive = false;

}
