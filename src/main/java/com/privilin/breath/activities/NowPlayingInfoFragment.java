/*
 * Shows the now-playing program screen: program text, a seek bar with start and end labels, two
 * background images and a scrolling comment overlay. onCreateView builds the widgets once and
 * caches the view, so every setter below needs it to have run first. updateInfo and
 * updateHistoryInfo store the data and send message 1, and the handler then writes the labels.
 * updateAlpha sends message 2, which fades the backgrounds once. updateSeekBar switches the bar
 * between user seeking, which sends intents to PlayService, and a one-hour clock mode.
 * setTextContent adds one overlay comment, sized by its length and the screen density.
 */
package com.privilin.breath.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.MarqueenTextView;

import java.io.InputStream;
import java.util.ArrayList;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONObject;

public class NowPlayingInfoFragment extends Fragment {

	private BaseDanmakuParser mParser;
	private MyApplication app;

	private TextView anchorTv;
	private TextView guestTv;
	private SeekBar playSeekBar;
	private TextView startTv;
	private TextView endTv;
	private RelativeLayout centerLayout;

	private Context context;
	/**
	 * Set by setTextContent and read by addDanmuku, so a comment's text and colour always come
	 * from the most recent call.
	 */
	private String content;
	private boolean isSelf;
	private int otherTextColor;
	private int myColor;
	private float density;
	private NowPlayingInfoEntity nowPlaying;
	/**
	 * Chooses whether message 1 reads item or nowPlaying; only updateHistoryInfo sets item, so
	 * updateInfo with true reuses whatever item was stored earlier.
	 */
	private boolean playHistory;
	private DownloadItemEntity item;

	public NowPlayingInfoFragment() {
	}

	/**
	 * When the system recreates the fragment it uses the no-argument constructor, so context stays
	 * null until onCreateView falls back to the activity.
	 */
	public NowPlayingInfoFragment(Context ctx) {
		this.context = ctx;
	}

	private View view;
	private MarqueenTextView subjectNameTv;
	private ImageView bgImg;
	private ImageView bgImg2;
	private DanmakuView tanmuView;
	/**
	 * Only the clock mode of updateSeekBar sets this to true; callers read it through
	 * isSeekBarInit.
	 */
	private boolean seekbarInit = false;
	/**
	 * Makes sure the background fade runs at most once for each fragment instance.
	 */
	private boolean hasChanged = false;

	private boolean needLoadPicture = true;

