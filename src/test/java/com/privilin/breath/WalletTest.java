/*
 * Tests the wallet and withdrawal screens, logged in as the two seeded listener accounts. wallet()
 * builds MyWalletActivity and waits for the backend balance. rows and row unwrap the list's
 * HeaderViewListAdapter, so positions count data rows only, and build a row's view to read its
 * texts. The withdrawal test runs the whole flow: fill the form, confirm the dialog, wait for the
 * screen to close, reopen the wallet, then open the history tab. The refusal test feeds seven bad
 * inputs and expects each to stop before any confirmation dialog.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.privilin.breath.activities.MyWalletActivity;
import com.privilin.breath.activities.WithDrawlCashActivity;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;

/**
 * Wallet as listeners of the backend's data file: 8001 (bonus 20 from 清晨读书会 and 3.5
 * from 午夜电台; the withdraw test spends from it) and 8002 (bonus 5 from 午夜电台, never withdrawn).
 */
@RunWith(BreathTestRunner.class)
public class WalletTest {

	@Before
	public void setUp() {
		TestUtil.onWifi();
	}

	/** Opens the wallet and waits for the balance the backend gives (the layout shows "0" until then). */
	private static MyWalletActivity wallet() {
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		TextView money = wallet.findViewById(R.id.myMoneyTv);
		// The backend formats a zero balance as "0", so an account with nothing in its wallet
		// would make this wait time out after 15 seconds.
		TestUtil.waitFor("balance", () -> !"0".contentEquals(money.getText()));
		return wallet;
	}

	private static ListAdapter rows(XListView list) {
		// The cast assumes XListView wraps its adapter; the wrapped adapter leaves out header and
		// footer views, so row 0 is the first data row.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(XListView list, int position) {
		// A null convertView makes the adapter build a fresh row view from the current data.
		return rows(list).getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void walletShowsTheBalanceAndTheBonusIncome() {
		TestUtil.logIn("13800008002", "listen8002");
		MyWalletActivity wallet = wallet();
		// 8002 holds one bonus of 5, which the backend formats as "5.00" (500 cents).
		assertEquals("5.00", text(wallet.getWindow().getDecorView(), R.id.myMoneyTv));
		XListView list = wallet.findViewById(R.id.walletListView);
		// One income row, since 8002 has only the one bonus.
		assertEquals(1, rows(list).getCount());
		View income = row(list, 0);
		assertEquals("午夜电台发放", text(income, R.id.subjectInfoTv));
		assertEquals("5.00元", text(income, R.id.moneyTv));
	}

	@Test
	public void withdrawToAlipayLowersTheBalanceAndIsListed() {
		TestUtil.logIn("13800008001", "listen8001");
		MyWalletActivity wallet = wallet();
		// The balance is read rather than fixed, because each run of this test spends from 8001.
		// For example, 20 + 3.5 gives "23.50", and after the withdrawal "23.49" is expected.
		// BigDecimal.equals also compares scale, which works because the backend always prints two
		// decimals.
		BigDecimal before = new BigDecimal(text(wallet.getWindow().getDecorView(), R.id.myMoneyTv));
		wallet.doWithdrawCash(null);
		Intent next = shadowOf(wallet).getNextStartedActivity();
		WithDrawlCashActivity cash = Robolectric.buildActivity(WithDrawlCashActivity.class, next).setup().get();
		((EditText) cash.findViewById(R.id.countSumTV)).setText("0.01");
		((EditText) cash.findViewById(R.id.aliName)).setText("阿满");
		((EditText) cash.findViewById(R.id.aliCount)).setText("aman@example.com");
		// The cast picks the doCash overload that takes a View.
		cash.doCash((View) null);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof MyDialog);
		// The confirmation must be the app's MyDialog and must repeat the amount entered.
		assertTrue(text(confirm.getWindow().getDecorView(), R.id.messageTv).contains("提现金额0.01"));
		confirm.findViewById(R.id.okTv).performClick();
		// Confirming sends the withdrawal on a worker thread; the screen finishes once the backend
		// accepts it.
		TestUtil.waitFor("withdrawal accepted", cash::isFinishing);
		assertEquals("提交提现成功", TestUtil.toast());

		// A freshly built wallet shows the backend's new balance.
		MyWalletActivity after = wallet();
		assertEquals(before.subtract(new BigDecimal("0.01")), new BigDecimal(text(after.getWindow().getDecorView(), R.id.myMoneyTv)));
		// the history tab lists it, and the account becomes the default one shown
		after.doWithdrawCash(null);
		// Built from the intent the new wallet started, as a user opening withdrawal a second time
		// would be.
		WithDrawlCashActivity history = Robolectric.buildActivity(WithDrawlCashActivity.class,
				shadowOf(after).getNextStartedActivity()).setup().get();
		history.showDetails(null);
		assertEquals(View.VISIBLE, history.findViewById(R.id.detailsLayout).getVisibility());
		XListView list = history.findViewById(R.id.theDetailsListView);
		// The history rows come from the backend after the tab opens, so the test waits for them.
		TestUtil.waitFor("withdrawal history", () -> rows(list).getCount() > 0);
		View top = row(list, 0);
		// The backend stores the amount as "0.01", so the minus sign is added by the screen.
		assertEquals("-0.01", text(top, R.id.moneyTv));
		assertEquals("aman@example.com", text(top, R.id.accountTv));
		// The backend records every new withdrawal with status "10", which the row must show as
		// awaiting approval.
		assertEquals("待审批", text(top, R.id.statusTv));
		View shown = history.findViewById(R.id.defaultInfoLayout);
		// The default account comes from the backend, which saves the Alipay number and name on
		// each accepted withdrawal.
		TestUtil.waitFor("default account", () -> shown.getVisibility() == View.VISIBLE);
		assertEquals("支付宝账号：aman@example.com", text(shown, R.id.defaultAliCountTv));
		assertEquals("支付宝实名：阿满", text(shown, R.id.defaultAliNameTv));
	}

