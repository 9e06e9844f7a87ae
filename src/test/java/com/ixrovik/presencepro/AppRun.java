package com.ixrovik.presencepro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.protectedpro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cloud.StandInCloud;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way a user does: from the manifest's launcher, against the stand-in cloud,
 * following the screens it opens, and reading what they show.
 */
public final class AppRun {

	/**
	 * The fixed addresses that the code names (the notice file, the cloud-settings list) and the
	 * host name that the cloud lists its servers under are pointed at this machine: an https URL to
	 * a host set as the system property "host.NAME" goes to that base URL; to any other host it
	 * fails as with no network.
	 */
	static {
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					String base = System.getProperty("host." + url.getHost());
					if (base == null) {
						throw new UnknownHostException(url.getHost());
					}
					return new URL(base + url.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set once per JVM
		}
	}

	public final StandInCloud cloud;
	public Activity screen;
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Starts a stand-in cloud on a free port and points the app's server setting at it. */
	public AppRun() throws Exception {
		this(StandInCloud.start(0), null);
	}

	/** Points the app at a cloud that runs elsewhere. */
	public AppRun(String serverUrl) {
		this(null, serverUrl);
	}

	private AppRun(StandInCloud cloud, String serverUrl) {
		this.cloud = cloud;
		String url = cloud != null ? cloud.url() : serverUrl;
		PPApp.session.setSavedServerUrl(url);
		String root = url.substring(0, url.indexOf('/', "http://".length()));
		System.setProperty("host.www.company.example", root);
		System.setProperty("host.config.vendor.example", root);
		System.setProperty("host." + StandInCloud.HOST, url);
	}

	private static final String[] SINGLETONS = {
		"com.ixrovik.virtuoso.managers.PPSubscriptionManager", "com.ixrovik.virtuoso.managers.PPSceneManager",
		"com.ixrovik.virtuoso.manager.UserManager", "com.ixrovik.virtuoso.manager.DeviceManager",
		"com.ixrovik.virtuoso.manager.LocationRequestManager", "com.ixrovik.virtuoso.manager.ContactManager",
		"com.ixrovik.virtuoso.manager.RegistrationManager", "com.ixrovik.virtuoso.manager.RuleManager",
		"com.ixrovik.virtuoso.manager.DeviceFileManager", "com.ixrovik.virtuoso.manager.PropertyManager",
		"com.ixrovik.virtuoso.manager.SettingsManager", "com.ixrovik.virtuoso.manager.ConnectionManager",
		"com.ixrovik.virtuoso.manager.CountryManager", "com.ixrovik.virtuoso.manager.CallCenterManager",
		"com.ixrovik.virtuoso.manager.CloudSettingsManager", "com.ixrovik.virtuoso.manager.UserPropertyManager",
		"com.ixrovik.virtuoso.manager.AdminManager", "com.ixrovik.virtuoso.manager.SessionManager",
		"com.ixrovik.virtuoso.manager.UserSessionManager", "com.ixrovik.virtuoso.manager.FriendManager",
		"com.ixrovik.presencepro.util.ActivityStack", "com.ixrovik.virtuoso.AppSession",
	};

	/** The screens' own statics that hold one run's state, set back to how a new process starts. */
	private static final String[] SCREEN_STATE = {
		"com.ixrovik.presencepro.devices.DevicesFragment.scannedCode", "com.ixrovik.presencepro.devices.FriendsFragment.pendingScan",
		"com.ixrovik.presencepro.views.PPNewUserJoinOrganizationActivity.scanResult",
		"com.ixrovik.presencepro.views.PPIntroActivity.loginKeyReceived",
		"com.ixrovik.presencepro.views.PPDynamicUrlSettingActivity.responseHandled",
		"com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity.alertDialog",
		"com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity.foundMode",
		"com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity.webView",
		"com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity.currentTitle",
		"com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity.deviceDescription",
		"com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity.reloadPending",
		"com.ixrovik.presencepro.PresenceActivity.activityContext", "com.ixrovik.presencepro.PresenceActivity.currentFragment",
		"com.ixrovik.presencepro.PresenceActivity.currentPosition", "com.ixrovik.presencepro.PresenceActivity.savedTitle",
		"com.ixrovik.presencepro.PresenceActivity.lastBackPressTime", "com.ixrovik.presencepro.PresenceActivity.lastResultData",
		"com.ixrovik.presencepro.device.DeviceServiceImpl.active", "com.ixrovik.presencepro.PPApp.serverReady",
		"com.ixrovik.presencepro.PPApp.networkReady", "com.ixrovik.virtuoso.parser.PPDeviceInfoJsonParser.hdPlugFound",
		"com.ixrovik.virtuoso.NetworkUtils.notificationStore",
		"com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity.notificationStore",
		"com.ixrovik.virtuoso.manager.DeviceManager.currentDevice",
	};

