package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that holds the user's friends, the friend selected on screen and the devices picked
 * for sharing with that friend, and sends the friend requests: list, add, update sharing, block,
 * delete, unshare a device, and look up a user by email.
 */
public class FriendManager extends BaseManager implements ResponseListener {

	private static FriendManager instance = null;

	/**
	 * Every friendship of the last load, blocked ones included. Refilled in place, so a list taken
	 * from getFriends sees each new load.
	 */
	private List<PPFriendsInfoModel> friends = null;
	/**
	 * The blocked friendships of the last load, kept apart from the list above.
	 */
	private List<PPFriendsInfoModel> blockedFriends = null;
	private List<PPDeviceInfoModel> selectedDevices = null;
	private PPFriendsInfoModel searchedUser = null;

	/**
	 * The friendship chosen on screen; it is looked up in the current list on each read, so a
	 * reload of the friends shows in it.
	 */
	private int selectedFriendshipId = 0;

	private FriendManager() {

		initialize();

	}

	/**
	 * Gets the singleton instance of FriendManager class.
	 *
	 * @return FriendManager singleton instance
	 */
	public static FriendManager getInstance() {
		synchronized (FriendManager.class) {
			if (instance == null) {
				instance = new FriendManager();
			}
		}
		return instance;
	}

	private void initialize() {

		init(this);

		friends = new ArrayList<PPFriendsInfoModel>();
		blockedFriends = new ArrayList<PPFriendsInfoModel>();
		selectedDevices = new ArrayList<PPDeviceInfoModel>();
		searchedUser = new PPFriendsInfoModel();
	}

