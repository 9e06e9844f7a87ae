/*
 * Shows three in-app purchase fragments in a swipeable ViewPager. onCreate builds a
 * FragmentPagerAdapter that creates a standard, video or details fragment for pages 0, 1 and 2,
 * each given this activity as its context. A page-change listener records the selected page in
 * currentPage and logs it.
 */
package com.ixrovik.presencepro.views.iap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.ixrovik.presencepro.devices.IapDetailsFragment;
import com.ixrovik.presencepro.devices.IapStandardFragment;
import com.ixrovik.presencepro.devices.IapVideoFragment;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

public class PPIAPBasePagerActivity extends FragmentActivity {

	private PagesAdapter 			pagerAdapter	= null;
	private ViewPager 				viewPager 		= null;
	private Context 				context 		= null;
	private int						currentPage     = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_iapbase_pager);
		
		// Set before the adapter is attached, because getItem passes this field to every fragment
		// it creates.
		context = this;

		// initialize pager adapter
		pagerAdapter = new PagesAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// Remember the current page
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only this listener changes currentPage, so it stays 0 until the user first moves
				// to another page.
				currentPage = position;
				Logger.debug("PPIAPBasePagerActivity", "m_Page = " + currentPage);
			}
			
		});
		
	}

	/**
	 * Implement pager adapter
	 */
	public class PagesAdapter extends FragmentPagerAdapter {

		public PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {

			// getCount returns 3, so the pager only asks for positions 0 to 2; any other position
			// would fall through to return null.
			switch (pos) {
			case 0:
				return new IapStandardFragment(context);

			case 1:
				return new IapVideoFragment(context);

			case 2:
				return new IapDetailsFragment(context);

			default:

			}
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Gives no title for any page.
			return null;
		}
	}
}
