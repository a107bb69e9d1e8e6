/*
 * Lets the user set a nickname and then leave toward the activity recorded in MyApplication, or
 * IndexActivity. save checks the edited text, sends it to the profile update endpoint on a
 * SendThread, and the result handler reports through `hand`. On success the nickname is saved in
 * SharedPreferences with the account and user ids, and the first-in marker is cleared. Leaving
 * without saving, by the back key or goBack, goes through a confirmation dialog whose OK path
 * clears the marker and does the same navigation without storing a nickname.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NickNameActivity extends Activity {
	private EditText nickEdit;
	private LoadingDialog dialog;
	private MyDialog noticeDialog;
	private String nickName;
	private MyApplication app;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_nick_name);
		app = (MyApplication) getApplicationContext();
		// Registers this activity with the application object.
		app.add(this);
		nickEdit = (EditText) findViewById(R.id.nickEdit);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		noticeDialog = new MyDialog(this, "您确定不修改昵称吗\n手机号将被作为昵称参与互动哦~");
		noticeDialog.setOkListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SharedPreferenceHelper.setFirstIn(NickNameActivity.this, false);
				Intent intent = null;
				// The recorded last activity is used once and then cleared, so a later exit falls
				// back to IndexActivity; REORDER_TO_FRONT brings an existing instance forward.
				if (app.getLastActivity() == null) {
					intent = new Intent(NickNameActivity.this, IndexActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else {
					intent = new Intent(NickNameActivity.this, app.getLastActivity()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					app.setLastActivity(null);
				}
				startActivity(intent);
				finish();
			}
		});
		noticeDialog.setCancleListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.setCancelable(true);
	}

	public void save(View view) {
		// Posts 0 or 1 and then always 2, so `hand` handles the navigation or failure toast before
		// dismissing the loading dialog.
		Handler modHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					Log.i("msg", "资料修改成功");
					hand.sendEmptyMessage(0);
				} else {
					hand.sendEmptyMessage(1);
					Log.e("msg", "修改资料失败");
				}
				hand.sendEmptyMessage(2);
			}
		};
		// All spaces are removed, not only the ends: " a b " becomes "ab", whose length 2 meets
		// the minimum.
		nickName = nickEdit.getText().toString().trim().replaceAll(" ", "");
		if (Utils.isEmpty(nickName)) {
			Utils.showToast(this, "昵称不能为空", false);
		} else if (nickName.length() == 1) {
			Utils.showToast(this, "昵称最少需两位", false);
		} else {
			// A character class: find() rejects the nickname if any one of these ASCII or
			// full-width punctuation marks appears anywhere in it.
			String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(nickName);
			if (!m.find()) {
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("id", UserSet.getInstance().getUserId());
				userMap.put("nickName", nickName);
				// Only the nickname carries a value; the other profile fields are sent as empty
				// strings.
				userMap.put("sex", "");
				userMap.put("age", "");
				userMap.put("constellation", "");
				userMap.put("location", "");
				if (!dialog.isShowing()) {
					dialog.show();
				}
				String url = Params.URLHEAD + "/realUser/updateUserInfo?account_id=" + UserSet.getInstance().getAccountId();
				SendThread sendThread = new SendThread(modHandler, url, "file", userMap, null);
				sendThread.start();
			}else {
				Utils.showToast(this, "昵称不能包含特殊字符哦~", false);
			}
		}
	}

	public void goBack(View view) {
		showDialog();
	}
	/**
	 * 友盟统计
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("修改昵称页面");
	    MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("修改昵称页面");
	    MobclickAgent.onPause(this);
	}

	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String accountId = UserSet.getInstance().getAccountId();
				String userId = UserSet.getInstance().getUserId();
				// nickName is the value validated and sent by save, stored together with the
				// current account and user ids.
				SharedPreferenceHelper.saveUserInfo(NickNameActivity.this, accountId, userId, nickName);
				Intent intent = null;
				if (app.getLastActivity() == null) {
					intent = new Intent(NickNameActivity.this, IndexActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else {
					intent = new Intent(NickNameActivity.this, app.getLastActivity()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					app.setLastActivity(null);
				}
				startActivity(intent);
				// The first-in marker is cleared only after a successful save, or through the
				// dialog's OK path.
				SharedPreferenceHelper.setFirstIn(NickNameActivity.this, false);
				finish();
			} else if (msg.what == 1) {
				Utils.showToast(NickNameActivity.this, "昵称修改失败", false);
			} else if (msg.what == 2) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The confirm dialog opens instead of the default back handling; leaving goes through it.
			showDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showDialog() {
		// Guarded so that repeated back presses do not show the dialog twice.
		if (!noticeDialog.isShowing()) {
			noticeDialog.show();
		}
	}
}
