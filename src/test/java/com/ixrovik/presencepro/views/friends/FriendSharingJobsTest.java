/*
 * Drives the friend screens end to end against the cloud. Each test first sets up accounts, a
 * friendship, devices and shares through direct cloud calls from FriendScreens, then signs Ann in
 * and works the screens, and last checks both what is shown and what the cloud lists to each side.
 * The private open helper is the shared way in: it goes from the dashboard to the friends page,
 * taps the friend's row and follows to the screen that tap starts. Expected texts are written as
 * AppRun joins them with " | ", and text() strips icon glyphs, which leaves empty segments such as
 * "|  |".
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cloud.Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing with a friend, what a friend shares with the user, blocking, and where sharing shows. */
@RunWith(RobolectricTestRunner.class)
public class FriendSharingJobsTest extends FriendScreens {

	/** Opens the friend's screen from the friends page, which it covers. */
	private Activity open(Activity main, String name, Class<? extends Activity> screen) throws Exception {
		// friendsPage already waits for the dashboard, so the row search below only starts once
		// the friends page exists.
		friendsPage(main);
		// The list fills from the cloud after the page opens, and row() throws at once if the name
		// is not shown, so the wait comes first.
		app.waitFor(() -> app.text().contains(name));
		row(main.findViewById(R.id.lv_friends), name).performClick();
		// Every screen change in these tests calls leave on the covered screen before follow picks
		// up the screen the click started.
		app.leave(main);
		return app.follow(screen);
	}

	@Test
	public void aDeviceSharedInTwoModesReachesTheFriendAndShowsUnderSharing() throws Exception {
		// Bob adds Ann by her address, so the friendship exists for both and Ann, who signs in,
		// finds Bob in her list.
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		befriend(bob, "ann@example.com");
		// Both devices belong to Ann, so her friend screen lists them as hers, at first under the
		// not-sharing heading.
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", ann);
		app.call("POST", "/devices?deviceId=temp-1&deviceType=10033&desc=Attic", ann);
		Activity info = open(app.startStored("ann@example.com", PASSWORD), "Bob Stone", PPFriendInfoActivity.class);
		// text() drops each device's glyph but keeps its segment, which is why "|  |" stands
		// before each name.
		app.waitFor(() -> text().contains("Your devices | Not sharing these devices |  | Porch |  | Attic"));
		info.findViewById(R.id.btn_edit).performClick();
		// Next with nothing ticked must ask for a device instead of moving on; confirm only closes
		// that question.
		info.findViewById(R.id.btn_next).performClick();
		assertTrue(app.text().contains(info.getString(R.string.friends_select_device)));
		confirm();

		ListView devices = info.findViewById(R.id.lv_share_devices_info);
		// The share boxes only show once edit mode has drawn the rows, so the test waits on
		// Porch's box before ticking it.
		app.waitFor(() -> row(devices, "Porch").findViewById(R.id.cb_share).isShown());
		row(devices, "Porch").findViewById(R.id.cb_share).performClick();
		info.findViewById(R.id.btn_next).performClick();
		app.leave(info);
		Activity sharing = app.follow(PPFriendInfoSharingActivity.class);
		// Only Porch was ticked, so only Porch is named; all five modes are offered.
		assertTrue(app.text(), app.text().contains("You are sharing Porch with Bob Stone.") && app.text().contains("Home | Away | Sleep | Vacation | Stay"));
		sharing.findViewById(R.id.ll_row_home).performClick();
		// Each row tap toggles its mode, so Home then Away leaves exactly those two ticked.
		sharing.findViewById(R.id.ll_row_away).performClick();
		sharing.findViewById(R.id.btn_save).performClick();
		app.waitFor(sharing::isFinishing);
		// The share is checked from Bob's side: the first device Ann's friendship lists to him
		// must be Porch's id with both modes joined as "HOME,AWAY".
		JSONObject shared = friendOf(bob, "ann@example.com").getJSONArray("friendDevices").getJSONObject(0);
		assertEquals("leak-1", shared.getString("id"));
		assertEquals("HOME,AWAY", shared.getString("events"));

		app.back(info);
		// Back on the friend screen the list regroups: Porch moves under the sharing heading with
		// its modes, Attic stays under not sharing.
		app.waitFor(() -> text().contains("Sharing these devices |  | Porch | Home, Away | Not sharing these devices |  | Attic"));
	}

