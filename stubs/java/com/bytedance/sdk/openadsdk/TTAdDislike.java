// Stand-in for the Pangle (ByteDance) ad SDK's TTAdDislike (its callback type).
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();
    }
}
