/*
 * Abstraction for anything that produces a Bitmap from a Context.
 */
package com.talvevo.lib;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	public Bitmap getBitmap(Context context);
}
