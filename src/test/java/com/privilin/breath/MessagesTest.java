/*
 * Exercises the messaging screens under Robolectric against the server at Params.URLHEAD: a room's
 * comment list, the user's own comments, private-letter conversations, system messages, push
 * notifications, and the refusal of empty or rejected input. Each test seeds server data through
 * TestUtil.post, often as a second account made by otherUser, then signs in a fresh user with
 * TestUtil.newUser. It then builds the activity and polls with TestUtil.waitFor until the
 * asynchronous loads reach the list or container. The helpers push, opened and starts turn
 * broadcasts and clicks into the Intent of the next screen. The helpers adapter, items and item
 * read an XListView, whose wrapped adapter leaves out the pull header that getItem positions
 * include.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.privilin.breath.activities.AddressActivity;
import com.privilin.breath.activities.ConmentListActivity;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.MyConmentActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.activities.SecretChatActivity;
import com.privilin.breath.activities.SecretMessageListActivity;
import com.privilin.breath.activities.SystemChatActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Conment;
import com.privilin.breath.entities.MessageListItem;
import com.privilin.breath.receiver.MyPushReceiver;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.XListView;

/** Room comments, my comments, private letters, system messages and push notifications. */
@RunWith(BreathTestRunner.class)
public class MessagesTest {

	@Test
	public void roomCommentsArePagedAndTakeACommentAReplyAndADelete() throws Exception {
		TestUtil.onWifi();
		JSONObject other = otherUser();
		// Eleven comments are posted by the other account, one more than the ten-row first page,
		// so onLoadMore has a second page to fetch.
		for (int i = 1; i <= 11; i++) {
			TestUtil.post("/liveRoom/doOneComment", new JSONObject().put("liveRoomId", "103").put("content", "第" + i + "条")
					.put("fromUserId", other.getString("user_id")).put("account_id", other.getString("account_id")));
		}
		// The viewer signs up after the seeding, so these comments belong to someone else and
		// tapping one starts a reply rather than a delete.
		TestUtil.newUser();
		ConmentListActivity a = Robolectric.buildActivity(ConmentListActivity.class, roomCard()).setup().get();
		XListView lv = (XListView) a.findViewById(R.id.conmentListView);
		TestUtil.waitFor("first page", () -> items(lv) == 10);
		String count = ((TextView) a.findViewById(R.id.conmentNoTv)).getText().toString();
		// conmentNoTv shows the total in parentheses, e.g. "(11)"; substring(1, length - 1) strips
		// the brackets to give 11. The room may already hold comments from earlier runs, hence >=
		// rather than ==.
		int total = Integer.parseInt(count.substring(1, count.length() - 1));
		assertTrue(total >= 11);
		a.onLoadMore();
		// One load-more raises the list to at most twenty rows: with a total of 11 it shows 11,
		// with 30 it shows 20.
		TestUtil.waitFor("second page", () -> items(lv) == Math.min(total, 20));

		// A comment sent from the keyboard keeps its space.
		EditText input = (EditText) a.findViewById(R.id.chatInputTv);
		// The text is sent through the keyboard's send action instead of the button, and its inner
		// space must survive, unlike private letters, where spaces are removed.
		input.setText("好听 的歌");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Position 1 is the newest row because position 0 is the pull header, so a new comment is
		// expected at the top.
		TestUtil.waitFor("my comment", () -> items(lv) > 0 && "好听 的歌".equals(item(lv, 1).getContent()));
		// The counter grows by one, e.g. from "(11)" to "(12)".
		assertEquals("(" + (total + 1) + ")", ((TextView) a.findViewById(R.id.conmentNoTv)).getText().toString());

		// Tapping someone's comment starts a reply to it.
		Conment theirs = item(lv, 2);
		// performItemClick positions also count the header, so 2 is the second data row, the other
		// user's comment just below mine.
		lv.performItemClick(null, 2, 0);
		TestUtil.settle();
		// The reply box is prefilled with "@nickname " including its trailing space, and append
		// adds the reply text after it.
		assertEquals("@" + theirs.getFromNickName() + " ", input.getText().toString());
		input.append("谢谢");
		a.send(null);
		TestUtil.waitFor("my reply", () -> items(lv) > 0 && "谢谢".equals(item(lv, 1).getContent()));
		// The stored content is only the typed text, without the prefix; the target user and
		// comment id travel as separate fields.
		assertEquals(theirs.getFromUserId(), item(lv, 1).getToUserId());
		assertEquals(theirs.getId(), item(lv, 1).getAssociateCommentId());
		// getView on the wrapped adapter has no header offset, so index 0 is the same row as item
		// 1, and the row rebuilds the "@nickname " prefix from the reply's target.
		assertEquals("@" + theirs.getFromNickName() + " 谢谢", text(adapter(lv).getView(0, null, lv), R.id.contentTv));

		// Tapping my own comment offers to delete it.
		String mine = item(lv, 1).getId();
		lv.performItemClick(null, 1, 0);
		// okTv confirms the delete; completion is detected by the top row's id changing.
		ShadowDialog.getLatestDialog().findViewById(R.id.okTv).performClick();
		TestUtil.waitFor("deleted", () -> items(lv) > 0 && !mine.equals(item(lv, 1).getId()));

		// Comments from earlier days are labelled by calendar days.
		assertEquals("1天前", Utils.daysFromNow(String.valueOf(System.currentTimeMillis() - 24 * 3600000L)));
		assertEquals("2天前", Utils.daysFromNow(String.valueOf(System.currentTimeMillis() - 48 * 3600000L)));
	}

