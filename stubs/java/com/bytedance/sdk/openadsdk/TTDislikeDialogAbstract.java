// Stand-in for the Pangle (ByteDance) ad SDK's TTDislikeDialogAbstract: base of an app-made dislike dialog, shown by the ad's close button.
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;

public abstract class TTDislikeDialogAbstract extends Dialog {

    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }
}
