/*
 * A Dialog themed with R.style.dialogStyle; its view comes from R.layout.loading_dialog and is set
 * in onCreate, which Dialog runs the first time the dialog is shown.
 */
package com.privilin.breath.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.privilin.breath.R;

/**
 * Waiting dialog: a spinner with a loading message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.dialogStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog);
	}
}