	@Test
	public void myCommentsListRepliesDeletesAndOpensTheRoom() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// The current user's id is needed both as the sender of the first comment and as the
		// target of the other account's reply.
		String me = UserSet.getInstance().getUserId();
		// The "data" object of the response is the created comment, and its id links the reply
		// that follows.
		JSONObject mine = TestUtil.post("/liveRoom/doOneComment", new JSONObject().put("liveRoomId", "102").put("content", "早安")
				.put("fromUserId", me).put("account_id", UserSet.getInstance().getAccountId())).getJSONObject("data");
		JSONObject other = otherUser();
		TestUtil.post("/liveRoom/doOneComment", new JSONObject().put("liveRoomId", "102").put("content", "你也早")
				.put("toUserId", me).put("associateCommentId", mine.getString("id"))
				.put("account_id", other.getString("account_id")));

		MyConmentActivity a = Robolectric.buildActivity(MyConmentActivity.class).setup().get();
		XListView lv = (XListView) a.findViewById(R.id.listView);
		// The list holds the user's own comment and the reply addressed to them, so two rows.
		TestUtil.waitFor("my comments", () -> items(lv) == 2);
		assertEquals("你也早", item(lv, 1).getContent());
		// A reply row also shows, in myContentTv, the comment it answers.
		assertEquals("早安", text(adapter(lv).getView(0, null, lv), R.id.myContentTv));

