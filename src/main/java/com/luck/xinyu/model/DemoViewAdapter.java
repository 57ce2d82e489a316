/*
 * Feeds a list view from a JSONArray of row objects. getCount reports the array length. getView
 * takes the row at the requested position, reuses a recycled DemoContainerView or builds a new
 * one, gives it the row and position, and asks it to lay out. rowsArray must be assigned before
 * the list first asks for its count; for three rows, positions 0 to 2 are requested.
 */
package com.luck.xinyu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.luck.xinyu.view.DemoContainerView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class DemoViewAdapter extends BaseAdapter {
    /**
     * Held weakly so the adapter does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> _context = null;
    public JSONArray rowsArray;
    public DemoViewAdapter(Context context) {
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
            DemoContainerView con;
            Boolean oldCell = false;
            if (v != null) {
                con = (DemoContainerView) v;
                oldCell = true;
                LogUtil.d("diary list cell old con cell");
            }
            else {
                con = new DemoContainerView(_context.get());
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
