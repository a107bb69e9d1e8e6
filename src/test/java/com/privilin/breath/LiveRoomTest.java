/*
 * Robolectric tests for the live room. Each test opens NowPlayingActivity, runs QPlayService on
 * the intents the room starts, and uses a second RongIMClient, connected as the host, to send
 * messages into the chat room. Assertions read danmakus, interaction pages, dialogs, toasts and
 * the backend. Rooms and clients made during a test go into the screens and hosts lists, which
 * leave tears down after each test. open resets the VoteData singleton and drains queued services,
 * so each test sees only its own room's commands.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.datatransport.VoteData;
import com.privilin.breath.entities.RongAnchorAnnouncementMessage;
import com.privilin.breath.entities.RongAnchorBonusMessage;
import com.privilin.breath.entities.RongAnchorLotteryedMessage;
import com.privilin.breath.entities.RongAnchorPictrueMessage;
import com.privilin.breath.entities.RongAnchorTextMessage;
import com.privilin.breath.entities.RongLiveProgressMessage;
import com.privilin.breath.entities.RongTextMessages;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;
import com.privilin.breath.wxapi.WXEntryActivity;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;
import rui.lin.spectra.DualSpectraPlayer;
import rui.lin.spectra.Spectra;

/** The live room (room 101 is live, 103 is not) and what its host sends through the chat relay. */
@RunWith(BreathTestRunner.class)
public class LiveRoomTest {
	/**
	 * Every activity controller opened in a test, in opening order; leave destroys them all.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Host chat clients made by host, disconnected after each test so none stays in a room for the
	 * next test.
	 */
	private final List<RongIMClient> hosts = new ArrayList<RongIMClient>();

