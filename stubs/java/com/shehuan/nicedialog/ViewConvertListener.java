// Stand-in for NiceDialog (com.shehuan.nicedialog): the callback that fills in a dialog's views.
package com.shehuan.nicedialog;

public abstract class ViewConvertListener {
    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
