/*
 * Shows the downloads that are not finished yet, one row each, and keeps them current from
 * broadcasts. The receiver lives from onCreate to onDestroy, so it can fire while no view exists,
 * and it then does nothing. Progress broadcasts only update the matching rows in place. Any other
 * action rebuilds every row from the database.
 */
package com.privilin.breath.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.DownloadingItem;

import java.util.ArrayList;

/**
 * 下载中页: one DownloadingItem row per unfinished download. The running download's row follows
 * the downloadProgress broadcast; the rows are rebuilt when a download starts or ends, or one is
 * deleted.
 */
public class DownloadingFragment extends Fragment {
	private LinearLayout containerLayout;
	private TextView noDataView;
	private DownloadReceiver downloadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter(Params.downloadProgress);
		filter.addAction(Params.downloadOver);
		filter.addAction(Params.startNewDownload);
		filter.addAction(Params.SUBJECTDELETE);
		// Registered for the whole fragment life, not per view.
		getActivity().registerReceiver(downloadReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.downloading, container, false);
		containerLayout = (LinearLayout) layout.findViewById(R.id.containerLayout);
		noDataView = (TextView) layout.findViewById(R.id.noDataView);
		loadData();
		return layout;
	}

	/**
	 * Rebuilds the rows from the unfinished downloads in the database.
	 */
	private void loadData() {
		// Every row is discarded and rebuilt, so any state a row held is lost on each reload.
		containerLayout.removeAllViews();
		ArrayList<DownloadItemEntity> list = Utils.getUnfinishDownloadInfo(getActivity());
		// An empty list adds no rows, and the empty text below then shows.
		for (DownloadItemEntity item : list) {
			containerLayout.addView(new DownloadingItem(getActivity(), item));
		}
		noDataView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(downloadReceiver);
	}

	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only while the page's views exist; a new view loads the data itself.
			if (containerLayout == null || getView() == null) {
				return;
			}
			// Only progress is applied in place; downloadOver, startNewDownload and SUBJECTDELETE
			// all reload from the database.
			if (Params.downloadProgress.equals(intent.getAction())) {
				String programId = intent.getStringExtra("programId");
				// Defaults to 0 when the extra is missing.
				int percent = intent.getIntExtra("percent", 0);
				// Scans every row instead of stopping at the first match, so all rows for one
				// programme are updated.
				for (int i = 0; i < containerLayout.getChildCount(); i++) {
					DownloadingItem row = (DownloadingItem) containerLayout.getChildAt(i);
					// With no programId extra the value is null, and equals(null) is false, so no
					// row changes.
					if (row.getItem().getId().equals(programId)) {
						row.refreshProgress(percent);
					}
				}
			} else {
				loadData();
			}
		}
	}
}
