/*
 * Shows a full-screen splash with the app version, stores screen metrics and the audio storage
 * path in the application object, and opens IndexActivity after three seconds. onCreate sets the
 * window flags before setContentView, then records the metrics, starts the timer, creates the
 * directory and clears the bitmap cache. hand can open IndexActivity at once (1) or start a second
 * three-second timer leading to LoginActivity (2). It reuses the timer field, so onDestroy cancels
 * whichever timer is current.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.tsz.afinal.FinalBitmap;

/**
 * 欢迎页导航
 * 
 */
public class WelcomeActivity extends Activity {
	private ImageView welcomeImg;
	private TextView welcomeTv;
	private MyApplication app;
	private CountDownTimer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);  
	    // requestWindowFeature must run before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                            WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    setContentView(R.layout.welcome);
		app=(MyApplication)getApplicationContext();
		app.add(this);

		DisplayMetrics dm=new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);//获取DisplayMetrics对象
		welcomeTv=(TextView)findViewById(R.id.welcomeTv);
		welcomeTv.setText(Utils.getVersion(this));//设置版本号

		welcomeImg=(ImageView)findViewById(R.id.welcomeImg);
		welcomeImg.setImageResource(R.drawable.welcome);
		
		app.setDensity(dm.density);//获取当前屏幕的密度
		app.setScreenWidth(dm.widthPixels);//获取当前屏幕的宽
		app.setScreenHeight(dm.heightPixels);//获取当前屏幕的高
		// Subtracts a fixed 24 dp for the status bar, e.g. 1920 px high at density 3.0 gives 1920
		// - 72 = 1848.
		app.setRealHeigh((int)(dm.heightPixels-24*dm.density));//设置除去状态栏的真实高度
		
		// 3000 ms in total with 1000 ms ticks; ticks are ignored and only onFinish acts.
		timer=new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				startActivity(new Intent(WelcomeActivity.this,IndexActivity.class));
				finish();
			}
		};
		timer.start();
		// The audio folder sits under external storage, and mkdirs also creates any missing parent
		// folders.
		String savePath=Environment.getExternalStorageDirectory()+"/huxi/audio";
		File dirs=new File(savePath);
		if(!dirs.exists()){
			dirs.mkdirs();
		}
		app.setFileSaveDir(savePath);
		FinalBitmap fbm=FinalBitmap.create(this);
		// Clears FinalBitmap's in-memory image cache at startup.
		fbm.clearMemoryCache();

	}
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startActivity(new Intent(WelcomeActivity.this,IndexActivity.class));
				finish();
				break;
			case 2:
				// Replaces the field so that onDestroy cancels this timer rather than the first.
				timer=new CountDownTimer(3000, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
					@Override
					public void onFinish() {
						startActivity(new Intent(WelcomeActivity.this,LoginActivity.class));
						finish();
						
					}
				};
				timer.start();
				break;

			}
		}
		
	};
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("欢迎页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("欢迎页面");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early opens nothing later.
		timer.cancel();
		System.gc();
	}
	
	
}
