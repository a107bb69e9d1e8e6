/*
 * Builds one answer row of a vote page: a letter label, the option text, a vote count and a
 * coloured bar whose width shows the option's share of votes. The constructor inflates and wires
 * the row, and startData fills in the text, hides the bar and installs the click handler.
 * pauseData and calculateAndShowResult later set the count, then size and reveal the bar. A click
 * sends a Params.OPTIONSELECT broadcast carrying the option number, but only on the newest page
 * while its vote accepts input. When an anonymous user clicks a non-VOTE interaction, a login
 * dialog appears instead.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.datatransport.VoteData;
import com.privilin.breath.entities.Option;
import com.privilin.breath.entities.VoteItemData;
import com.privilin.breath.utils.Utils;

/**
 * 选项页
 *
 */
public class OptionView extends LinearLayout{
	private RelativeLayout layout;
	private TextView charTv,counterTv,contentTv;
	private View view;
	/**
	 * Four bar backgrounds, loaded in initView and chosen by option number modulo 4.
	 */
	private Drawable[] drawables = new Drawable[4];
	private int[] drawableIds = new int[]{R.drawable.view1bg,R.drawable.view2bg,R.drawable.view3bg,R.drawable.view4bg};
	private Context context;
	private int optionNumber;
	private int pageIndex;
	private int userOption;
	private MyApplication app;
	private String[] chars = new String[]{"A","B","C","D","E","F","G","H","I","J"};
	private int maxOptionWidth = 0;
	
	/**
	 * 第一次构建viewList的时候使用此构造
	 * @param context
	 * @param option 选项内容
	 * @param optionNumber 选项序号 1,2,3,4
	 * @param pageIndex 页码 从0开始
	 * @param needRefresh 是否需要刷新
	 * @param userOption 用户选择的选项
	 */
	public OptionView(Context context,Option option,int optionNumber,int pageIndex,boolean needRefresh,int userOption){
		super(context);
		app = (MyApplication) context.getApplicationContext();
		this.context = context;
		this.optionNumber = optionNumber;
		this.pageIndex = pageIndex;
		this.userOption = userOption;
		initView(option);
	}
	
	public void initView(Option option){
		View view = LayoutInflater.from(context).inflate(R.layout.options, null);
		// Full bar width is the screen width minus 40 dp, e.g. 1080 px at density 3 gives 1080 -
		// 120 = 960 px.
		maxOptionWidth = (int) (app.getScreenWidth() - 40 * app.getDensity());//选项最大宽度
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout = (RelativeLayout) view.findViewById(R.id.layout);
		charTv = (TextView) view.findViewById(R.id.chars);
		charTv.setTypeface(Typeface.createFromAsset(context.getAssets(), "huakang.TTF"));
		charTv.setText(chars[optionNumber - 1]);
		counterTv = (TextView) view.findViewById(R.id.counterTv);
		contentTv = (TextView) view.findViewById(R.id.option);
		this.view = view.findViewById(R.id.view);
		for(int i=0;i<drawables.length;i++){
			drawables[i] = context.getResources().getDrawable(drawableIds[i]);
		}
		// Backgrounds repeat every four options: option 5 gives (5 - 1) % 4 = 0 and reuses the
		// first drawable.
		this.view.setBackgroundDrawable(drawables[(optionNumber - 1)%drawables.length]);
		
		
		addView(view);
	}
	
	public void startData(final Option option){
		contentTv.setText(option.getContent());
		// The bar stays hidden until calculateAndShowResult gives it a width.
		view.setVisibility(View.GONE);
		layout.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				// Only the page whose index is the last in VoteData's item list, the one for the
				// running vote, reacts; clicks on history pages do nothing.
				if(pageIndex == VoteData.getInstance().getItemList().size() - 1){//只有当前页才能点击
					VoteItemData itemData = VoteData.getInstance().getNowVoteInfo();
					if(itemData == null) return;
					if(itemData.isVoteAble()){
						// An anonymous user may answer only VOTE-type interactions; any other type
						// shows a login prompt, and the broadcast is skipped.
						if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType())){
							if(!Params.VOTE.equals(itemData.getType())){
								final MyDialog dialog = new MyDialog(context, "你需要登录才能参加此互动哦~", "现在登录", "稍后再说");
								dialog.setCanceledOnTouchOutside(false);
								dialog.setCancelable(false);
								dialog.setOkListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										dialog.dismiss();
										// Records NowPlayingActivity before opening login, through
										// the application object.
										app.setLastActivity(NowPlayingActivity.class);
										context.startActivity(new Intent(context,LoginActivity.class));
									}
								});
								dialog.setCancleListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										dialog.dismiss();
									}
								});
								dialog.show();
								return;
							}
						}
						// 选中事件
						context.sendBroadcast(new Intent(Params.OPTIONSELECT).putExtra("index", optionNumber));
							
					}else{
						return;
					}
				}else{
					return;
				}
			}
		});
		
	}
	
	/**
	 * 根据索引改变背景色
	 * @param isVoting 是否为正在进行的投票页
	 */
	public void changeBackground(boolean isVoting){
		int id = R.drawable.option_clicked_bg;
		if(isVoting){//当前投票页
			if(userOption != optionNumber){
				id = R.drawable.option_clicked_bg;
			}
		}else{//历史投票页
			if(userOption != optionNumber){
				id = R.drawable.option_clicked_bg;
			}else{
				id = R.drawable.option_clicked_bg;
			}
		}
		
		layout.setBackgroundResource(id);
		System.gc();
	}
	
	/**
	 * 设置计数器
	 */
	public void setCounter(){
		// The count text is read back as a number followed by a one-character suffix. That suffix
		// is cut off and the rest is parsed, so a non-numeric remainder throws
		// NumberFormatException. Empty text leaves the count unchanged.
		String counter = counterTv.getText().toString();
		if(Utils.isEmpty(counter) || counter.length() == 0) return;
		int nowCount = Integer.parseInt(counter.substring(0, counter.length() - 1));
		counterTv.setText(Utils.formatPersonNumber(nowCount + 1 + "") + "票");
	}
	
	/**
	 * 暂停数据刷新
	 * @param per
	 */
	public void pauseData(int per,int counter){
		counterTv.setText(Utils.formatPersonNumber(counter + "") + "票");
		calculateAndShowResult(per);
	}
	
	/**
	 * 显示投票结果
	 * @param per
	 */
	public void calculateAndShowResult(int per){
		// per is a whole percentage out of 100. Under 10 it is raised to 10 so the bar stays
		// visible, and exactly 100 becomes 95 so the border still shows. With a 960 px maximum,
		// per 5 gives 96 px, per 50 gives 480 px and per 100 gives 912 px.
		int total = 100;
		double percent = per * 1.0d / total;
		if(percent < 0.1d){//当<10%时显示10%的比例
			percent = 0.1d;
		}
		if(percent == 1.0d){//当为100%时需要缩小一些，保证其边框能显出来
			percent = 0.95d;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.width = (int) (maxOptionWidth * percent);
		view.setLayoutParams(layoutParams);
		view.setVisibility(View.VISIBLE);
	}
}
