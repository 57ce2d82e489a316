// Stand-in for the SVProgressHUD library (org.lcsky), a progress box over the screen.
package org.lcsky;

import android.content.Context;

/**
 * Only dismiss is called, and nothing in the app shows this HUD, so there is never one to close.
 */
public class SVProgressHUD {

    public static void dismiss(Context context) {
    }
}
