// Stand-in for the Pangle (ByteDance) ad SDK's TTAdConfig; the stand-in SDK needs no settings, so none are kept.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
