package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.List;

/**
 * Reads the friends reply into the list passed as params[0]: one PPFriendsInfoModel per entry of
 * "friends", with the user's devices shared with that friend ("ownDevices") and the friend's
 * devices shared with the user ("friendDevices").
 */
public class PPFriendsJsonParser implements JsonParser {

	@Override
	@SuppressWarnings("unchecked")
	public boolean parse(JSONObject json, Object[] params) {
		try {
			List<PPFriendsInfoModel> friends = (List<PPFriendsInfoModel>) params[0];
			friends.clear();

			JSONArray items = json.getJSONArray("friends");
			if (items == null) {
				return true;
			}

			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				PPFriendsInfoModel friend = new PPFriendsInfoModel();

				friend.setFriendshipID(item.getIntValue("friendshipId"));
				friend.setUserID(item.getIntValue("userId"));
				friend.setFirstName(item.getString("firstName"));
				friend.setLastName(item.getString("lastName"));
				friend.setEmail(item.getString("email"));
				friend.setBlocked(item.getBooleanValue("blocked"));

				readDevices(item.getJSONArray("ownDevices"), friend.m_OwnDevices);
				readDevices(item.getJSONArray("friendDevices"), friend.m_FriendDevices);

				friends.add(friend);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * An absent array leaves the list empty.
	 */
	private void readDevices(JSONArray items, List<PPSharedDeviceModel> devices) {
		if (items == null) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			PPSharedDeviceModel device = new PPSharedDeviceModel();

			device.setDeviceID(item.getString("id"));
			device.setDescription(item.getString("desc"));
			device.setType(item.getIntValue("type"));
			device.setEvents(item.getString("events"));
			device.setMute(item.getBooleanValue("mute"));

			devices.add(device);
		}
	}
}
