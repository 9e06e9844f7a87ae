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
 * Third page of the purchase pager: the details page. Like its sibling pages it has only a Context
 * constructor, so the lint check is suppressed.
 */
@SuppressLint("ValidFragment")
public class IapDetailsFragment extends Fragment {

	public IapDetailsFragment(Context ctx) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.iap_details_fragment, container, false);
	}
}
