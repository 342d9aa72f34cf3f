/*
 * Adapts the generic LoginDialog to this site. It maps username, password and the enabled flag to
 * fixed SharedPreferences keys, supplies the dialog title and the site value, and starts the login
 * on a new thread. When nothing is saved, reads default to empty strings and false.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import android.app.Activity;
import android.content.SharedPreferences;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogDeviantart extends LoginDialog {

    public LoginDialogDeviantart(Activity activity) {
        super(activity);
    }

    @Override
    public final String getPassword() {
        return prefs.getString("prefs_password_deviantart", "");
    }

    @Override
    public final int getTitle() {
        return R.string.pref_login_deviantart_login;
    }

    @Override
    public final String getUsername() {
        return prefs.getString("prefs_username_deviantart", "");
    }

    @Override
    public final boolean isLoginEnabled() {
        return prefs.getBoolean("prefs_login_deviantart", false);
    }

    @Override
    public final void login(String username, String password, LoginTask.LoginTaskListener loginTaskListener) {
        // LoginDeviantArt runs on its own thread, so the blocking HTTP login does not run on the
        // caller's thread.
        new Thread(new LoginDeviantArt(username, password, loginTaskListener)).start();
    }

    @Override
    public final void setLoginEnabled(SharedPreferences.Editor prefsEdit, boolean enabled) {
        // The setters only stage changes on the editor; nothing is saved until it is committed or
        // applied.
        prefsEdit.putBoolean("prefs_login_deviantart", enabled);
    }

    @Override
    public final void setPassword(SharedPreferences.Editor prefsEdit, String password) {
        prefsEdit.putString("prefs_password_deviantart", password);
    }

    @Override
    public final void setUsername(SharedPreferences.Editor prefsEdit, String username) {
        prefsEdit.putString("prefs_username_deviantart", username);
    }

    @Override
    protected final SitesManager.Site getSite() {
        return SitesManager.Site.deviantart;
    }
}
