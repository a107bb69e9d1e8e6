// Stand-in for com.sea_monster.common.ParcelUtils (bundled with the RongCloud IM SDK): writes and
// reads a nullable String field of a Parcel, a presence flag first, so null comes back as null.
package com.sea_monster.common;

import android.os.Parcel;

public class ParcelUtils {
	public static void writeToParcel(Parcel out, String value) {
		if (value == null) {
			out.writeInt(0);
		} else {
			out.writeInt(1);
			out.writeString(value);
		}
	}

	public static String readFromParcel(Parcel in) {
		return in.readInt() == 1 ? in.readString() : null;
	}
}
