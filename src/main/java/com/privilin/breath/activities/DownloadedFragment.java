/*
 * Keeps a list of rooms with downloads in step with the local database. The receiver is registered
 * in onCreate and removed in onDestroy, so it outlives each view the fragment creates. loadData
 * refills the one list object the adapter holds, and then notifyDataSetChanged redraws the
 * ListView. Tapping a row opens DownloadedSubPage with that room's id and name.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.DownloadedAdapter;
import com.privilin.breath.entities.DownloadRoomInfo;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

/**
 * 已下载页: one row per room with downloaded programmes and their count, read from the local
 * database. A row opens that room's programmes; the list reloads when a download finishes or a
 * programme is deleted.
 */
public class DownloadedFragment extends Fragment {
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
	 */
	private ArrayList<DownloadRoomInfo> list = new ArrayList<DownloadRoomInfo>();
	private DownloadedAdapter adapter;
	private TextView noDataView;
	private RefreshReceiver refreshReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any view exists; the receiver itself checks that views are there
		// before reloading.
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter(Params.downloadOver);
		filter.addAction(Params.SUBJECTDELETE);
		getActivity().registerReceiver(refreshReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.downloaded, container, false);
		ListView listView = (ListView) layout.findViewById(R.id.downloadedList);
		noDataView = (TextView) layout.findViewById(R.id.noDataView);
		// A new adapter is built for each new view, always over the same list instance.
		adapter = new DownloadedAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes list directly, which holds because no header views are added to
				// this ListView.
				DownloadRoomInfo room = list.get(position);
				// The extra keys "roomId" and "roomName" must match the ones DownloadedSubPage
				// reads.
				startActivity(new Intent(getActivity(), DownloadedSubPage.class)
						.putExtra("roomId", room.getRoomId())
						.putExtra("roomName", room.getRoomName()));
			}
		});
		loadData();
		return layout;
	}

	/**
	 * Replaces the list with the rooms in the database; the empty text shows when there are none.
	 */
	private void loadData() {
		list.clear();
		// Null when the user has no downloaded rooms.
		ArrayList<DownloadRoomInfo> rooms = Utils.getAllDownloadRoomInfo(getActivity());
		if (rooms != null) {
			list.addAll(rooms);
		}
		// Checked after the refill, so both a null result and an empty one show the empty text.
		noDataView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removed from the same activity that registered it in onCreate.
		getActivity().unregisterReceiver(refreshReceiver);
	}

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only while the page's views exist; a new view loads the data itself.
			if (adapter != null && getView() != null) {
				loadData();
			}
		}
	}
}
