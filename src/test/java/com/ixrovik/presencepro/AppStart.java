package com.ixrovik.presencepro;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app from its manifest's launcher in Robolectric, against a stand-in cloud
 * started here (or the one at -Dserver=URL), follows the screens it opens and prints what the last
 * one shows. Run by the README's start command; not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String server = System.getProperty("server");
		AppRun run = server == null ? new AppRun() : new AppRun(server);
		run.launch();
		// Follow the screens, the clock running, until none opens another for five seconds.
		while (true) {
			long quiet = System.currentTimeMillis() + 5000;
			Intent next = null;
			while (next == null && System.currentTimeMillis() < quiet) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(20);
			}
			if (next == null) {
				break;
			}
			run.open(next);
		}
		System.out.println("Server: " + PPApp.getServerUrl());
		System.out.println("Screen: " + run.screen.getClass().getSimpleName());
		System.out.println("Shows:  " + run.text());
		if (run.cloud != null) {
			run.cloud.stop();
		}
	}
}
