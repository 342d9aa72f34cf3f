/*
 * Goodfon login dialog: it reads and writes the enabled flag, username and password under
 * GoodFon-specific SharedPreferences keys, and starts a LoginGoodFon task on a new background
 * thread when asked to log in.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.app.Activity;
import android.content.SharedPreferences;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogGoodfon extends LoginDialog {
	public LoginDialogGoodfon(final Activity context) {
		super(context);
	}

	@Override
	public final boolean isLoginEnabled() {
		// Login is off until this preference has been set.
		return prefs.getBoolean("prefs_login_GoodFon", false);
	}

	@Override
	public final void setLoginEnabled(SharedPreferences.Editor edit, boolean loginEnabled) {
		edit.putBoolean("prefs_login_GoodFon", loginEnabled);
	}

	@Override
	public final String getPassword() {
		// A missing password reads as an empty string, as does a missing username below.
		return prefs.getString("prefs_password_GoodFon", "");
	}

	@Override
	public final void setPassword(SharedPreferences.Editor edit, String password) {
		edit.putString("prefs_password_GoodFon", password);
	}

	@Override
	public final int getTitle() {
		return R.string.pref_login_goodfon_login;
	}

	@Override
	protected final SitesManager.Site getSite() {
		return SitesManager.Site.goodfon;
	}

	@Override
	public final String getUsername() {
		return prefs.getString("prefs_username_GoodFon", "");
	}

	@Override
	public final void setUsername(final SharedPreferences.Editor edit, final String username) {
		edit.putString("prefs_username_GoodFon", username);
	}

	@Override
	public final void login(final String username, final String password, LoginTask.LoginTaskListener dialog) {
		// The network login runs off the calling thread, so results reach the caller only through
		// the listener.
		Thread thread = new Thread(new LoginGoodFon(username, password, dialog));
		thread.start();
	}
}