	@Test
	public void withdrawRefusesBadAmountsAndMissingAccount() {
		TestUtil.logIn("13800008002", "listen8002");
		wallet();
		// Built without an intent; settle lets the screen's startup requests answer, so the 5.00
		// balance is known when "5.01" is checked.
		WithDrawlCashActivity cash = Robolectric.buildActivity(WithDrawlCashActivity.class).setup().get();
		TestUtil.settle();
		// The first five rows all carry a valid name and account, so their refusals can only come
		// from the amount check: empty, three decimals, one cent over the 5.00 balance, zero, and
		// a lone dot. The last two use a valid 1 so that the missing name or account is what is
		// refused.
		String[][] cases = { // amount, name, account, refusal
				{ "", "小鹿", "lu@example.com", "请输入提现金" },
				{ "1.234", "小鹿", "lu@example.com", "提现金额请精确到分" },
				{ "5.01", "小鹿", "lu@example.com", "可提现金额不足" },
				{ "0", "小鹿", "lu@example.com", "请输入正确的提现金额" },
				{ ".", "小鹿", "lu@example.com", "请输入正确的提现金额" },
				{ "1", "", "lu@example.com", "请输入支付宝实名" },
				{ "1", "小鹿", "", "请输入支付宝账号" } };
		for (String[] c : cases) {
			((EditText) cash.findViewById(R.id.countSumTV)).setText(c[0]);
			((EditText) cash.findViewById(R.id.aliName)).setText(c[1]);
			((EditText) cash.findViewById(R.id.aliCount)).setText(c[2]);
			cash.doCash((View) null);
			// The message names the inputs, so a failure shows which case broke.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], TestUtil.toast());
		}
		// Every case must be refused before the confirmation dialog is built, and the screen must
		// stay open.
		assertFalse(ShadowDialog.getLatestDialog() instanceof MyDialog);
		assertFalse(cash.isFinishing());
	}
}
