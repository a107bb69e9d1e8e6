/*
 * Drives the mine tab and the profile screens under Robolectric against the server. It covers a
 * host's profile and live banner, editing sex, birthday, province, nickname and head photo, saving
 * a signature and tags, and adding, editing and validating a delivery address. Child screens are
 * started for result from UserInfoActivity: a test captures the started intent, builds the child
 * activity from it and passes its result back with receiveResult, so the profile sees what it
 * would after the child finishes. Asynchronous loads are awaited with TestUtil.waitFor, and setUp
 * calls TestUtil.onWifi before every test.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.privilin.breath.activities.AddressActivity;
import com.privilin.breath.activities.DownloadActivity;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.MineFragment;
import com.privilin.breath.activities.MyConmentActivity;
import com.privilin.breath.activities.MyWalletActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.activities.PersonalSignActivity;
import com.privilin.breath.activities.SettingActivity;
import com.privilin.breath.activities.TagsActivity;
import com.privilin.breath.activities.UserInfoActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Tags;
import com.privilin.breath.utils.Utils;

/** Mine tab and profile screens. */
@RunWith(BreathTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		TestUtil.onWifi();
	}

	static String text(Activity a, int id) {
		TextView t = a.findViewById(id);
		// Returns null for a missing view, so waitFor conditions can compare a constant against it
		// without throwing while layouts load.
		return t == null ? null : t.getText().toString();
	}

	/** The index screen on its mine tab, once it shows this nickname. */
	private static IndexActivity mineTab(String nickName) {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// go2mineOrRefresh(null) switches to the mine tab; the wait ends once the nickname shows,
		// i.e. once the profile has loaded.
		index.go2mineOrRefresh(null);
		TestUtil.waitFor("mine tab", () -> nickName.equals(text(index, R.id.personNameTv)));
		return index;
	}

	private static UserInfoActivity profile() {
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// The profile counts as loaded when nickTv matches the user name held in UserSet.
		TestUtil.waitFor("profile", () -> UserSet.getInstance().getUserName().equals(text(info, R.id.nickTv)));
		return info;
	}

	/** Picks a row of the province picker dialog that was just opened. */
	private static void pickProvince(int position) {
		// Idling the main looper first lays out the dialog's list so getChildAt finds the row;
		// idling again delivers the click's effects.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.provinceListView);
		// The position is passed both as the row position and as its id.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mineTabShowsProfileBadgeLiveBannerAndOpensItsRows() throws Exception {
		// a listener writes to host 林夕 (9001 in the data file), whose room 午夜电台 is live
		String sender = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		TestUtil.signUp(sender, "secret1");
		JSONObject s = TestUtil.post("/login/mobileNumSignin",
				new JSONObject().put("nameLicense", sender).put("passwordLicense", Utils.encryptStr("secret1")));
		// Here the account id goes in the query string rather than in the body.
		TestUtil.post("/privateLetter/sendPrivateLetter?account_id=" + s.getJSONObject("data").getString("account_id"),
				new JSONObject().put("toId", "9001").put("content", "主播好"));
		// The screens below are then shown as the host account that received the letter.
		TestUtil.logIn("13800009001", "host9001");

		IndexActivity index = mineTab("林夕");
		// The star sign and the city are joined by one space.
		assertEquals("金牛座 北京", text(index, R.id.starAndPositionTv));
		assertEquals("深夜陪你聊聊天", text(index, R.id.signTv));
		assertEquals(View.VISIBLE, index.findViewById(R.id.sexImg).getVisibility());
		// secretNoTv appears because of the unread letter sent above, and seedingLayout because
		// the host's room is live.
		assertEquals(View.VISIBLE, index.findViewById(R.id.secretNoTv).getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.seedingLayout).getVisibility());

		ShadowActivity shadow = shadowOf(index);
		// Launches queued so far are cleared, so each getNextStartedActivity below reads only the
		// click before it.
		shadow.clearNextStartedActivities();
		((MineFragment) index.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MineFragment).findFirst().get()).loadCach(); // no cache: keeps the profile
		index.findViewById(R.id.seedingImg).performClick();
		Intent live = shadow.getNextStartedActivity();
		assertEquals(NowPlayingActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("101", live.getStringExtra("roomId"));
		// The two arrays are parallel: clicking rows[k] must start screens[k].
		int[] rows = { R.id.conmentLayout, R.id.downloadLayout, R.id.accountLayout, R.id.walletLayout, R.id.settingLayout };
		Class<?>[] screens = { MyConmentActivity.class, DownloadActivity.class, UserInfoActivity.class,
				MyWalletActivity.class, SettingActivity.class };
		for (int k = 0; k < rows.length; k++) {
			index.findViewById(rows[k]).performClick();
			assertEquals(screens[k].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void editProfileSavesDetailsAndHeadPhotoAndRefreshesMineTab() throws Exception {
		// The returned mobile number doubles as the new user's first nickname, which mineTab waits
		// for.
		String mobile = TestUtil.newUser();
		IndexActivity index = mineTab(mobile);
		UserInfoActivity info = profile();

		info.onClick(info.findViewById(R.id.sexLayout));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 女
		info.onClick(info.findViewById(R.id.starLayout));
		Dialog date = ShadowDialog.getLatestDialog();
		((DatePicker) date.findViewById(R.id.myPicker)).updateDate(1995, 2, 25);
		// DatePicker months count from zero, so month 2 is the third month, and the chosen day
		// falls under 白羊座.
		date.findViewById(R.id.okTv).performClick();
		assertEquals("白羊座", text(info, R.id.starTv));
		info.onClick(info.findViewById(R.id.placeLayout));
		pickProvince(2); // 上海
		assertEquals("上海", text(info, R.id.placeTv));
		info.onClick(info.findViewById(R.id.nickLayout));
		((EditText) info.findViewById(R.id.nickEdit)).setText("晚风" + mobile.substring(7));

		// head photo: gallery, then crop, then saved and uploaded with the rest
		info.onClick(info.findViewById(R.id.headImg));
		// The head-photo popup's album option starts a GET_CONTENT request for result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.albumTv).performClick();
		ShadowActivity shadow = shadowOf(info);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returning a content URI from the gallery makes the screen start a crop request next.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The crop result carries the bitmap in the "data" extra; it is 300 by 300 and filled red.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// goBack saves every edited field together with the photo and finishes once the server
		// accepts them.
		info.goBack(null);
		TestUtil.waitFor("profile saved", info::isFinishing);
		assertEquals("资料修改成功", TestUtil.toast());

		// USERINFOUPDATED: the mine tab reloads
		String nick = "晚风" + mobile.substring(7);
		TestUtil.waitFor("mine tab refreshed", () -> nick.equals(text(index, R.id.personNameTv)));
		assertEquals("白羊座 上海", text(index, R.id.starAndPositionTv));
		assertEquals(View.VISIBLE, index.findViewById(R.id.sexImg).getVisibility());
		String head = UserSet.getInstance().getPicPath();
		// The head path must contain "/upload/", showing that the photo was uploaded; the path is
		// used as the failure message.
		assertTrue(head, head.contains("/upload/"));

		// the picker opens on the saved birthday, and OK without scrolling keeps it
		UserInfoActivity again = profile();
		again.onClick(again.findViewById(R.id.starLayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.okTv).performClick();
		assertEquals("白羊座", text(again, R.id.starTv));
	}

	@Test
	public void signatureIsSavedAndShownOnTheProfile() throws Exception {
		TestUtil.newUser();
		UserInfoActivity info = profile();
		info.onClick(info.findViewById(R.id.signLayout));
		Intent open = shadowOf(info).getNextStartedActivityForResult().intent;
		PersonalSignActivity sign = Robolectric.buildActivity(PersonalSignActivity.class, open).setup().get();
		((EditText) sign.findViewById(R.id.signEdit)).setText("早安 \"世界\"!");
		sign.submit(null);
		TestUtil.waitFor("sign saved", sign::isFinishing);
		// The child's result code and intent are passed back so the profile updates without
		// reloading.
		shadowOf(info).receiveResult(open, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		assertEquals("早安\"世界\"!", text(info, R.id.personalSignTv));

		// A fresh profile screen shows the signature, so it was stored on the server.
		UserInfoActivity again = profile();
		assertEquals("早安\"世界\"!", text(again, R.id.personalSignTv));
	}

	@Test
	public void signatureRefusesEmptyTextAndSpecialCharacters() {
		PersonalSignActivity sign = Robolectric.buildActivity(PersonalSignActivity.class).setup().get();
		EditText edit = sign.findViewById(R.id.signEdit);
		edit.setText("   ");
		sign.submit(null);
		assertEquals("签名不能为空", TestUtil.toast());
		edit.setText("你好#");
		sign.submit(null);
		assertEquals("签名不能包含特殊字符哦~", TestUtil.toast());
		// Both refusals keep the screen open.
		assertFalse(sign.isFinishing());
	}

	@Test
	public void chosenTagsAreSavedAndShownOnTheProfile() throws Exception {
		TestUtil.newUser();
		UserInfoActivity info = profile();
		info.onClick(info.findViewById(R.id.tagLayout));
		Intent open = shadowOf(info).getNextStartedActivityForResult().intent;
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, open).setup().get();
		// skipTv is hidden when the tags screen is opened from the profile.
		assertEquals(View.GONE, tags.findViewById(R.id.skipTv).getVisibility());
		GridView grid = tags.findViewById(R.id.gridView);
		TestUtil.waitFor("labels", () -> grid.getAdapter().getCount() > 0);
		// Every tag whose classify is "读书" is clicked to select it.
		for (int k = 0; k < grid.getAdapter().getCount(); k++) {
			if ("读书".equals(((Tags) grid.getAdapter().getItem(k)).getClassify())) {
				grid.getAdapter().getView(k, null, grid).performClick();
			}
		}
		tags.save(null);
		TestUtil.waitFor("labels saved", tags::isFinishing);
		shadowOf(info).receiveResult(open, shadowOf(tags).getResultCode(), null);
		// Each chosen tag is shown followed by a space, hence "读书 ".
		TestUtil.waitFor("tags on the profile", () -> "读书 ".equals(text(info, R.id.personalTagTv)));
	}

	/**
	 * The province text is set directly, without going through the picker.
	 */
	private static void fill(Activity form, String name, String phone, String province, String detail, String zip) {
		((EditText) form.findViewById(R.id.nameTv)).setText(name);
		((EditText) form.findViewById(R.id.phoneNumberTv)).setText(phone);
		((TextView) form.findViewById(R.id.provinceTv)).setText(province);
		((EditText) form.findViewById(R.id.addressTv)).setText(detail);
		((EditText) form.findViewById(R.id.zipCodeTv)).setText(zip);
	}

	private static AddressActivity addressForm(Intent intent) {
		AddressActivity form = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
		// The form is ready once its save button reads "保存".
		TestUtil.waitFor("address form", () -> "保存".equals(text(form, R.id.saveBtn)));
		return form;
	}

	@Test
	public void addressIsAddedThenEdited() throws Exception {
		TestUtil.newUser();
		UserInfoActivity info = profile();
		// This placeholder shows while the user has no address.
		assertEquals("点此添加收货地址", text(info, R.id.addressTv));
		info.onClick(info.findViewById(R.id.addressLayout));
		Intent open = shadowOf(info).getNextStartedActivityForResult().intent;
		// No "address" extra means the form opens to add a new address.
		assertNull(open.getSerializableExtra("address"));
		AddressActivity form = addressForm(open);
		fill(form, "张三", "13912345678", "", "文一西路969号", "310000");
		form.findViewById(R.id.provinceTv).performClick();
		pickProvince(2);
		assertEquals("上海", text(form, R.id.provinceTv));
		form.doSave(null);
		TestUtil.waitFor("address added", form::isFinishing);
		assertEquals("保存成功", TestUtil.toast());
		shadowOf(info).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The profile summary joins province, detail and name with no separators.
		assertEquals("上海文一西路969号张三", text(info, R.id.addressTv));

		// back on the profile later: the saved address opens for editing
		UserInfoActivity again = profile();
		assertEquals("上海文一西路969号张三", text(again, R.id.addressTv));
		again.onClick(again.findViewById(R.id.addressLayout));
		Intent edit = shadowOf(again).getNextStartedActivityForResult().intent;
		// With an address saved, the form opens in edit mode with that address as an extra.
		assertNotNull(edit.getSerializableExtra("address"));
		AddressActivity editForm = addressForm(edit);
		assertEquals("张三", text(editForm, R.id.nameTv));
		((EditText) editForm.findViewById(R.id.addressTv)).setText("文一西路970号");
		editForm.doSave(null);
		TestUtil.waitFor("address updated", editForm::isFinishing);
		assertEquals("修改成功", TestUtil.toast());
		// A form opened with an empty intent loads the saved address from the server and shows the
		// edited detail.
		assertEquals("文一西路970号", text(addressForm(new Intent()), R.id.addressTv));
	}

	@Test
	public void addressFormRefusesIncompleteInput() throws Exception {
		TestUtil.newUser();
		AddressActivity form = addressForm(new Intent());
		// Each case changes one field of an otherwise valid address, e.g. a ten-digit phone, the
		// one-character detail "路" or a four-digit postcode, and expects that field's own refusal.
		String[][] cases = { // name, phone, province, detail, postcode, refusal
				{ "", "13912345678", "上海", "文一西路969号", "310000", "请填写姓名" },
				{ "张三", "", "上海", "文一西路969号", "310000", "请填写手机号" },
				{ "张三", "1391234567", "上海", "文一西路969号", "310000", "手机号格式不正确" },
				{ "张三", "13912345678", "", "文一西路969号", "310000", "请填写省份信息" },
				{ "张三", "13912345678", "上海", "", "310000", "请填写详细信息" },
				{ "张三", "13912345678", "上海", "路", "310000", "详细信息不完整" },
				{ "张三", "13912345678", "上海", "文一西路969号", "", "请填写邮编信息" },
				{ "张三", "13912345678", "上海", "文一西路969号", "3100", "邮编格式不正确" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3], c[4]);
			form.doSave(null);
			assertEquals(c[5], TestUtil.toast());
		}
		// No case may finish the form, so nothing is saved.
		assertFalse(form.isFinishing());
	}
}
