/*
 * Shows the offers for two paid plans, "Pro Video" and "Pro Security", or the user's current
 * membership, and starts a purchase or a cancellation. onResume registers uiHandler with both
 * manager singletons and, on first load, requests the software subscriptions. Reply 238 reads the
 * service plans held by locationRequestManager and picks the membership view or the buy options
 * with prices, then calls loginWithKey; reply 111 dismisses the loading indicator and stops the
 * refresh spinner. Tab clicks and horizontal flings switch between the two plans through the same
 * layout methods. A buy or cancel tap records purchaseType and opens a dialog whose positive
 * button either launches PPIAPWebViewActivity for result 3116 or sends a cancel request, whose
 * reply 242 finishes with result 3202.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.LocationRequestManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPServicePlanAmountModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanPriceModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * uiHandler is built around this listener, so manager replies reach onSuccess and onFailure only
 * while it is registered between onResume and onPause.
 */
public class PPProSecurityIAPActivity extends Activity implements ResponseListener {

	/**
	 * Used both as the log tag and as the key under which uiHandler is registered, unregistered
	 * and named in every manager request.
	 */
	private static String logTag = "PPProSecurityIAPActivity";

	/**
	 * Fed from the scroll view's touch events and handled by SwipeNavigationListener.
	 */
	private GestureDetector gestureDetector;

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Which of these two icons is VISIBLE marks the selected tab; onSuccess reads proVideoIcon's
	 * visibility to decide which plan to show.
	 */
	private ImageView proVideoIcon = null;
	private ImageView proSecurityIcon = null;

	private ImageView presenceProLogo = null;
	
	private ImageView proVideoBadge = null;
	private ImageView proSecurityBadge = null;

	private TextView getVideoText = null;
	private TextView choosePlanText = null;
	private TextView benefitText = null;
	private TextView gladToHaveText = null;
	private TextView weeklyPriceText = null;
	private TextView memberSinceText = null;
	private TextView monthlyPriceText = null;
	private TextView yearlyPriceText = null;
	private TextView securityPriceText = null;
	
	private Button cancelSubscriptionButton = null;
	private Button howToCancelButton = null;

	// iOS notice
	private TextView iosNoticeText = null;

	// plan type constants
	private final int sevenDayPassType = 1;
	/**
	 * Final fields with constant initializers, so dialogClickListener can use them as switch case
	 * labels. 1, 3 and 4 are also the price-list type codes passed to getPriceText; 2 and 10 only
	 * select a dialog action, and the security price is looked up with code 3.
	 */
	private final int monthlyPassType = 3;
	private final int yearlyPassType = 4;
	private final int securityPassType = 2;
	private final int cancelSubscriptionType = 10;

	/**
	 * Filled by loadPlanPrices and reused as the price shown in the confirm dialogs; they stay
	 * null until that runs.
	 */
	private String sevenDayPrice = null;
	private String monthlyPrice = null;
	private String yearlyPrice = null;
	private String securityPrice = null;

	private AlertDialog.Builder dialogBuilder;

	/**
	 * Set by the option tapped just before its dialog opens, then read by dialogClickListener when
	 * the positive button is pressed.
	 */
	private int purchaseType = 0;

	/**
	 * Keeps onResume from requesting subscriptions again on every resume; it is set after the
	 * first successful reply, or by onActivityResult before its own request.
	 */
	private boolean dataLoaded = false;

	/**
	 * Taken from the first matching subscription in reply 238; setMembershipView reads it to
	 * choose between the cancel button and the notice with the how-to-cancel button.
	 */
	private int paymentType = 0;

	private LinearLayout sevenDayOption = null;
	private LinearLayout monthlyOption = null;
	private LinearLayout yearlyOption = null;
	private LinearLayout securityOption = null;
	private LinearLayout callCenterLayout = null;
	private LinearLayout threeNumberLayout = null;

	private RelativeLayout loadingLayout = null;
	private RelativeLayout buttonGroupLayout = null;
	private RelativeLayout securityButtonLayout = null;
	private FrameLayout proVideoFrame = null;
	private FrameLayout proSecurityFrame = null;

