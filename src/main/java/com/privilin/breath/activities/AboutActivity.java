/*
 * Shows the version string from Utils.getVersion after a fixed label. goBack takes a View so that
 * it can serve as an android:onClick handler.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.utils.Utils;

/**
 * 关于呼吸live: shows the app's version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView versionTv = (TextView) findViewById(R.id.versionTv);
		versionTv.setText("版本号：" + Utils.getVersion(this));
	}

	public void goBack(View v) {
		finish();
	}
}