	@Test
	public void noModeTickedStopsSharingTheDeviceAndDeleteEndsTheFriendshipOnBothSides() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", ann);
		// Ann's Home share is made through the cloud, so the sharing screen must open with only
		// Home ticked, as the next two asserts check.
		share(ann, befriend(bob, "ann@example.com"), "leak-1", "HOME");
		Activity info = open(app.startStored("ann@example.com", PASSWORD), "Bob Stone", PPFriendInfoActivity.class);
		ListView devices = info.findViewById(R.id.lv_share_devices_info);
		app.waitFor(() -> app.text().contains("Porch | Home"));
		row(devices, "Porch").performClick();
		app.leave(info);
		Activity sharing = app.follow(PPFriendInfoSharingActivity.class);
		assertTrue(((CheckBox) sharing.findViewById(R.id.cb_home)).isChecked());
		assertFalse(((CheckBox) sharing.findViewById(R.id.cb_away)).isChecked());
		// Unticking the only mode leaves none, and saving that removes the share: Bob's list of
		// Ann's devices is empty afterwards.
		sharing.findViewById(R.id.ll_row_home).performClick();
		sharing.findViewById(R.id.btn_save).performClick();
		app.waitFor(sharing::isFinishing);
		assertEquals(0, friendOf(bob, "ann@example.com").getJSONArray("friendDevices").size());

