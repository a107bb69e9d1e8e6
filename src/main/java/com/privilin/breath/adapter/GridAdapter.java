/*
 * Shows a grid of Tags cells, each with a name and a CheckedTextView mark. The selection lives in
 * each Tags object in the shared list: a click flips that flag and calls notifyDataSetChanged, so
 * the grid rebuilds every cell from the list. Callers read the chosen tags back from the same
 * list.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.entities.Tags;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class GridAdapter extends BaseAdapter {
	private ArrayList<Tags> list;
	private Context context;
	
	

	public GridAdapter(ArrayList<Tags> list, Context context) {
		this.list = list;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		Tags t = list.get(index);
		// convertView is ignored and a new cell is inflated on every call, so the listener below
		// always captures this cell's own checkTv and index.
		View v = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
		
		final TextView nameTv = (TextView) v.findViewById(R.id.nameTv);
		final CheckedTextView checkTv = (CheckedTextView) v.findViewById(R.id.checkTv);
		
		nameTv.setText(t.getClassify());
		// The mark is set from the model's flag each time the cell is built.
		if(list.get(index).isSelected()){
			checkTv.setChecked(true);
		}else{
			checkTv.setSelected(false);
		}
		
		// Toggle the tag's selection on click
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The list entry is updated before notifyDataSetChanged, because the redraw reads
				// isSelected from the list.
				if(list.get(index).isSelected()){
					list.get(index).setSelected(false);
					checkTv.setChecked(false);
					notifyDataSetChanged();
				}else{
					list.get(index).setSelected(true);
					checkTv.setSelected(true);
					notifyDataSetChanged();
				}
			}
		});
		return v;
	}
	
}
