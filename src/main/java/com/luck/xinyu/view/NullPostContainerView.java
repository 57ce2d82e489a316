/*
 * Placeholder row that only inflates view_null_container into itself and binds no data; both
 * constructors store the context and inflate the same layout.
 */
package com.luck.xinyu.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.luck.xinyu.R;

public class NullPostContainerView extends LinearLayout {
	protected Context _context = null;
	
	AnimationDrawable spinner = null;
	
	public  NullPostContainerView(Context context){
		super(context);
		_context = context;
		init(_context);
	}
	
	public  NullPostContainerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		_context = context;
		init(_context);
	}
	
	/**
	 * Inflating with this as root attaches the layout's children directly, so the row has content
	 * as soon as it is constructed.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.view_null_container, this);
	}

}
