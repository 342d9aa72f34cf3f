/*
 * Binds the shared login dialog to wallbase. Each hook reads or writes a wallbase-specific
 * preference key. login runs LoginWallbase on a new thread, so the call returns at once and the
 * result reaches the listener later. Until values are saved, login is off and the username and
 * password read as empty.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;
import android.content.SharedPreferences;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogWallbase extends LoginDialog {
    public LoginDialogWallbase( Activity activity ) {
        super( activity );
    }

    @Override
    protected final SitesManager.Site getSite() {
        return SitesManager.Site.wallbase;
    }

    @Override
    public final boolean isLoginEnabled() {
        return prefs.getBoolean( "prefs_login_wallbase", false );
    }

    @Override
    public final void setLoginEnabled( SharedPreferences.Editor edit, boolean loginEnabled ) {
        edit.putBoolean( "prefs_login_wallbase", loginEnabled );
    }

    @Override
    public final void login( String username, String password, LoginTask.LoginTaskListener listener ) {
        new Thread( new LoginWallbase( username, password, listener ) ).start();
    }

    @Override
    public final String getUsername() {
        return  prefs.getString( "prefs_username_wallbase", "" );
    }

    @Override
    public final void setUsername( SharedPreferences.Editor edit, String username ) {
        edit.putString( "prefs_username_wallbase", username );
    }

    @Override
    public final String getPassword() {
        return  prefs.getString( "prefs_password_wallbase", "" );
    }

    @Override
    public final void setPassword( SharedPreferences.Editor edit, String password ) {
        edit.putString( "prefs_password_wallbase", password );
    }

    @Override
    public final int getTitle() {
        return R.string.pref_login_wallbase_login;
    }
}
