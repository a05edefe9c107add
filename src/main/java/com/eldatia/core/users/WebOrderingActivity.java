/*
 * Shows a full-screen WebView with scripts enabled and loads the address carried as the launching
 * intent's data.
 */
package com.eldatia.core.users;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The subscription ordering page: the web page the intent's data names.
 */
public class WebOrderingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built in code, with no layout resource.
		WebView page = new WebView(this);
		// The order form runs scripts
		page.getSettings().setJavaScriptEnabled(true);
		setContentView(page);
		page.loadUrl(getIntent().getDataString());
	}
}
