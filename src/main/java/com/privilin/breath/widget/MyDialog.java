/*
 * A confirm dialog whose message and ok and cancel labels come from the dialog layout. Listeners
 * are set through chained setters before the dialog is first shown, because onCreate attaches them
 * once. A null or empty message or label keeps the layout's own text, and the three-argument
 * constructor can left-align the message.
 */
package com.privilin.breath.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.utils.Utils;

public class MyDialog extends Dialog {
	private String message;
	private TextView messageTv;
	private TextView okTv;
	private TextView cancleTv;
	private View.OnClickListener okListener;
	private View.OnClickListener cancleListener;
	private boolean isCenter = true;
	private String okInfo;
	private String cancleInfo;

	public MyDialog(Context context, String message) {
		super(context, R.style.dialogStyle);
		this.message = message;
	}

	public MyDialog(Context context, String message, String okInfo, String cancleInfo) {
		super(context, R.style.dialogStyle);
		this.message = message;
		this.okInfo = okInfo;
		this.cancleInfo = cancleInfo;
	}

	public MyDialog(Context context, String message, boolean isCenter) {
		super(context, R.style.dialogStyle);
		this.message = message;
		this.isCenter = isCenter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		messageTv = (TextView) findViewById(R.id.messageTv);
		if (!Utils.isEmpty(message)) {
			messageTv.setText(this.message);
		}
		cancleTv = (TextView) findViewById(R.id.cancleTv);
		// A null listener leaves the button with no click handler, and the dialog does not dismiss
		// itself on either button.
		cancleTv.setOnClickListener(cancleListener);
		okTv = (TextView) findViewById(R.id.okTv);
		okTv.setOnClickListener(okListener);
		if (!Utils.isEmpty(okInfo)) {
			okTv.setText(okInfo);
		}
		if (!Utils.isEmpty(cancleInfo)) {
			cancleTv.setText(cancleInfo);
		}
		if (!isCenter) {
			messageTv.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Returns this for chaining, as in new MyDialog(ctx,
	 * msg).setOkListener(a).setCancleListener(b).show().
	 */
	public MyDialog setOkListener(View.OnClickListener listener) {
		this.okListener = listener;
		return this;
	}

	public MyDialog setCancleListener(View.OnClickListener listener) {
		this.cancleListener = listener;
		return this;

	}

}
