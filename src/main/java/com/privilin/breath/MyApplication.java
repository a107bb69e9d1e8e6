/*
 * Holds state that every screen of the app shares, in the one Application object of the process.
 * onCreate runs before any screen is created. It records the screen metrics, makes sure the audio
 * folder exists and starts the chat library with the custom message classes, so these are ready
 * before the first screen needs them. Everything else is stored as it is set, through plain
 * getters and setters, except two things: default bitmaps are decoded on first request and then
 * kept, and the activity list is finished all at once by exit().
 */
package com.privilin.breath;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.privilin.breath.datatransport.DemoContext;
import com.privilin.breath.datatransport.DownloadThread;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.entities.RongAnchorAnnouncementMessage;
import com.privilin.breath.entities.RongAnchorBanMessage;
import com.privilin.breath.entities.RongAnchorBonusMessage;
import com.privilin.breath.entities.RongAnchorLotteryedMessage;
import com.privilin.breath.entities.RongAnchorPictrueMessage;
import com.privilin.breath.entities.RongAnchorTextMessage;
import com.privilin.breath.entities.RongLiveProgressMessage;
import com.privilin.breath.entities.RongTextMessages;
import com.privilin.breath.entities.Tags;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide state: the open activities, screen metrics, the audio folder, what the player
 * is playing, the download in progress, the chat client, and the shared default images.
 * Drawables are made anew on each get, so no two views share one; bitmaps are decoded once.
 */
public class MyApplication extends Application {
	/**
	 * Entries are removed only by exit(), which finishes and clears all of them together; no
	 * method here removes a single activity.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * density, screenWidth and screenHeight are read once in onCreate and later only through the
	 * setters, so a later change such as rotation is not picked up unless a caller sets the new
	 * values.
	 */
	private float density;
	private int screenWidth;
	private int screenHeight;
	private int realHeigh;      //除去状态栏的高度
	private String fileSaveDir;     //下载音频的保存目录

	private boolean playing;
	private String playType;        //Params.SEEDING 或 Params.HISTORY
	private NowPlayingInfoEntity room;
	private DownloadItemEntity item;
	private ArrayList<String> audioPath;
	private boolean open;       //直播间是否正在直播
	/**
	 * A Class rather than an Activity instance, so storing it keeps no screen object in memory.
	 */
	private Class<?> lastActivity;

	private Oauth2AccessToken wbAccessToken;
	private Tags[] tags;

	/**
	 * downloading, downloadProgramId and downloadThread describe the download in progress; each
	 * has its own setter and nothing here keeps the three in step, so callers must update them
	 * together.
	 */
	private boolean downloading;
	private String downloadProgramId;
	private DownloadThread downloadThread;

	/**
	 * Null until setClient is called; onCreate only initialises the library and stores no client
	 * here.
	 */
	private RongIMClient client;
	private String roomId;

	/**
	 * Each bitmap stays null until its getter first decodes it, and is then reused for the life of
	 * the process.
	 */
	private Bitmap defaultUser, defaultProgram;
	private Bitmap intro, introlike, intropic, introscreen, introtext, introvoteImg;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity's onCreate, so every screen can read these
		// values from its first line.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// The folder WelcomeActivity sets, also when the process starts without it.
		File dir = new File(Environment.getExternalStorageDirectory() + "/huxi/audio");
		// If mkdirs() fails, for example when external storage is not mounted, fileSaveDir is
		// still set to the path below, so code writing into it must cope with a missing folder.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		fileSaveDir = dir.getAbsolutePath();

