/*
 * Shows one vote: its title, plus an OptionView per option. For the running vote (nowVoting), it
 * marks the current vote as answerable if the user has not chosen yet, then starts polling.
 * Message 0 calls getVoteInfo, which fetches the vote on a SendThread and stores it as VoteData's
 * current vote. It then sends message 1, and refreshVoteData recomputes percentages, updates the
 * rows and schedules the next message 0. Polling stops once needRefresh is false or a round ends
 * without message 1. History pages show their stored results at once through pauseData. showReward
 * shows the win or lose panel after the interaction ends.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.datatransport.VoteData;
import com.privilin.breath.entities.Option;
import com.privilin.breath.entities.VoteItemData;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投票页
 * 
 */
public class VotePageView extends LinearLayout {

	private VoteItemData vItemData;
	private Context context;
	private ArrayList<OptionView> viewList = new ArrayList<OptionView>();
	private boolean nowVoting = false; // 表示此页是否正在互动状态
	private boolean needRefresh = false; // 是否需要刷新投票数据
	private boolean hasShowResult = false; // 是否展示了自己的投票结果
	private String liveRoomId;
	private LinearLayout rewardLayout;
	private ImageView resultImg;
	private TextView resultText;
	private TextView resultMoneyTv;
	private MyApplication app;
	private int conmentText;

	/**
	 * Bound to the thread that builds the view, so polling and row updates run there. Message 0 is
	 * fetch, message 1 is redraw.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (needRefresh) {
					getVoteInfo();
				}
				break;
			case 1:
				refreshVoteData();
				break;
			}
		};
	};

	/**
	 * 第一次构建PageView时使用此构造
	 * 
	 * @param context
	 * @param vItemData
	 * @param nowVoting
	 *            是否为正在进行中的投票
	 * @param pageIndex
	 * @param liveRoomId
	 */
	public VotePageView(Context context, VoteItemData vItemData,
			boolean nowVoting, int pageIndex, String liveRoomId) {
		super(context);
		this.context = context;
		this.vItemData = vItemData;
		this.nowVoting = nowVoting;
		// Only the running vote starts with polling on; its title also keeps the default colour.
		this.needRefresh = nowVoting;
		this.pageIndex = pageIndex;
		this.liveRoomId = liveRoomId;
		app = (MyApplication) context.getApplicationContext();
		conmentText = getResources().getColor(R.color.conmentText);
		initView();
	}

	private int pageIndex;

	public void initView() {
		View pageView = LayoutInflater.from(context).inflate(
				R.layout.now_vote_page, null);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		pageView.setLayoutParams(lp);
		TextView titleTv = (TextView) pageView.findViewById(R.id.titleTv);
		LinearLayout optionLayout = (LinearLayout) pageView
				.findViewById(R.id.optionLayout);
		rewardLayout = (LinearLayout) pageView
				.findViewById(R.id.rewardLayout);
		this.resultImg = (ImageView) pageView
				.findViewById(R.id.resultImg);
		resultText = (TextView) pageView
				.findViewById(R.id.resultText);
		resultMoneyTv = (TextView) pageView
				.findViewById(R.id.resultMoneyTv);
		titleTv.setText(vItemData.getVoteName());
		if(!needRefresh) titleTv.setTextColor(conmentText);

		Option[] options = vItemData.getOptions();
		// With no options the page view is never added and polling never starts.
		if (options == null || options.length == 0)
			return;
		int userOption = vItemData.getUserOption();
		for (int i = 0; i < options.length; i++) {
			Option option = options[i];
			OptionView opView = new OptionView(context, option, i + 1,
					pageIndex, needRefresh, userOption);
			opView.startData(option);
			// Highlights the row the user already picked; userOption is 1-based, -1 when nothing
			// was chosen.
			if(userOption == i + 1) opView.changeBackground(false);

			optionLayout.addView(opView);
			viewList.add(opView);
		}

		if (nowVoting) {// 如果为当前投票，则开始刷新投票结果
			// VoteData must already hold a current vote here, or this call throws
			// NullPointerException.
			if (userOption != -1) {//用户参与过，则不可点击
				VoteData.getInstance().getNowVoteInfo().setVoteAble(false);
			}else{
				VoteData.getInstance().getNowVoteInfo().setVoteAble(true);
			}
			
			// First poll runs 2 seconds after the page is built.
			hand.sendEmptyMessageDelayed(0, 2000);
		} else {
			pauseData();
		}

		addView(pageView);
	}

