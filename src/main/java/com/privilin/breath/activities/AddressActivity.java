/*
 * Lets the user enter or edit one shipping address and sends it to the server. onCreate fills the
 * form from an AddressEntity passed in the "address" extra; if there is none, getAddress fetches
 * the account's addresses and the hand handler fills the form from the first one. doSave calls
 * modify when addressEntity is set, either from the extra or from the fetch, and save otherwise.
 * Both validate the fields, post JSON through SendThread and, when the response code is "1",
 * return the entity to the caller with RESULT_OK. The province is picked from a lazily built
 * dialog rather than typed.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.AddressEntity;
import com.privilin.breath.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressActivity extends Activity {
	private EditText nameTv;// 姓名
	private EditText phoneNumberTv;// 手机号码
	private TextView provinceTv;// 省份
	private EditText addressTv;// 详细信息
	private EditText zipCodeTv;// 邮编
	private CheckedTextView provinceCheckedTv;
	private Button saveBtn;// 保存地址
	private Dialog provinceDialog;// 省份信息
	/**
	 * Last choice made in the province picker; an empty string means no choice. The dialog's
	 * dismiss listener copies it into provinceTv.
	 */
	private String province = "";
	private String[] provinces = { "北京", "天津", "上海", "重庆", "河北", "河南", "云南", "辽宁",
			"黑龙江", "湖南", "安徽", "山东", "新疆", "江苏", "浙江", "江西", "湖北", "广西", "甘肃",
			"山西", "内蒙古", "陕西", "吉林", "福建", "贵州", "广东", "青海", "西藏", "四川", "宁夏",
			"海南", "台湾", "香港", "澳门" };
	/**
	 * Non-null means an existing address is being edited. It decides between modify and save, and
	 * supplies the addressId that modify sends. It is set either from the intent extra or from the
	 * getAddress response.
	 */
	private AddressEntity addressEntity;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		addressEntity = (AddressEntity) getIntent().getSerializableExtra(
				"address");

		app = (MyApplication) getApplicationContext();
		nameTv = (EditText) findViewById(R.id.nameTv);
		nameTv.setBackgroundDrawable(app.getEdit_text_normal());
		phoneNumberTv = (EditText) findViewById(R.id.phoneNumberTv);
		phoneNumberTv.setBackgroundDrawable(app.getEdit_text_normal());
		provinceTv = (TextView) findViewById(R.id.provinceTv);
		provinceTv.setBackgroundDrawable(app.getEdit_text_normal());
		provinceTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProvinceDialog();
			}
		});
		addressTv = (EditText) findViewById(R.id.addressTv);
		addressTv.setBackgroundDrawable(app.getEdit_text_normal());
		zipCodeTv = (EditText) findViewById(R.id.zipCodeTv);
		zipCodeTv.setBackgroundDrawable(app.getEdit_text_normal());
		saveBtn = (Button) findViewById(R.id.saveBtn);
		// With a passed address the form is filled at once; otherwise the fetch runs in the
		// background and the hand handler later fills the form or only relabels the button.
		if (addressEntity != null) {
			nameTv.setText(addressEntity.getName());
			phoneNumberTv.setText(addressEntity.getPhoneNo());
			provinceTv.setText(addressEntity.getProvince());
			addressTv.setText(addressEntity.getDetail());
			zipCodeTv.setText(addressEntity.getPostcode());
			saveBtn.setText("保存");
		} else
			getAddress();
	}

	/**
	 * The View parameter matches the click-handler signature and is not used.
	 */
	public void doSave(View view) {
		if (addressEntity != null)
			modify();
		else
			save();
	}

	public void goBack(View view) {
		finish();
	}

	public void showProvinceDialog() {
		// The dialog, its list and its listeners are built only on the first open and then reused,
		// so later opens only call show.
		if (provinceDialog == null) {
			provinceDialog = new Dialog(this, R.style.dialogStyle);
			View view = LayoutInflater.from(this).inflate(
					R.layout.provice_picker, null);
			ListView provinceListView = (ListView) view
					.findViewById(R.id.provinceListView);
			provinceListView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.province_picker_item, R.id.provinceCheckedTv,
					provinces));
			provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a ticked row clears the choice and tapping an unticked row takes its
					// text. Both paths dismiss the dialog, which runs the dismiss listener below.
					provinceCheckedTv = (CheckedTextView) view
							.findViewById(R.id.provinceCheckedTv);
					if (provinceCheckedTv != null) {
						if (provinceCheckedTv.isChecked()) {
							provinceCheckedTv.setChecked(false);
							province = "";
							provinceDialog.dismiss();
						} else {
							provinceCheckedTv.setChecked(true);
							province = provinceCheckedTv.getText().toString();
							provinceDialog.dismiss();
						}
					}

				}
			});

			// The 252 by 252 size is scaled by the screen density, so a density of 2.0 gives a 504
			// by 504 pixel dialog.
			provinceDialog.setContentView(view, new ViewGroup.LayoutParams(
					(int) (252 * app.getDensity()), (int) (252 * app
							.getDensity())));
			provinceDialog.setCanceledOnTouchOutside(true);
			provinceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a non-empty choice is copied, so clearing a tick leaves the province
					// field as it was. Afterwards the tick on the tapped row is cleared.
					if (!Utils.isEmpty(province)) {
						provinceTv.setText(province);
						provinceCheckedTv.setChecked(false);
					}

				}
			});
		}
		provinceDialog.show();
	}

	public void getAddress() {
		// A result counts only when msg.what equals Params.SUCCESS and msg.obj holds the response
		// text. Every other outcome sends message 1 to hand.
		Handler getHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray array = json.optJSONArray("data");
							// Only the first element of "data" is used. A missing or empty array
							// sends 1, which leaves addressEntity null, so a later doSave adds a
							// new address.
							if (array != null && array.length() != 0) {
								JSONObject result = array.optJSONObject(0);
								addressEntity = new AddressEntity();
								addressEntity.setAddressId(result
										.optString("id"));
								addressEntity.setDetail(result
										.optString("detail"));
								addressEntity.setName(result.optString("name"));
								addressEntity.setPhoneNo(result
										.optString("phoneNo"));
								addressEntity.setPostcode(result
										.optString("postcode"));
								addressEntity.setProvince(result
										.optString("province"));
								hand.sendEmptyMessage(0);
							} else
								hand.sendEmptyMessage(1);
						} else {
							hand.sendEmptyMessage(1);
							Log.e("msg", "获取收货地址失败：" + responseStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(1);
						e.printStackTrace();
					}
				} else
					hand.sendEmptyMessage(1);
			};
		};
		// The account id goes in the query string, and the request is sent with the "get" method.
		String url = Params.URLHEAD + "/realUser/getAllAddress?account_id="
				+ UserSet.getInstance().getAccountId();
		new SendThread(getHandler, url, "get").start();
	}

	/**
	 * Checks run in order and stop at the first failing field with a toast. For example, the
	 * 10-digit "1380013800" fails the length test before isMobileNO is called.
	 */
	public void save() {
		String name = nameTv.getText().toString().trim();// 姓名
		if (Utils.isEmpty(name)) {
			Utils.showToast(this, "请填写姓名", false);
			return;
		}
		String phoneNumber = phoneNumberTv.getText().toString().trim();// 手机号码
		if (Utils.isEmpty(phoneNumber)) {
			Utils.showToast(this, "请填写手机号", false);
			return;
		}
		if (phoneNumber.length() != 11 || !Utils.isMobileNO(phoneNumber)) {
			Utils.showToast(this, "手机号格式不正确", false);
			return;
		}
		String province = provinceTv.getText().toString().trim();// 省份
		if (Utils.isEmpty(province)) {
			Utils.showToast(this, "请填写省份信息", false);
			return;
		}
		String address = addressTv.getText().toString().trim();// 详细地址
		if (Utils.isEmpty(address)) {
			Utils.showToast(this, "请填写详细信息", false);
			return;
		}
		// A one-character address such as "A" is rejected and "AB" passes.
		if (address.length() <= 1) {
			Utils.showToast(this, "详细信息不完整", false);
			return;
		}
		String zipCode = zipCodeTv.getText().toString().trim();// 邮编
		if (Utils.isEmpty(zipCode)) {
			Utils.showToast(this, "请填写邮编信息", false);
			return;
		}
		// Only the length is checked here, so any 6-character value passes.
		if (zipCode.length() != 6) {
			Utils.showToast(this, "邮编格式不正确", false);
			return;
		}
		// The entity carries no addressId. It is returned to the caller in the result intent.
		final AddressEntity entity = new AddressEntity();
		entity.setName(name);
		entity.setPhoneNo(phoneNumber);
		entity.setPostcode(zipCode);
		entity.setProvince(province);
		entity.setDetail(address);
		Handler saveHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						// Code "1" means success. Any other code shows the server's "content"
						// text, and a failed transport shows a plain failure toast.
						if ("1".equals(code)) {
							Utils.showToast(AddressActivity.this, "保存成功", true);
							// setResult must come before finish so the caller receives RESULT_OK
							// together with the entity under the "address" extra.
							setResult(RESULT_OK, new Intent(AddressActivity.this, UserInfoActivity.class).putExtra("address", entity));
							AddressActivity.this.finish();
						} else {
							String content = json.optString("content");
							Utils.showToast(AddressActivity.this, "保存失败：" + content, false);
						}
					} catch (Exception e) {
					}
				} else
					Utils.showToast(AddressActivity.this, "保存失败", false);
			};
		};
		// If a put fails, the error is only printed and the request is still sent with whatever
		// fields were set.
		JSONObject params = new JSONObject();
		try {
			params.put("phoneNo", phoneNumber);
			params.put("province", province);
			params.put("detail", address);
			params.put("postcode", zipCode);
			params.put("name", name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Params.URLHEAD + "/realUser/addAddress?account_id="
				+ UserSet.getInstance().getAccountId();
		new SendThread(saveHandler, url, "post", params).start();
	}

	/**
	 * Runs the same field checks as save apart from the phone length and format test. It reaches
	 * here only through doSave when addressEntity is non-null.
	 */
	public void modify() {
		String name = nameTv.getText().toString().trim();// 姓名
		if (Utils.isEmpty(name)) {
			Utils.showToast(this, "请填写姓名", false);
			return;
		}
		String phoneNumber = phoneNumberTv.getText().toString().trim();// 手机号码
		if (Utils.isEmpty(phoneNumber)) {
			Utils.showToast(this, "请填写手机号", false);
			return;
		}
		String province = provinceTv.getText().toString().trim();// 省份
		if (Utils.isEmpty(province)) {
			Utils.showToast(this, "请填写省份信息", false);
			return;
		}
		String address = addressTv.getText().toString().trim();// 详细地址
		if (Utils.isEmpty(address)) {
			Utils.showToast(this, "请填写详细信息", false);
			return;
		}
		if (address.length() <= 1) {
			Utils.showToast(this, "详细信息不完整", false);
			return;
		}
		String zipCode = zipCodeTv.getText().toString().trim();// 邮编
		if (Utils.isEmpty(zipCode)) {
			Utils.showToast(this, "请填写邮编信息", false);
			return;
		}
		if (zipCode.length() != 6) {
			Utils.showToast(this, "邮编格式不正确", false);
			return;
		}
		final AddressEntity entity = new AddressEntity();
		entity.setName(name);
		entity.setPhoneNo(phoneNumber);
		entity.setPostcode(zipCode);
		entity.setProvince(province);
		entity.setDetail(address);
		Handler saveHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Utils.showToast(AddressActivity.this, "修改成功", true);
							setResult(RESULT_OK, new Intent(AddressActivity.this, UserInfoActivity.class).putExtra("address", entity));
							AddressActivity.this.finish();
						} else {
							String content = json.optString("content");
							Utils.showToast(AddressActivity.this, "修改失败：" + content, false);
						}
					} catch (Exception e) {
					}
				} else
					Utils.showToast(AddressActivity.this, "修改失败", false);
			};
		};
		JSONObject params = new JSONObject();
		try {
			// addressId taken from the entity that was passed in or fetched tells the server which
			// stored address to update.
			params.put("addressId", addressEntity.getAddressId());
			params.put("name", name);
			params.put("phoneNo", phoneNumber);
			params.put("province", province);
			params.put("detail", address);
			params.put("postcode", zipCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same account-id query string as the other requests, but posted to the update endpoint.
		String url = Params.URLHEAD + "/realUser/updateAddress?account_id="
				+ UserSet.getInstance().getAccountId();
		new SendThread(saveHandler, url, "post", params).start();
	}

	/**
	 * Created with the activity instance, so its messages are handled on the thread that created
	 * the activity. It receives the results of getAddress: 0 means addressEntity was filled from
	 * the response, and 1 means there is nothing to show.
	 */
	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Fills every field from the fetched entity, the same way onCreate does for a
				// passed address.
				if (addressEntity != null) {
					nameTv.setText(addressEntity.getName());
					phoneNumberTv.setText(addressEntity.getPhoneNo());
					provinceTv.setText(addressEntity.getProvince());
					addressTv.setText(addressEntity.getDetail());
					zipCodeTv.setText(addressEntity.getPostcode());
					saveBtn.setText("保存");
				}
				break;
			case 1:
				// On failure or an empty result, only the button label changes and the form stays
				// blank.
				saveBtn.setText("保存");
				break;
			}
		};
	};
}
