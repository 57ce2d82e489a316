/*
 * Shows one native ad as a feed card. doAdViews fills text, a download count, a star rating, a
 * cover image and an icon from the public fields. It then binds the ad data to the container so
 * the SDK can report exposure and clicks, and either plays video in a MediaView or shows the still
 * image. The caller sets the fields, including a non-null adInfo, and then calls doAdViews. When
 * the ad's status changes, the event listener rebuilds the button label through getADButtonText
 * and writes it to downBtnText.
 */
package com.luck.xinyu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class NativePostContainerView extends LinearLayout {
	protected Context _context = null;
    private NativeAdContainer nativeContainer;
    public String adTitle = "";
    public String adDesc = "";
    public String adIcon = "";
    public String adImage = "";
    public String adDownText = "";
    /**
     * Only exactly 3.5, 4 and 4.5 choose a star image; any other value leaves appStarImg
     * unchanged.
     */
    public float appStarCount;
    /**
     * Shown only when above 100; 100 or less hides the label with GONE.
     */
    public long downCount;
    /**
     * SDK ad data: doAdViews binds it to the container and media view, and getADButtonText reads
     * its app status and progress.
     */
    public NativeUnifiedADData adInfo;
    
    
    
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImgOptions;
	DisplayImageOptions displayImgOptionsIcon;
	AnimationDrawable spinner = null;
	
	public  NativePostContainerView(Context context){
		super(context);
		_context = context;
		init(_context);
	}
	
	public  NativePostContainerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		_context = context;
		init(_context);
	}
	
	/**
	 * Inflating with this as root lets findViewById on this view reach the card's children. Icon
	 * options show tab_user while loading, for an empty URI and on failure, with 15-pixel rounded
	 * corners; the cover uses the shared list options from Options.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.view_native_container, this);

		this.displayImgOptionsIcon = new DisplayImageOptions.Builder()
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
			.displayer(new RoundedBitmapDisplayer(15))
			.build(); // 创建配置过得DisplayImageOption对象
		
		this.displayImgOptions = Options.getListOptions();
	}

	
	/**
	 * Looks up every child by id on each call, so it relies on view_native_container already
	 * inflated by the constructor.
	 */
	public void doAdViews () {
		
		ImageView userIconView = (ImageView) findViewById(R.id.userIcon);
		TextView postHeader = (TextView) findViewById(R.id.postHeader);
		TextView postTitle = (TextView) findViewById(R.id.postTitle);
		ImageView postImg = (ImageView) findViewById(R.id.postImage);
		
		RelativeLayout postImgContainer = (RelativeLayout) findViewById(R.id.postImageContainer);
		
		TextView downCountText = (TextView) findViewById(R.id.downCount);
		
		Button gdtLogo = (Button) findViewById(R.id.gdtLogo);
		ImageView appStarImg = (ImageView) findViewById(R.id.appStarImg);
		TextView downBtnText = (TextView) findViewById(R.id.downBtnText);
		
		MediaView mediaView = (MediaView) this.findViewById(R.id.gdt_media_view);
		
		postHeader.setText(this.adTitle);
		postTitle.setText(this.adDesc);
		downBtnText.setText(this.adDownText);
		
		// The cached title_font_size setting maps size0 to size4 to 15, 16, 17, 20 and 23 sp; null
		// or an unknown value keeps 17. Only the description text is resized.
		final ACache mCache = ACache.get(_context);
		String fontSize = mCache.getAsString("title_font_size");
		int titleSizeNum = 17;
		if (fontSize != null) {
			if (fontSize.equals("size0")) {
				titleSizeNum = 15;
			}
			if (fontSize.equals("size1")) {
				titleSizeNum = 16;
			}
			if (fontSize.equals("size2")) {
				titleSizeNum = 17;
			}
			if (fontSize.equals("size3")) {
				titleSizeNum = 20;
			}
			if (fontSize.equals("size4")) {
				titleSizeNum = 23;
			}
		}
		postTitle.setTextSize(titleSizeNum);
		
		if (this.downCount > 100) {
			downCountText.setText("已有"+this.downCount+"人下载");
		} else {
			downCountText.setVisibility(View.GONE);
		}
		
		if (this.appStarCount == 3.5) {
			appStarImg.setImageDrawable(getResources().getDrawable(R.drawable.native_rate_star_tf));
		}
		if (this.appStarCount == 4) {
			appStarImg.setImageDrawable(getResources().getDrawable(R.drawable.native_rate_star_four));
		}
		if (this.appStarCount == 4.5) {
			appStarImg.setImageDrawable(getResources().getDrawable(R.drawable.native_rate_star_ff));
		}
		
		// Card width is the screen width minus 16dp, and height keeps a 1280:720 ratio. Example: a
		// 672px screen at density 2 gives 672 - 32 = 640 wide and 640 / 1280 * 720 = 360 high.
		int src_screenWidth = this._context.getApplicationContext().getResources().getDisplayMetrics().widthPixels; 
		final float scale = this._context.getResources().getDisplayMetrics().density;
		int marginValue = (int) (16 * scale + 0.5f);
        int screenW = src_screenWidth - marginValue;
		int screenH = Math.round((float)screenW / 1280 * 720) ;
		
		// The container and the image get the same size, set before the image loads so the target
		// size is known.
		postImgContainer.getLayoutParams().width = screenW;
		postImgContainer.getLayoutParams().height = screenH;
		
		// The listener callbacks do nothing; placeholders and failure images come from the
		// options.
		imageLoader.displayImage(this.adImage, postImg, this.displayImgOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// 图片开始载入
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// 图片载入失败
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						// 图片载入完成

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});
		
		postImg.getLayoutParams().width = screenW;
		postImg.getLayoutParams().height = screenH;
		
	    // The icon load uses the rounded icon options, so a missing or failing adIcon shows
	    // tab_user.
	    imageLoader.displayImage(this.adIcon, userIconView, this.displayImgOptionsIcon,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// 图片开始载入
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// 图片载入失败
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// 图片载入完成

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

					});
	    
	    
	    
	    // Only totalView is passed to the SDK as clickable, so only taps on it are reported as ad
	    // clicks.
	    nativeContainer = (NativeAdContainer) this.findViewById(R.id.native_ad_container);
		
		LinearLayout totalView = (LinearLayout) this.findViewById(R.id.totalView);
		
		List<View> clickableViews = new ArrayList<View>();  // 响应点击事件的View
		clickableViews.add(totalView);

		// 绑定广告容器和可点击的View
		adInfo.bindAdToView(this.getContext(), nativeContainer, null, clickableViews);
		
		// setNativeAdEventListener可以监听广告曝光、点击回调
		adInfo.setNativeAdEventListener(new NativeADEventListener() {
			
			// Errors are only logged; the card keeps what was already bound.
			@Override
			public void onADError(AdError error) {
				// 广告出错回调，error为具体的错误内容
				LogUtil.d("loadQqUnifiedNativeAd 错误回调 error code :" + error.getErrorCode() + "  error msg: " + error.getErrorMsg());
			}
			
			@Override
			public void onADClicked() {
				// 广告被点击回调
				LogUtil.d("loadQqUnifiedNativeAd 广告被点");
			}
			
			@Override
			public void onADExposed() {
				// 广告曝光回调
				LogUtil.d("loadQqUnifiedNativeAd 广告曝光");
			}
			
			// Stores the rebuilt label in adDownText as well as showing it, so the field matches
			// what the button displays.
			@Override
			public void onADStatusChanged() {
				// 广告状态改变回调
				LogUtil.d("loadQqUnifiedNativeAd 广告状态变化");
				NativePostContainerView.this.adDownText = NativePostContainerView.this.getADButtonText();
				TextView downBtnText = (TextView) NativePostContainerView.this.findViewById(R.id.downBtnText);
				downBtnText.setText(NativePostContainerView.this.adDownText);
			}
			
		});
		
		// 2 为视频广告
		if (adInfo.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
			// Video ads show the MediaView and bind it with muted autoplay limited to Wi-Fi. The
			// cover image stays visible until onVideoLoaded hides it.
			LogUtil.d("NativeUnifiedAD NATIVE_VIDEO");
			mediaView.setVisibility(View.VISIBLE);
			// 设置视频控制器属性
			VideoOption videoOption = new VideoOption.Builder()
					.setAutoPlayMuted(true)// 设置视频静音播放
					.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)// 设置视频播放策略
					.build();
			adInfo.bindMediaView(mediaView, videoOption, new NativeADMediaListener() {
				
				@Override
				public void onVideoStop() {
					LogUtil.d("NativeUnifiedAD onVideoStop");
				}
				
				@Override
				public void onVideoStart() {
					LogUtil.d("NativeUnifiedAD onVideoStart");
				}
				
				@Override
				public void onVideoResume() {
					LogUtil.d("NativeUnifiedAD onVideoResume: ");
				}
				
				@Override
				public void onVideoReady() {
					LogUtil.d("NativeUnifiedAD onVideoReady");
				}
				
				@Override
				public void onVideoPause() {
					LogUtil.d("NativeUnifiedAD onVideoPause: ");
				}
				
				@Override
				public void onVideoLoading() {
					LogUtil.d("NativeUnifiedAD onVideoLoading: ");
				}
				
				@Override
				public void onVideoLoaded(int videoDuration) {
					LogUtil.d("NativeUnifiedAD onVideoLoaded: ");
					// INVISIBLE rather than GONE keeps the image's space, so the card does not
					// change size when the video takes over.
					postImg.setVisibility(View.INVISIBLE);
					
				}
				
				@Override
				public void onVideoInit() {
					LogUtil.d("NativeUnifiedAD onVideoInit: ");
				}
				
				@Override
				public void onVideoError(AdError error) {
					LogUtil.d("NativeUnifiedAD onVideoError: ");
				}
				
				@Override
				public void onVideoCompleted() {
					LogUtil.d("NativeUnifiedAD onVideoCompleted: ");
				}
				
				@Override
				public void onVideoClicked() {
					LogUtil.d("NativeUnifiedAD onVideoClicked");
				}
			});
		} else {
			// Image ads show the cover, and the MediaView stays INVISIBLE so its space is kept.
			LogUtil.d("NativeUnifiedAD NATIVE_IMG");
			postImg.setVisibility(View.VISIBLE);
			mediaView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns an ellipsis while adInfo is null. For app ads it maps the status code to a label: 0
	 * download, 1 launch, 2 update, 4 downloading, 8 download done, 16 failed with retry. Any
	 * other code, and any ad that is not an app ad, gets the view-details label.
	 */
	private String getADButtonText() {
		if (adInfo == null) {
			return "……";
		} else {
			if (adInfo.isAppAd()) {
				switch (adInfo.getAppStatus()) {
					case 0:
						return "点击下载";
					case 1:
						return "点击启动";
					case 2:
						return "点击更新";
					case 4:
						// Progress above 0 is appended, e.g. 35 gives 下载中35%; zero or below shows
						// the plain downloading label.
						int progress = adInfo.getProgress();
						return progress > 0?"下载中"+progress+"%":"下载中";
					case 8:
						return "下载完成";
					case 16:
						return "下载失败,点击重试";
					default:
						return "查看详情";
				}
			} else {
				return "查看详情";
			}
		}
		
	}
}