	/**
	 * 显示出当前页投票数据
	 */
	public void pauseData() {
		needRefresh = false;
		Option[] options = null;
		// The running vote reads live options from VoteData and locks voting. nowVoting is
		// cleared, so later calls take the history branch.
		if (nowVoting) {// 如果为当前最新投票
			options = VoteData.getInstance().getNowVoteInfo().getOptions();
			VoteData.getInstance().getNowVoteInfo().setVoteAble(false);
			nowVoting = false;
		} else {
			int listSize = VoteData.getInstance().getItemList().size();
			// History pages are locked only when their index is still inside VoteData's item list;
			// otherwise nothing is shown.
			if (pageIndex < listSize) {
				options = vItemData.getOptions();
				// 历史投票不可再点击
				VoteData.getInstance().getItemList().get(pageIndex)
						.setVoteAble(false);
			}
		}
		if (options == null || options.length == 0)
			return;
		// Rows are matched to options by position, so viewList needs at least as many entries as
		// there are options.
		for (int i = 0; i < options.length; i++) {
			Option option = options[i];
			viewList.get(i).pauseData(option.getPercent(),
					option.getCounter());
		}
	}

	/**
	 * 刷新投票数据
	 */
	public void refreshVoteData() {
		// With no current vote left, or another vote now current, polling stops.
		if (VoteData.getInstance().getNowVoteInfo() == null
				|| !vItemData.getVoteId().equals(VoteData.getInstance().getNowVoteInfo().getVoteId())) {
			needRefresh = false;
			return;
		}
		Option[] options = VoteData.getInstance().getNowVoteInfo().getOptions();
		if (options == null || options.length == 0)
			return;

		// 计算总票数
		int accounts = 0;
		// Percentages use integer division of each count by the total. Counts 3 and 1 give 75 and
		// 25, and counts 1, 1, 1 give 33 each. A zero total leaves every option at 0, which its
		// row still draws at the 10% minimum width.
		for (int j = 0; j < options.length; j++)
			accounts += options[j].getCounter();

		// 百分比及数量
		for (int i = 0; i < options.length; i++) {
			Option option = options[i];
			int percent = 0;
			if (accounts != 0) {
				percent = (option.getCounter() * 100) / accounts;
			}
			// The new percentage is written both to VoteData's current vote and to the local
			// option before the row is updated.
			VoteData.getInstance().getNowVoteInfo().getOptions()[i]
					.setPercent(percent);
			option.setPercent(percent);
			viewList.get(i).pauseData(option.getPercent(),
					option.getCounter());
		}

		// 是否继续刷新
		if (needRefresh)
			hand.sendEmptyMessageDelayed(0, Params.REFRESHTIME);
	}

	public ArrayList<OptionView> getViewList() {
		return viewList;
	}

	public void setViewList(ArrayList<OptionView> viewList) {
		this.viewList = viewList;
	}

