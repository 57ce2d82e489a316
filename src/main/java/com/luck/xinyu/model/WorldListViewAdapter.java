/*
 * Feeds a ListView from a JSON array set from outside. Each row becomes a WorldListContainerView
 * that receives the row object and its position before doViews draws it.
 */
package com.luck.xinyu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.luck.xinyu.view.WorldListContainerView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class WorldListViewAdapter extends BaseAdapter {
	public  JSONArray rowsArray;        //外部赋值
	private WeakReference<Context> _context = null;

	public WorldListViewAdapter(Context cc) {
		_context =	new WeakReference<Context>(cc);
	}
	
	public int getCount() {
		// Throws if rowsArray has not been assigned yet.
		return rowsArray.length();
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject rowObject = (JSONObject) rowsArray.get(position);
			WorldListContainerView convertViewTmp = null;

			Boolean reuse = false;
			if(convertView != null){
				// This adapter builds only WorldListContainerView, so a recycled view is cast
				// directly, and reuse tells doViews the view showed an earlier row.
				convertViewTmp = (WorldListContainerView) convertView;
				reuse = true;
				LogUtil.d("diary list cell old con cell");
			}else{
				convertViewTmp = new WorldListContainerView(_context.get());
				LogUtil.d("diary list cell new con cell");
			}

			convertViewTmp.rowInfo = rowObject;
			convertViewTmp.position = position;
			convertViewTmp.doViews(reuse);
			return convertViewTmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only when reading the row throws a JSONException.
		return null;
	}
	
}
