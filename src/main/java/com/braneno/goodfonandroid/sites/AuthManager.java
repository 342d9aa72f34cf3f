/*
 * Holds a site's authorization state and the headers that doAuth fills in. It copies those headers
 * onto Apache HttpClient requests or HttpURLConnection objects. getInstance supports only goodfon
 * and throws for any other site.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.goodfon.AuthManagerGoodfon;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AuthManager
{
	protected boolean isAuthorized;
	protected final Map<String, Header> authHeaders = new HashMap<String, Header>();

	public static AuthManager getInstance(SitesManager.Site site)
	{
		switch (site)
		{
			case goodfon:
				return AuthManagerGoodfon.getInstance();
		}

		throw new RuntimeException("does not realized for " + site);
	}


	public abstract boolean doAuth();


	public final void appendHeadersToRequest(HttpRequestBase httpRequest)
	{
		// doAuth must have filled the headers first; an empty map throws here instead of sending a
		// request without them.
		if (authHeaders.isEmpty())
		{
			throw new IllegalStateException("Auth headers is empty. Auth headers must be filled in doAuth method.");
		}

		for (Header header : authHeaders.values())
		{
			httpRequest.setHeader(header);
		}
	}


	public final void appendHeadersToConnection(HttpURLConnection httpConnection)
	{
		if (authHeaders.isEmpty())
		{
			throw new IllegalStateException("Auth headers is empty. Auth headers must be filled in doAuth method.");
		}

		for (Header header : authHeaders.values())
		{
			httpConnection.setRequestProperty(header.getName(), header.getValue());
		}
	}


	public final boolean isNotAuthorized()
	{
		// A set authorized flag with no headers still counts as not authorized.
		return !isAuthorized || authHeaders.isEmpty();
	}


	public final void invalidateAuth()
	{
		isAuthorized = false;
		authHeaders.clear();
	}
}
