package com.ixrovik.presencepro.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovik.protectedpro.R;

/**
 * Same as the standard fragment: a Context constructor exists, so the ValidFragment lint
 * check is suppressed.
 */
@SuppressLint("ValidFragment")
public class IapVideoFragment extends Fragment {

	// Member Variables
	private Context context = null;

	public IapVideoFragment() {
	}

	public IapVideoFragment(Context ctx) {
		context = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.iap_video_fragment, container, false);
	}
}
