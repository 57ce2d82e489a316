/*
 * Binds the rows of a JSONArray to DiaryListContainerView cells, following the same flow as the
 * other adapters. The array length gives the count, each getView call handles one row, and
 * recycled cells are reused. getItem and getItemId return fixed values, so the list relies on
 * position alone.
 */
package com.luck.xinyu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.luck.xinyu.view.DiaryListContainerView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class DiaryListViewAdapter extends BaseAdapter {
    private WeakReference<Context> _context = null;
    public JSONArray rowsArray;
    public DiaryListViewAdapter(Context context) {
        _context = new WeakReference<Context>(context);
    }
    public int getCount() {
        return rowsArray.length();
    }
    public Object getItem(int i) {
        return null;
    }
    public long getItemId(int i) {
        return 0;
    }
    public View getView(int i, View v, ViewGroup g) {
        try {
            JSONObject ro = (JSONObject) rowsArray.get(i);
            DiaryListContainerView con;
            // Set to true only when the list passes in a recycled view; doViews receives it so it
            // can tell a reused cell from a fresh one.
            Boolean oldCell = false;
            if (v != null) {
                con = (DiaryListContainerView) v;
                oldCell = true;
                LogUtil.d("diary list cell old con cell");
            }
            else {
                con = new DiaryListContainerView(_context.get());
                LogUtil.d("diary list cell new con cell");
            }

            con.rowInfo = ro;
            con.position = i;
            con.doViews(oldCell);
            return con;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
