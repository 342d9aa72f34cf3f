package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;
import android.content.SharedPreferences;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;

public final class LoginDialogWallbase extends LoginDialog {
    public LoginDialogWallbase( Activity p_act ) {
        super( p_act );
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
    public final void setLoginEnabled( SharedPreferences.Editor p_prefsEdit, boolean p_iswallhaven ) {
        p_prefsEdit.putBoolean( "prefs_login_wallbase", p_iswallhaven );
    }

    @Override
    public final void login( String p_username, String p_password, LoginTask.LoginTaskListener p_listener ) {
        new Thread( new LoginWallbase( p_username, p_password, p_listener ) ).start();
    }

    @Override
    public final String getUsername() {
        return  prefs.getString( "prefs_username_wallbase", "" );
    }

    @Override
    public final void setUsername( SharedPreferences.Editor p_prefsEdit, String p_username ) {
        p_prefsEdit.putString( "prefs_username_wallbase", p_username );
    }

    @Override
    public final String getPassword() {
        return  prefs.getString( "prefs_password_wallbase", "" );
    }

    @Override
    public final void setPassword( SharedPreferences.Editor p_prefsEdit, String p_password ) {
        p_prefsEdit.putString( "prefs_password_wallbase", p_password );
    }

    @Override
    public final int getTitle() {
        return R.string.pref_login_wallbase_login;
    }
}