		// Reply to their comment.
		lv.performItemClick(null, 1, 0);
		// The row's dialog offers a reply option; choosing it must reveal the bottom input layout.
		ShadowDialog.getLatestDialog().findViewById(R.id.responseTv).performClick();
		TestUtil.settle();
		EditText input = (EditText) a.findViewById(R.id.chatInputTv);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomLayout).getVisibility());
		input.append("谢谢");
		a.send(null);
		// Three rows now, with the new reply on top.
		TestUtil.waitFor("my reply", () -> items(lv) == 3 && "谢谢".equals(item(lv, 1).getContent()));
		// The reply's target is taken from the tapped row, which is the other account's comment.
		assertEquals(other.getString("user_id"), item(lv, 1).getToUserId());

		// Delete my reply.
		lv.performItemClick(null, 1, 0);
		// Removing the user's reply brings the count back to two, with the other account's reply
		// on top again.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteTv).performClick();
		TestUtil.waitFor("deleted", () -> items(lv) == 2 && "你也早".equals(item(lv, 1).getContent()));

		// The source link opens the room's comments.
		lv.performItemClick(null, 1, 0);
		// starts drains earlier launches, clicks the source link and returns the intent for that
		// room's comment list.
		Intent next = starts(ShadowDialog.getLatestDialog().findViewById(R.id.resourceTv)::performClick);
		assertEquals(ConmentListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("102", next.getStringExtra("roomId"));
		// The intent carries the room id and its creator id from the comment's room data.
		assertEquals("9002", next.getStringExtra("createrId"));

		// A reply turned down after a refresh leaves a list that can still be laid out.
		a.onRefresh();
		TestUtil.waitFor("refreshed", () -> items(lv) == 2);
		String account = UserSet.getInstance().getAccountId();
		UserSet.getInstance().setAccountId("gone");
		a.sendConment("还在吗");
		TestUtil.waitFor("turned down", () -> items(lv) == 0);
		TestUtil.layOut(lv);
		// UserSet is one shared instance, so the real account id is put back for the calls that
		// follow.
		UserSet.getInstance().setAccountId(account);
	}

	@Test
	public void privateLettersListReadSendAndDelete() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		JSONObject other = otherUser();
		// The other account sends a letter before the list opens, so one conversation with one
		// unread letter is expected.
		TestUtil.post("/privateLetter/sendPrivateLetter", new JSONObject().put("toId", UserSet.getInstance().getUserId())
				.put("content", "在吗").put("account_id", other.getString("account_id")));

		SecretMessageListActivity list = Robolectric.buildActivity(SecretMessageListActivity.class).setup().get();
		XListView lv = (XListView) list.findViewById(R.id.messageListView);
		TestUtil.waitFor("conversations", () -> items(lv) == 1);
		View row = adapter(lv).getView(0, null, lv);
		assertEquals(other.getString("user_nickname"), text(row, R.id.nameTv));
		assertEquals("1", text(row, R.id.numberTv));
		// Clicking the row starts the chat with the other account's user id in the "id" extra, and
		// that intent is reused to build the chat.
		Intent open = starts(row::performClick);
		assertEquals(other.getString("user_id"), open.getStringExtra("id"));

		SecretChatActivity chat = Robolectric.buildActivity(SecretChatActivity.class, open).setup().get();
		LinearLayout container = (LinearLayout) chat.findViewById(R.id.containerLayout);
		// The chat adds one child view to containerLayout per letter.
		TestUtil.waitFor("letter", () -> container.getChildCount() == 1);
		assertEquals("在吗", text(container.getChildAt(0), R.id.contentTv));
		((EditText) chat.findViewById(R.id.chatInputTv)).setText("在 的");
		chat.send(null);
		TestUtil.waitFor("sent", () -> container.getChildCount() == 2);
		// The letter typed as "在 的" shows as "在的": spaces are dropped before sending, unlike room
		// comments.
		assertEquals("在的", text(container.getChildAt(1), R.id.contentTv));

		list.onRefresh();
		// After a refresh the conversation shows the reply as its last content and no unread
		// letters, since opening the chat read them. Index 1 skips the header.
		TestUtil.waitFor("read", () -> items(lv) == 1 && "在的".equals(((MessageListItem) lv.getAdapter().getItem(1)).getLastPriveteContent()));
		assertEquals(0, ((MessageListItem) lv.getAdapter().getItem(1)).getPrivateLetterTipCounter());
		// A long press offers a delete; once confirmed, the list is empty and noMessageTv appears.
		adapter(lv).getView(0, null, lv).performLongClick();
		TestUtil.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.okTv).performClick();
		TestUtil.waitFor("deleted", () -> list.findViewById(R.id.noMessageTv).getVisibility() == View.VISIBLE);
	}

	@Test
	public void systemMessageNamingTheAddressOpensTheAddresses() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// A lottery win is told by a system message asking for the delivery address.
		String acc = UserSet.getInstance().getAccountId();
		TestUtil.post("/vote/voting", new JSONObject().put("voteId", "5004").put("optionNo", "1").put("account_id", acc));
		get("/vote/getMyVotedResult?InteractId=5004&account_id=" + acc);

		// The system chat shows that single message; its text names the delivery address, and
		// clicking it opens AddressActivity.
		SystemChatActivity a = Robolectric.buildActivity(SystemChatActivity.class).setup().get();
		LinearLayout container = (LinearLayout) a.findViewById(R.id.containerLayout);
		TestUtil.waitFor("system message", () -> container.getChildCount() == 1);
		TextView content = (TextView) container.getChildAt(0).findViewById(R.id.contentTv);
		assertTrue(content.getText().toString().contains("收货地址"));
		assertEquals(AddressActivity.class.getName(), starts(content::performClick).getComponent().getClassName());
	}

	@Test
	public void pushNotificationsUpdateAnOpenChatAndOpenTheirScreen() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		String me = UserSet.getInstance().getUserId();
		JSONObject other = otherUser();
		// A chat with the other account is open before any push arrives, so a letter push from
		// that account must be appended to it at once.
		SecretChatActivity chat = Robolectric.buildActivity(SecretChatActivity.class,
				new Intent().putExtra("id", other.getString("user_id")).putExtra("nickName", "TA")).setup().get();
		LinearLayout container = (LinearLayout) chat.findViewById(R.id.containerLayout);
		TestUtil.settle();

		Intent tap = push(new JSONObject().put("type", Params.SECRETMESSAGE).put("formNikeName", "TA")
				.put("fromUserId", other.getString("user_id")).put("toUserId", me).put("content", "晚上好"));
		// push already waits for the main thread, so the letter is in the container without
		// polling.
		assertEquals(1, container.getChildCount());
		assertEquals("晚上好", text(container.getChildAt(0), R.id.contentTv));
		// opened launches IndexActivity with the notification's intent, and IndexActivity goes on
		// to the screen for that push type; for a letter, that is the conversation list.
		assertEquals(SecretMessageListActivity.class.getName(), opened(tap).getComponent().getClassName());

		// Each remaining type maps to its own screen: a comment to MyConmentActivity, a system
		// message to SystemChatActivity, and a subject opening to NowPlayingActivity with the room
		// id.
		tap = push(new JSONObject().put("type", Params.CONMENT).put("formNikeName", "TA").put("fromUserId", "1").put("toUserId", me)
				.put("content", "好"));
		assertEquals(MyConmentActivity.class.getName(), opened(tap).getComponent().getClassName());
		tap = push(new JSONObject().put("type", Params.SYSTEMMESSAGE).put("content", "通知"));
		assertEquals(SystemChatActivity.class.getName(), opened(tap).getComponent().getClassName());
		tap = push(new JSONObject().put("type", Params.SUBJECTOPEN).put("liveRoomId", "101").put("programId", "1001")
				.put("liveRoomName", "午夜电台").put("programName", "节目"));
		Intent room = opened(tap);
		assertEquals(NowPlayingActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("101", room.getStringExtra("roomId"));
	}

	@Test
	public void emptyTextAndAnonymousCommentsAreRefused() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		ConmentListActivity room = Robolectric.buildActivity(ConmentListActivity.class, roomCard()).setup().get();
		TestUtil.settle();
		// Sending with an empty box shows a toast instead of posting.
		room.send(null);
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		MyConmentActivity mine = Robolectric.buildActivity(MyConmentActivity.class).setup().get();
		((EditText) mine.findViewById(R.id.chatInputTv)).setText("   ");
		// A reply of spaces only is treated as empty.
		mine.send(null);
		assertEquals("回复的内容不能为空哦~", ShadowToast.getTextOfLatestToast());

		SecretChatActivity chat = Robolectric.buildActivity(SecretChatActivity.class, new Intent().putExtra("id", "9001")).setup().get();
		((EditText) chat.findViewById(R.id.chatInputTv)).setText("  ");
		chat.send(null);
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		TestUtil.settle();
		// A refused letter adds no view to the chat, even after pending work has run.
		assertEquals(0, ((LinearLayout) chat.findViewById(R.id.containerLayout)).getChildCount());

		// A comment the server turns down stays in the box.
		String account = UserSet.getInstance().getAccountId();
		UserSet.getInstance().setAccountId("gone");
		EditText box = (EditText) room.findViewById(R.id.chatInputTv);
		box.setText("好歌");
		// With the unknown account id the server refuses the comment; the text stays in the box
		// for another try.
		room.send(null);
		TestUtil.waitFor("turned down", () -> "评论发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("好歌", box.getText().toString());
		UserSet.getInstance().setAccountId(account);

		// Deleting my only comment leaves the empty notice.
		TestUtil.post("/liveRoom/doOneComment", new JSONObject().put("liveRoomId", "102").put("content", "早安")
				.put("fromUserId", UserSet.getInstance().getUserId()).put("account_id", account));
		MyConmentActivity only = Robolectric.buildActivity(MyConmentActivity.class).setup().get();
		XListView lv = (XListView) only.findViewById(R.id.listView);
		TestUtil.waitFor("my comment", () -> items(lv) == 1);
		lv.performItemClick(null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteTv).performClick();
		// Deleting the only comment replaces the list with noConmentTv.
		TestUtil.waitFor("empty notice", () -> only.findViewById(R.id.noConmentTv).getVisibility() == View.VISIBLE);

		// With the anonymous login type, sending starts LoginActivity instead of posting.
		UserSet.getInstance().setLoginType(Params.WITHOUTNAMELOGIN);
		((EditText) room.findViewById(R.id.chatInputTv)).setText("匿名");
		assertEquals(LoginActivity.class.getName(), starts(() -> room.send(null)).getComponent().getClassName());
	}

	/** The intent a room card's comment button starts. */
	private static Intent roomCard() {
		// Room 103 is the same room the first test seeds; the creator and name extras are what a
		// room card passes.
		return new Intent().putExtra("roomId", "103").putExtra("createrId", "9003").putExtra("roomName", "老周的唱片柜");
	}

	/** Sends a push as the push service does and returns the intent its notification opens. */
	private static Intent push(JSONObject payload) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		// The receiver reads the action code and the JSON payload bytes from the broadcast's
		// extras.
		bundle.putInt("action", 10001);
		bundle.putByteArray("payload", payload.toString().getBytes());
		// An explicit intent sends the broadcast straight to MyPushReceiver, without a matching
		// filter.
		app.sendBroadcast(new Intent(app, MyPushReceiver.class).putExtras(bundle));
		TestUtil.settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push is read back under notification id 10000; each push is expected to reuse that
		// id, so the latest one is returned.
		Notification n = shadowOf(nm).getNotification(10000);
		assertNotNull(n);
		// getSavedIntent returns the Intent held inside the notification's PendingIntent.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Opens IndexActivity from a notification tap and returns the screen it goes on to. */
	private static Intent opened(Intent tap) {
		return starts(() -> Robolectric.buildActivity(IndexActivity.class, tap).setup());
	}

	/** The next screen the app starts on this action (screens started before it, e.g. by logging in, are passed over). */
	private static Intent starts(Runnable action) {
		// The empty loop pops every queued launch, so only screens started by the action are
		// returned, e.g. not one queued by a login.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		action.run();
		// A one-slot array lets the lambda store the intent it finds; waitFor polls until a launch
		// appears.
		Intent[] next = new Intent[1];
		TestUtil.waitFor("next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static JSONObject otherUser() throws Exception {
		// The number is "138" plus eight zero-padded digits taken from the microsecond clock
		// modulo 10^8, e.g. 1234567 gives "13801234567", so each call signs up a new number.
		String mobile = "138" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		TestUtil.signUp(mobile, "secret2");
		// Signing in with the encrypted password returns "data" with the user_id, account_id and
		// user_nickname that the tests read.
		return TestUtil.post("/login/mobileNumSignin", new JSONObject().put("nameLicense", mobile)
				.put("passwordLicense", Utils.encryptStr("secret2"))).getJSONObject("data");
	}

	private static void get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Params.URLHEAD + path).openConnection();
		// Only the status is checked; the body is closed unread.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private static ListAdapter adapter(XListView lv) {
		// XListView wraps its adapter in a HeaderViewListAdapter, and the wrapped adapter's
		// indices start at the first data row.
		return ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static int items(XListView lv) {
		// Counts data rows only, without the header or footer.
		return adapter(lv).getCount();
	}

	/** The comment at a list position (position 0 is the pull header). */
	private static Conment item(XListView lv, int position) {
		return (Conment) lv.getAdapter().getItem(position);
	}

	private static String text(View parent, int id) {
		// Throws if the id is missing or is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
