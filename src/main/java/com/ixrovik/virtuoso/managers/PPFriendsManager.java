package com.ixrovik.virtuoso.managers;

import com.ixrovik.virtuoso.manager.FriendManager;

/**
 * The friends manager under the name PPModesActivity uses: it is the FriendManager, so both
 * names share one friends list.
 */
public final class PPFriendsManager {

	public static FriendManager getInstance() {
		return FriendManager.getInstance();
	}

	private PPFriendsManager() {
	}
}
