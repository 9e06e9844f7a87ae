/*
 * Tests the paid services flow: from settings the plans screen loads prices and the account's
 * subscription from the cloud, asks before buying, opens the cloud's payment page in a web view,
 * reloads when that page is left, and cancels a subscription paid on that page. Subscriptions are
 * made directly in the cloud with Services.subscribe, and what the cloud holds as paid is read
 * back with paid(). settings() and plans() both wait for the cloud's answers, so a screen's text
 * is complete when a test reads it.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrovik.presencepro.AppJobs;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.protectedpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cloud.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixrovik.presencepro.AppRun.answer;
import static com.ixrovik.presencepro.AppRun.visible;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaidServicesJobsTest extends AppJobs {

	/** How a subscription bought on the cloud's payment page is paid (1 is an iOS purchase). */
	private static final int PAID_ON_THE_PAYMENT_PAGE = 2;


	/** Opens settings from the drawer of the main screen and waits for the cloud's answer on the paid services. */
	private Fragment settings(Activity main) throws Exception {
		// Item 4 of the drawer is settings; waiting for answers lets its request about paid
		// services finish.
		Fragment settings = app.page(main, 4, SettingsFragment.class);
		app.waitForAnswers();
		return settings;
	}

	/**
	 * Opens the plans from the Get Pro row of settings and waits until they are loaded. The
	 * settings screen keeps that row hidden (README); it is clicked as the code wires it.
	 */
	private Activity plans(Fragment settings) throws Exception {
		settings.getView().findViewById(R.id.layout_get_pro_status).performClick();
		// The plans screen asks the cloud for prices and membership after it opens, hence the
		// second wait.
		Activity plans = app.follow(PPProSecurityIAPActivity.class);
		app.waitForAnswers();
		return plans;
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The service names the cloud holds as paid for the account. */
	private String paid(String email) {
		// The list is compared as compact JSON, so an account with nothing paid reads "[]".
		return app.cloud.account(email).getJSONArray("services").toJSONString();
	}

	@Test
	public void anUnpaidUserSeesTheBuyChoicesWithTheCloudsPrices() throws Exception {
		Activity plans = plans(settings(app.startSignedIn("sam@example.com", "pw-sam-1")));
		assertEquals("Free User", plans.getIntent().getStringExtra("userType"));
		// The three prices come from the cloud and are read in weekly, monthly, yearly order.
		assertEquals("$0.99 $4.99 $49.99", shown(plans, R.id.tv_weekly) + " " + shown(plans, R.id.tv_monthly) + " " + shown(plans, R.id.tv_yearly));
		assertTrue(visible(plans.findViewById(R.id.ll_monthly)));
		assertFalse(app.text(), app.text().contains("Member since"));
		assertFalse(visible(plans.findViewById(R.id.btn_cancel_subscription)));

		// Picking Pro Security swaps the video plans for the security one.
		plans.findViewById(R.id.fl_pro_security).performClick();
		assertTrue(visible(plans.findViewById(R.id.ll_security)));
		assertFalse(visible(plans.findViewById(R.id.ll_monthly)));
		plans.findViewById(R.id.ll_security).performClick();
		assertTrue(app.text(), app.text().contains("Pro Security Monthly Pass for $9.99?"));
	}

	@Test
	public void aPaidUserSeesTheMembershipAndBackTellsWhichService() throws Exception {
		Activity main = app.startSignedIn("pat@example.com", "pw-pat-1");
		// The subscription is made after sign-in; settings and plans read the cloud when opened,
		// so they still see it.
		Services.subscribe(app.cloud, "pat@example.com", "Pro Security");
		Activity plans = plans(settings(main));
		assertTrue(app.text(), app.text().contains("Member since"));
		assertFalse(visible(plans.findViewById(R.id.ll_monthly)));
		assertFalse(visible(plans.findViewById(R.id.ll_security)));
		// Bought on iOS: cancelled there, not here.
		assertFalse(visible(plans.findViewById(R.id.btn_cancel_subscription)));
		assertTrue(visible(plans.findViewById(R.id.tv_notice_iosuser)));
		assertTrue(visible(plans.findViewById(R.id.btn_how_to_cancel)));

		plans.findViewById(R.id.fl_pro_video).performClick();
		assertTrue(app.text(), app.text().contains("Member since"));
		plans.findViewById(R.id.btn_back).performClick();
		// Back sets result code 3120 for this paid user; the test pins that value.
		assertEquals(3120, shadowOf(plans).getResultCode());
	}

	@Test
	public void theBuyChoiceOpensTheCloudsPaymentPageAndBackReloadsThePlans() throws Exception {
		Activity plans = plans(settings(app.startSignedIn("ann@example.com", "pw-ann-1")));
		plans.findViewById(R.id.ll_monthly).performClick();
		assertTrue(app.text(), app.text().contains("Buy Pro Video Monthly Pass for $4.99?"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity purchase = app.follow(PPIAPWebViewActivity.class);
		String page = shadowOf((WebView) purchase.findViewById(R.id.webview)).getLastLoadedUrl();
		// The page is the cloud's payment page for plan "plan-1-3" and carries the user's key,
		// which is how it can name the signed-in account in its text.
		assertEquals(PPApp.getServerUrl() + "/auth/paypalpurchase/1?FABRUX_API_KEY=" + PPApp.session.getUserKey()
				+ "&paypalPlanId=plan-1-3&sandbox=false", page);

		// What the web view shows: the cloud's page for that plan and price, which takes no payment.
		HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
		// The URL is fetched directly to see the page the web view would show.
		assertEquals(200, http.getResponseCode());
		String text;
		try (InputStream in = http.getInputStream()) {
			text = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(text, text.contains("Pro Video") && text.contains("Monthly pass: $4.99") && text.contains("ann@example.com"));
		// Loading the page pays for nothing, so the cloud still holds no paid service.
		assertEquals("[]", paid("ann@example.com"));

		purchase.findViewById(R.id.btn_back).performClick();
		app.returnResult(plans, purchase);
		// Returning from the payment page shows the loading indicator while the plans are fetched
		// again, and they come back unchanged.
		assertTrue(LoadingIndicator.isShowing());
		app.waitForAnswers();
		assertTrue(visible(plans.findViewById(R.id.ll_monthly)));
		assertFalse(app.text(), app.text().contains("Member since"));

		// Paid on the payment service this time: back on the plans, the cloud's answer shows it.
		plans.findViewById(R.id.ll_yearly).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		purchase = app.follow(PPIAPWebViewActivity.class);
		// The payment is made while the payment page is open, so the reload after back is the
		// first to see it; with this payment kind the cancel button shows, unlike the iOS case
		// above.
		Services.subscribe(app.cloud, "ann@example.com", "Pro Video", PAID_ON_THE_PAYMENT_PAGE);
		purchase.findViewById(R.id.btn_back).performClick();
		app.returnResult(plans, purchase);
		app.waitFor(() -> app.text().contains("Member since"));
		assertTrue(visible(plans.findViewById(R.id.btn_cancel_subscription)));
	}

	@Test
	public void cancelReachesTheCloudAndSettingsShowTheFreeStateAgain() throws Exception {
		Activity main = app.startSignedIn("kim@example.com", "pw-kim-1");
		Services.subscribe(app.cloud, "kim@example.com", "Pro Video", PAID_ON_THE_PAYMENT_PAGE);
		Fragment settings = settings(main);
		// Settings spells "Free user" with a small u, unlike the "Free User" extra passed to the
		// plans screen.
		assertFalse(app.text(), app.text().contains("Free user"));
		app.leave(main);
		Activity plans = plans(settings);
		plans.findViewById(R.id.btn_cancel_subscription).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		app.waitFor(plans::isFinishing);
		// A successful cancel finishes the plans screen with result 3202 and the success toast,
		// and the cloud drops the service.
		assertEquals(3202, shadowOf(plans).getResultCode());
		assertEquals(plans.getString(R.string.cancel_subscription_success), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", paid("kim@example.com"));

		app.back(main);
		// Settings reads the cloud again on return, so the text turns to "Free user" and the next
		// plans screen opens as a free user.
		app.waitFor(() -> app.text().contains("Free user"));
		plans = plans(settings);
		assertEquals("Free User", plans.getIntent().getStringExtra("userType"));
		assertTrue(visible(plans.findViewById(R.id.ll_monthly)));
	}
}
