// Stand-in for the XListView library (me.maxwin.view), a pull-to-refresh ListView.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.R;

/**
 * A ListView with a header that, pulled down past its height and released, asks for a refresh,
 * and a footer (added by setAdapter) that, tapped, asks for more rows.
 */
public class XListView extends ListView {
    private static final float PULL_RATIO = 1.8f;

    private View headerView;
    private View headerContent;
    private TextView headerHint;
    private TextView headerTime;
    private int headerHeight;

    private View footerView;
    private View footerContent;
    private TextView footerHint;
    private boolean footerAdded;

    private IXListViewListener listener;
    private boolean enablePullRefresh = true;
    private boolean enablePullLoad;
    private boolean refreshing;
    private boolean loading;
    private float lastY = -1;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        headerView = inflater.inflate(R.layout.xlistview_header, null);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        headerHeight = headerContent.getLayoutParams().height;
        headerContent.getLayoutParams().height = 0;
        addHeaderView(headerView, null, false);

        footerView = inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        // Rows are asked for only by tapping the footer; the XListView library also starts a load
        // when the end of the list is pulled up far enough.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setPullLoadEnable(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            loading = false;
            footerContent.setVisibility(View.VISIBLE);
            footerHint.setText("查看更多");
        } else {
            footerContent.setVisibility(View.GONE);
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            // The header drops to zero height at once, with no animation; the XListView library
            // eases it back with a Scroller.
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerHint.setText("查看更多");
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    private void startLoadMore() {
        if (!enablePullLoad || loading) {
            return;
        }
        loading = true;
        footerHint.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderVisibleHeight() {
        return headerContent.getLayoutParams().height;
    }

    /** The list measures a header of height 0 at its full height, so the content inside it is what shrinks. */
    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams params = headerContent.getLayoutParams();
        params.height = Math.max(height, 0);
        headerContent.setLayoutParams(params);
        if (refreshing) {
            headerHint.setText("正在刷新...");
        } else if (params.height > headerHeight) {
            headerHint.setText("松开刷新数据");
        } else {
            headerHint.setText("下拉刷新");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / PULL_RATIO));
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && getHeaderVisibleHeight() > 0) {
                    if (enablePullRefresh && getHeaderVisibleHeight() > headerHeight) {
                        refreshing = true;
                        setHeaderVisibleHeight(headerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
