// Stand-in for ShareSDK OnekeyShare's panel themes.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