	@After
	public void leave() {
		for (RongIMClient host : hosts) {
			host.disconnect();
		}
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	// ---------------------------------------------------------------- the room

	@Test
	public void openingARoomShowsItsProgrammeAndTheDanmakuFile() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// Room 101 is live; no chat wait is needed just to read the programme fields.
		NowPlayingActivity room = open("101", false);
		assertEquals("午夜电台", text(room, R.id.roomNameTv));
		// With the last announcement's dot shown, the title keeps its place between 返回 and 公告.
		TestUtil.waitFor("last announcement", () -> room.findViewById(R.id.anounceTagView).getVisibility() == View.VISIBLE);
		TestUtil.settle();
		View title = room.findViewById(R.id.roomNameTv);
		// The title must have width and fit between the back layout's right edge and the notice
		// button's left edge.
		assertTrue(title.getWidth() > 0 && title.getLeft() >= room.findViewById(R.id.backLayout).getRight()
				&& room.findViewById(R.id.noticeImg).getLeft() >= title.getRight());
		assertEquals("第12期  那些说不出口的话", text(room, R.id.subjectNameTv));
		assertEquals("嘉宾：阿木", text(room, R.id.guestTv));
		assertTrue(danmakus(room, R.color.whiteText).contains("欢迎来到呼吸live"));
		room.findViewById(R.id.fck2).performClick();
		// The second tab switch moves the pager to page 1.
		assertEquals(1, ((ViewPager) room.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void theLiveStreamPlaysAndThePlayButtonPausesAndResumes() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", false);
		Intent play = nextService();
		// State 1 starts playback, and the first URL is the live stream's file.
		assertEquals(1, play.getIntExtra("state", -1));
		assertEquals(Params.URLHEAD + "/audio/1001.wav", play.getStringArrayListExtra("url").get(0));
		ServiceController<QPlayService> service = startPlayer(play);
		CheckedTextView button = (CheckedTextView) room.findViewById(R.id.playCheckTv);
		TestUtil.waitFor("playing", () -> state(service) == Spectra.SpectraState.PLAYING && button.isChecked());
		// A second start while playing must not start a second progress timer.
		service.withIntent(play).startCommand(0, 5); // played again while playing
		// idleFor 2.5 s gives ticks at 1 s and 2 s, so one timer gives 2.
		assertEquals("one progress tick a second", 2, ticks());
		service.withIntent(new Intent(play).putExtra("state", 2).putExtra("progress", 2)).startCommand(0, 6);
		assertEquals("one progress tick a second after a seek", 2, ticks());

		button.performClick();
		Intent pause = nextService();
		// For the live stream the play button sends state 0, a stop, not the pause (3) that past
		// programmes use.
		assertEquals(0, pause.getIntExtra("state", -1));
		service.withIntent(pause).startCommand(0, 2);
		TestUtil.waitFor("stopped", () -> state(service) == Spectra.SpectraState.STOPPED && !button.isChecked());
		assertFalse(app().isPlaying());

		button.performClick();
		service.withIntent(nextService()).startCommand(0, 3);
		TestUtil.waitFor("playing again", () -> state(service) == Spectra.SpectraState.PLAYING && app().isPlaying());
		// Resuming must take the wake lock again after the stop.
		assertTrue("the wake lock is held again", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void onAMobileNetworkTheRoomAsksBeforePlaying() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set as well as the type.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		open("101", false);
		Dialog[] ask = new Dialog[1];
		TestUtil.waitFor("the question", () -> (ask[0] = asked()) != null);
		// While the question is open, no player command is sent.
		assertNull(nextService());
		// The cancleTv button continues playback, and only then the start command goes out.
		ask[0].findViewById(R.id.cancleTv).performClick(); // 继续播放
		assertEquals(1, nextService().getIntExtra("state", -1));
	}

	@Test
	public void theNotificationBarPausesAndResumesTheLiveStream() throws Exception {
		TestUtil.onWifi();
		// The home screen signs in anonymously; the wait for listed rooms ensures the sign-in
		// finished.
		ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
		screens.add(home);
		TestUtil.waitFor("anonymous sign-in", () -> StartTest.roomCount((XListView) home.get().findViewById(R.id.listView)) > 0);
		TestUtil.settle();
		open("101", false);
		ServiceController<QPlayService> service = startPlayer(nextService());
		// The notification exists only while playing, so both conditions are waited for.
		TestUtil.waitFor("playing", () -> state(service) == Spectra.SpectraState.PLAYING && bar() != null);

		Intent pause = tapBar();
		// The bar sends 0 while playing and 1 while stopped, like the room's button.
		assertEquals(0, pause.getIntExtra("state", -1));
		service.withIntent(pause).startCommand(0, 2);
		TestUtil.waitFor("paused", () -> state(service) == Spectra.SpectraState.STOPPED && !app().isPlaying());

		Intent resume = tapBar();
		assertEquals(1, resume.getIntExtra("state", -1));
		service.withIntent(resume).startCommand(0, 3);
		TestUtil.waitFor("resumed", () -> state(service) == Spectra.SpectraState.PLAYING && app().isPlaying());
	}

	@Test
	public void aCommentGoesOutMaskedAndOneFromTheRoomComesInAsADanmaku() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", true);
		List<MessageContent> heard = new ArrayList<MessageContent>();
		RongIMClient other = host("9001", "101", heard);
		int spoken = speakCount();

		((EditText) room.findViewById(R.id.chatInputTv)).setText("你真是个傻瓜");
		room.findViewById(R.id.sendBtn).performClick();
		// Own comments use myTextColor, others use whiteText; the last two characters come back
		// masked.
		TestUtil.waitFor("my danmaku", () -> danmakus(room, R.color.myTextColor).contains("你真是个**"));
		// The other client hears the masked text, so masking happens before the message leaves.
		assertEquals("你真是个**", ((RongTextMessages) heard.get(0)).getContent());
		TestUtil.settle();
		// One sent comment raises the server's speak count by 2.
		assertEquals(spoken + 2, speakCount());

		// A plain text message from another listener becomes a white danmaku.
		send(other, "101", new RongTextMessages("1001", "101", "9001", "林夕", "晚上好", "0"));
		TestUtil.waitFor("their danmaku", () -> danmakus(room, R.color.whiteText).contains("晚上好"));
	}

	@Test
	public void anEmptyCommentIsRefused() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", false);
		room.findViewById(R.id.sendBtn).performClick();
		// Sending with no text only shows this toast.
		assertEquals("请输入聊天信息", TestUtil.toast());
	}

	@Test
	public void sharingTheRoomNeedsALoginThenGoesToQqWeiboAndWechat() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", false);
		// Login is switched off locally after the room opened, so the room's data is already
		// loaded.
		UserSet.getInstance().setLogin(false);
		// Drains the activities started so far, so the next read is the one the share button
		// starts.
		while (shadowOf(room).getNextStartedActivity() != null) { // those the login screen started
		}
		room.findViewById(R.id.shareLayout).performClick();
		// Logged out, share opens the login screen instead of the popup.
		assertEquals(LoginActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

		UserSet.getInstance().setLogin(true);
		for (int channel : new int[] { R.id.qqTv, R.id.wbTv, R.id.wxTv }) {
			// The toast count before each tap lets the wait detect a new toast.
			int toasts = ShadowToast.shownToastCount();
			room.findViewById(R.id.shareLayout).performClick();
			// Reads the room's private popup field to tap a channel in it.
			PopupWindow pop = ReflectionHelpers.getField(room, "pop");
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById(channel).performClick();
			if (channel == R.id.wxTv) {
				TestUtil.waitFor("WeChat", () -> shadowOf(room).peekNextStartedActivity() != null);
				// WeChat returns through WXEntryActivity, so it is built from the started intent
				// to finish the share.
				Robolectric.buildActivity(WXEntryActivity.class, shadowOf(room).getNextStartedActivity()).setup();
			}
			TestUtil.waitFor("share toast", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals("分享成功", TestUtil.toast());
		}

		synchronized (ReflectionHelpers.getField(BreathTestRunner.server, "api")) { // the server has not answered yet
			// Added to screens so leave destroys it.
			screens.add(Robolectric.buildActivity(NowPlayingActivity.class, new Intent().putExtra("roomId", "101")).setup());
			NowPlayingActivity early = (NowPlayingActivity) screens.get(screens.size() - 1).get();
			early.findViewById(R.id.shareLayout).performClick();
			// The share popup opens even before the room's data arrives.
			assertTrue(((PopupWindow) ReflectionHelpers.getField(early, "pop")).isShowing());
		}
	}

	// ---------------------------------------------------------------- host messages

	@Test
	public void aHostTextShowsAsADanmaku() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", true);
		send(host("9001", "101", null), "101", new RongAnchorTextMessage("1001", "101", "9001", "林夕", "欢迎收听", "0"));
		TestUtil.waitFor("host danmaku", () -> danmakus(room, R.color.whiteText).contains("欢迎收听"));
	}

	@Test
	public void aHostPictureLightsThePictureButtonAndOpens() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", true);
		View button = room.findViewById(R.id.pictureImg);
		View alert = room.findViewById(R.id.alertImg);
		// Tapping the picture button and then the alert marks the room's own picture as seen.
		button.performClick(); // the room's own picture, seen: the button stops blinking
		alert.performClick();
		// The button blinks while its background is an AnimationDrawable.
		TestUtil.waitFor("seen", () -> !(button.getBackground() instanceof AnimationDrawable));

		String picture = Params.URLHEAD + "/img/host-picture.png";
		send(host("9001", "101", null), "101", new RongAnchorPictrueMessage("1001", "101", "9001", "林夕", picture, "0"));
		TestUtil.waitFor("new picture", () -> button.getBackground() instanceof AnimationDrawable);
		button.performClick();
		assertEquals(View.VISIBLE, alert.getVisibility());
		// The new picture's URL ends up in the room's private picPath field.
		assertEquals(picture, ReflectionHelpers.getField(room, "picPath"));
	}

