package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;

/**
 * The location's mode (scene) under the names PPModesActivity uses; it hands on to
 * UserSessionManager, which sends the mode change (127), so the handler is registered there.
 */
public class PPSceneManager {

	private static PPSceneManager instance = null;

	public static PPSceneManager getInstance() {
		synchronized (PPSceneManager.class) {
			if (instance == null) {
				instance = new PPSceneManager();
			}
		}
		return instance;
	}

	private PPSceneManager() {
	}

	public void registerHandler(Handler handler, String name) {
		UserSessionManager.getInstance().registerHandler(handler, name);
	}

	public void unregisterHandler(String name) {
		UserSessionManager.getInstance().unregisterHandler(name);
	}

	/**
	 * @param scene HOME, AWAY, STAY, VACATION or SLEEP
	 */
	public void changeScene(String tag, String scene) {
		UserSessionManager.getInstance().changeSceneMode(tag, scene);
	}

	public String getCurrentScene() {
		return UserSessionManager.getInstance().getCurrentMode();
	}

	public PPSceneChangeResultModel getSceneChangeResult() {
		return UserSessionManager.getInstance().getSceneChangeResult();
	}
}
