/*
 * Robolectric tests for the friends page, the user's own QR code, connect links, the first visit
 * and the ways of adding friends. Each test seeds accounts, friendships and shares through helper
 * calls, signs in, drives the screens, then checks both the page text and the cloud's friend and
 * invite records. decode reads the QR code a view shows, and addMenu opens the add-friends menu
 * from the page.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovik.presencepro.AppRun;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PhoneContacts;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends list, the user's own code, connect links, the first visit, and adding friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest extends FriendScreens {

	/** The text of the QR code that the image shows. */
	private static String decode(ImageView image) throws Exception {
		// The image must hold a BitmapDrawable; its pixels are copied row by row with a stride
		// equal to the width.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// QRCodeReader throws if no code can be found in the binarized image, so an empty or
		// unreadable image fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	/** Opens the add-friends menu from the friends page, which the menu covers. */
	private Activity addMenu(Activity main) throws Exception {
		main.findViewById(R.id.btn_add_friends).performClick();
		// The menu covers the friends page, so the page is marked as left before the menu is
		// followed.
		app.leave(main);
		return app.follow(PPFriendsAddActivity.class);
	}

	@Test
	public void theFriendsPageListsFriendsByWhatTheyShareAndShowsTheUsersOwnCode() throws Exception {
		account("ann@example.com", "Ann", "Lee");
		String bob = account("bob@example.com", "Bob", "Stone");
		account("cat@example.com", "Cat", "Gray");
		app.call("POST", "/devices?deviceId=leak-1&deviceType=10017&desc=Porch", bob);
		// One friend shares a device for two modes, another friend shares nothing, and the third
		// account has no friendship, so only the first two appear.
		share(bob, befriend(bob, "ann@example.com"), "leak-1", "HOME,AWAY");
		befriend(app.registerSigned("dee@example.com", PASSWORD), "ann@example.com");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		friendsPage(main);
		app.waitFor(() -> app.text().contains("Bob Stone"));
		// The rows can show from the dashboard's friends before the page's own answer sets the rest.
		app.waitForAnswers();
		// The page text joins every shown string with " | " in screen order: the sharing section,
		// then the not-sharing section.
		assertEquals("Add friends | is sharing with you | Bob Stone | Porch | Not sharing these devices | Bob Stone"
				+ " | dee@example.com | Friends", app.text());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The code holds a connect link whose address has its at sign percent-encoded as %40.
		assertEquals("presence://?connect=ann%40example.com", decode(main.findViewById(R.id.iv_qr_code)));
	}

	@Test
	public void aConnectLinkOpensTheAppAndAddsTheFriendItNames() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		account("bob@example.com", "Bob", "Stone");
		// The session is marked as signed in directly, so the link opens the app without going
		// through a sign-in.
		PPApp.session.setUserName("ann@example.com");
		PPApp.session.setPassword(PASSWORD);
		PPApp.session.setLoggedIn(true);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("presence://?connect=bob%40example.com"));
		link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity finds the app's activity registered for these links, and the explicit
		// component makes open start exactly that activity.
		link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
				.activityInfo.getComponentName());
		app.open(link);
		app.follow(PresenceActivity.class);
		app.follow(PPFriendInfoActivity.class);
		assertTrue(app.text().contains("Bob Stone | bob@example.com"));
		assertNotNull(friendOf(ann, "bob@example.com"));
	}

	@Test
	public void scanningAFriendsCodeAddsThemAndOpensTheirInfo() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		account("bob@example.com", "Bob", "Stone");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		friendsPage(main);
		// The page's first friends answer consumes a pending scan, so it must come before the scan.
		app.waitForAnswers();
		Activity menu = addMenu(main);
		menu.findViewById(R.id.rl_scan).performClick();
		Activity scan = app.follow(PPCameraScanActivity.class);
		// Opening the scanner closes the add menu.
		assertTrue(menu.isFinishing());
		app.scan(scan, "presence://?connect=bob%40example.com");
		assertTrue(scan.isFinishing());

		// Returning to the main page is what consumes the scan and opens the friend's info.
		app.back(main);
		app.follow(PPFriendInfoActivity.class);
		assertTrue(app.text().contains("Bob Stone | bob@example.com"));
		assertNotNull(friendOf(ann, "bob@example.com"));
	}

	@Test
	public void aScannedCodeThatIsNoFriendLinkIsRefused() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		friendsPage(main);
		addMenu(main).findViewById(R.id.rl_scan).performClick();
		Activity scan = app.follow(PPCameraScanActivity.class);
		// A code that is not a connect link is refused with a toast, and no friend is added.
		app.scan(scan, "orgDomainName=acme.example");
		app.back(main);
		assertEquals(main.getString(R.string.bad_qr_scan_friends), ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.call("GET", "/friends", ann).getJSONArray("friends").size());
	}

	@Test
	public void theFirstVisitToFriendsAsksForTheNameAndSavesIt() throws Exception {
		String cy = app.registerSigned("cy@example.com", PASSWORD);
		Activity main = app.startStored("cy@example.com", PASSWORD);
		app.waitFor(() -> app.text().contains("Home Mode"));
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
		Activity first = app.follow(PPFriendsFirstTimeActivity.class);
		// Pressing next with empty name fields shows the bad-entry message and stays on the
		// screen.
		first.findViewById(R.id.btn_next).performClick();
		assertTrue(app.text().contains(first.getString(R.string.friends_first_time_bad_entry)));

		((TextView) first.findViewById(R.id.et_first_name)).setText("Cy");
		((TextView) first.findViewById(R.id.et_last_name)).setText("Moss");
		first.findViewById(R.id.btn_next).performClick();
		app.waitFor(first::isFinishing);
		// The first-time screen's result goes back to the main page, which then shows the friends
		// fragment.
		app.returnResult(main, first);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof FriendsFragment);
		assertEquals("Cy", app.call("GET", "/user", cy).getJSONObject("user").getString("firstName"));
		assertEquals("Moss", app.call("GET", "/user", cy).getJSONObject("user").getString("lastName"));
	}

	@Test
	public void contactsWithAnEmailAreAddedOrInvitedAndOnesWithOnlyAPhoneGetAnSmsInvite() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		befriend(account("bob@example.com", "Bob", "Stone"), "ann@example.com");
		account("dee@example.com", "Dee", "Park");
		// Each contact is added with a name, an optional email and an optional phone; one contact
		// has a phone only.
		PhoneContacts book = PhoneContacts.install();
		book.add("Bob Stone", "bob@example.com", null);
		book.add("Dee Park", "dee@example.com", null);
		book.add("Zed Roe", "zed@example.com", null);
		book.add("Eve Fox", null, "5550101");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		friendsPage(main);
		app.waitFor(() -> app.text().contains("Bob Stone"));
		Activity menu = addMenu(main);
		assertFalse(AppRun.visible(menu.findViewById(R.id.tv_loading_contacts)));
		menu.findViewById(R.id.rl_contacts).performClick();
		// Tapping contacts shows the loading text at once; the contacts screen opens after 500 ms
		// of clock.
		assertTrue(AppRun.visible(menu.findViewById(R.id.tv_loading_contacts)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Activity contacts = app.follow(PPFriendsAddContactsActivity.class);
		app.waitFor(() -> app.text().contains("Eve Fox"));
		// A contact who is already a friend is left out of the list.
		assertFalse(app.text().contains("Bob Stone"));
		ListView list = contacts.findViewById(R.id.lv_contacts);
		for (String name : new String[] {"Dee Park", "Zed Roe", "Eve Fox"}) {
			row(list, name).findViewById(R.id.cb_invite).performClick();
		}
		contacts.findViewById(R.id.btn_done2).performClick();
		app.waitFor(contacts::isFinishing);

		// The contact with only a phone gets an SMS intent whose body is the invite prefix
		// followed by the user's address.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550101", sms.getDataString());
		assertEquals(contacts.getString(R.string.friends_SMS_body_prefix) + "ann@example.com", sms.getStringExtra("sms_body"));
		// A contact with an account is added as a friend, and one without an account is stored as
		// an invite.
		assertNotNull(friendOf(ann, "dee@example.com"));
		assertEquals("[\"zed@example.com\"]", app.cloud.account("ann@example.com").getJSONArray("invites").toJSONString());
	}

	@Test
	public void searchTellsAFriendOrTheUserFromANewAddressAndAddsTheNewOnes() throws Exception {
		String ann = account("ann@example.com", "Ann", "Lee");
		befriend(account("bob@example.com", "Bob", "Stone"), "ann@example.com");
		account("dee@example.com", "Dee", "Park");
		Activity main = app.startStored("ann@example.com", PASSWORD);
		friendsPage(main);
		app.waitFor(() -> app.text().contains("Bob Stone"));
		addMenu(main).findViewById(R.id.rl_search).performClick();
		Activity search = app.follow(PPFriendsAddSearchActivity.class);
		EditText field = search.findViewById(R.id.et_search);
		View prospect = search.findViewById(R.id.rl_prospect);

		field.setText("bob@example.com");
		// Typing an existing friend's address or the user's own address shows a toast and keeps
		// the prospect row hidden.
		assertEquals(search.getString(R.string.friends_search_user_already_added), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, prospect.getVisibility());
		field.setText("ann@example.com");
		assertEquals(search.getString(R.string.friends_search_user_yourself), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, prospect.getVisibility());

		assertFalse(AppRun.visible(search.findViewById(R.id.tv_invite_header)));
		for (String address : new String[] {"zed@example.com", "dee@example.com"}) {
			field.setText(address);
			// The lookup's answer (295) shows the status line for a verified account only.
			app.waitForAnswers();
			assertEquals(View.VISIBLE, prospect.getVisibility());
			// For both new addresses the prospect row shows without the verified-account line, and
			// each is then checked.
			assertTrue(app.text(), app.text().contains("Add this person | " + address + " | ")
					&& !app.text().contains("Verified account"));
			search.findViewById(R.id.cb_prospect).performClick();
		}
		assertTrue(app.text(), app.text().contains("People to add"));
		// Once checked, an address counts as already added when typed again.
		field.setText("dee@example.com");
		assertEquals(search.getString(R.string.friends_search_user_already_added), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, prospect.getVisibility());

		search.findViewById(R.id.btn_done).performClick();
		app.waitFor(search::isFinishing);
		// Done adds the address that has an account as a friend and records the other one as an
		// invite.
		assertNotNull(friendOf(ann, "dee@example.com"));
		assertNull(friendOf(ann, "zed@example.com"));
		assertEquals("[\"zed@example.com\"]", app.cloud.account("ann@example.com").getJSONArray("invites").toJSONString());
	}
}
