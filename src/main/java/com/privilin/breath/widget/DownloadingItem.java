/*
 * Shows one download entry as a list row: program number and name, days since download, file size,
 * and a status that is the duration once finished, otherwise a percentage, a paused label or a
 * queued label. Tapping the row opens an options dialog that is built once and reused, with
 * options chosen from the application's global downloading flag and current download id. The
 * options start playback, pause the application's download thread, restart the download through
 * Utils.checkAndDownload, or delete the entry. Outside code pushes later progress in through
 * refreshProgress and downloadComplete.
 */
package com.privilin.breath.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.DownloadThread;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.DownloadRoomInfo;
import com.privilin.breath.utils.Utils;

public class DownloadingItem extends LinearLayout {
	private Context context;
	private MyApplication app;
	private DownloadItemEntity item;

	private TextView nameTv;
	private TextView lengthTv;
	private TextView progressTv;
	private TextView timeTv;

	private Dialog dialog;

	private View playView;
	private TextView playTv;
	private View pauseView;
	private TextView pauseTv;
	private View continueView;
	private TextView continueTv;
	private TextView deleteTv;

	public DownloadingItem(Context context, DownloadItemEntity item) {
		super(context);
		this.context = context;
		this.item = item;
		this.app = (MyApplication) context.getApplicationContext();
		initView();
	}