		app.back(info);
		info.findViewById(R.id.btn_delete_friend).performClick();
		// Delete ends the friendship for both accounts, so neither side still lists the other.
		confirm();
		app.waitFor(info::isFinishing);
		assertNull(friendOf(ann, "bob@example.com"));
		assertNull(friendOf(bob, "ann@example.com"));
	}

	@Test
	public void aDeleteAnsweredNoIsNotDoneByTheNextOkay() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		befriend(bob, "ann@example.com");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", ann);
		Activity info = open(app.startStored("ann@example.com", PASSWORD), "Bob Stone", PPFriendInfoActivity.class);
		app.waitFor(() -> text().contains("Porch"));
		info.findViewById(R.id.btn_delete_friend).performClick();
		// Answering no must drop the pending delete; the okay that follows belongs to a different
		// question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Next with no device picked asks for one; its okay only closes the question.
		info.findViewById(R.id.btn_edit).performClick();
		info.findViewById(R.id.btn_next).performClick();
		assertTrue(app.text().contains(info.getString(R.string.friends_select_device)));
		confirm();
		// Cloud calls the okay could have started are let finish before checking that the screen
		// stayed open and the friendship remains.
		app.waitForAnswers();
		assertFalse(info.isFinishing());
		assertNotNull(friendOf(ann, "bob@example.com"));
	}

	@Test
	public void theDevicesAndFilesAFriendSharesShowAndAMutedDeviceIsSaved() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		// Here Bob owns Porch and shares it with Ann, the reverse of the tests above; Ann opens
		// the screen of what Bob shares with her.
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", bob);
		share(bob, befriend(bob, "ann@example.com"), "leak-1", "HOME,AWAY");
		Activity shared = open(app.startStored("ann@example.com", PASSWORD),
				"Bob Stone", PPFriendSharingWithMeActivity.class);
		View nothing = shared.findViewById(R.id.tv_nothing_shared), files = shared.findViewById(R.id.sharing_carouselView);
		// With no file on the shared device the carousel is hidden and the nothing-shared text is
		// shown in its place.
		app.waitFor(() -> files.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, nothing.getVisibility());
		assertTrue(app.text(), app.text().contains("No shared files"));
		assertTrue(app.text().contains("Bob Stone | bob@example.com"));

		// A file is put on the shared device in the cloud; leaving and coming back makes the
		// screen load again and swap the text for the carousel.
		Friends.putFile(app.cloud, "leak-1", "porch.mp4", "video/mp4");
		app.leave(shared);
		app.back(shared);
		app.waitFor(() -> files.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, nothing.getVisibility());

		// The sound toggle starts on; one click turns it off, and done saves that as a mute.
		ToggleButton sound = row(shared.findViewById(R.id.lv_share_devices_sharing), "Porch").findViewById(R.id.tb_on_off);
		assertTrue(sound.isChecked());
		sound.performClick();
		shared.findViewById(R.id.btn_done).performClick();
		app.waitFor(() -> {
			// Each check moves the main looper's clock on by 500 ms, so work the done button posts
			// with a delay can run before isFinishing is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shared.isFinishing();
		});
		// The mute is stored on Ann's side, in the entry for Bob that the cloud lists to her.
		assertTrue(friendOf(ann, "bob@example.com").getJSONArray("friendDevices").getJSONObject(0).getBooleanValue("mute"));
	}

	@Test
	public void aBlockedFriendLeavesTheListForTheBlockedOnesAndUnblockingBringsThemBack() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", ann);
		share(ann, befriend(bob, "ann@example.com"), "leak-1", "HOME");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		Activity info = open(main, "Bob Stone", PPFriendInfoActivity.class);
		// Ann blocks Bob while sharing Porch with him; besides the flag on her side, Bob must no
		// longer see any of her devices.
		info.findViewById(R.id.btn_block_friend).performClick();
		confirm();
		app.waitFor(info::isFinishing);
		assertTrue(friendOf(ann, "bob@example.com").getBooleanValue("blocked"));
		assertEquals(0, friendOf(bob, "ann@example.com").getJSONArray("friendDevices").size());

		app.back(main);
		// With Bob blocked the friends page holds only its fixed entries; the exact match proves
		// no friend row is left.
		app.waitFor(() -> app.text().equals("Add friends | Blocked friends | Friends"));
		main.findViewById(R.id.rl_blocked_friends).performClick();
		app.leave(main);
		Activity blocked = app.follow(PPFriendsBlockedActivity.class);
		app.waitFor(() -> app.text().contains("Bob Stone | bob@example.com"));
		// Tapping a blocked friend asks whether to unblock; yes closes the blocked screen and
		// clears the flag in the cloud.
		row(blocked.findViewById(R.id.lv_blocked_friends), "Bob Stone").performClick();
		confirm();
		app.waitFor(blocked::isFinishing);
		assertFalse(friendOf(ann, "bob@example.com").getBooleanValue("blocked"));

		app.back(main);
		// The exact match pins the whole page once more, now with Bob's row back.
		app.waitFor(() -> app.text().equals("Add friends | Not sharing these devices | Bob Stone | Friends"));
	}

	@Test
	public void theDashboardAndTheModesSummaryShowTheSharingWithFriends() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		// A single friendship serves both shares: Bob shares Porch in Home, Ann shares Attic in
		// Home.
		String friendship = befriend(bob, "ann@example.com");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", bob);
		app.call("POST", "/devices?deviceId=temp-1&deviceType=10033&desc=Attic", ann);
		share(bob, friendship, "leak-1", "HOME");
		share(ann, friendship, "temp-1", "HOME");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		// Each shares with the other, so the dashboard names Bob both ways and marks Home, the
		// mode Ann shares in, as sharing.
		app.waitFor(() -> app.text().contains("Sharing with Bob Stone | Bob Stone is sharing with you"));
		assertTrue(app.text().contains("Home Mode (sharing)"));

		main.findViewById(R.id.rl_remote_mode).performClick();
		app.leave(main);
		Activity modes = app.follow(PPModesActivity.class);
		// Attic is shared only in Home, so picking Away makes the modes screen show the
		// not-sharing alert, its text trimmed and followed by two spaces and Bob's name.
		modes.findViewById(R.id.rl_away).performClick();
		app.waitFor(() -> app.text().contains(modes.getString(R.string.msg_not_sharing_device_alert).trim() + "  Bob Stone"));
	}
}
