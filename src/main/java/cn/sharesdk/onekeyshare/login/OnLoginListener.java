/*
 * Callback contract taking a platform string and a result map.
 */
package cn.sharesdk.onekeyshare.login;

import java.util.HashMap;

public interface OnLoginListener {
	public void onLogin(String platform, HashMap<String, Object> res);
}
