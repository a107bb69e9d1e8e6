/*
 * Two-tab downloads screen. A ViewPager holds a downloaded-items fragment at position 0 and a
 * downloading/waiting fragment at position 1, switched by swiping or by the showDownloaded and
 * showDownloading click handlers. On each page selection the listener swaps colours: the selected
 * tab gets a seedingTextColor indicator and blackText label, the other tab conmentNameColor for
 * both.
 */
package com.privilin.breath.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.privilin.breath.R;
import com.umeng.analytics.MobclickAgent;

public class DownloadActivity extends FragmentActivity{
	private ViewPager downloadPager;
	private TextView downloadedTv;
	private TextView downloadingTv;
	private View downloadedView;
	private View downloadingView;
	private int seedingTextColor;
	private int conmentNameColor;
	private int blackText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_download);
		
		downloadPager=(ViewPager) findViewById(R.id.downloadPager);
		// Both fragments are created once here, and getItem returns these same instances, so the
		// adapter count is fixed at 2.
		final Fragment[] fragments={new DownloadedFragment(),new DownloadingFragment()};
		downloadPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			public int getCount() {
				return fragments.length;
			}
			public Fragment getItem(int position) {
				return fragments[position];
			}
		});
		
		downloadedView=findViewById(R.id.downloadedView);
		downloadingView=findViewById(R.id.downloadingView);
		downloadedTv=(TextView) findViewById(R.id.downloadedTv);
		downloadingTv=(TextView) findViewById(R.id.downloadingTv);
		
		// Colours are resolved from resources once so the page listener only reapplies the stored
		// ints.
		seedingTextColor=getResources().getColor(R.color.seedingTextColor);
		conmentNameColor=getResources().getColor(R.color.conmentNameColor);
		blackText=getResources().getColor(R.color.blackText);
		
		downloadPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Position 0 highlights the downloaded tab; any other position (only 1 here)
				// highlights the downloading tab.
				if(position==0){
					downloadedView.setBackgroundColor(seedingTextColor);
					downloadingView.setBackgroundColor(conmentNameColor);
					downloadedTv.setTextColor(blackText);
					downloadingTv.setTextColor(conmentNameColor);
				}else{
					downloadedView.setBackgroundColor(conmentNameColor);
					downloadingView.setBackgroundColor(seedingTextColor);
					downloadedTv.setTextColor(conmentNameColor);
					downloadingTv.setTextColor(blackText);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	//显示已下载
	public void showDownloaded(View view){
		// setCurrentItem triggers onPageSelected, which keeps the tab colours in step with a click
		// as well as a swipe.
		downloadPager.setCurrentItem(0);
	}
	
	//显示下载中、等待中
	public void showDownloading(View view){
		downloadPager.setCurrentItem(1);
	}
	
	public void goBack(View view){
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes and returns false without calling super. Every other key goes to the
		// default handling.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking, paired with onPageEnd/onPause in onPause.
		MobclickAgent.onPageStart("下载页面");//统计页面
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("下载页面");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
