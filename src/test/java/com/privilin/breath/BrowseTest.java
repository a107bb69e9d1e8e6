/*
 * Robolectric tests of the browsing screens, run against the backend replacement: home list,
 * discover filters, subscriptions tab, search, another user's page, sharing, reporting and the
 * first-run guide. Most tests start with openIndex, which waits until the home list shows room
 * 101. Row views are then made directly from each list's unwrapped adapter through card, and
 * clicks are performed on them. Because results arrive asynchronously, the tests poll with
 * TestUtil.waitFor instead of asserting at once. Started screens are checked with next, which
 * takes Robolectric's next started intent. rssOf reads the backend's subscription count over HTTP,
 * so the backend's state can be checked apart from the UI.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.privilin.breath.activities.ComplainActivity;
import com.privilin.breath.activities.ConmentListActivity;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.activities.OtherActivity;
import com.privilin.breath.activities.SearchActivity;
import com.privilin.breath.activities.SecretChatActivity;
import com.privilin.breath.adapter.IndexAdapter;
import com.privilin.breath.adapter.SeedingAdapter;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.entities.Tags;
import com.privilin.breath.receiver.MyPushReceiver;
import com.privilin.breath.utils.SortByTime;
import com.privilin.breath.widget.MyTags;
import com.privilin.breath.widget.XListView;
import com.privilin.breath.wxapi.WXEntryActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(BreathTestRunner.class)
public class BrowseTest {

	/**
	 * Subscribing as an anonymous listener leads to login. Once a user is logged in, subscribing
	 * and then unsubscribing must move the fan counter up and back and update the subscriptions
	 * tab. The backend must end with no subscriptions left.
	 */
	@Test
	public void homeGroupsRoomsAndSubscribesOnceLoggedIn() throws Exception {
		IndexActivity index = openIndex();
		XListView home = list(index, 0, R.id.listView);
		// Rows hold header marker objects as well as rooms, and the first row is the live-section
		// header.
		assertEquals(Params.SEEDINGTAG, rows(home).get(0));
		assertTrue(room(home, "101").getLiveFlag());
		TestUtil.waitFor("seven-day preview", () -> previewShown(home));

		// The id stays "101" after the reload, so only object identity shows that the list was
		// rebuilt for the new user.
		SeedingRoom anonymous = room(home, "101");
		card(home, "101").findViewById(R.id.orderCheck).performClick();
		next(index, LoginActivity.class);
		TestUtil.newUser();
		TestUtil.waitFor("home reloaded for the user", () -> room(home, "101") != null && room(home, "101") != anonymous);
		TestUtil.settle();

		SeedingRoom room = room(home, "101");
		// The counter is a String, so the expected values are built as strings too; for example,
		// "7" must become "8" and then "7" again.
		int fans = Integer.parseInt(room.getFansCounter());
		// Page 2 of the index pager is the subscriptions tab; its list must change without being
		// reopened.
		XListView subscriptions = list(index, 2, R.id.listView);
		card(home, "101").findViewById(R.id.orderCheck).performClick();
		TestUtil.waitFor("subscribed", () -> room.isOrder() && room.getFansCounter().equals(String.valueOf(fans + 1)));
		TestUtil.waitFor("subscriptions tab told", () -> ids(subscriptions).contains("101"));
		card(home, "101").findViewById(R.id.orderCheck).performClick();
		TestUtil.waitFor("unsubscribed", () -> !room.isOrder() && room.getFansCounter().equals(String.valueOf(fans)));
		TestUtil.waitFor("subscriptions tab told again", () -> ids(subscriptions).isEmpty());
		// The backend itself must hold no subscription for the account, not just the UI.
		assertEquals(0, rssOf(UserSet.getInstance().getAccountId()));
	}

	/**
	 * Covers the card's taps on the host avatar, the comment count and the more menu, its details
	 * dialog, and a pull-to-refresh that rebuilds the rows.
	 */
	@Test
	public void homeCardOpensHostCommentsDetailsAndPullsToRefresh() throws Exception {
		IndexActivity index = openIndex();
		XListView home = list(index, 0, R.id.listView);
		// One card view is reused for several taps; each tap starts an activity that next then
		// checks and takes.
		View card = card(home, "101");
		card.findViewById(R.id.createrImg).performClick();
		assertEquals("9001", next(index, OtherActivity.class).getStringExtra("userId"));
		card.findViewById(R.id.conmentNoTv).performClick();
		assertEquals("101", next(index, ConmentListActivity.class).getStringExtra("roomId"));

		card.findViewById(R.id.moreImg).performClick();
		TestUtil.settle();
		// The more menu is itself a dialog, so the details dialog opened from it becomes the
		// latest one and is the one asserted on.
		ShadowDialog.getLatestDialog().findViewById(R.id.detailsBtn).performClick();
		TestUtil.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("直播间名称：午夜电台", text(ShadowDialog.getLatestDialog().findViewById(R.id.titleTv2)));

		unfoldAiredToday(home);
		// The refresh must replace the SeedingRoom objects, so the old one is kept for an identity
		// check.
		SeedingRoom before = room(home, "101");
		pull(home);
		// refreshStopped means the pull header has collapsed back to zero height.
		TestUtil.waitFor("refreshed", () -> room(home, "101") != null && room(home, "101") != before
				&& refreshStopped(home) && previewShown(home));
		unfoldAiredToday(home); // folded again by the refresh, and one tap opens it
	}

	/**
	 * Builds the adapters and the tag widget directly with hand-made data, without the backend, to
	 * reach edge cases.
	 */
	@Test
	public void roomsWithoutATimeAndLabelsWiderThanARow() throws Exception {
		IndexActivity index = openIndex();
		SeedingRoom paused = new SeedingRoom();
		// A paused premiere with an empty premiere time must show the paused label and an empty
		// time field.
		paused.setCardStatus("20");
		paused.setPremie(true);
		paused.setPremiereTime("");
		View card = new SeedingAdapter(index, new ArrayList<Object>(List.of(paused)), new Handler()).getView(0, null, null);
		assertEquals("本期暂停", text(card.findViewById(R.id.statusTv)));
		assertEquals("", text(card.findViewById(R.id.timeTv)));

		List<SeedingRoom> aired = new ArrayList<SeedingRoom>();
		for (String time : new String[] { "3", "", "1" }) {
			SeedingRoom room = new SeedingRoom();
			room.setLastTime(time);
			aired.add(room);
		}
		// SortByTime(2) is expected to put an empty time first and then order the rest ascending,
		// so "3", "", "1" becomes "", "1", "3".
		aired.sort(new SortByTime(2));
		assertEquals("[, 1, 3]", aired.stream().map(SeedingRoom::getLastTime).collect(Collectors.toList()).toString());

		Tags wide = new Tags();
		// A 500-character label is wider than any row; MyTags must still put it alone on the first
		// row instead of leaving that row empty.
		wide.setClassify("很长的标签".repeat(100));
		LinearLayout rows = new LinearLayout(index);
		new MyTags(index, new ArrayList<Tags>(List.of(wide)), rows, new Handler(), 0);
		assertEquals(1, ((ViewGroup) rows.getChildAt(0)).getChildCount());
	}

	/** Rooms aired earlier today sit folded under one header (none just after midnight): one tap unfolds them. */
	private static void unfoldAiredToday(XListView home) {
		int folded = rows(home).indexOf(Params.HISTORYTAGTOP);
		if (folded >= 0) {
			// While the aired rooms are folded, the bottom marker must be absent; it appears only
			// once they are unfolded.
			assertEquals(-1, rows(home).indexOf(Params.HISTORYTAGBottom));
			// The header's own row view takes the tap, just as in the running list.
			adapter(home).getView(folded, null, home).performClick();
			TestUtil.settle();
			assertTrue(rows(home).get(folded + 1) instanceof SeedingRoom);
			assertTrue(rows(home).contains(Params.HISTORYTAGBottom));
		}
	}

	/**
	 * After one online session has loaded room 101, a second launch with no active network must
	 * show the saved rooms, and a refresh broadcast must leave the rows unchanged.
	 */
	@Test
	public void homeShowsTheSavedRoomsOffline() throws Exception {
		TestUtil.onWifi();
		ActivityController<IndexActivity> first = Robolectric.buildActivity(IndexActivity.class).setup();
		IndexActivity index = first.get();
		TestUtil.waitFor("home rooms", () -> room(list(index, 0, R.id.listView), "101") != null);
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.pause().stop().destroy(); // the pages let go of their receivers once

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info makes the app see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		IndexActivity offline = Robolectric.buildActivity(IndexActivity.class).setup().get();
		XListView home = list(offline, 0, R.id.listView);
		// Only the saved list holds today's live room: offline, nothing asks for it.
		TestUtil.waitFor("saved rooms", () -> room(home, "101") != null);
		TestUtil.settle();
		// The row count is taken after settling, so the comparison only catches changes caused by
		// the refresh broadcast.
		int shown = rows(home).size();
		offline.sendBroadcast(new Intent(Params.REFRESHHOME));
		TestUtil.settle();
		assertEquals(shown, rows(home).size());
	}

	/**
	 * The discover page must filter by hot label and by weekday, and its cards must subscribe and
	 * unsubscribe.
	 */
	@Test
	public void discoverFiltersByLabelAndWeekdayAndSubscribes() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		IndexActivity index = openIndex();
		// Page 1 of the index pager is the discover fragment.
		View discover = page(index, 1).getView();
		XListView rooms = (XListView) discover.findViewById(R.id.discoverListView);
		ViewGroup tags = (ViewGroup) discover.findViewById(R.id.tagContentLayout);
		TestUtil.waitFor("hot labels", () -> withText(tags, "读书") != null && !ids(rooms).isEmpty());
		// withText searches the tag layout's view tree for the label's TextView.
		withText(tags, "读书").performClick();
		TestUtil.waitFor("rooms of the label", () -> ids(rooms).equals(List.of("102")));
		// Room 102 airs today (or yesterday) and tomorrow, never three days on.
		discover.findViewById(R.id.weekTv3).performClick();
		TestUtil.settle();
		assertTrue(ids(rooms).isEmpty());
		discover.findViewById(R.id.weekTv1).performClick();
		TestUtil.waitFor("tomorrow's rooms of the label", () -> ids(rooms).equals(List.of("102")));

		SeedingRoom room = (SeedingRoom) rows(rooms).get(0);
		// Discover cards subscribe through ordersLayout, while home cards use orderCheck.
		card(rooms, "102").findViewById(R.id.ordersLayout).performClick();
		TestUtil.waitFor("subscribed", () -> room.isOrder());
		XListView subscriptions = list(index, 2, R.id.listView);
		TestUtil.waitFor("subscriptions tab told", () -> ids(subscriptions).contains("102"));
		card(rooms, "102").findViewById(R.id.ordersLayout).performClick();
		TestUtil.waitFor("unsubscribed", () -> !room.isOrder());

		discover.findViewById(R.id.searchImg).performClick();
		next(index, SearchActivity.class);
	}

	/**
	 * The subscription is created through the backend before the index opens, so the tab lists it
	 * on its first load. A long press and its confirm dialog must then remove it.
	 */
	@Test
	public void subscriptionsLongPressConfirmsAndUnsubscribes() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		String account = UserSet.getInstance().getAccountId();
		TestUtil.post("/liveRoom/doOneRss", new JSONObject().put("liveRoomId", "101").put("account_id", account));
		IndexActivity index = openIndex();
		XListView subscriptions = list(index, 2, R.id.listView);
		TestUtil.waitFor("subscription listed", () -> ids(subscriptions).equals(List.of("101")));
		View row = card(subscriptions, "101");
		// Room 101 is live in the backend data, so its subscription row shows the live status.
		assertEquals("直播中", text(row.findViewById(R.id.statusTv)));

		row.performLongClick();
		TestUtil.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.okTv).performClick();
		// The wait is on the backend count, and the UI is then settled before its list is checked.
		TestUtil.waitFor("unsubscribed", () -> rssOf(account) == 0);
		TestUtil.settle();
		assertTrue(ids(subscriptions).isEmpty());
	}

	/**
	 * A keyword of spaces only counts as empty: it gets a toast and the results stay hidden. A
	 * real keyword finds room 101, and both refresh paths keep it listed.
	 */
	@Test
	public void searchFindsRoomsRefreshesAndRefusesAnEmptyKeyword() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText keyword = (EditText) search.findViewById(R.id.searchTv);
		XListView results = (XListView) search.findViewById(R.id.searchListView);
		keyword.setText("   ");
		// doSearch is called as a click handler, with a null view.
		search.doSearch(null);
		assertEquals("请输入搜索条件", TestUtil.toast());
		TestUtil.settle();
		assertEquals(View.GONE, results.getVisibility());

		keyword.setText("午夜");
		search.doSearch(null);
		TestUtil.waitFor("found", () -> ids(results).equals(List.of("101")) && results.getVisibility() == View.VISIBLE);
		search.onRefresh();
		// After onRefresh is called directly, the list is laid out so the new rows reach the
		// adapter state read by ids.
		TestUtil.layOut(results);
		TestUtil.waitFor("found again", () -> ids(results).equals(List.of("101")));
		pull(results);
		TestUtil.waitFor("refreshed", () -> refreshStopped(results) && ids(results).equals(List.of("101")));
	}

	/**
	 * Covers the host's profile, their room and the private-letter screen, which leads to login
	 * while no user is logged in. It then covers one user viewing another user's page and
	 * subscriptions.
	 */
	@Test
	public void otherUsersPageShowsProfileSubscriptionsRoomAndLetters() throws Exception {
		IndexActivity index = openIndex();
		card(list(index, 0, R.id.listView), "101").findViewById(R.id.createrImg).performClick();
		// The OtherActivity is built from the intent the avatar tap started, so its userId extra
		// is the host's, "9001".
		OtherActivity host = Robolectric.buildActivity(OtherActivity.class, next(index, OtherActivity.class)).setup().get();
		TestUtil.waitFor("host profile", () -> "林夕".equals(text(host.findViewById(R.id.nickNameTv))));
		assertEquals("深夜陪你聊聊天", text(host.findViewById(R.id.signTv)));
		assertEquals(View.VISIBLE, host.findViewById(R.id.seedingLayout).getVisibility());
		host.go2room(null);
		assertEquals("101", next(host, NowPlayingActivity.class).getStringExtra("roomId"));
		host.go2secretMs(null);
		next(host, LoginActivity.class);

		// The first new user subscribes to room 103 and keeps its id. A second new user then opens
		// the first one's page, so the list shows another account's subscriptions.
		TestUtil.newUser();
		String somebody = UserSet.getInstance().getUserId();
		TestUtil.post("/liveRoom/doOneRss", new JSONObject().put("liveRoomId", "103")
				.put("account_id", UserSet.getInstance().getAccountId()));
		TestUtil.newUser();
		OtherActivity page = Robolectric.buildActivity(OtherActivity.class,
				new Intent().putExtra("userId", somebody)).setup().get();
		XListView theirs = (XListView) page.findViewById(R.id.orderListView);
		TestUtil.waitFor("their subscriptions", () -> ids(theirs).equals(List.of("103")));
		page.onRefresh();
		TestUtil.layOut(theirs);
		TestUtil.waitFor("refreshed", () -> ids(theirs).equals(List.of("103")));
		page.go2secretMs(null);
		// The chat screen receives the viewed user's id in its "id" extra.
		assertEquals(somebody, next(page, SecretChatActivity.class).getStringExtra("id"));
	}

	/**
	 * Each share channel in the popup must end with the success toast.
	 */
	@Test
	public void shareARoomToQqWeiboAndWechat() throws Exception {
		IndexActivity index = openIndex();
		XListView home = list(index, 0, R.id.listView);
		int[] channels = { R.id.qqTv, R.id.wbTv, R.id.wxTv };
		for (int channel : channels) {
			// The toast count is taken before each channel, so the wait needs a new toast rather
			// than one left from the previous pass.
			int toasts = ShadowToast.shownToastCount();
			card(home, "101").findViewById(R.id.shareImg).performClick();
			TestUtil.settle();
			assertTrue(IndexActivity.pop.isShowing());
			IndexActivity.pop.getContentView().findViewById(channel).performClick();
			// For WeChat the share goes through a started activity. The test builds
			// WXEntryActivity from the captured intent and only then waits for the toast.
			if (channel == R.id.wxTv) {
				TestUtil.waitFor("WeChat", () -> shadowOf(index).peekNextStartedActivity() != null);
				Robolectric.buildActivity(WXEntryActivity.class, shadowOf(index).getNextStartedActivity()).setup();
			}
			TestUtil.waitFor("share toast", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals("分享成功", TestUtil.toast());
		}
	}

	/**
	 * Sending a report with nothing chosen is refused with a toast. Choosing a reason and typing
	 * text sends it and closes the screen.
	 */
	@Test
	public void reportFromTheMoreDialogRefusesNothingAndSendsReasons() throws Exception {
		TestUtil.onWifi();
		TestUtil.newUser();
		IndexActivity index = openIndex();
		card(list(index, 0, R.id.listView), "101").findViewById(R.id.moreImg).performClick();
		TestUtil.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.tipBtn).performClick();
		ComplainActivity complain = Robolectric.buildActivity(ComplainActivity.class,
				next(index, ComplainActivity.class)).setup().get();
		complain.doSend(null);
		assertEquals("请输入获取选择反馈内容", TestUtil.toast());

		complain.findViewById(R.id.radioBtn2).performClick();
		((EditText) complain.findViewById(R.id.suggestEdit)).setText("主播 在 骂人");
		complain.doSend(null);
		TestUtil.waitFor("reported", () -> complain.isFinishing());
		assertEquals("举报成功", TestUtil.toast());
	}

	/**
	 * The guide shows on the first start and closes on tap. A subject push shows the subscriptions
	 * red dot, and opening that tab hides it.
	 */
	@Test
	public void firstRunGuideAndTheSubscriptionsRedDot() throws Exception {
		IndexActivity index = openIndex();
		View guide = index.findViewById(R.id.guideLayout);
		TestUtil.waitFor("guide", () -> guide.getVisibility() == View.VISIBLE);
		index.findViewById(R.id.introImg).performClick();
		assertEquals(View.GONE, guide.getVisibility());

		View dot = index.findViewById(R.id.orderTagView);
		// The push payload is the JSON text as bytes, carried with the action code under the keys
		// the receiver reads.
		Intent push = new Intent().putExtra("action", 10001).putExtra("payload", new JSONObject()
				.put("type", Params.SUBJECTOPEN).put("liveRoomId", "101").put("liveRoomName", "午夜电台")
				.put("programName", "那些说不出口的话").toString().getBytes());
		// The receiver is called directly with the application context, not through a broadcast.
		new MyPushReceiver().onReceive(index.getApplicationContext(), push);
		TestUtil.settle();
		assertEquals(View.VISIBLE, dot.getVisibility());
		index.go2orderOrRefresh(null);
		assertEquals(View.GONE, dot.getVisibility());

		// The next start does not show the guide again.
		IndexActivity again = openIndex();
		TestUtil.settle();
		assertEquals(View.GONE, again.findViewById(R.id.guideLayout).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	private static IndexActivity openIndex() {
		// Every caller gets an index whose home list already holds room 101.
		TestUtil.onWifi();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		XListView home = list(index, 0, R.id.listView);
		TestUtil.waitFor("home rooms", () -> room(home, "101") != null);
		return index;
	}

	private static Fragment page(IndexActivity index, int n) {
		// Fragments come from the pager adapter by position: 0 home, 1 discover, 2 subscriptions.
		return ((IndexAdapter) index.indexPager.getAdapter()).getItem(n);
	}

	private static XListView list(IndexActivity index, int page, int id) {
		return (XListView) page(index, page).getView().findViewById(id);
	}

	private static ListAdapter adapter(XListView list) {
		// XListView's adapter is a HeaderViewListAdapter. Unwrapping it gives positions without
		// the header offset, so a row index from rows matches getView.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Snapshot of every adapter item, including the non-room header markers.
	 */
	private static List<Object> rows(XListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			rows.add(adapter(list).getItem(i));
		}
		return rows;
	}

	private static List<String> ids(XListView list) {
		List<String> ids = new ArrayList<String>();
		for (Object o : rows(list)) {
			if (o instanceof SeedingRoom) {
				ids.add(((SeedingRoom) o).getId());
			}
		}
		return ids;
	}

	/**
	 * Premiere copies of a room are skipped, so the result is the room's main row even when a
	 * preview of the same id is listed.
	 */
	private static SeedingRoom room(XListView list, String id) {
		for (Object o : rows(list)) {
			if (o instanceof SeedingRoom && id.equals(((SeedingRoom) o).getId()) && !((SeedingRoom) o).isPremie()) {
				return (SeedingRoom) o;
			}
		}
		return null;
	}

	/** The row view the list's adapter makes for this room. */
	private static View card(XListView list, String id) {
		List<Object> rows = rows(list);
		// The room must be present as a non-premiere row; otherwise indexOf receives null and the
		// position passed on is -1.
		return adapter(list).getView(rows.indexOf(room(list, id)), null, list);
	}

	/**
	 * Depth-first search in child order; the first TextView whose whole text matches is returned,
	 * or null if none does.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Intent next(Activity from, Class<?> screen) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
		// is checked only once, in start order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static boolean previewShown(XListView list) {
		List<Object> rows = rows(list);
		// If no row's text ends with the preview suffix, orElse gives null, indexOf returns -1,
		// and the method returns false.
		int day = rows.indexOf(rows.stream().filter(o -> String.valueOf(o).endsWith("节目预告")).findFirst().orElse(null));
		// The row right after the preview header must be a premiere room.
		return day >= 0 && ((SeedingRoom) rows.get(day + 1)).isPremie();
	}

	/** Pulls the list down past its header and lets go, as a finger would. */
	private static void pull(XListView list) {
		// All events share one down time. Moves run at y = 60, 180 … 900, eight steps with event
		// times t+6 … t+90 ms, and end with a release at y = 900.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// A row under the finger may take the press; the list then takes the gesture over.
		for (int y = 60; y <= 900; y += 120) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 900, 0));
		// Right after release the header must still be open, which shows the pull started a
		// refresh.
		assertTrue(!refreshStopped(list));
	}

	private static boolean refreshStopped(XListView list) {
		// The header content's height drops to zero when the refresh ends.
		return list.findViewById(R.id.xlistview_header_content).getLayoutParams().height == 0;
	}

	/** How many rooms the backend has this account subscribed to. */
	private static int rssOf(String account) {
		// At most 50 subscriptions are counted, the page size asked for.
		try (Scanner in = new Scanner(new URL(Params.URLHEAD + "/liveRoom/getMyRssLivingRoom?page=0&size=50&account_id="
				+ account).openStream(), "UTF-8")) {
			// The "\\A" delimiter reads the whole response body as one token. Any failure is
			// rethrown unchecked so callers inside lambdas need no try block.
			return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data").getJSONArray("content").length();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