	/**
	 * With no looper given, the handler binds to the thread that builds the fragment, so every
	 * widget update below runs there. Message 1 dereferences nowPlaying, so an update call must
	 * come first.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Starts true and is cleared after the first load of a path, so the head image is
				// fetched only once. Code 3 clears it as well.
				if (needLoadPicture && !Utils.isEmpty(nowPlaying.getPicPath())) {
					String picPath = nowPlaying.getPicPath();
					// Inserts "_head" before the last dot, so "a/b.jpg" becomes "a/b_head.jpg".
					// An empty path loads nothing; any other must contain a dot, or substring(0,
					// -1) throws.
					String name = picPath.substring(0,
							picPath.lastIndexOf("."));
					String suffix = picPath
							.substring(picPath.lastIndexOf("."));
					picPath = name + "_head" + suffix;
					Utils.display(getActivity(), bgImg, picPath,
							app.getDefaultProgram());
					needLoadPicture = false;
				}

				if (playHistory) {
					subjectNameTv.setVisibility(View.VISIBLE);
					// Drops everything from the last underscore on, so "Talk_03" is shown as
					// "Talk".
					String _name = item.getName();
					if (_name.contains("_")) {
						_name = _name.substring(0, _name.lastIndexOf("_"));
					}
					subjectNameTv.setText("第" + item.getProgramNo() + "期  "
							+ _name);
					anchorTv.setText("主持人：" + item.getPresenter());
					guestTv.setText(Utils.isEmpty(item.getGuest()) ? "" : "嘉宾："
							+ item.getGuest());
				} else {
					// A live program also gets its start time written to the left label.
					if (nowPlaying.isSeeding()) {
						subjectNameTv.setVisibility(View.VISIBLE);
						startTv.setText(Utils.formatPlayTime(nowPlaying
								.getLiveStartTime()));
						subjectNameTv.setText("第" + nowPlaying.getProgramNo()
								+ "期  " + nowPlaying.getProgramName());
						anchorTv.setText("主持人：" + nowPlaying.getPresenter());
						guestTv.setText(Utils.isEmpty(nowPlaying.getGuest()) ? ""
								: "嘉宾：" + nowPlaying.getGuest());
					} else {
						// For a program that is not live, the preview line appears only when both
						// the premiere time and the name are present; otherwise all three labels
						// are cleared.
						subjectNameTv.setVisibility(View.INVISIBLE);
						if (!Utils.isEmpty(nowPlaying.getPremiereTime())
								&& !Utils.isEmpty(nowPlaying.getProgramName())) {
							subjectNameTv.setVisibility(View.VISIBLE);
							subjectNameTv.setText("下期预告 第"
									+ nowPlaying.getProgramNo() + "期  "
									+ nowPlaying.getProgramName());
							anchorTv.setText("主持人：" + nowPlaying.getPresenter());
							guestTv.setText(Utils.isEmpty(nowPlaying
									.getGuest()) ? "" : "嘉宾："
									+ nowPlaying.getGuest());
						} else {
							subjectNameTv.setText("");
							anchorTv.setText("");
							guestTv.setText("");
						}
					}
				}
				break;
			case 2:
				if (!hasChanged) {
					hasChanged = true;
					hand.post(startAlpha);
				}
				break;
			case 3:
				// The sender must put a Bitmap under "bitmap" and the target ImageView under
				// "img"; opt returns them untyped, so the casts rely on that.
				JSONObject jsonObject = (JSONObject) msg.obj;
				Bitmap bitmap = (Bitmap) jsonObject.opt("bitmap");
				ImageView img = (ImageView) jsonObject.opt("img");
				img.setImageBitmap(bitmap);
				needLoadPicture = false;
				break;
			}
		}
	};
	/**
	 * Fades both backgrounds from full opacity to 0.1 over 2000 ms. Fill-after keeps them at 0.1,
	 * and both views share one animation instance.
	 */
	Runnable startAlpha = new Runnable() {

		@Override
		public void run() {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setDuration(2000);
			bgImg.startAnimation(alphaAnimation);
			bgImg2.startAnimation(alphaAnimation);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is cached, so reattaching returns the same tree and the widgets and overlay are
		// set up only once.
		if (view == null) {
			if (context == null) // recreated by the system, with no arguments
				context = getActivity();
			// The colours are read here, before any comment can be added, because addDanmuku uses
			// them.
			otherTextColor = getResources().getColor(R.color.whiteText);
			myColor = getResources().getColor(R.color.myTextColor);
			view = LayoutInflater.from(context).inflate(R.layout.nowplay_info,
					null);
			app = (MyApplication) context.getApplicationContext();
			density = app.getDensity();
			tanmuView = (DanmakuView) view.findViewById(R.id.tanmuView);

			ViewGroup.LayoutParams layoutParams = tanmuView.getLayoutParams();
			layoutParams.width = app.getScreenWidth();

			anchorTv = (TextView) view.findViewById(R.id.anchorTv);
			guestTv = (TextView) view.findViewById(R.id.guestTv);
			subjectNameTv = (MarqueenTextView) view
					.findViewById(R.id.subjectNameTv);
			playSeekBar = (SeekBar) view.findViewById(R.id.playSeekBar);
			// Stays disabled until updateSeekBar(true) turns seeking on.
			playSeekBar.setEnabled(false);

			startTv = (TextView) view.findViewById(R.id.startTv);
			endTv = (TextView) view.findViewById(R.id.endTv);
			bgImg = (ImageView) view.findViewById(R.id.bgImg);

			bgImg2 = (ImageView) view.findViewById(R.id.bgImg2);
			bgImg2.setImageDrawable(app.getCover());

			Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
					"AGENCYR.TTF");
			startTv.setTypeface(typeFace);
			endTv.setTypeface(typeFace);

			centerLayout = (RelativeLayout) view
					.findViewById(R.id.centerLayout);
			// Screens taller than 960 pixels get a 72 dp top margin. At density 3 that is 216 px,
			// and the cast truncates any fraction.
			if (app.getScreenHeight() > 960) {
				LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) centerLayout
						.getLayoutParams();
				layoutParams2.topMargin = (int) (72 * app.getDensity());
				centerLayout.setLayoutParams(layoutParams2);
			}

			// The static DEFAULT config is shared by all overlay views. It sets a stroke style of
			// width 3, and turning merging off shows identical texts separately.
			DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(DanmakuGlobalConfig.DANMAKU_STYLE_STROKEN,
					3).setDuplicateMergingEnabled(false);

			if (tanmuView != null) {
				// The overlay loads its preset comments from a raw resource. The prepared callback
				// starts it only once preparation has finished.
				mParser = createParser(getResources().openRawResource(
						R.raw.comments));
				tanmuView.setCallback(new DrawHandler.Callback() {
					@Override
					public void updateTimer(DanmakuTimer timer) {
					}

					@Override
					public void prepared() {
						tanmuView.start();
					}
				});
				tanmuView.prepare(mParser);
				tanmuView.showFPS(false);
				tanmuView.enableDanmakuDrawingCache(true);
			}
		}
		return view;
	}

	/**
	 * Goes through the handler, so repeated calls after the first do nothing.
	 */
	public void updateAlpha() {
		hand.sendEmptyMessage(2);
	}

	/**
	 * Leaves item as it was; only nowPlaying and the mode change.
	 */
	public void updateInfo(NowPlayingInfoEntity nowPlaying, boolean playHistory) {
		this.nowPlaying = nowPlaying;
		this.playHistory = playHistory;
		hand.sendEmptyMessage(1);
	}

	public void updateHistoryInfo(NowPlayingInfoEntity nowPlaying,
			DownloadItemEntity item, boolean playHistory) {
		this.nowPlaying = nowPlaying;
		this.playHistory = playHistory;
		this.item = item;
		hand.sendEmptyMessage(1);
	}

	/**
	 * In seek mode the max is not set here; it comes from setMaxProgress. On release the progress
	 * goes to PlayService as state 2 with the url list. Clock mode uses a max of 3600, one hour in
	 * seconds. The end label shows now plus UserSet's time difference, scaled by 1000L in long
	 * arithmetic and turned into a string.
	 */
	public void updateSeekBar(boolean seekAble, final ArrayList<String> url) {
		if (seekAble) {
			playSeekBar.setEnabled(true);
			playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					app.startService(new Intent(context, PlayService.class)
							.putExtra("state", 2).putExtra("url", url)
							.putExtra("progress", progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean byUser) {
				}
			});
		} else {
			playSeekBar.setMax(60 * 60);
			playSeekBar.setEnabled(false);
			playSeekBar.setOnSeekBarChangeListener(null);
			endTv.setText(Utils.formatPlayTime(System.currentTimeMillis()
					+ 1000L * UserSet.getInstance().getTimeDifference() + ""));
			playSeekBar.setProgress(Utils.getNowSeconds());
			setSeekBarInit(true);
		}
	}

	public void setSeekBarInit(boolean initiated) {
		this.seekbarInit = initiated;
	}

	public boolean isSeekBarInit() {
		return this.seekbarInit;
	}

	public void setMaxProgress(int max) {
		playSeekBar.setMax(max);
	}

	public void setProgress(int progress) {
		playSeekBar.setProgress(progress);
	}

	/**
	 * Marks playback as finished: the bar goes to its max and the start label copies the end
	 * label.
	 */
	public void setProgressMax() {
		playSeekBar.setProgress(playSeekBar.getMax());
		startTv.setText(endTv.getText().toString());
	}

	public void setStart(String startTime) {
		startTv.setText(startTime);
	}

	public void setEnd(String endTime) {
		endTv.setText(endTime);
	}

	/**
	 * Storing content and isSelf and adding the comment happen under one lock, so concurrent
	 * callers cannot mix one call's text with another call's colour.
	 */
	public synchronized void setTextContent(String content, boolean isSelf) {
		this.content = content;
		this.isSelf = isSelf;
		addDanmuku();
	}

	public void addDanmuku() {
		if (!Utils.isEmpty(content)) {
			BaseDanmaku danmaku = DanmakuFactory
					.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
			danmaku.text = content;
			danmaku.padding = 5;
			danmaku.setDuration(new Duration(Params.SCROLLTIME));
			danmaku.priority = 1; // 一定会显示, 一般用于本机发送的弹幕
			danmaku.isLive = false;
			// The comment is scheduled 1200 ms ahead of the overlay's current time.
			danmaku.time = (tanmuView.getCurrentTime() + 1200);
			// Up to density 2, lengths under 3, 3 to 4, 5 to 11 and 12 or more get sizes 72, 44,
			// 36 and 28. Higher densities get 1.5 times those sizes, so "hello" at density 3 gets
			// 54.
			if (density <= 2) {
				if (content.length() < 3) {
					danmaku.textSize = 72;
				} else if (content.length() >= 3 && content.length() < 5) {
					danmaku.textSize = 44;
				} else if (content.length() >= 5 && content.length() < 12) {
					danmaku.textSize = 36;
				} else {
					danmaku.textSize = 28;
				}
			} else {
				if (content.length() < 3) {
					danmaku.textSize = 108;
				} else if (content.length() >= 3 && content.length() < 5) {
					danmaku.textSize = 66;
				} else if (content.length() >= 5 && content.length() < 12) {
					danmaku.textSize = 54;
				} else {
					danmaku.textSize = 42;
				}
			}

			if (isSelf) {
				danmaku.textColor = myColor;
			} else {
				danmaku.textColor = otherTextColor;
			}
			// A colour of 0 is fully transparent, so no shadow or border is drawn.
			danmaku.textShadowColor = 0;
			danmaku.borderColor = 0;
			tanmuView.addDanmaku(danmaku);
		}
	}

	/**
	 * With no stream, the parser returns an empty Danmakus and the view still prepares with no
	 * preset comments. If loading fails, the error is printed and parsing goes on with whatever
	 * data source the loader holds.
	 */
	private BaseDanmakuParser createParser(InputStream stream) {
		if (stream == null) {
			return new BaseDanmakuParser() {

				@Override
				protected Danmakus parse() {
					return new Danmakus();
				}

			};
		}

		ILoader loader = DanmakuLoaderFactory
				.create(DanmakuLoaderFactory.TAG_BILI);

		try {
			loader.load(stream);
		} catch (IllegalDataException e) {
			e.printStackTrace();
		}
		BaseDanmakuParser parser = new BiliDanmukuParser();
		IDataSource<?> dataSource = loader.getDataSource();
		parser.load(dataSource);
		return parser;
	}

	/**
	 * The overlay pauses when the page is hidden and resumes only if it was paused. Before
	 * onCreateView, or before preparation finishes, nothing happens.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (tanmuView != null && tanmuView.isPrepared()) {
				if (tanmuView.isPaused()) {
					tanmuView.resume();
				}
			}
		} else {
			if (tanmuView != null && tanmuView.isPrepared()) {
				tanmuView.pause();
			}
		}

	}

}