	@Test
	public void anAnnouncementLightsTheTagAndOpensInADialog() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", true);
		View tag = room.findViewById(R.id.anounceTagView);
		// The room fetches its last announcement on opening, which shows the tag.
		TestUtil.waitFor("last announcement", () -> tag.getVisibility() == View.VISIBLE);
		room.findViewById(R.id.noticeImg).performClick();
		assertEquals("本期互动：猜猜嘉宾最喜欢的歌，答对平分10元", announcement());
		// Opening the announcement hides the tag until a new one comes.
		assertEquals(View.GONE, tag.getVisibility());
		// Dismissed so announcement reads the next dialog, not this one.
		ShadowDialog.getLatestDialog().dismiss();

		send(host("9001", "101", null), "101",
				new RongAnchorAnnouncementMessage("1001", "101", "9001", "林夕", "十点抽奖", "0"));
		TestUtil.waitFor("new announcement", () -> tag.getVisibility() == View.VISIBLE);
		room.findViewById(R.id.noticeImg).performClick();
		assertEquals("十点抽奖", announcement());
	}

	@Test
	public void aVoteCountsOnceARepeatIsRefusedAndTheCloseShowsTheFinalBars() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// Room 105 has the open vote 5005 on the server.
		NowPlayingActivity room = open("105", true);
		LinearLayout pages = current(room, "今晚的开场歌好听吗？");
		vote(pages);

		RongIMClient host = host("9004", "105", null);
		int shown = pages.getChildCount();
		// The same vote sent again arrives as a new page at position 0.
		send(host, "105", progress("{\"interactType\":\"10\"," + VOTE + "}"));
		TestUtil.waitFor("the vote again", () -> pages.getChildCount() == shown + 1);
		option(pages, 0).performClick();
		// The server keeps the earlier vote, so taking an option on the repeated page is refused.
		TestUtil.waitFor("refused", () -> "不能重复投票".equals(TestUtil.toast()));

		send(host, "105", progress(CLOSE_VOTE));
		// The close carries counter_1 7, so option one ends at 7票.
		TestUtil.waitFor("final bars", () -> counter(pages, 0).equals("7票"));
		assertEquals(View.VISIBLE, pages.getChildAt(0).findViewById(R.id.view).getVisibility());
	}

	@Test
	public void anAnonymousListenerIsSentToLoginForABonus() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// Anonymous login type, so a bonus answer needs a real login first.
		UserSet.getInstance().setLoginType(Params.WITHOUTNAMELOGIN);
		NowPlayingActivity room = open("101", true);
		LinearLayout pages = openBonus(room, host("9001", "101", null));
		// A bonus opening shows the notice layout.
		assertEquals(View.VISIBLE, room.findViewById(R.id.noticeLayout).getVisibility());
		option(pages, 0).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof MyDialog);
		// The okTv button of the question dialog leads to the login screen.
		ask.findViewById(R.id.okTv).performClick();
		Intent toLogin = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		TestUtil.logIn(toLogin, "13800008001", "listen8001");
		// Reads started activities until the room's intent appears; the wait succeeds only if that
		// intent reorders the existing room to the front.
		TestUtil.waitFor("back to the room", () -> {
			for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null;) {
				if (next.getComponent().getClassName().equals(NowPlayingActivity.class.getName())) {
					return (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
				}
			}
			return false;
		});
	}

	@Test
	public void aBonusWinIsShownPaidAndKeptAsAPastInteraction() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		NowPlayingActivity room = open("101", true);
		LinearLayout pages = current(room, "嘉宾最喜欢哪首歌？");
		// The listener must have voted in 5001 to be counted for its bonus.
		vote(pages);

		send(host("9001", "101", null), "101", new RongAnchorBonusMessage("1001", "5001", "嘉宾最喜欢哪首歌？", "1", "3", "1", "10", "0"));
		TestUtil.waitFor("reward", () -> pages.getChildAt(0).findViewById(R.id.rewardLayout).getVisibility() == View.VISIBLE);
		assertEquals("你赚到了", text(pages.getChildAt(0), R.id.resultText));
		// Reads the wallet balance from the backend, so the shown amount can be checked against
		// it.
		String balance = TestUtil.post("/ewallet/getMyEwalletInDetail",
				new JSONObject().put("account_id", UserSet.getInstance().getAccountId())).getJSONObject("data").getString("amount");
		assertEquals(balance + "元", text(pages.getChildAt(0), R.id.resultMoneyTv));

		// The first room is destroyed before the reopen, as when a listener leaves.
		screens.remove(0).pause().stop().destroy();
		NowPlayingActivity again = open("101", true);
		LinearLayout past = (LinearLayout) again.findViewById(R.id.pageLayout);
		TestUtil.waitFor("past interaction", () -> past.getChildCount() >= 1);
		// Past interactions come after the current ones, so the last child is checked.
		View page = past.getChildAt(past.getChildCount() - 1);
		assertEquals("嘉宾最喜欢哪首歌？", text(page, R.id.titleTv));
		assertEquals(balance + "元", text(page, R.id.resultMoneyTv));
	}

	@Test
	public void aLotteryIsJoinedFromTheRoomAndWon() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// Room 106 has the open lottery 5002.
		NowPlayingActivity room = open("106", true);
		LinearLayout pages = current(room, "今晚抽一位听众送耳机");
		vote(pages);

		send(host("9005", "106", null), "106",
				new RongAnchorLotteryedMessage("6101", "5002", "今晚抽一位听众送耳机", "1", "1", "1", "蓝牙耳机一副", "0"));
		TestUtil.waitFor("drawn", () -> pages.getChildAt(0).findViewById(R.id.rewardLayout).getVisibility() == View.VISIBLE);
		assertEquals("恭喜你", text(pages.getChildAt(0), R.id.resultText));
		// A lottery win shows texts here instead of an amount.
		assertEquals("中奖啦", text(pages.getChildAt(0), R.id.resultMoneyTv));

		// a lottery message without an option count is still queued
		int queued = VoteData.getInstance().getItemList().size();
		send(host("9005", "106", null), "106", progress("{\"interactType\":\"20\",\"interactName\":\"再抽一位\",\"interactId\":\"5009\"}"));
		// The queue is counted before the send, so the wait needs exactly one new item.
		TestUtil.waitFor("queued", () -> VoteData.getInstance().getItemList().size() == queued + 1);
	}

	@Test
	public void aNewProgrammeOrAnOpeningRoomReloadsTheRoom() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		// Room 103 is not live, so these messages must make it reload.
		NowPlayingActivity room = open("103", true);
		TextView name = (TextView) room.findViewById(R.id.roomNameTv);
		RongIMClient host = host("9003", "103", null);

		// Clearing the name shows the reload by its coming back from the server.
		name.setText("");
		// The name that returns is the room's name, not the programme name in the message.
		send(host, "103", progress("{\"programName\":\"九十年代的磁带\"}"));
		TestUtil.waitFor("reload on a new programme", () -> "老周的唱片柜".equals(name.getText().toString()));

		name.setText("");
		// An interaction message also makes this room reload.
		send(host, "103", progress("{\"interactType\":\"10\",\"interactName\":\"开场\",\"interactId\":\"5005\",\"interactOptionSize\":1,\"1\":\"好\"}"));
		TestUtil.waitFor("reload on room_open", () -> "老周的唱片柜".equals(name.getText().toString()));
	}

	// ---------------------------------------------------------------- helpers

	/** The plain vote open on the server (5005, room 105), as the host sends it, and its closing with the final counts. */
	private static final String VOTE = "\"interactName\":\"今晚的开场歌好听吗？\",\"interactId\":\"5005\","
			+ "\"interactOptionSize\":2,\"1\":\"好听\",\"2\":\"一般\"";
	/**
	 * Has no interactType; the percent_ and counter_ fields carry the final counts.
	 */
	private static final String CLOSE_VOTE = "{" + VOTE + ",\"percent_1\":70,\"percent_2\":30,\"counter_1\":7,\"counter_2\":3}";
	/**
	 * interactType 30 opens the bonus 5001 with three options.
	 */
	private static final String BONUS = "{\"interactType\":\"30\",\"interactName\":\"嘉宾最喜欢哪首歌？\",\"interactId\":\"5001\","
			+ "\"interactOptionSize\":3,\"1\":\"晴天\",\"2\":\"后来\",\"3\":\"平凡之路\"}";

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens a room as a room list does; with chat, waits until the room's chat has been joined. */
	private NowPlayingActivity open(String roomId, boolean chat) {
		// VoteData is a singleton shared across rooms and tests, so its old interactions are
		// cleared first.
		VoteData.getInstance().reset(); // as the last room's onDestroy does
		// Drains queued services, so nextService reads only this room's commands.
		while (shadowOf(app()).getNextStartedService() != null) {
		}
		ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class,
				new Intent().putExtra("roomId", roomId)).setup();
		screens.add(screen);
		NowPlayingActivity room = screen.get();
		TestUtil.waitFor("room info", () -> !text(room, R.id.roomNameTv).isEmpty());
		if (chat) {
			// The room's private useAble flag turns true once it has joined its chat room.
			TestUtil.waitFor("chat room", () -> (Boolean) ReflectionHelpers.getField(room, "useAble"));
		}
		TestUtil.settle();
		return room;
	}

	/** Waits for the page of the interaction the server has open, with the counts its first re-poll brings. */
	private static LinearLayout current(NowPlayingActivity room, String title) {
		LinearLayout pages = (LinearLayout) room.findViewById(R.id.pageLayout);
		TestUtil.waitFor("the current interaction with its counts", () -> pages.getChildCount() > 0
				&& title.equals(text(pages.getChildAt(0), R.id.titleTv)) && !counter(pages, 0).isEmpty());
		return pages;
	}

	/** Takes the first option of the newest page and waits until it is counted. */
	private static void vote(LinearLayout pages) {
		// Counters read like 3票; the suffix is stripped to get the number before voting.
		int before = Integer.parseInt(counter(pages, 0).replace("票", ""));
		option(pages, 0).performClick();
		TestUtil.waitFor("counted", () -> counter(pages, 0).equals((before + 1) + "票"));
	}

	/** The host (room 101) opens the bonus (5001) in the room; returns the pages once its page shows. */
	private static LinearLayout openBonus(NowPlayingActivity room, RongIMClient host) {
		// The new page goes in at position 0, so both the page count and the title there are
		// checked.
		LinearLayout pages = (LinearLayout) room.findViewById(R.id.pageLayout);
		int shown = pages.getChildCount();
		send(host, "101", progress(BONUS));
		TestUtil.waitFor("the bonus", () -> pages.getChildCount() == shown + 1
				&& "嘉宾最喜欢哪首歌？".equals(text(pages.getChildAt(0), R.id.titleTv)));
		return pages;
	}

	/** A second chat client, signed in as that host with a token from the backend, in the room. */
	private RongIMClient host(String userId, String roomId, final List<MessageContent> heard) throws Exception {
		String token = TestUtil.post("/rongCloud/getToken", new JSONObject().put("userId", userId)).getString("data");
		// One-slot array, so the callback can report success to the wait.
		final boolean[] connected = new boolean[1];
		RongIMClient host = RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
			public void onTokenIncorrect() {
			}

			public void onSuccess(String id) {
				connected[0] = true;
			}

			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		if (heard != null) {
			// The listener is set through RongIMClient's static method, not on this client.
			RongIMClient.setOnReceiveMessageListener((message, left) -> heard.add(message.getContent()));
		}
		hosts.add(host);
		// The room is joined only after connect succeeds.
		TestUtil.waitFor("host connected", () -> connected[0]);
		host.joinChatRoom(roomId, -1, new RongIMClient.OperationCallback() {
			public void onSuccess() {
			}

			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		// Lets the join settle before the test sends or waits.
		TestUtil.settle();
		return host;
	}

	private static void send(RongIMClient from, String roomId, MessageContent content) {
		from.sendMessage(Conversation.ConversationType.CHATROOM, roomId, content, "", "",
				new RongIMClient.SendMessageCallback() {
					public void onSuccess(Integer id) {
					}

					public void onError(Integer id, RongIMClient.ErrorCode errorCode) {
						// A failed send ends the test with the error code.
						throw new AssertionError("host message not sent: " + errorCode);
					}
				});
	}

	private static RongLiveProgressMessage progress(String content) {
		// Only the content string varies; the other fields are the same for every progress message
		// here.
		return new RongLiveProgressMessage("1001", "", content, "0");
	}

	private static String text(Object screen, int id) {
		// Takes either the activity or a view and looks the id up in it.
		View v = screen instanceof NowPlayingActivity ? ((NowPlayingActivity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Texts of the danmakus shown in that colour. */
	private static List<String> danmakus(NowPlayingActivity room, int color) {
		// Resolves the colour resource, so it can be compared with each danmaku's textColor.
		int c = room.getResources().getColor(color);
		List<String> out = new ArrayList<String>();
		for (BaseDanmaku d : ((DanmakuView) room.findViewById(R.id.tanmuView)).getDanmakus()) {
			if (d.textColor == c) {
				out.add(d.text);
			}
		}
		return out;
	}

	/** The first option of the page at that position (0 is the newest). */
	private static View option(LinearLayout pages, int page) {
		// Inside optionLayout, the first option row's inner layout takes the clicks.
		return ((LinearLayout) pages.getChildAt(page).findViewById(R.id.optionLayout)).getChildAt(0).findViewById(R.id.layout);
	}

	private static String counter(LinearLayout pages, int page) {
		// Reads counterTv of the first option, for example 7票.
		return text(((LinearLayout) pages.getChildAt(page).findViewById(R.id.optionLayout)).getChildAt(0), R.id.counterTv);
	}

	private static String announcement() {
		// Reads the latest dialog, so an earlier announcement dialog must be dismissed first.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.anchorAnnounceTv)).getText().toString();
	}

	/** The MyDialog on screen, if any. */
	private static Dialog asked() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Skips dismissed MyDialogs, which stay in the shown list.
			if (d instanceof MyDialog && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	private static Intent nextService() {
		// Unlike HistoryTest's filter, this takes whatever service was started next.
		return shadowOf(app()).getNextStartedService();
	}

	private static ServiceController<QPlayService> startPlayer(Intent play) {
		// The stream URL gets 5000 ms of media with no delay, so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringArrayListExtra("url").get(0)),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		return Robolectric.buildService(QPlayService.class, play).create().startCommand(0, 1);
	}

	/** Progress broadcasts the player sends in the next 2.5 s. */
	private static int ticks() {
		// Clears earlier broadcasts, so only those sent while idling are counted.
		shadowOf(app()).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		int n = 0;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			n += "progress".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	private static Spectra.SpectraState state(ServiceController<QPlayService> service) {
		// Reads the service's private player field and asks its state.
		return ((DualSpectraPlayer) ReflectionHelpers.getField(service.get(), "player")).queryState();
	}

	private static Notification bar() {
		// The player notification is stored under Params.NOTIFICATIONCODE; null means none is
		// shown.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Params.NOTIFICATIONCODE);
	}

	/** Taps the play button of the notification-bar player and returns the command it gives the player. */
	private static Intent tapBar() {
		// Settles first, so the notification shows the current play state.
		TestUtil.settle();
		// Inflates the notification's remote views into a real view, so its button can be clicked.
		View player = bar().contentView.apply(app(), null);
		player.findViewById(R.id.playImg).performClick();
		TestUtil.settle();
		return nextService();
	}

	private static int speakCount() throws Exception {
		// Asks the server for this account's speak count in room 101, programme 1001.
		String url = Params.URLHEAD + "/chat/set/speackCount?lirmId=101&programId=1001&account_id="
				+ UserSet.getInstance().getAccountId();
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter reads the whole response body as one token.
			return new JSONObject(in.useDelimiter("\\A").next()).getInt("data");
		}
	}
}
