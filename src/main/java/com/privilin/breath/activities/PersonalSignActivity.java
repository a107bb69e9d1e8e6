/*
 * Lets the user edit a personal signature and send it to the server. onCreate fills the text box
 * from the incoming "sign" extra, and a self-reposting runnable keeps an "n/60" counter current
 * while the page is resumed. submit() checks the text before modifySign() posts it. A per-request
 * Handler turns the server reply into outcome codes for the shared hand Handler, which closes the
 * dialog, returns the result and finishes, or shows a failure toast.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PersonalSignActivity extends Activity {
	private EditText signEdit;
	/**
	 * Signature last accepted by submit(); it is sent by modifySign() and returned by hand on
	 * success. It stays null until submit() sets it, because onCreate uses a local variable of the
	 * same name.
	 */
	private String sign;
	private TextView textNo;
	private LoadingDialog dialog;
	/**
	 * Created while the activity is built on the main thread, so the worker results forwarded here
	 * may touch views and finish the activity.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing())
					dialog.dismiss();
				break;
			case 1:
				// The sign passed back is the field set in submit(), which is the spaces-stripped
				// text.
				setResult(RESULT_OK, new Intent(PersonalSignActivity.this,
						UserInfoActivity.class).putExtra("sign", sign));
				finish();
				break;
			case 2:
				Utils.showToast(PersonalSignActivity.this, "修改签名失败", false);
				break;
			case 3:
				// The runnable sends message 3 again after 500 ms, so the loop keeps going until
				// removeMessages(3) clears the pending message.
				post(textNumberRun);
				break;

			default:
				break;
			}
		}
	};
	// Refreshes the character counter every 500 ms while the page is visible
	Runnable textNumberRun = new Runnable() {

		@Override
		public void run() {
			String sign = signEdit.getText().toString();
			if (Utils.isEmpty(sign)) {
				textNo.setText("0/60");
			} else {
				// Counts UTF-16 chars of the raw text, spaces included; for example "ab c" shows
				// 4/60, although submit() strips spaces before sending.
				textNo.setText(String.valueOf(sign.length()) + "/60");
			}
			hand.sendEmptyMessageDelayed(3, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_sign);
		MyApplication application = (MyApplication) getApplicationContext();
		application.add(this);

		String sign = getIntent().getStringExtra("sign");
		if(Utils.isEmpty(sign))
			sign = "";
		signEdit = (EditText) findViewById(R.id.signEdit);
		textNo = (TextView) findViewById(R.id.textNo);
		signEdit.setText(sign);
		dialog = new LoadingDialog(PersonalSignActivity.this);
		dialog.setCancelable(false);
	}

	public void modifySign() {
		Handler signHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only a server code of "1" counts as success; another code or a failed transport
				// sends 2. Message 0 is sent at the end of every branch, so the dialog always
				// closes.
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							hand.sendEmptyMessage(1);
							Log.i("msg", "修改签名成功:" + responseStr);
						} else {
							hand.sendEmptyMessage(2);
							Log.e("msg", "修改签名失败:" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(2);
					Log.e("msg", "修改签名失败:" + msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		// Uri.encode keeps text such as Chinese characters inside one query value; the user and
		// account ids come from the UserSet singleton.
		String url = Params.URLHEAD + "/realUser/updateSign?userId="
				+ UserSet.getInstance().getUserId() + "&sign=" + Uri.encode(sign)+"&account_id="+UserSet.getInstance().getAccountId();
		SendThread thread = new SendThread(signHandler, url, "post");
		thread.start();
	}

	public void goBack(View view) {
		finish();
	}

	public void submit(View view) {
		// Removes only ASCII spaces, wherever they are, so "a b" becomes "ab"; text made only of
		// spaces becomes empty and is rejected.
		String sign = signEdit.getText().toString().replaceAll(" ", "");
		if (Utils.isEmpty(sign)) {
			Toast.makeText(this, "签名不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			String regEx = "[`~@#$%^&*()+=|{}':;'\\[\\].<>/~@#￥%&*（）——+|{}【】‘；：”“’]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(sign);
			// find() rejects the text if any one character from the class appears anywhere; for
			// example "hi#" fails.
			if (m.find())
				Utils.showToast(PersonalSignActivity.this, "签名不能包含特殊字符哦~", false);
			else {
				this.sign = sign;
				modifySign();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("个性签名页面");
		MobclickAgent.onResume(this);
		// Starts the counter loop; onPause removes message 3 to stop it.
		hand.sendEmptyMessage(3);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("个性签名页面");
		MobclickAgent.onPause(this);
		hand.removeMessages(3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hand.removeMessages(3);
	}
}