	/**
	 * Ends the run as the end of the app's process would: stops the cloud and drops the app's
	 * singletons (Robolectric gives each test a new Application but keeps the classes' statics).
	 */
	public void close() throws Exception {
		if (cloud != null) {
			cloud.stop();
		}
		LoadingIndicator.dismiss();
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName(name);
			for (String release : new String[] {"release", "release2"}) {
				try {
					type.getMethod(release).invoke(null);
				} catch (NoSuchMethodException | InvocationTargetException e) {
					// nothing to release, or released already
				}
			}
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		for (String name : SCREEN_STATE) {
			int dot = name.lastIndexOf('.');
			Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			Class<?> type = field.getType();
			Object cleared = null;
			if (type == boolean.class) {
				cleared = Boolean.FALSE;
			} else if (type == int.class) {
				cleared = 0;
			} else if (type == long.class) {
				cleared = 0L;
			}
			field.set(null, cleared);
		}
	}

	/** A call of the test's own to the cloud (path under /cloud/json, query), as a new user's client would make. */
	public JSONObject call(String method, String pathAndQuery, String key) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(
				PPApp.session.getSavedServerUrl() + "/cloud/json" + pathAndQuery).openConnection();
		http.setRequestMethod(method);
		if (key != null) {
			http.setRequestProperty("API_KEY", key);
		}
		try (InputStream in = http.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/**
	 * Loads the address as a screen's web view would, posting the form's fields (name=value&...)
	 * when given: the address it ends at after the server's redirects, and the page's text.
	 */
	public static String[] browse(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			http.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = http.getInputStream()) {
			return new String[] {http.getURL().toString(), new String(in.readAllBytes(), "UTF-8")};
		}
	}

	/** Registers an account in the cloud; returns its key. */
	public String register(String email, String password) throws Exception {
		String token = call("GET", "/operationToken?tokenType=1", null).getString("token");
		return call("POST", "/user?username=" + email + "&password=" + password + "&operationToken=" + token, null)
				.getString("key");
	}

	/** Registers an account that has signed the terms of use. */
	public String registerSigned(String email, String password) throws Exception {
		String key = register(email, password);
		call("PUT", "/tosSignature?signatureId=1", key);
		return key;
	}

	/**
	 * Starts the app as a returning user: an account that signed the terms, stored on the phone
	 * as a sign-in leaves it, launched from the start to the main screen.
	 */
	public Activity startSignedIn(String email, String password) throws Exception {
		registerSigned(email, password);
		return startStored(email, password);
	}

	/** Starts the app as a returning user whose account the cloud already holds (see startSignedIn). */
	public Activity startStored(String email, String password) throws Exception {
		PPApp.session.setUserName(email);
		PPApp.session.setPassword(password);
		PPApp.session.setLoggedIn(true);
		launch();
		return follow(PresenceActivity.class);
	}

	/** Opens the activity that the manifest's launcher names. */
	public Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(intent);
	}

	/** Opens the activity that the intent names, as the system would. */
	public Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		screen = controller.get();
		return screen;
	}

	/** The screen goes behind one that it starts and that covers it: it pauses and stops. */
	public void leave(Activity covered) {
		controllers.get(covered).pause().stop();
	}

	/** Comes back to a screen that was left, as when the ones covering it finish: it starts again. */
	public Activity back(Activity covered) {
		controllers.get(covered).restart().resume();
		screen = covered;
		return covered;
	}

	/** Runs the main looper, letting the cloud's replies arrive, until the condition holds. */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + screen.getClass().getSimpleName() + ": " + text());
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the cloud has answered what the app asked and the app has taken the answers in. */
	public void waitForAnswers() throws InterruptedException {
		waitFor(() -> cloud.quiet(300));
		settle();
	}

	/** Lets replies that are on their way arrive (the main looper runs for a moment). */
	public void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The address that the web view has loaded, once it has one (some pages load only after an answer). */
	public String loadedUrl(WebView web) throws InterruptedException {
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Waits for the screen to start the given activity, then opens it. The clock runs while it
	 * waits, as a screen may open the next one after a delay (the intro keeps its splash 3 s).
	 */
	public Activity follow(Class<? extends Activity> next) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (intent != null && !next.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = intent;
			if (intent == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			return intent != null;
		});
		return open(started[0]);
	}

	/**
	 * Acts as the phone's camera for the scan screen: the preview surface comes up, the camera
	 * permission is granted, and a preview frame shows a QR code holding the text.
	 */
	public void scan(Activity scanScreen, String text) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SurfaceView preview = scanScreen.findViewById(R.id.sv_camera_preview);
		((SurfaceHolder.Callback) scanScreen).surfaceCreated(preview.getHolder());
		Field field = scanScreen.getClass().getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanScreen);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					frame[y * size.width + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Opens the main screen's page at the drawer position and returns it once it shows. */
	public Fragment page(Activity main, int position, Class<? extends Fragment> type) throws InterruptedException {
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, position, position);
		waitFor(() -> type.isInstance(main.getFragmentManager().findFragmentById(R.id.frame_container)));
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Taps the button of the open alert and lets its work run. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when the view and every view around it are visible. */
	public static boolean visible(View view) {
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** Hands the result that the called screen finished with back to the screen that asked for it. */
	public void returnResult(Activity caller, Activity called) {
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		screen = caller;
	}

	/** The texts that the screen and its open dialog show, in order. */
	public String text() {
		List<String> texts = new ArrayList<String>();
		collect(screen.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return String.join(" | ", texts);
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
