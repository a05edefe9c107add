/*
 * Signs in with the stored e-mail and cookie, then sets the activity's subscription from the
 * answer, keeps the new cookie and marks the user logged in. A refused, invalid or expired
 * subscription logs the user out. A failure to get any answer only shows the error and keeps the
 * old cookie.
 */
package com.eldatia.core.users;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.eldatia.core.AuthFetcher;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.Collections;
import java.util.HashMap;

/**
 * Logs the user in to the data server, stores the cookie and fills the subscription.
 * The sign-in posts the account e-mail (pref authcookie_email) and the cookie of the last login to
 * https://<server>/signin. The server answers 200 with the login cookie in Set-Cookie and the
 * subscription as lines name=value (type, expires yyyy-MM-dd, platform, url; geo and server 1
 * or 0), or refuses with another status and a plain reason.
 */
public class WebLogin implements Runnable {
	protected BaseActivity activity;

	public WebLogin(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// StartupChecks allows logins once the startup flow runs.
		if (!activity.loginAllowed)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Puts the stored cookie into AuthFetcher, so hasCookie and getAuthCookie below see the
		// last login.
		AuthFetcher.loadCookie(prefs);
		try {
			HttpPost post = new HttpPost(BaseActivity.getEldaTiaFullUrl("/signin", false));
			post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(
					new BasicNameValuePair("email", prefs.getString("authcookie_email", ""))), "UTF-8"));
			if (AuthFetcher.hasCookie())
				post.setHeader("Cookie", AuthFetcher.getAuthCookie());
			HttpResponse response = BaseFetcher.friendlyHttpClient().execute(post);
			String answer = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity(), "UTF-8").trim() : "";
			boolean ok = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			HashMap<String, String> info = new HashMap<String, String>();
			// Only a 200 answer is read; each line is split at its first '=', so "a=b=c" maps a to
			// "b=c", and lines without '=' are skipped.
			for (String line : ok ? answer.split("\n") : new String[0]) {
				String[] field = line.trim().split("=", 2);
				if (field.length == 2)
					info.put(field[0], field[1]);
			}
			// The subscription is replaced on every answer, with an empty one when refused, before
			// any check can throw.
			activity.subscription = ok ? new BaseActivity.SubscriptionInfo(info.get("type"), info.get("expires"), info.get("platform"),
					"1".equals(info.get("geo")), info.get("url"), "1".equals(info.get("server"))) : new BaseActivity.SubscriptionInfo();
			if (!ok)
				throw new AuthFetcher.LoginError(answer.isEmpty() ? response.getStatusLine().toString() : answer);
			// Validity and expiry are checked before the new cookie is stored, so a rejected
			// subscription never saves it.
			if (!activity.subscription.isValidInfo())
				throw new AuthFetcher.LoginError("Invalid subscription information");
			if (activity.subscription.isExpired())
				throw new AuthFetcher.LoginError("Subscription expired on " + activity.subscription.getSafeExpireString());
			// Only the name=value part of the new cookie is sent back; without one the old stays.
			Header cookie = response.getFirstHeader("Set-Cookie");
			if (cookie != null)
				AuthFetcher.setCookie(prefs, cookie.getValue().split(";", 2)[0].trim());
			// Fails only when neither this answer nor the last login gave a cookie.
			if (!AuthFetcher.hasCookie())
				throw new AuthFetcher.LoginError("No login cookie in the answer");
			activity.userLoggedIn = true;
			// Success clears both the login reminder and any earlier sign-in error.
			BaseActivity.killNotification(activity, BaseActivity.NID_C_LOGIN);
			BaseActivity.killNotification(activity, BaseActivity.NID_E_AUTHENTICATION);
		} catch (AuthFetcher.LoginError e) {
			// Refused: logged out. The login notification that the cause selects logs in again
			// when it times out.
			activity.logOut();
			BaseActivity.showNotification(activity, BaseActivity.NID_E_AUTHENTICATION, new Exception("Sign-in refused", e));
		} catch (Exception e) {
			// No answer (offline): the cookie of the last login stays for the cached data.
			BaseActivity.showNotification(activity, BaseActivity.NID_E_AUTHENTICATION, e);
		}
	}

	/** Removes the stored authentication cookie. */
	public static void clearCookie(SharedPreferences prefs) {
		AuthFetcher.setCookie(prefs, null);
	}
}
