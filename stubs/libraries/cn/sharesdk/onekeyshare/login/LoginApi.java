// Stands in for the Facebook sign-in behind the ShareSDK login sample's LoginApi: answers with the
// account handed to setAccount beforehand (only tests call it), or signs nobody in.
package cn.sharesdk.onekeyshare.login;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class LoginApi {
	private static HashMap<String, Object> account;
	private String platform;
	private OnLoginListener callback;

	/** The profile login answers with (keys id, first_name, last_name, picture); null for none. */
	public static void setAccount(HashMap<String, Object> profile) {
		account = profile;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setOnLoginListener(OnLoginListener login) {
		this.callback = login;
	}

	/** Calls onLogin a moment later on the main thread. */
	public void login(Context context) {
		if (account == null) {
			Toast.makeText(context, "No account signed in", Toast.LENGTH_SHORT).show();
			return;
		}
		final HashMap<String, Object> profile = new HashMap<String, Object>(account);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.onLogin(platform, profile);
			}
		}, 300);
	}

	public void remove() {
		callback = null;
	}
}