	private void initView() {
		View downloadView = LayoutInflater.from(context).inflate(R.layout.download_item, null);
		// The row is inflated without a parent, so its width is set explicitly to the screen width
		// kept by the application.
		LinearLayout.LayoutParams downLayparams = new LayoutParams(app.getScreenWidth(), LayoutParams.WRAP_CONTENT);
		downloadView.setLayoutParams(downLayparams);
		nameTv = (TextView) downloadView.findViewById(R.id.nameTv);
		lengthTv = (TextView) downloadView.findViewById(R.id.lengthTv);
		timeTv = (TextView) downloadView.findViewById(R.id.timeTv);
		progressTv = (TextView) downloadView.findViewById(R.id.progressTv);
		String name = item.getName();
		// Drops everything from the last underscore on, so "Evening_talk_2" shows as
		// "Evening_talk"; the name must not be null.
		if (name.contains("_")) {
			name = name.substring(0, name.lastIndexOf("_"));
		}
		nameTv.setText("第" + item.getProgramNo() + "期：" + name);
		timeTv.setText(Utils.daysFromNow(item.getDownloadTime() + ""));
		// Finished means a nonzero downloaded count equal to the total size; then the duration is
		// shown instead of progress.
		if (item.getHasDownload() != 0 && item.getHasDownload() == item.getAudioSize()) {
			progressTv.setText(Utils.formatAudioDuration(item.getDuration() + ""));
		} else {
			// A pauseByUser of 0 means the user has not paused this entry.
			if (item.getPauseByUser() == 0) {
				progressTv.setText(formatPercent());
			} else {
				progressTv.setText("暂停中");
			}
		}
		lengthTv.setText(Utils.formatLength(item.getAudioSize()));
		downloadView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(item);
			}
		});
		addView(downloadView);
	}

	public DownloadItemEntity getItem() {
		return item;
	}

	public void setItem(DownloadItemEntity item) {
		this.item = item;
	}

	/**
	 * The argument is already a percentage and is shown as is, for example 42 becomes "42%".
	 */
	public void refreshProgress(int fileLoadLength) {
		progressTv.setText(fileLoadLength + "%");
	}

	/**
	 * Setting size and downloaded count to the same length makes a later rebuild of this row take
	 * the finished branch and show the duration.
	 */
	public void downloadComplete(long fileLoadLength) {
		item.setAudioSize(fileLoadLength);
		item.setHasDownload(fileLoadLength);
		progressTv.setText("100%");
		lengthTv.setText(Utils.formatLength(fileLoadLength));
	}

	private String formatPercent() {
		long hasDown = item.getHasDownload();
		long size = item.getAudioSize();
		String percent;
		if (size != 0) {
			// Multiplies before dividing in long arithmetic and truncates, so 512 of 2048 bytes
			// gives 25%; a size of 0 means the entry is still queued.
			percent = (int) (hasDown * 100 / size) + "%";
		} else {
			percent = "队列中";
		}
		return percent;
	}

	/**
	 * The dialog and its option views are created on the first call only, while option visibility
	 * is worked out again on every call. The item parameter drives the id check, but the click
	 * handlers act on the row's own item field.
	 */
	public void showDialog(DownloadItemEntity item) {
		if (dialog == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.download_options, null);
			this.playTv = (TextView) view.findViewById(R.id.playTv);
			this.pauseTv = (TextView) view.findViewById(R.id.pauseTv);
			this.continueTv = (TextView) view.findViewById(R.id.continueTv);
			this.deleteTv = (TextView) view.findViewById(R.id.deleteTv);

			this.playTv.setOnClickListener(new MyOnclickListener());
			this.pauseTv.setOnClickListener(new MyOnclickListener());
			this.continueTv.setOnClickListener(new MyOnclickListener());
			this.deleteTv.setOnClickListener(new MyOnclickListener());

			this.playView = view.findViewById(R.id.playView);
			this.pauseView = view.findViewById(R.id.pauseView);
			this.continueView = view.findViewById(R.id.continueView);

			dialog = new Dialog(context, R.style.dialogStyle);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
		}

		// Play stays hidden in every branch; pause shows only for the entry being downloaded right
		// now, and continue shows otherwise.
		if (app.isDownloading()) {
			if (item.getId().equals(app.getDownloadProgramId())) {
				playTv.setVisibility(View.GONE);
				playView.setVisibility(View.GONE);
				pauseTv.setVisibility(View.VISIBLE);
				pauseView.setVisibility(View.VISIBLE);
				continueTv.setVisibility(View.GONE);
				continueView.setVisibility(View.GONE);
			} else {
				playTv.setVisibility(View.GONE);
				playView.setVisibility(View.GONE);
				pauseTv.setVisibility(View.GONE);
				pauseView.setVisibility(View.GONE);
				continueTv.setVisibility(View.VISIBLE);
				continueView.setVisibility(View.VISIBLE);
			}
		} else {
			playTv.setVisibility(View.GONE);
			playView.setVisibility(View.GONE);
			pauseTv.setVisibility(View.GONE);
			pauseView.setVisibility(View.GONE);
			continueTv.setVisibility(View.VISIBLE);
			continueView.setVisibility(View.VISIBLE);
		}

		dialog.show();
	}

	class MyOnclickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each option dismisses the dialog, and the shared dismiss after the switch also runs
			// for taps on any other view.
			switch (v.getId()) {
			case R.id.playTv:
				context.startActivity(new Intent(context, NowPlayingActivity.class).putExtra("roomId", item.getRoomId()));
				dialog.dismiss();
				break;
			case R.id.pauseTv:
				DownloadThread downloadThred = app.getDownloadThread();
				if (downloadThred != null) {
					// The paused flag is set only when a download thread exists to stop.
					downloadThred.stopByUser();
					item.setPauseByUser(1);
				}
				dialog.dismiss();
				break;
			case R.id.continueTv:
				// Any running download is stopped first, so checkAndDownload starts from a stopped
				// state with this entry's pause flag cleared.
				DownloadThread thread = app.getDownloadThread();
				if (thread != null) {
					thread.stopByUser();
				}
				item.setPauseByUser(0);
				// The room info passed on carries only the room id.
				DownloadRoomInfo room = new DownloadRoomInfo();
				room.setRoomId(item.getRoomId());
				Utils.checkAndDownload(context, item, room);
				dialog.dismiss();
				break;
			case R.id.deleteTv:
				Utils.deleteDownItem(context, item);
				dialog.dismiss();
				break;
			}
			dialog.dismiss();
		}

	};

}