	private Button backButton = null;
	/**
	 * Starts as the "userType" intent extra and is replaced by reply 238 with "Pro Video", "Pro
	 * Security" or "Free User"; every branch that compares it uses equals on these exact strings.
	 */
	private String userType = null;

	// handlers & managers
	private final ResponseHandler uiHandler = new ResponseHandler(this);
	/**
	 * Shared singletons; the service plans and subscription type they hold are what the lookup
	 * methods below read.
	 */
	private final LocationRequestManager locationRequestManager = LocationRequestManager.getInstance();
	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		gestureDetector = new GestureDetector(this, new SwipeNavigationListener() );

		setContentView(R.layout.activity_pro_security_iap);

		// Needs the content view already set, since every field is found with findViewById.
		initViews();

		ScrollView scrollView = (ScrollView) findViewById(R.id.sv_main);
		// Returns the detector's result, so the scroll view keeps handling the touches the
		// detector does not consume.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			} 
		}); 
	}

	@Override
	public void onSuccess(int requestType, int arg1, int arg2, Object obj, String serialNumber) {

		switch( requestType )	{

		case 111:

			// Login key reply: this ends the loading flow that a subscriptions request starts, so
			// the indicator and the refresh spinner are cleared here rather than in reply 238.
			if( LoadingIndicator.isShowing() )  {
				LoadingIndicator.dismiss();
			}

			refreshLayout.setRefreshing(false);

			Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");

			break;

		// Subscriptions reply. The loading indicator stays up on purpose, because loginWithKey is
		// called afterwards and its reply 111 dismisses it; dataLoaded becomes true so onResume
		// does not request again.
		case 238:

			// setMembershipView reads paymentType, so it is taken from this reply first.
			paymentType = getPaymentType();

			// check service plan
			if(	locationRequestManager.getSubscriptionType() == 1 ) {

				// Subscription type 1: on the video tab the membership view with its start date is
				// shown; on the security tab the Pro Security buy options are shown instead.
				userType = "Pro Video";

				if( proVideoIcon.getVisibility() == View.VISIBLE ) {
					// show membership view
					setMembershipView(true);

					// getStartDateMs returns the start time in milliseconds as a string; it is
					// parsed to a long and formatted as month name, two-digit day and four-digit
					// year.
					memberSinceText.setText( getResources().getString(
							R.string.member_since)+
							" " + formatDate( Long.parseLong( getStartDateMs("Pro Video") )) );
				} else {
					// show the security buy options
					showProSecurityLayout();
					loadPlanPrices( "Pro Security" );
				}

			} else if(	locationRequestManager.getSubscriptionType() == 2 ) {

				// Subscription type 2 shows the membership view whichever tab is selected.
				userType = "Pro Security";

				// show membership view
				setMembershipView(true);

				memberSinceText.setText( getResources().getString(
						R.string.member_since) + " "
						+ formatDate( Long.parseLong( getStartDateMs( "Pro Security" ) ) ) );

			} else {

				// Any other subscription type is treated as a free user, who gets the buy options
				// of the selected tab; setMembershipView(false) runs first, and the layout method
				// then overrides the button groups for that tab.
				userType = "Free User";

				// hide the membership view
				setMembershipView(false);

				// check which one is showed
				if( proVideoIcon.getVisibility() == View.VISIBLE ) {
					// shows the video buy options
					showProVideoLayout();
					loadPlanPrices( "Pro Video" );
				} else {
					// shows the security buy options
					showProSecurityLayout();
					loadPlanPrices( "Pro Security" );
				}

			}

			// set data loaded
			dataLoaded = true;

			// get login key
			userSessionManager.loginWithKey( logTag, null, null, null );

			Logger.debug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");

			break;

		case 242:

			// Cancel succeeded: the toast uses this activity's context, then the result is set
			// before finish so the caller receives 3202.
			if( LoadingIndicator.isShowing() )  {
				LoadingIndicator.dismiss();
			}

			Toast.makeText(this,
					getResources().getString(R.string.cancel_subscription_success),
					Toast.LENGTH_LONG).show();

			setResult( 3202 );

			finish();

			Logger.debug(	logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION SUCCESS");
			break;

		}
	}

	@Override
	public void onFailure(int requestType, int arg1, int arg2, Object obj, String serialNumber) {

		Message msg = uiHandler.obtainMessage(requestType, arg1, arg2, obj);

		switch( requestType )
		{
		// A failed login key request closes the screen.
		case 111:

			if( LoadingIndicator.isShowing() )  {
				LoadingIndicator.dismiss();
			}

			this.finish();

			refreshLayout.setRefreshing(false);

			Logger.debug(logTag, "REQ_GET_LOGIN_KEY FAILURE");

			break;

		// Subscriptions failed: dataLoaded stays false, so the next onResume sends the request
		// again.
		case 238:

			if( LoadingIndicator.isShowing() )  {
				LoadingIndicator.dismiss();
			}

			refreshLayout.setRefreshing(false);

			Logger.error(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");

			break;
		// A failed cancellation only clears the indicator; the screen stays open so the user can
		// try again.
		case 242:

			if( LoadingIndicator.isShowing() )  {
				LoadingIndicator.dismiss();
			}

			Logger.error(	logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION FAILURE");
			break;

		}
		msg.recycle();
	}

	/**
	 * Finds every view, attaches the one shared clickListener, applies the initial membership or
	 * buy view from the intent extra, and wires pull-to-refresh.
	 */
	private void initViews() {
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_pro_iap);

		proVideoIcon = (ImageView) findViewById(R.id.iv_pro_video);
		proSecurityIcon = (ImageView) findViewById(R.id.iv_pro_security);

		gladToHaveText = (TextView) findViewById(R.id.tv_glad_to_have);

		presenceProLogo = (ImageView) findViewById(R.id.iv_presence_pro_logo);

		loadingLayout = (RelativeLayout) findViewById(R.id.rl_tv_loading);

		getVideoText = (TextView) findViewById(R.id.tv_get_video);
		choosePlanText = (TextView) findViewById(R.id.tv_choose_plan);

		benefitText = (TextView) findViewById(R.id.tv_benefit_pro);
		memberSinceText = (TextView) findViewById(R.id.tv_member_since);

		buttonGroupLayout = (RelativeLayout) findViewById(R.id.rl_btn_group);

		securityButtonLayout = (RelativeLayout) findViewById(R.id.rl_btn_security);

		proVideoFrame = (FrameLayout) findViewById(R.id.fl_pro_video);
		proVideoFrame.setOnClickListener(clickListener);

		proSecurityFrame = (FrameLayout) findViewById(R.id.fl_pro_security);
		proSecurityFrame.setOnClickListener(clickListener);
		
		proVideoBadge = (ImageView) findViewById(R.id.iv_pro_video);
		proSecurityIcon = (ImageView) findViewById(R.id.iv_pro_security);

		backButton = (Button) findViewById( R.id.btn_back );
		backButton.setOnClickListener(clickListener);

		cancelSubscriptionButton = (Button) findViewById(R.id.btn_cancel_subscription);
		cancelSubscriptionButton.setOnClickListener(clickListener);

		howToCancelButton = (Button) findViewById(R.id.btn_how_to_cancel);
		howToCancelButton.setOnClickListener(clickListener);

		callCenterLayout = (LinearLayout) findViewById(R.id.ll_call_center);
		threeNumberLayout = (LinearLayout) findViewById(R.id.ll_three_number);

		sevenDayOption = (LinearLayout) findViewById(R.id.ll_seven_day);
		monthlyOption = (LinearLayout) findViewById(R.id.ll_monthly);
		yearlyOption = (LinearLayout) findViewById(R.id.ll_yearly);
		securityOption = (LinearLayout) findViewById(R.id.ll_security);
		sevenDayOption.setOnClickListener(clickListener);
		monthlyOption.setOnClickListener(clickListener);
		yearlyOption.setOnClickListener(clickListener);
		securityOption.setOnClickListener(clickListener);

		weeklyPriceText = (TextView) findViewById(R.id.tv_weekly);
		monthlyPriceText = (TextView) findViewById(R.id.tv_monthly);
		yearlyPriceText = (TextView) findViewById(R.id.tv_yearly);
		securityPriceText = (TextView) findViewById(R.id.tv_security);

		// iOS notice text
		iosNoticeText = (TextView) findViewById(R.id.tv_notice_iosuser);

		// userType is read only when the intent has extras; with no extras it keeps its null
		// initial value.
		if( null != getIntent().getExtras() )	{

			userType = getIntent().getStringExtra( "userType" );
			Logger.debug(	logTag, "userType = " + userType );

			// Either paid plan name shows the membership view; any other value shows the buy
			// options.
			if( userType.equals( "Pro Video" )
					|| userType.equals( "Pro Security" ) )	{
				// show the membership view
				setMembershipView(true);
			}	else {
				// hide the membership view
				setMembershipView( false );
			}
		}
		// Pull-to-refresh sends the same subscriptions request as the first load; the spinner is
		// turned off by reply 111, or by reply 238 on failure.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                refreshLayout.setRefreshing(true);
                locationRequestManager.requestSoftwareSubscriptions( logTag );
            }
        });
	}

	/**
	 * Changes only texts and the two button groups and hides the call center numbers; it leaves
	 * the membership widgets alone, so each caller follows it with setMembershipView or
	 * loadPlanPrices.
	 */
	private void showProVideoLayout() {

		callCenterLayout.setVisibility(View.GONE);
		threeNumberLayout.setVisibility(View.GONE);

		getVideoText.setText(getResources().getString(R.string.get_presence_video));

		choosePlanText.setText(getResources().getString(R.string.choose_plan_pass));

		buttonGroupLayout.setVisibility( View.VISIBLE );
		securityButtonLayout.setVisibility(View.GONE);

		benefitText.setText( getResources().getString( R.string.benefit_of_pro ) );

		
	}

	/**
	 * Unlike the video layout, this sets the full buy view itself, and it is the only place the
	 * call center and number layouts are made visible.
	 */
	private void showProSecurityLayout()	{

		// hide the membership view
		gladToHaveText.setVisibility( View.GONE );
		getVideoText.setVisibility( View.VISIBLE );
		presenceProLogo.setVisibility( View.GONE );
		choosePlanText.setVisibility( View.VISIBLE );
		buttonGroupLayout.setVisibility( View.GONE );
		securityButtonLayout.setVisibility(View.VISIBLE);
		memberSinceText.setVisibility( View.GONE );
		cancelSubscriptionButton.setVisibility( View.GONE );
		callCenterLayout.setVisibility( View.VISIBLE );
		threeNumberLayout.setVisibility( View.VISIBLE );

		getVideoText.setText(getResources().getString(R.string.get_pro_security));

		choosePlanText.setText(getResources().getString(R.string.subscription_us));

		// change the description text
		benefitText.setText(getResources()
				.getString(R.string.benefit_of_pro_security));


	}

	/**
	 * Both branches hide loadingLayout. The buy branch always shows the video button group, so on
	 * the security tab a call to showProSecurityLayout must come after it.
	 */
	private void setMembershipView( boolean isMembership ) {
		if( isMembership ) {

			// hide the buy options
			gladToHaveText.setVisibility( View.VISIBLE );
			getVideoText.setVisibility( View.GONE );
			presenceProLogo.setVisibility( View.VISIBLE );
			buttonGroupLayout.setVisibility( View.GONE );
			securityButtonLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility( View.GONE );
			choosePlanText.setVisibility( View.GONE );
			memberSinceText.setVisibility( View.VISIBLE );
			cancelSubscriptionButton.setVisibility( View.VISIBLE );

			// paymentType must be set before this call, which is why reply 238 reads it before
			// choosing a view.
			if( paymentType == 1 )	{
				// iOS user, cannot change plan
				// show notice
				cancelSubscriptionButton.setVisibility( View.GONE );
				iosNoticeText.setVisibility( View.VISIBLE );
				howToCancelButton.setVisibility( View.VISIBLE );
			} else {
				// Not iOS user, show cancel subscription button
				cancelSubscriptionButton.setVisibility( View.VISIBLE );
				iosNoticeText.setVisibility( View.GONE );
				howToCancelButton.setVisibility( View.GONE );
			}

		} else {

			// show the buy options
			gladToHaveText.setVisibility( View.GONE );
			getVideoText.setVisibility( View.VISIBLE );
			presenceProLogo.setVisibility( View.GONE );
			choosePlanText.setVisibility( View.VISIBLE );
			memberSinceText.setVisibility( View.GONE );
			loadingLayout.setVisibility( View.GONE );
			buttonGroupLayout.setVisibility( View.VISIBLE );
			securityButtonLayout.setVisibility(View.GONE);
			cancelSubscriptionButton.setVisibility( View.GONE );

		}
	}

	/**
	 * "Pro Video" fills the three video prices; any other value fills the single security price,
	 * looked up with the monthly code 3. Each text is the first amount's currency symbol followed
	 * by its value: "$" and 4.99 give "$4.99".
	 */
	private void loadPlanPrices( String planType )	{

		if( planType.equals( "Pro Video" ) ) {

			// load weekly price
			sevenDayPrice = getPriceText(
					"Pro Video",
					sevenDayPassType );
			weeklyPriceText.setText( sevenDayPrice );

			// load monthly price
			monthlyPrice = getPriceText(
					"Pro Video",
					monthlyPassType );
			monthlyPriceText.setText( monthlyPrice );

			// load yearly price
			yearlyPrice = getPriceText(
					"Pro Video",
					yearlyPassType );
			yearlyPriceText.setText( yearlyPrice );

		} else {

			securityPrice = getPriceText(
					"Pro Security",
					monthlyPassType );

			securityPriceText.setText( securityPrice );

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering by logTag stops replies from reaching this paused screen; onResume
		// registers the same handler again.
		locationRequestManager.unregisterHandler(logTag);
		userSessionManager.unregisterHandler( logTag );
	}

	@Override
	protected void onResume() {
		super.onResume();

		locationRequestManager.registerHandler( uiHandler, logTag );
		userSessionManager.registerHandler( uiHandler, logTag );

		// First load only: shows the indicator and the view for the userType taken from the intent
		// extra, since no reply has set userType yet.
		if( !dataLoaded )	{

			locationRequestManager.requestSoftwareSubscriptions(logTag);
			LoadingIndicator.show( this, false );

			if( userType.equals( "Pro Video" )
					|| userType.equals( "Pro Security" ) )	{
				// show the membership view
				setMembershipView(true);
			}	else {
				// hide the membership view
				setMembershipView( false );
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// Result 3117 from a child screen triggers a fresh subscriptions request. onActivityResult
		// runs before onResume, so dataLoaded is set first to keep onResume from sending a second
		// request.
		if( resultCode == 3117 )	{

			dataLoaded = true;

			locationRequestManager.requestSoftwareSubscriptions(logTag);
			LoadingIndicator.show( this, false );
		}

	}
	
	/**
	 * Returns the start time of the first subscription under the first plan whose name matches;
	 * the loop returns on its first element, and null means no such plan or no subscription.
	 */
	private String getStartDateMs( String sType ) {

		for( PPServicePlanModel model : locationRequestManager.getServicePlans() ) {

			if( model.getServiceName() != null
					&& model.getServiceName().equals( sType ) ) {

				if( model.getSubscriptionList() != null
						&& model.getSubscriptionList().size() > 0 ) {

					for( PPServicePlanSubscriptionModel submodel : model.getSubscriptionList() ) {

						Logger.debug( logTag, "GET Start date MS= " + submodel.getStartDateMs() );
						return submodel.getStartDateMs();
					} 

				}
			}
		}

		return null;
	}

	/**
	 * Nested search: plan by service name, then price entry by type code, then the first amount of
	 * that entry. Returns null when any level has no match, and the field and text it feeds then
	 * stay null.
	 */
	private String getPriceText( String sServiceName, int iIAPCode ) {

		for( PPServicePlanModel model : locationRequestManager.getServicePlans() ) {

			if( model.getServiceName() != null
					&& model.getServiceName().equals( sServiceName ) ) {

				if( model.getPriceList() != null
						&& model.getPriceList().size() > 0 ) {

					for( PPServicePlanPriceModel submodel : model.getPriceList() ) {

						if( submodel.getType() == iIAPCode ) {

							if( submodel.getamountModelArrayList() != null
									&& submodel.getamountModelArrayList().size() > 0 ) {

								for( PPServicePlanAmountModel priceModel : submodel.getamountModelArrayList() ) {

									Logger.debug( logTag, "GET Price = " + priceModel.getCurrencySymbol() + priceModel.getValue() );
									return ( priceModel.getCurrencySymbol() + priceModel.getValue() );
								}
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * The three SimpleDateFormat patterns use the default locale and time zone, so the month name
	 * and the day can differ between devices for the same milliseconds.
	 */
	private String formatDate( Long milliseconds ) {

		Date date = new Date( milliseconds );

		// format the date
		String month = new SimpleDateFormat("MMMM").format(date);
		String sDate = new SimpleDateFormat("dd").format(date);
		String sYear = new SimpleDateFormat("yyyy").format(date);

		Logger.debug( logTag, "month = " +  month + "sDate = " + sDate + "sYear = " + sYear );

		return month + " " + sDate + ", " + sYear;
	}

	/**
	 * Walks the plans in list order; the first plan named "Pro Video" or "Pro Security" that has a
	 * subscription supplies its first subscription's payment type. The list order decides the
	 * result, and 0 means neither plan has a subscription.
	 */
	private int getPaymentType()	{

		for( PPServicePlanModel model : locationRequestManager.getServicePlans() ) {

			if( model.getServiceName() != null
					&& model.getServiceName().equals( "Pro Video" ) ) {

				if( model.getSubscriptionList() != null
						&& model.getSubscriptionList().size() > 0 ) {

					for( PPServicePlanSubscriptionModel submodel : model.getSubscriptionList() ) {

						Logger.debug( logTag, "GET PRO_VIDEO Payment type = " + submodel.getPaymentType() );
						return submodel.getPaymentType();
					}

				}
			}

			if( model.getServiceName() != null
					&& model.getServiceName().equals( "Pro Security" ) ) {

				if( model.getSubscriptionList() != null
						&& model.getSubscriptionList().size() > 0 ) {

					for( PPServicePlanSubscriptionModel submodel : model.getSubscriptionList() ) {

						Logger.debug( logTag, "GET PRO_SECURITY Payment type = " + submodel.getPaymentType() );
						return submodel.getPaymentType();
					}

				}
			}
		}

		return 0;
	}

	/**
	 * One listener for every clickable view, matched by identity. The back button returns a result
	 * for the last known userType: 3119 for Pro Video, 3120 for Pro Security, and 3200 for
	 * anything else.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)	{

			// A tab shows its texts, then, as a swipe to it does, the membership or the tab's
			// buy options with their prices.
			if( v == proVideoFrame ) {

                proVideoIcon.setVisibility(View.VISIBLE);
                proSecurityIcon.setVisibility(View.INVISIBLE);

				showProVideoLayout();
				// Any paid user sees the membership view on the video tab, but only a Pro Security
				// user sees it on the security tab, matching reply 238.
				if( userType.equals( "Pro Video" ) || userType.equals( "Pro Security" ) ) {
					setMembershipView(true);
				} else {
					loadPlanPrices( "Pro Video" );
				}

			} else if ( v == proSecurityFrame ) {

                proVideoIcon.setVisibility(View.INVISIBLE);
                proSecurityIcon.setVisibility(View.VISIBLE);

				showProSecurityLayout();
				if( userType.equals( "Pro Security" ) ) {
					setMembershipView(true);
				} else {
					loadPlanPrices( "Pro Security" );
				}

			} else if(v == sevenDayOption)	{

				// Each option records its purchaseType first, because the dialog's positive button
				// reads only that field to decide what to buy.
				purchaseType = sevenDayPassType;

				// display the buy dialog
				dialogBuilder = new AlertDialog.Builder( PPProSecurityIAPActivity.this );
				dialogBuilder.setTitle(getString( R.string.confirm_iap ) );
				dialogBuilder.setMessage(getString(R.string.buy_pro_video)
						+ " "
						+ getString(R.string.seven_day_pass)
						+ " for " + sevenDayPrice + "?" );
				dialogBuilder.setPositiveButton( R.string.buy_positive, dialogClickListener );
				dialogBuilder.setNegativeButton( R.string.cancel, dialogClickListener );
				dialogBuilder.create().show();

			} else if(v == monthlyOption) {

				purchaseType = monthlyPassType;

				// display the buy dialog
				dialogBuilder = new AlertDialog.Builder( PPProSecurityIAPActivity.this );
				dialogBuilder.setTitle(getString(R.string.confirm_iap));
				dialogBuilder.setMessage(getString(R.string.buy_pro_video) 
						+ " "
						+ getString(R.string.monthly_pass)
						+ " for " + monthlyPrice + "?" );
				dialogBuilder.setPositiveButton( R.string.buy_positive, dialogClickListener );
				dialogBuilder.setNegativeButton( R.string.cancel, dialogClickListener );
				dialogBuilder.create().show();

			} else if(v == yearlyOption) {

				purchaseType = yearlyPassType;

				// display the buy dialog
				dialogBuilder = new AlertDialog.Builder(	PPProSecurityIAPActivity.this );
				dialogBuilder.setTitle( getString( R.string.confirm_iap ) );
				dialogBuilder.setMessage( getString( R.string.buy_pro_video )
						+ " "
						+ getString( R.string.yearly_pass )
						+ " for " + yearlyPrice + "?" );
				dialogBuilder.setPositiveButton( R.string.buy_positive, dialogClickListener );
				dialogBuilder.setNegativeButton( R.string.cancel, dialogClickListener );
				dialogBuilder.create().show();

			} else if(v == securityOption) {

				purchaseType = securityPassType;

				// display the buy dialog
				dialogBuilder = new AlertDialog.Builder( PPProSecurityIAPActivity.this );
				dialogBuilder.setTitle( getString( R.string.confirm_iap ) );
				dialogBuilder.setMessage( getString( R.string.pro_security )
						+ " "
						+ getString( R.string.monthly_pass )
						+ " for " + securityPrice + "?");
				dialogBuilder.setPositiveButton( R.string.buy_positive, dialogClickListener );
				dialogBuilder.setNegativeButton( R.string.cancel, dialogClickListener );
				dialogBuilder.create().show();

			} else if( v == cancelSubscriptionButton ) {

				// Cancel uses the same dialog listener and is told apart only by type 10.
				purchaseType = cancelSubscriptionType;

				// display the cancel subscription dialog
				dialogBuilder = new AlertDialog.Builder( PPProSecurityIAPActivity.this );
				dialogBuilder.setTitle(getString(R.string.title_activity_ppcancel_subscription_acitivity));
				dialogBuilder.setMessage(getString(R.string.cancel_subscription_message));
				dialogBuilder.setPositiveButton( R.string.positive, dialogClickListener );
				dialogBuilder.setNegativeButton( R.string.negative, dialogClickListener );
				dialogBuilder.create().show();

			} else if( v == howToCancelButton ) {

				// The "problem" action extra is passed to the feedback screen.
				Intent intent = new Intent(PPProSecurityIAPActivity.this, PPSettingFeedbackActivity.class);
				intent.putExtra("action", "problem");
				startActivity(intent);

			} else if( v == backButton ) {

				// set result first
				if (userType.equals( "Pro Video" ) )	{
					// login as pro video
					setResult( 3119 );
				}	else if( userType.equals( "Pro Security" ) ) {
					setResult( 3120 );
				}	else {
					setResult( 3200 );
				}

				// finish the activity
				finish();
			}
		}
	};

	/**
	 * Only the positive button acts; the negative button just lets the dialog close. The intent is
	 * built up front but used only for purchases, each launched with request code 3116.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if(DialogInterface.BUTTON_POSITIVE == which) {

				Intent intent = new Intent( PPProSecurityIAPActivity.this, PPIAPWebViewActivity.class );

				switch (purchaseType) {

				// The plan to cancel follows userType: "Pro Video" cancels that plan, and any
				// other value cancels Pro Security. Reply 242 then finishes the screen.
				case cancelSubscriptionType:
					if(DialogInterface.BUTTON_POSITIVE == which) {
						if( userType.equals( "Pro Video" ) ) {
							locationRequestManager.requestCancelSubscription( logTag, Integer.toString( locationRequestManager.getPlanId( "Pro Video" ) ) );
						} else {
							locationRequestManager.requestCancelSubscription( logTag, Integer.toString( locationRequestManager.getPlanId( "Pro Security" ) ) );
						}
						LoadingIndicator.show( PPProSecurityIAPActivity.this, false );
					}
					break;

				// The security pass (purchaseType 2) uses price code 3 for its plan id, the same
				// monthly code used to show its price.
				case securityPassType:

					intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Security")) );
					intent.putExtra("paypalPlanId", getPaypalPlanId( "Pro Security", 3 ));
					startActivityForResult( intent, 3116 );

					break;

				case yearlyPassType:
					intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")) );
					intent.putExtra("paypalPlanId", getPaypalPlanId( "Pro Video", 4 ));
					startActivityForResult( intent, 3116 );

					break;

				case monthlyPassType:
					intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")) );
					intent.putExtra("paypalPlanId", getPaypalPlanId( "Pro Video", 3 ));
					startActivityForResult(intent, 3116);

					break;

				case sevenDayPassType:
					intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")) );
					intent.putExtra("paypalPlanId", getPaypalPlanId( "Pro Video", 1 ));
					startActivityForResult(intent, 3116);

					break;
				}
			}
		}
	};

	/**
	 * The parameter is a price-list type code, not an amount. Price entries that carry an Apple
	 * store id are skipped, so only the first entry of the code without one supplies the id; null
	 * means none was found.
	 */
	private String getPaypalPlanId( String sType, int price ) {

		for( PPServicePlanModel model : locationRequestManager.getServicePlans() ) {

			if( model.getServiceName() != null
					&& model.getServiceName().equals( sType ) ) {

				if( model.getPriceList() != null ) {

					for( PPServicePlanPriceModel submodel : model.getPriceList() ) {

						if( submodel.getType() == price
								&& submodel.getAppleStoreId() == null ) {

							Logger.debug( logTag, "GET Paypal ID = " + submodel.getPaypalId() );
							return submodel.getPaypalId();
						}
					}

				}
			}
		}

		return null;
	}

	/**
	 * Returns the id of the first plan with a matching name, or 0 when none matches, which callers
	 * pass on as "0".
	 */
	private int getServicePlanId( String sType ) {

		for( PPServicePlanModel model : locationRequestManager.getServicePlans() ) {

			if( model.getServiceName() != null
					&& model.getServiceName().equals( sType ) ) {

				Logger.debug( logTag, "GET Service ID = " + model.getServicePlanId() );
				return model.getServicePlanId();
			}
		}

		return 0;
	}

	/**
	 * Flings switch tabs the same way tab clicks do. Distances are in pixels and velocities in
	 * pixels per second.
	 */
	public class SwipeNavigationListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {

			try {
				// ignore mostly vertical flings
				if( ( Math.abs( e1.getY() - e2.getY() ) > 250) ) {
					// Otherwise a swipe needs more than 120 pixels of horizontal travel and more
					// than 200 pixels per second: starting at x 400 and ending at x 250 at speed
					// 900 is a right-to-left swipe to the security tab.
					return false;
				} else if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {

					// right to left swipe: display the toast
					Toast.makeText(	getApplicationContext(),
							getResources().getString(R.string.pro_security),
							Toast.LENGTH_SHORT).show();
                    proVideoIcon.setVisibility(View.INVISIBLE);
                    proSecurityIcon.setVisibility(View.VISIBLE);

					showProSecurityLayout();
					// check if login as the pro_security
					if( userType.equals( "Pro Security" ) ) {
						setMembershipView(true);
					} else {
						loadPlanPrices( "Pro Security" );
					}

				} else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {

					// display the toast
					Toast.makeText(	getApplicationContext(),
							getResources().getString(R.string.title_activity_get_pro_video),
							Toast.LENGTH_SHORT).show();

                    proVideoIcon.setVisibility(View.VISIBLE);
                    proSecurityIcon.setVisibility(View.INVISIBLE);

					showProVideoLayout();
					// check if login as the pro_video
					if( userType.equals( "Pro Video" ) 
							|| userType.equals( "Pro Security" ) ) {
						setMembershipView(true);
					} else {
						loadPlanPrices( "Pro Video" );
					}
				}
			} catch(Exception e) {
			}

			// Returns true even for ignored flings, and any exception in the handling is
			// discarded.
			return true;
		}
	}

}
