/*
 * Loads Params.ITEMURL into a WebView, so the text comes from the server when the page opens and
 * needs a network connection. goBack closes the page.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.privilin.breath.Params;
import com.privilin.breath.R;

/**
 * 使用条规: the terms page, loaded from the server into a WebView.
 */
public class RulesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rules);
		WebView webView = (WebView) findViewById(R.id.rulesWebView);
		webView.loadUrl(Params.ITEMURL);
	}

	public void goBack(View v) {
		finish();
	}
}
