// Stand-in for JieCaoVideoPlayer (fm.jiecao.jcvideoplayer_lib): the player frame with a cover picture, title and play mark.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class JCVideoPlayerStandard extends JCVideoPlayer {
    public ImageView thumbImageView;
    private final ImageView startButton;
    private final TextView titleTextView;
    private final TextView fullscreenButton;

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbImageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setVisibility(View.GONE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        titleTextView.setPadding(pad, pad, pad, pad);
        addView(titleTextView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        addView(startButton, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        fullscreenButton = new TextView(context);
        fullscreenButton.setText("全屏");
        fullscreenButton.setTextColor(Color.WHITE);
        fullscreenButton.setPadding(pad, pad, pad, pad);
        fullscreenButton.setVisibility(View.GONE);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWindowFullscreen();
            }
        });
        addView(fullscreenButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    /** Plays the video in a new frame over the window's content; the back key (backPress) closes it. */
    private void startWindowFullscreen() {
        // Full screen here is only a new frame laid over the activity's content view. The screen
        // orientation and the system bars stay as they are, unlike JieCaoVideoPlayer, which turns
        // to landscape and hides the bars for full screen.
        ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
        JCVideoPlayerStandard full = new JCVideoPlayerStandard(getContext(), null);
        full.setUp(webUrl, mp4Url, playType, SCREEN_WINDOW_FULLSCREEN, title);
        content.addView(full, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        full.play();
    }

    @Override
    public void setUp(String webUrl, String mp4Url, String playType, int screen, String title) {
        super.setUp(webUrl, mp4Url, playType, screen, title);
        titleTextView.setText(title);
        titleTextView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStatePlaying() {
        thumbImageView.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        titleTextView.setVisibility(View.GONE);
        fullscreenButton.setVisibility(currentScreen == SCREEN_WINDOW_FULLSCREEN ? View.GONE : View.VISIBLE);
        fullscreenButton.bringToFront();
    }

    @Override
    protected void onStateNormal() {
        fullscreenButton.setVisibility(View.GONE);
        thumbImageView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
