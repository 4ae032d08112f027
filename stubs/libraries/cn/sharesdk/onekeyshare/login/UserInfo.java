// Replaces the ShareSDK login sample's UserInfo: only named by callers.
package cn.sharesdk.onekeyshare.login;

public class UserInfo {
}
