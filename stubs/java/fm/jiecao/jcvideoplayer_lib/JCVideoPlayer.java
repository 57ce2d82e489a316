// Stand-in for JieCaoVideoPlayer (fm.jiecao.jcvideoplayer_lib): a tap-to-play video frame, one playing at a time.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

public abstract class JCVideoPlayer extends FrameLayout implements View.OnClickListener {
    public static final int SCREEN_LAYOUT_NORMAL = 0;
    public static final int SCREEN_LAYOUT_LIST = 1;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;

    /** The player whose video is playing or paused, if any. */
    private static JCVideoPlayer currentPlayer;

    protected String webUrl;
    protected String mp4Url;
    protected String playType;
    protected int currentScreen = SCREEN_LAYOUT_NORMAL;
    protected String title;
    private VideoView videoView;

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /** playType "web" opens webUrl in a browser on a tap; any other plays mp4Url in this frame. */
    public void setUp(String webUrl, String mp4Url, String playType, int screen, String title) {
        if (currentPlayer == this) {
            releaseAllVideos();
        }
        this.webUrl = webUrl;
        this.mp4Url = mp4Url;
        this.playType = playType;
        this.currentScreen = screen;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // A tap only toggles pause and play on the VideoView. The stub has no seek bar, time or
        // other on-screen controls, unlike JieCaoVideoPlayer's player frames.
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
            return;
        }
        if ("web".equals(playType)) {
            openInBrowser();
        } else if (mp4Url != null) {
            play();
        }
    }

    private void openInBrowser() {
        if (webUrl == null) {
            return;
        }
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }

    protected void play() {
        releaseAllVideos();
        videoView = new VideoView(getContext());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releaseAllVideos();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releaseAllVideos();
                return true;
            }
        });
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        onStatePlaying();
        currentPlayer = this;
        videoView.setVideoURI(Uri.parse(mp4Url));
        videoView.start();
    }

    private void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            removeView(videoView);
            videoView = null;
        }
        onStateNormal();
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Called when a video starts in this frame: hide the cover. */
    protected abstract void onStatePlaying();

    /** Called when this frame's video stops: show the cover again. */
    protected abstract void onStateNormal();

    public static void releaseAllVideos() {
        if (currentPlayer != null) {
            JCVideoPlayer player = currentPlayer;
            currentPlayer = null;
            player.release();
        }
    }

    /** True only when the back press closed a full-screen player. */
    public static boolean backPress() {
        if (currentPlayer != null && currentPlayer.currentScreen == SCREEN_WINDOW_FULLSCREEN) {
            releaseAllVideos();
            return true;
        }
        return false;
    }
}
