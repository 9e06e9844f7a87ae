package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.views.PPDynamicUrlSettingActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.List;

public class DynamicUrlAdapter extends ArrayAdapter<PPConnectionSettingsModel> {
	private final static String TAG = "b";
	private Context context = null;

	public DynamicUrlAdapter(Context context, int resource, List<PPConnectionSettingsModel> items) {
		super(context, resource, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		PPConnectionSettingsModel pptmp = getItem(position);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.dynamic_url_row, null);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_clouds);
		TextView tvCloudTitle = (TextView) v.findViewById(R.id.tv_cloud_title);
		tvCloudTitle.setText(pptmp.getName());

		View rowServer = null;

		// Consecutive entries with the same host are shown only once
		String prefHost = "";
		for( PPServerInformationModel server : pptmp.getServerInformation() ) {
			final String host = server.getHost();
			// Only adjacent repeats are skipped: hosts a, a, b, a produce three rows, a, b, a.
			if( !prefHost.equals(host) ) {
				rowServer = vi.inflate(R.layout.dynamic_url_row_server, null);

				TextView tvServer = (TextView) rowServer.findViewById(R.id.tv_server);
				tvServer.setText(host);

				rowServer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The host is captured per row, so each listener sets the URL for its own
						// server.
						String url = "https://" + host;
						((PPDynamicUrlSettingActivity) context).setUrl(url);
					}
				});

				ll.addView(rowServer);

				prefHost = host;
			}
		}

		// rowServer ends up as the last row added and gets the bottom selector; with no servers it
		// stays null and nothing is styled.
		if( rowServer != null )
			rowServer.setBackgroundResource(R.drawable.selector_bottom);

		return v;
	}

}
