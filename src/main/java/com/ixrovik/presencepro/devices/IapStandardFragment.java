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
 * Android re-creates fragments through a no-argument constructor. This one also has a Context
 * constructor, so the lint check is suppressed.
 */
@SuppressLint("ValidFragment")
public class IapStandardFragment extends Fragment {

	// Member Variables
	private Context context = null;

	public IapStandardFragment() {
	}

	public IapStandardFragment(Context ctx) {
		context = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.iap_standard_fragment, container, false);
	}
}
