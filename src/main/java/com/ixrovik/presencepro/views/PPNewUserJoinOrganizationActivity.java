/*
 * Lets a new user join an organization by scanning a QR code. The scan area starts
 * PPCameraScanActivity with request code 10000, and onActivityResult reads the static scanResult,
 * parses an organization domain and an optional group domain, and calls fetchOrganizations.
 * onSuccess then chains calls by request id: 401 resolves the organization id and either fetches
 * groups or creates the group, 402 resolves the group id and fetches groups, and 400 shows a
 * confirmation. Failures with a non-null response show an error alert, and both alerts continue to
 * the add-device screen. A "Settings" extra hides the skip link.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.AdminManager;

public class PPNewUserJoinOrganizationActivity extends Activity implements ResponseListener
{
	/**
	 * Read in onActivityResult after the scan screen returns; this class only clears it after use.
	 */
	public static String scanResult ;
	private static final String TAG = PPNewUserJoinOrganizationActivity.class.getSimpleName() ;
	private Context context = null ;
	private Bitmap qrCodeBitmap = null ;
	private String scanData = "" ;

	// -------------------- All the windows components --------------------

	private Button backButton = null ;
	private ImageView qrCodeImage = null ;
	private TextView scanIconView = null ;
	private TextView skipView = null ;
	private RelativeLayout scanLayout = null ;

	// ------------------------- user input ------------------------------
	private String orgDomainName = null ;
	/**
	 * Null when the code names only an organization; onSuccess uses this to choose between
	 * fetchGroups and createGroup.
	 */
	private String groupDomainName = null ;

	// ------------------ Organization/Group ID's ----------------------
	private String organizationId = null ;
	/**
	 * Stays null until a 402 success sets it, so the organization-only path passes fetchGroups
	 * whatever value it holds at that time.
	 */
	private String groupId = null ;

	/**
	 * True only when the launching intent carries "Settings" as true; it hides the skip link, and
	 * makes skip finish instead of opening add-device.
	 */
	private boolean fromSettings = false ;

	// -------------------------------------- factory constructions ----------------------------------------
	private final ResponseHandler requestHandler = new ResponseHandler(this) ;
	private final AdminManager organizationManager = AdminManager.getInstance() ;
	private final ActivityStack activityStack = ActivityStack.getInstance() ;

	// ----------------------------------------Life Cylces--------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		setContentView(R.layout.activity_new_user_join_organization) ;
		context = this ;
		activityStack.push(this) ;
		initViews() ;
	}

	// ----------------------------------------Initializing Function --------------------------------------------

	private void initViews()
	{
		skipView = (TextView) findViewById(R.id.tv_skip_for_now) ;
		SpannableString content = new SpannableString(context.getResources().getString(R.string.skip_join_now)) ;
		// The underlined text is built here but applied only below, when the screen was not opened
		// from settings.
		content.setSpan(new UnderlineSpan(), 0, context.getResources().getString(R.string.skip_join_now).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		scanIconView = (TextView) findViewById(R.id.iv_scan) ;
		scanIconView.setTypeface(PPApp.iconTypeface) ;
		scanIconView.setText("\uea4e") ;

		backButton = (Button) findViewById(R.id.btn_back) ;
		backButton.setOnClickListener(clickListener) ;
		qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code) ;
		scanLayout = (RelativeLayout) findViewById(R.id.rl_scan) ;
		scanLayout.setOnClickListener(clickListener) ;

		// Registered in initViews and again in onResume, and onPause unregisters it. So
		// onActivityResult must re-register before any new request.
		organizationManager.registerHandler(requestHandler, TAG) ;

		Intent toPreviousIntent = getIntent() ;
		if (toPreviousIntent.getExtras().containsKey("Settings"))
		{
			fromSettings = toPreviousIntent.getBooleanExtra("Settings", false) ;
		}

		if (false == fromSettings)
		{
			skipView.setText(content) ;
			skipView.setOnClickListener(clickListener) ;
		}
		else
		{
			// INVISIBLE keeps the link's space in the layout while hiding it.
			skipView.setVisibility(View.INVISIBLE) ;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume() ;
		organizationManager.registerHandler(requestHandler, TAG) ;
	}

	@Override
	protected void onPause()
	{
		super.onPause() ;
		organizationManager.unregisterHandler(TAG) ;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart() ;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data) ;

		// 10000 matches the code passed to startActivityForResult; resultCode and data are
		// ignored, and the result is taken from the static scanResult instead.
		if (requestCode == 10000)
		{
			// Android calls onActivityResult before onResume, so the handler must be in place
			// before joinOrganization sends its request.
			organizationManager.registerHandler(requestHandler, TAG) ;
			Logger.debug(TAG, "QR CODE SCAN = " + scanResult) ;

			if (scanResult != null)
			{
				// Scanned data has the form orgDomainName=...&groupDomainName=...
				if (scanResult.contains("orgDomainName") && scanResult.contains("groupDomainName"))
				{
					// For example, "orgDomainName=abc&groupDomainName=xyz" splits into two fields,
					// which gives the organization "abc" and the group "xyz".
					String[] barCodeData = scanResult.split("&") ;
					String orgDomainStr = null ;
					String groupDomainStr = null ;
					for (String field : barCodeData)
					{
						if (field.contains("orgDomainName"))
						{
							orgDomainStr = field ;
						}
						else if (field.contains("groupDomainName"))
						{
							groupDomainStr = field ;
						}
					}

					// Both fields can pass the contains checks above yet one can stay null here,
					// for example when both names sit in a single field; that case shows the
					// invalid-code toast.
					if (orgDomainStr != null && groupDomainStr != null)
					{
						// Takes the text after the first '='; when a field has no '=', indexOf
						// returns -1, the start becomes 0 and the whole field is kept.
						orgDomainName = orgDomainStr.substring(orgDomainStr.indexOf("=") + 1) ;
						groupDomainName = groupDomainStr.substring(groupDomainStr.indexOf("=") + 1) ;
						Logger.debug(TAG, "QR_ORGANIZATION_DOMAIN_NAME Org DomainName =" + orgDomainName + " Group Domain Name =" + groupDomainName) ;
						joinOrganization() ;
					}
					else
					{
						Toast.makeText(context, context.getResources().getString(R.string.invalid_qr_code), Toast.LENGTH_LONG).show() ;
					}
				}
				else if (scanResult.contains("orgDomainName"))
				{
					// For an organization-only code such as "orgDomainName=abc", everything after
					// the first '=' in the whole result becomes the domain; the group is reset so
					// the 401 handler takes the fetchGroups branch.
					orgDomainName = scanResult.substring(scanResult.indexOf("=") + 1) ;
					groupDomainName = null ;
					Logger.debug(TAG, "OrgDomainName ========= " + orgDomainName) ;
					joinOrganization() ;
				}
				else
				{
					Toast.makeText(context, context.getResources().getString(R.string.invalid_qr_code), Toast.LENGTH_LONG).show() ;
				}
				// Clearing the static value stops the next scan result from re-reading an old one.
				scanResult = null ;

			}

		}
	}

	// ------------------------------------------Hit API for Organization-
	private void joinOrganization()
	{
		organizationManager.fetchOrganizations(TAG, orgDomainName) ;

	}

	// --------------------------------------Response Handler -----------------------------------------

	@Override
	public void onSuccess(int reqId, int resultType, int error, Object response, String errorMsg)
	{
		switch (reqId)
		{
		case 401:
			// The organization id is looked up by the domain that was scanned.
			organizationId = organizationManager.findOrganizationIdByDomain(orgDomainName) ;
			// With no group in the code, groups are fetched straight away; otherwise the group is
			// created by its domain name under the organization found above.
			if (null == groupDomainName)
			{
				organizationManager.fetchGroups(TAG, organizationId, groupId) ;
			}
			else
			{
				organizationManager.createGroup(TAG, organizationId, groupDomainName) ;
			}
			Logger.debug(TAG, "REQ_GET_ORGANIZATION SUCCESS") ;
			break ;
		case 402:
			// The group id is resolved by name and then used to fetch that organization's groups.
			groupId = organizationManager.findGroupIdByName(groupDomainName) ;
			organizationManager.fetchGroups(TAG, organizationId, groupId) ;
			Logger.debug(TAG, "REQ_GET_GROUPS SUCCESS") ;
			break ;
		case 400:
			// The message names the organization domain, and pressing OK opens the add-device
			// screen.
			showMessageAlert(String.format(getString(R.string.part_of_organization), orgDomainName)) ;
			PPApp.session.saveBoolean(PPApp.session.getUserKey(), false) ;
			Logger.debug(TAG, "REQ_PUT_USER_ADD_UPDATE SUCCESS") ;
			break ;
		default:
			Logger.error(TAG, "Unknown message in " + PPNewUserJoinOrganizationActivity.class.getSimpleName() + " server communications handler.") ;
			break ;
		}

	}

	@Override
	public void onFailure(int reqId, int resultType, int error, Object response, String errorMsg)
	{
		String failureMsg = null ;
		// When the response is null, failureMsg stays null and showErrorAlert shows nothing, so
		// the user stays on this screen.
		if (null != response)
		{
			failureMsg = response.toString() ;
		}
		switch (reqId)
		{
		case 401:
			showErrorAlert(failureMsg) ;
			Logger.error(TAG, "REQ_GET_ORGANIZATION FAILURE") ;
			break ;
		case 402:
			showErrorAlert(failureMsg) ;
			Logger.error(TAG, "REQ_GET_GROUPS FAILURE") ;
			break ;
		case 400:
			showErrorAlert(failureMsg) ;
			Logger.error(TAG, "REQ_PUT_USER_ADD_UPDATE FAILURE") ;
			break ;
		default:
			Logger.error(TAG, "Unknown message in " + PPNewUserJoinOrganizationActivity.class.getSimpleName() + " server communications handler.") ;
			break ;
		}

	}

	// ----------------------------------------Click Listener --------------------------------------------

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == backButton)
			{
				finish() ;
			}
			else if (v == scanLayout)
			{
				Intent pickPictureIntent = new Intent(context, PPCameraScanActivity.class) ;
				pickPictureIntent.putExtra("joinOrganization", true) ;
				// The "joinOrganization" extra goes to the scan screen, and onActivityResult
				// matches 10000.
				startActivityForResult(pickPictureIntent, 10000) ;
			}
			else if (v == skipView)
			{
				// From settings, skip only closes this screen; in the new-user flow it continues
				// to add-device.
				if (true == fromSettings)
				{
					finish() ;
				}
				else
				{
					openAddDevice() ;
				}

			}
		}
	} ;

	// ----------------------------------------Go to Add Device Activity----------------------------------------

	private void openAddDevice()
	{
		// Calls PPApp.stopServices() before the add-device screen starts; this screen is not
		// finished.
		PPApp.stopServices() ;
		Intent intent = new Intent(context, PPAddDeviceActivity.class) ;
		startActivity(intent) ;
	}

	// -----------------------------------------All the alert functions-----------------------------------------

	private void showMessageAlert(String message)
	{
		// A null message shows no dialog and therefore never reaches openAddDevice.
		if (message != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
			builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					openAddDevice() ;
				}
			}) ;

			AlertDialog alert = builder.create() ;
			alert.show() ;
		}
	}

	private void showErrorAlert(String message)
	{
		if (message != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
			builder.setTitle(R.string.title_error) ;
			builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// The error dialog also continues to add-device, the same as a success.
					openAddDevice() ;
				}
			}) ;
			AlertDialog alert = builder.create() ;
			alert.show() ;
		}
	}
}