		// Given the application context before the chat library starts.
		DemoContext.getInstance().init(this);
		// The chat library is initialised first; then the message classes are registered at
		// process start, so they are known before any screen connects or receives a message of
		// those types.
		RongIMClient.init(this, Params.RONGAPPKEY);
		RongIMClient.registerMessageType(RongTextMessages.class);
		RongIMClient.registerMessageType(RongAnchorTextMessage.class);
		RongIMClient.registerMessageType(RongAnchorPictrueMessage.class);
		RongIMClient.registerMessageType(RongAnchorAnnouncementMessage.class);
		RongIMClient.registerMessageType(RongAnchorBanMessage.class);
		RongIMClient.registerMessageType(RongAnchorBonusMessage.class);
		RongIMClient.registerMessageType(RongAnchorLotteryedMessage.class);
		RongIMClient.registerMessageType(RongLiveProgressMessage.class);
	}

	/**
	 * 添加Activity到容器中
	 */
	public void add(Activity activity) {
		// The same activity added twice is kept twice, and exit() then calls finish() on it twice.
		activityList.add(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public void exit() {
		// finish() only asks each activity to close, so the list is cleared right after. The next
		// add() starts a fresh list.
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	/**
	 * Decodes a new Bitmap on every call, so callers use the caching getters below rather than
	 * this.
	 */
	private Bitmap bitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	private Drawable drawable(int id) {
		return getResources().getDrawable(id);
	}

	/**
	 * Pixels per dp. For example, at 2.0 a 48dp view is 96px wide.
	 */
	public float getDensity() {
		return density;
	}
	public void setDensity(float density) {
		this.density = density;
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	public void setRealHeigh(int realHeigh) {
		this.realHeigh = realHeigh;
	}
	public String getFileSaveDir() {
		return fileSaveDir;
	}
	/**
	 * Overrides the folder chosen in onCreate; getFileSaveDir returns whichever path was set last.
	 */
	public void setFileSaveDir(String fileSaveDir) {
		this.fileSaveDir = fileSaveDir;
	}
	public boolean isPlaying() {
		return playing;
	}
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	public String getPlayType() {
		return playType;
	}
	public void setPlayType(String playType) {
		this.playType = playType;
	}
	public NowPlayingInfoEntity getRoom() {
		return room;
	}
	public void setRoom(NowPlayingInfoEntity room) {
		this.room = room;
	}
	public DownloadItemEntity getItem() {
		return item;
	}
	public void setItem(DownloadItemEntity item) {
		this.item = item;
	}
	/**
	 * Returns the stored list itself, so changes a caller makes are seen by every other caller.
	 */
	public ArrayList<String> getAudioPath() {
		return audioPath;
	}
	public void setAudioPath(ArrayList<String> audioPath) {
		this.audioPath = audioPath;
	}
	public boolean isOpen() {
		return open;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}
	public Class<?> getLastActivity() {
		return lastActivity;
	}
	public void setLastActivity(Class<?> lastActivity) {
		this.lastActivity = lastActivity;
	}
	public Oauth2AccessToken getWbAccessToken() {
		return wbAccessToken;
	}
	public void setWbAccessToken(Oauth2AccessToken wbAccessToken) {
		this.wbAccessToken = wbAccessToken;
	}
	public Tags[] getTags() {
		return tags;
	}
	public void setTags(Tags[] tags) {
		this.tags = tags;
	}
	public boolean isDownloading() {
		return downloading;
	}
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	public String getDownloadProgramId() {
		return downloadProgramId;
	}
	public void setDownloadProgramId(String downloadProgramId) {
		this.downloadProgramId = downloadProgramId;
	}
	public DownloadThread getDownloadThread() {
		return downloadThread;
	}
	public void setDownloadThread(DownloadThread downloadThread) {
		this.downloadThread = downloadThread;
	}
	public RongIMClient getClient() {
		return client;
	}
	public void setClient(RongIMClient client) {
		this.client = client;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	/**
	 * The null check and the store are not synchronized, so two first calls on different threads
	 * can each decode the image, and the later store is the one kept.
	 */
	public Bitmap getDefaultUser() {
		if (defaultUser == null) {
			defaultUser = bitmap(R.drawable.defult_user_pic);
		}
		return defaultUser;
	}
	public Bitmap getDefaultProgram() {
		if (defaultProgram == null) {
			defaultProgram = bitmap(R.drawable.defult_program_pic);
		}
		return defaultProgram;
	}
	public Bitmap getIntro() {
		if (intro == null) {
			intro = bitmap(R.drawable.intro);
		}
		return intro;
	}
	public Bitmap getIntrolike() {
		if (introlike == null) {
			introlike = bitmap(R.drawable.introlike);
		}
		return introlike;
	}
	public Bitmap getIntropic() {
		if (intropic == null) {
			intropic = bitmap(R.drawable.intropic);
		}
		return intropic;
	}
	public Bitmap getIntroscreen() {
		if (introscreen == null) {
			introscreen = bitmap(R.drawable.introscreen);
		}
		return introscreen;
	}
	public Bitmap getIntrotext() {
		if (introtext == null) {
			introtext = bitmap(R.drawable.introtext);
		}
		return introtext;
	}
	public Bitmap getIntrovoteImg() {
		if (introvoteImg == null) {
			introvoteImg = bitmap(R.drawable.introvote);
		}
		return introvoteImg;
	}

	/**
	 * The cast holds only while the resource's root is an animation-list; any other root throws
	 * ClassCastException here.
	 */
	public AnimationDrawable getWave_anim2() {
		return (AnimationDrawable) drawable(R.anim.wave_anim2);
	}
	public AnimationDrawable getWaveblack_anim() {
		return (AnimationDrawable) drawable(R.anim.waveblack_anim);
	}
	public Drawable getVoteDrawable1() {
		return drawable(R.drawable.vote_normal_icon);
	}
	public AnimationDrawable getVoteDrawable2() {
		return (AnimationDrawable) drawable(R.anim.vote_anim);
	}
	public Drawable getPicDrawable1() {
		return drawable(R.drawable.npic_normal_icon);
	}
	public AnimationDrawable getPicDrawable2() {
		return (AnimationDrawable) drawable(R.anim.pic_anim);
	}
	public Drawable getEdit_text_normal() {
		return drawable(R.drawable.edit_text_normal);
	}
	public Drawable getRound_edit_text_white_bg() {
		return drawable(R.drawable.round_edit_text_white_bg);
	}
	public Drawable getPlay_btn_bg() {
		return drawable(R.drawable.play_btn_bg);
	}
	public Drawable getCover() {
		return drawable(R.drawable.cover);
	}
	public Drawable getWin() {
		return drawable(R.drawable.win);
	}
	public Drawable getWinback() {
		return drawable(R.drawable.winback);
	}
	public Drawable getWinlottery() {
		return drawable(R.drawable.winlottery);
	}
	public Drawable getLose() {
		return drawable(R.drawable.lose);
	}
	public Drawable getLoseback() {
		return drawable(R.drawable.loseback);
	}
}
