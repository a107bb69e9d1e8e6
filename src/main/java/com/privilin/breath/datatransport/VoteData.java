/*
 * Keeps a shared, lazily created list of vote items whose last element counts as the current vote;
 * reset empties the list and drops the instance so the next getInstance builds a fresh one.
 */
package com.privilin.breath.datatransport;

import com.privilin.breath.entities.VoteItemData;

import java.util.ArrayList;

public class VoteData {
	private ArrayList<VoteItemData> itemList = new ArrayList<VoteItemData>();
	private static VoteData data;
	
	public static VoteData getInstance(){
		if(data == null){
			data = new VoteData();
		}
		return data;
	}
	
	public void reset(){
		itemList.clear();
		data = null;
	}
	
	public ArrayList<VoteItemData> getItemList(){
		// Returns the live list, so items callers add change what getNowVoteInfo returns.
		return this.itemList;
	}
	
	/**
	 * 查找当前投票项目
	 * @return
	 */
	public VoteItemData getNowVoteInfo(){
		if(itemList.size() == 0){
			return null;
		}else{
			int index = itemList.size()-1;
			return itemList.get(index);
		}
	}
	
	public void setNowVoteInfo(VoteItemData itemData){
		if(itemList != null && itemList.size() != 0) {
			// Replaces the last item; with an empty list the call does nothing.
			itemList.set(itemList.size()-1, itemData);
		}
	}
	
}
