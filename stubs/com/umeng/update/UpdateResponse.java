// Stand-in for the Umeng update SDK: the result of an update check.
package com.umeng.update;

public class UpdateResponse {
	public final boolean hasUpdate;

	UpdateResponse(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
}
