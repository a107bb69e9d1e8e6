/*
 * Sorts SeedingRoom items in ascending order by one of three time strings, picked by the
 * constructor's type: 0 premiere time, 1 live start time, 2 last time. Non-empty times are
 * compared as plain strings, character by character, so they sort in time order only when every
 * string uses the same fixed-width format.
 */
package com.privilin.breath.utils;

import com.privilin.breath.entities.SeedingRoom;

import java.util.Comparator;

public class SortByTime implements Comparator<SeedingRoom> {
	private int type;

	public SortByTime(int type) {
		this.type = type;
	}

	public int compare(SeedingRoom item1, SeedingRoom item2) {
		int result = 0;
		String time1 = "";
		String time2 = "";
		// Any type other than 0, 1 or 2 leaves both strings empty, so every pair compares as
		// equal.
		if (type == 0) {
			// An empty time sorts before any other; two empty times count as equal.
			if (Utils.isEmpty(item1.getPremiereTime()) || Utils.isEmpty(item2.getPremiereTime())) {
				return Boolean.compare(!Utils.isEmpty(item1.getPremiereTime()), !Utils.isEmpty(item2.getPremiereTime()));
			}
			time1 = item1.getPremiereTime();
			time2 = item2.getPremiereTime();
		} else if (type == 1) {
			if (Utils.isEmpty(item1.getLiveStartTime()) || Utils.isEmpty(item2.getLiveStartTime())) {
				return Boolean.compare(!Utils.isEmpty(item1.getLiveStartTime()), !Utils.isEmpty(item2.getLiveStartTime()));
			}
			time1 = item1.getLiveStartTime();
			time2 = item2.getLiveStartTime();
		} else if (type == 2) {
			if (Utils.isEmpty(item1.getLastTime()) || Utils.isEmpty(item2.getLastTime())) {
				return Boolean.compare(!Utils.isEmpty(item1.getLastTime()), !Utils.isEmpty(item2.getLastTime()));
			}
			time1 = item1.getLastTime();
			time2 = item2.getLastTime();
		}

		// Collapses the compareTo result to exactly -1, 0 or 1.
		if (time1.compareTo(time2) < 0) {
			result = -1;
		} else if (time1.compareTo(time2) > 0) {
			result = 1;
		}

		return result;
	}

}
