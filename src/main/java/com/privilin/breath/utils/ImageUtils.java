/*
 * An instance wrapper that passes its four arguments unchanged to the static
 * Utils.getRoundedCornerBitmap and does no work of its own.
 */
package com.privilin.breath.utils;

import android.content.Context;
import android.os.Message;
import android.widget.ImageView;

/**
 * Loads a picture from the network, cut to a circle, and hands it back through a Message.
 */
public class ImageUtils {

	/**
	 * On a worker thread; msg.obj becomes a JSONObject with "img" (the given view) and "bitmap".
	 */
	public void getRoundedCornerBitmap(Context context, Message msg, ImageView img, String path) {
		Utils.getRoundedCornerBitmap(context, msg, img, path);
	}
}