	/**
	 * 获取投票数据
	 */
	public void getVoteInfo() {
		// Created on the caller's thread, which is hand's thread when polling, so the response is
		// handled there.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						// Only code "1" counts as success; any other code is logged.
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							// A response without data stops polling outright.
							if (data == null) {
								needRefresh = false;
								return;
							}
							JSONObject vote = data
									.optJSONObject("interactDto");
							// Returning without sending message 1 skips refreshVoteData, so no
							// next poll is scheduled. Empty options, failure codes and caught
							// exceptions end polling the same way.
							if (vote == null)
								return;
							JSONArray array = data
									.optJSONArray("interactOptionDtos");

							VoteItemData vItem = new VoteItemData();
							String his = data.optString("interactRecord");
							vItem.setRightOption(data.optInt("maxOptionNo"));
							vItem.setStatus(data.optString("programStatus"));
							vItem.setVoteName(vote.optString("name"));
							// An empty interactRecord means the user has not voted. Otherwise it must
							// be an integer option number. A non-numeric value throws, is caught
							// below and ends this round.
							if (Utils.isEmpty(his)) {
								vItem.setUserOption(-1);
							} else {
								vItem.setUserOption(Integer.parseInt(his));
							}
							vItem.setVoteId(vote.optString("id"));
							if (array == null || array.length() == 0)
								return;
							Option[] options = new Option[array.length()];
							for (int i = 0; i < array.length(); i++) {
								Option option = new Option();
								JSONObject obj = array.optJSONObject(i);
								option.setContent(obj
										.optString("optionContent"));
								option.setPercent(obj.optInt("percent"));
								option.setCounter(obj.optInt("counter"));
								options[i] = option;
							}
							vItem.setOptions(options);

							// Votability and interaction type carry over from the previous current
							// vote. With none stored, the new vote starts unanswerable.
							VoteItemData item = VoteData.getInstance()
									.getNowVoteInfo();
							if(item == null) {//暂时设置为不可交互
								vItem.setVoteAble(false);
								
							}else{
								vItem.setVoteAble(item.isVoteAble());
								vItem.setType(item.getType());//记录活动类型
							}
								
							VoteData.getInstance().setNowVoteInfo(vItem);
							hand.sendEmptyMessage(1);
						} else {
							Log.e("msg", "刷新当前投票信息失败：" + responseStr);
						}
					} catch (Exception e) {
						Log.e("msg", "刷新当前投票信息异常：" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "刷新当前投票信息失败：" + msg.obj.toString());
				}
			};
		};
		// Query values are appended to the URL as they are, without encoding.
		String url = Params.URLHEAD + "/vote/getVoting?liveRoomId="
				+ liveRoomId + "&userId=" + UserSet.getInstance().getUserId()
				+ "&account_id=" + UserSet.getInstance().getAccountId();
		new SendThread(handler, url, "get").start();
	}

	/**
	 * 互动结束后展示获奖结果
	 * @param type 互动类型
	 * @param interactId 互动id
	 * @param amount 金额
	 * @param hasLotteryed 是否中奖
	 * @param hasSend 是否参与此互动
	 * @param userOption 参与的选项，-1为没参与
	 */
	public void showReward(String type,String interactId,String amount,String hasLotteryed,final boolean hasSend,int userOption) {
		if (hasShowResult)
			return;
		// Results show only when the finished interaction's id matches this page's vote; otherwise
		// the panel is left as it was.
		if(interactId.equals(vItemData.getVoteId())){//如果投票id相同，才展示结果
			if(hasSend){
				if(Params.BONUS.equals(type)){
					vItemData.setAmount(amount);
					// BONUS counts as a win when amount is neither empty nor "0"; the amount is
					// shown followed by the yuan unit.
					if(!"0".equals(amount) && !Utils.isEmpty(amount)){//中奖
						rewardLayout.setVisibility(View.VISIBLE);
						resultImg.setImageDrawable(app.getWin());
						rewardLayout.setBackgroundDrawable(app.getWinback());
						resultText.setText("你赚到了");
						resultMoneyTv.setText(vItemData.getAmount() + "元");
					}else{//没中
						if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType())){//匿名登陆无反馈
							rewardLayout.setVisibility(View.GONE);
						}else{
							// A signed-in user who chose nothing keeps the panel hidden, though
							// the lose image and text are still set.
							if(-1 == userOption){//用户没有选择，则不提示结果
								rewardLayout.setVisibility(View.GONE);
							}else{
								rewardLayout.setVisibility(View.VISIBLE);
							}
							resultImg.setImageDrawable(app.getLose());
							rewardLayout.setBackgroundDrawable(app.getLoseback());
							resultText.setText("没有收获");
							resultMoneyTv.setText("0元");
						}
						
					}
				}else if(Params.LOTTERYED.equals(type)){
					// LOTTERYED compares the string "true", so any other value, null included,
					// counts as not winning.
					if("true".equals(hasLotteryed)){
						rewardLayout.setVisibility(View.VISIBLE);
						resultImg.setImageDrawable(app.getWinlottery());
						rewardLayout.setBackgroundDrawable(app.getWinback());
						resultText.setText("恭喜你");
						resultMoneyTv.setText("中奖啦");
					}else{
						if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType())){//匿名登陆无反馈
							rewardLayout.setVisibility(View.GONE);
						}else{
							if(-1 == userOption){//用户没有选择，则不提示结果
								rewardLayout.setVisibility(View.GONE);
							}else{
								rewardLayout.setVisibility(View.VISIBLE);
							}
							resultImg.setImageDrawable(app.getLose());
							rewardLayout.setBackgroundDrawable(app.getLoseback());
							resultText.setText("很遗憾");
							resultMoneyTv.setText("没有中奖");
						}
					}
				}else if(Params.VOTE.equals(type)){
					// A plain VOTE has no reward to show; types other than BONUS, LOTTERYED and
					// VOTE leave the panel unchanged.
					rewardLayout.setVisibility(View.GONE);
				}
			}else{//没有选择，则不显示奖励
				rewardLayout.setVisibility(View.GONE);
			}
		}
	
	}
}