	/**
	 * Cancels the outstanding requests and drops the instance; the next getInstance builds a new
	 * one. The lists are emptied, not nulled, so a holder of the old instance reads no friends.
	 */
	public static void release() {
		if (instance != null) {
			instance.releaseConnection();

			instance.friends.clear();
			instance.blockedFriends.clear();
			instance.selectedDevices.clear();
			instance.selectedFriendshipId = 0;

			instance = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		switch (argMessageCode) {
		case 291:
			loadFriends((List<PPFriendsInfoModel>) argObject);
			break;
		case 295:
			searchedUser = (PPFriendsInfoModel) argObject;
			break;
		default:
			break;
		}

		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	/**
	 * Keeps the loaded friends and sets the blocked ones apart.
	 */
	private void loadFriends(List<PPFriendsInfoModel> loaded) {
		friends.clear();
		blockedFriends.clear();

		if (loaded == null || loaded.isEmpty()) {
			return;
		}

		for (PPFriendsInfoModel friend : loaded) {
			friends.add(friend);

			if (friend.isBlocked()) {
				blockedFriends.add(friend);
			}
		}
	}

	// ********** SERVER CALLS **********

	/**
	 * Requests the friends list (291); notify is sent as given ("true").
	 */
	public void requestFriends(String tag, String notify) {
		JSONObject data = new JSONObject();
		try {
			data.put("notify", notify);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each load fills its own list, which onSuccess copies into the friends list.
		this.connection.request(291, data, new ArrayList<PPFriendsInfoModel>());
	}

	/**
	 * Asks each of these email addresses to be a friend (290).
	 */
	public void addFriends(String tag, List<String> emails) {
		JSONObject data = new JSONObject();
		JSONObject body = new JSONObject();
		JSONArray addresses = new JSONArray();
		addresses.addAll(emails);
		try {
			data.put("TAG", tag);
			body.put("emails", addresses);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.send(290, data, body);
	}

	/**
	 * Updates a friendship (292). argData holds "friendshipId" and "friendObj", the friendship
	 * object that is sent ({"friend": {"blocked", "ownDevices" or "friendDevices"}}); its
	 * "UserKey" is not sent, since the key travels with every request.
	 */
	public void updateFriend(String tag, JSONObject argData) {
		JSONObject data = new JSONObject();
		try {
			data.put("friendshipId", argData.get("friendshipId"));
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.send(292, data, argData.getJSONObject("friendObj"));
	}

	/**
	 * Blocks or unblocks a friend through the friendship update (292).
	 */
	public void setFriendBlocked(String tag, int friendshipId, boolean blocked) {
		JSONObject friend = new JSONObject();
		JSONObject friendObj = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			friend.put("blocked", blocked);
			friendObj.put("friend", friend);
			data.put("friendshipId", friendshipId);
			data.put("friendObj", friendObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		updateFriend(tag, data);
	}

	/**
	 * Blocks or unblocks a friend (296).
	 */
	public void blockFriend(String tag, int friendshipId, boolean blocked) {
		JSONObject data = new JSONObject();
		try {
			data.put("friendshipId", friendshipId);
			data.put("blocked", blocked);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.update(296, data);
	}

	/**
	 * Ends a friendship (293).
	 */
	public void deleteFriend(String tag, int friendshipId) {
		JSONObject data = new JSONObject();
		try {
			data.put("friendshipId", friendshipId);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.deleteRequest(293, data);
	}

	/**
	 * Stops sharing one of the user's devices with a friend (294).
	 */
	public void unshareDevice(String tag, int friendshipId, String deviceId) {
		JSONObject data = new JSONObject();
		try {
			data.put("friendshipId", friendshipId);
			data.put("deviceId", deviceId);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.deleteRequest(294, data);
	}

	/**
	 * Looks up the user with this email address (295); the answer is read from getSearchedUser.
	 */
	public void getUserByEmail(String tag, String email) {
		JSONObject data = new JSONObject();
		try {
			data.put("email", email);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.request(295, data, new PPFriendsInfoModel());
	}

	// ********** GETTERS / ACCESSORS **********

	public List<PPFriendsInfoModel> getFriends() {
		return friends;
	}

	/**
	 * The friends list as FriendsListAdapter reads it: separators for sections 0, 1 and 2 first,
	 * then every friendship. Empty, without separators, when the user has no friends.
	 */
	public List<PPFriendsInfoModel> getFriendsWithSeparators() {
		List<PPFriendsInfoModel> list = new ArrayList<PPFriendsInfoModel>();
		if (!friends.isEmpty()) {
			list.add(new PPFriendsInfoModel(0));
			list.add(new PPFriendsInfoModel(1));
			list.add(new PPFriendsInfoModel(2));
		}
		list.addAll(friends);
		return list;
	}

	/**
	 * The number of friendships, blocked ones included, separators not.
	 */
	public int getFriendsCount() {
		int count = 0;
		for (PPFriendsInfoModel friend : friends) {
			if (!friend.isSeparator()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The friendship with this id, or null.
	 */
	public PPFriendsInfoModel getFriend(int friendshipId) {
		for (PPFriendsInfoModel friend : friends) {
			if (!friend.isSeparator() && friend.getFriendshipID() == friendshipId) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * The friend with exactly this email address (case counts), or null.
	 */
	public PPFriendsInfoModel findFriendByEmail(String email) {
		if (email == null) {
			return null;
		}
		for (PPFriendsInfoModel friend : friends) {
			if (!friend.isSeparator() && email.equals(friend.getEmail())) {
				return friend;
			}
		}
		return null;
	}

	public boolean hasBlockedFriends() {
		return !blockedFriends.isEmpty();
	}

	public List<PPFriendsInfoModel> getBlockedFriends() {
		return blockedFriends;
	}

	/**
	 * The user found by the last getUserByEmail.
	 */
	public PPFriendsInfoModel getSearchedUser() {
		return searchedUser;
	}

	/**
	 * Makes this friendship the one the friend screens show.
	 */
	public void selectFriend(int friendshipId) {
		selectedFriendshipId = friendshipId;
	}

	/**
	 * The selected friend as in the current friends list; null when none is selected or it is no
	 * longer listed.
	 */
	public PPFriendsInfoModel getFriendInfo() {
		return getFriend(selectedFriendshipId);
	}

	/**
	 * The devices picked for sharing with the selected friend; never null.
	 */
	public List<PPDeviceInfoModel> getSelectedDevices() {
		return selectedDevices;
	}

	/**
	 * A device already picked (same id) is not added twice.
	 */
	public void addSelectedDevice(PPDeviceInfoModel device) {
		for (PPDeviceInfoModel selected : selectedDevices) {
			if (selected == device || (selected.sDeviceId != null && selected.sDeviceId.equals(device.sDeviceId))) {
				return;
			}
		}
		selectedDevices.add(device);
	}

	public void removeSelectedDevice(PPDeviceInfoModel device) {
		for (int i = selectedDevices.size() - 1; i >= 0; i--) {
			PPDeviceInfoModel selected = selectedDevices.get(i);
			if (selected == device || (selected.sDeviceId != null && selected.sDeviceId.equals(device.sDeviceId))) {
				selectedDevices.remove(i);
			}
		}
	}

	public void clearSelectedDevices() {
		selectedDevices.clear();
	}
}
