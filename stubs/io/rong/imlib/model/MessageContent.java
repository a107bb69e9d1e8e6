// Stand-in for the RongCloud IM SDK: the base of every message body. encode() gives the bytes the
// relay carries; a receiving class is rebuilt from them through its (byte[]) constructor.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
	public abstract byte[] encode();
}
