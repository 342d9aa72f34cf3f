/*
 * Base for per-site logins that run as a Runnable. A subclass gets cookies for the username and
 * password and then applies them, and the resulting flag goes to an optional listener on the same
 * thread. newLoginRunnable picks the subclass for one of six sites; any other site throws a
 * RuntimeException.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.badfon.LoginBadfon;
import com.braneno.goodfonandroid.sites.deviantart.LoginDeviantArt;
import com.braneno.goodfonandroid.sites.flickr.LoginFlickr;
import com.braneno.goodfonandroid.sites.goodfon.LoginGoodFon;
import com.braneno.goodfonandroid.sites.imgur.LoginImgur;
import com.braneno.goodfonandroid.sites.wallbase.LoginWallbase;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class LoginTask implements Runnable {
	private final LoginTaskListener loginTaskListener;
	private final String username;
	private final String password;

	protected LoginTask(String username, String password, LoginTaskListener loginTaskListener) {
		this.username = username;
		this.password = password;
		this.loginTaskListener = loginTaskListener;
	}

	public static interface LoginTaskListener {
		public void onLoginEnd(boolean success);
	}

	protected abstract List<Cookie> getLoginToken(String username, String password);

	protected abstract Boolean applyToken(List<Cookie> tokens);

	/**
	 * Builds a subclass only; the caller must still run it, for example on a Thread.
	 */
	public static LoginTask newLoginRunnable(SitesManager.Site site, String username, String password, LoginTaskListener lts) {
		switch (site) {
		case goodfon:
			return new LoginGoodFon(username, password, lts);
		case badfon:
			return new LoginBadfon(username, password, lts);
		case wallbase:
			return new LoginWallbase(username, password, lts);
		case deviantart:
			return new LoginDeviantArt(username, password, lts);
		case imgur:
			return new LoginImgur(username, password, lts);
		case flickr:
			return new LoginFlickr(username, password, lts);
		default:
			throw new RuntimeException("not realized " + site);
		}
	}

	@Override
	public void run() {
		// applyToken returns a Boolean that is unboxed here, so a subclass returning null makes
		// run throw a NullPointerException. The listener is called on whatever thread runs this
		// method.
		boolean success = applyToken(getLoginToken(username, password));
		if (loginTaskListener != null)
			loginTaskListener.onLoginEnd(success);
	}
}
