// Stand-in for the Pangle (ByteDance) ad SDK's PersonalizationPrompt; the stand-in ads carry none.
package com.bytedance.sdk.openadsdk;

public class PersonalizationPrompt {
}
