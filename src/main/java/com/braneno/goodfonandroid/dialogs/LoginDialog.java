/*
 * Builds an account dialog whose toggle button logs in to a site, while subclasses supply the
 * stored state, the preference writes, the title, the site and the login call. Turning the toggle
 * on with both fields filled shows progress and calls login. The LoginTask listener then sets the
 * toggle to the result on the UI thread and, on success, saves the credentials and starts a
 * favorites download; on failure it shows an alert. Turning the toggle off, including the turn-off
 * after a failed login, stores the login as disabled.
 */
package com.braneno.goodfonandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.GetFavTask;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.List;

public abstract class LoginDialog {
    /**
     * Protected so subclasses can read their stored values from it in the getters.
     */
    protected final SharedPreferences prefs;
    private final Activity activity;
    private final View accDialog;

    protected LoginDialog(final Activity activity) {
        this.activity = activity;
        final LayoutInflater inflater = activity.getLayoutInflater();
        accDialog = inflater.inflate(R.layout.acc_dialog, null);

        final ToggleButton buttonLogin = (ToggleButton) accDialog.findViewById(R.id.acc_dialog_buttonLogin);
        final TextView usernameTextView = (TextView) accDialog.findViewById(R.id.acc_dialog_editLogin);
        final TextView passwordTextView = (TextView) accDialog.findViewById(R.id.acc_dialog_editPass);
        final ProgressBar progress = (ProgressBar) accDialog.findViewById(R.id.acc_dialog_progress);

        // Assigned before the getters below run, since subclasses read from prefs there.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The saved state is applied before the listener is attached, so restoring a checked
        // toggle does not start a login.
        buttonLogin.setChecked(isLoginEnabled());
        usernameTextView.setText(getUsername());
        passwordTextView.setText(getPassword());
        final OnCheckedExecuteLogin checkedListener = new OnCheckedExecuteLogin(usernameTextView, buttonLogin, progress,
                passwordTextView);
        buttonLogin.setOnCheckedChangeListener(checkedListener);
    }

    protected abstract boolean isLoginEnabled();

    /**
     * The setters write only to the given editor; the caller commits.
     */
    protected abstract void setLoginEnabled(SharedPreferences.Editor editor, boolean enabled);

    protected abstract String getUsername();

    protected abstract void setUsername(SharedPreferences.Editor sharedPreferencesEdit, String newValue);

    protected abstract String getPassword();

    protected abstract void setPassword(SharedPreferences.Editor sharedPreferencesEdit, String newValue);

    protected abstract int getTitle();

    /**
     * onLoginEnd posts its UI work itself, so the listener may be called from any thread.
     */
    protected abstract void login(String username, String password, LoginTask.LoginTaskListener loginTaskListener);

    protected abstract SitesManager.Site getSite();

    public final void show() {
               // Each call builds a new AlertDialog around the same inflated view.
               new AlertDialog.Builder(activity).setTitle(getTitle()).setView(accDialog).create().show();
    }


    private final class OnCheckedExecuteLogin implements CompoundButton.OnCheckedChangeListener {
        private final TextView usernameTextView;
        private final TextView passwordTextView;
        private final ProgressBar progress;
        private final ToggleButton buttonLogin;
        /**
         * Holds the listener of the latest login.
         */
        private LoginTask.LoginTaskListener loginTaskListener;

        private OnCheckedExecuteLogin(final TextView usernameTextView, final ToggleButton buttonLogin,
                final ProgressBar progress, final TextView passwordTextView) {
            this.usernameTextView = usernameTextView;
            this.buttonLogin = buttonLogin;
            this.progress = progress;
            this.passwordTextView = passwordTextView;
        }

        @Override
        public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final String usernameNew = usernameTextView.getText().toString();
            final String passwordNew = passwordTextView.getText().toString();
            // With an empty field a checked toggle is set back to unchecked. That fires this
            // listener again with isChecked false, which stores the login as disabled, as any
            // unchecking does.
            if (isChecked && (usernameNew.isEmpty() || passwordNew.isEmpty())) {
                buttonLogin.setChecked(false);
                Utils.alert(activity, R.string.pref_dialog_login_enter_login_and_password);
            } else {
                if (isChecked) {
                    // Progress stays visible until onLoginEnd hides it.
                    progress.setVisibility(View.VISIBLE);
                    loginTaskListener = new LoginTaskListenerImplementation(progress, usernameNew, passwordNew,
                            buttonLogin);
                    login(usernameNew, passwordNew, loginTaskListener);
                } else {
                    // Unchecking only clears the enabled flag; the stored username and password
                    // stay.
                    final SharedPreferences.Editor prefsEdit = prefs.edit();
                    setLoginEnabled(prefsEdit, false);
                    prefsEdit.commit();
                }
            }
        }

    }

    private final class LoginTaskListenerImplementation implements LoginTask.LoginTaskListener {
        private final String usernameNew;
        private final String passwordNew;
        private final ProgressBar progress;
        private final ToggleButton buttonLogin;

        private LoginTaskListenerImplementation(final ProgressBar progress, final String usernameNew,
                final String passwordNew, final ToggleButton buttonLogin) {
            this.progress = progress;
            this.usernameNew = usernameNew;
            this.passwordNew = passwordNew;
            this.buttonLogin = buttonLogin;
        }

        @Override
        public final void onLoginEnd(final boolean isSuccess) {
            Utils.runOnUI(activity, new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                    // On failure this unchecks the toggle, which runs onCheckedChanged with false
                    // and stores the login as disabled; on success the toggle is already checked,
                    // so no change event fires.
                    buttonLogin.setChecked(isSuccess);
                }
            });
            if (isSuccess) {
                // Committed on the thread that calls onLoginEnd, together with the new
                // credentials.
                final SharedPreferences.Editor prefsEdit = prefs.edit();
                setLoginEnabled(prefsEdit, true);
                setUsername(prefsEdit, usernameNew);
                setPassword(prefsEdit, passwordNew);
                prefsEdit.commit();
                // Favorites are fetched on a new thread and written to the database when the task
                // ends.
                new Thread(GetFavTask.newGetFavTask(getSite(), new GetFavTask.OnTaskEndListener() {

                    @Override
                    public void onTaskEnd(final List<ItemInfo> downloadedItems) {
                        DataBaseSqlite.getInstance().putToFavs(downloadedItems);
                    }
                })).start();
            } else Utils.runOnUI(activity, new Runnable() {
                @Override
                public void run() {
                    Utils.alert(activity, R.string.pref_dialog_login_could_not_login);
                }
            });
        }
    }
}
