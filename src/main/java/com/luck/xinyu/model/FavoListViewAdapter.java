/*
 * Supplies FavoContainerView cells for a list whose data is the JSONArray in rowsArray. The caller
 * fills rowsArray and must set it before the list queries the count.
 */
package com.luck.xinyu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.luck.xinyu.view.FavoContainerView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class FavoListViewAdapter extends BaseAdapter {
    private WeakReference<Context> _context = null;
    public JSONArray rowsArray;
    public FavoListViewAdapter(Context context) {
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
            // The cast requires every entry to be a JSONObject. A position past the end makes get
            // throw JSONException; the stack trace is printed and null is returned.
            JSONObject ro = (JSONObject) rowsArray.get(i);
            FavoContainerView con;
            Boolean oldCell = false;
            if (v != null) {
                // The recycled view is cast straight to FavoContainerView, which holds because
                // this adapter creates no other view type.
                con = (FavoContainerView) v;
                oldCell = true;
                LogUtil.d("favo cell old con cell");
            }
            else {
                con = new FavoContainerView(_context.get());
                LogUtil.d("favo cell new con cell");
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
