package com.ixrovik.presencepro;

import org.junit.After;
import org.junit.Before;

/** A test class of the app's jobs: each test runs the app anew (see {@link AppRun}), ended after it. */
public abstract class AppJobs {

	protected AppRun app;

	@Before
	public void startRun() throws Exception {
		app = new AppRun();
	}

	@After
	public void endRun() throws Exception {
		app.close();
	}
}
