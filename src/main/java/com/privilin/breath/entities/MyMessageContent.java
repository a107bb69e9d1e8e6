/*
 * Message content that carries no data: encode returns null and writeToParcel writes nothing to
 * the parcel.
 */
package com.privilin.breath.entities;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;

public class MyMessageContent extends MessageContent{

	@Override
	public byte[] encode() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
