package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * PPGetProVideoActivity.java Lets the user buy a Pro Video plan through PayPal.
 *         
 * <pre>
 * If this screen is shown to users that already bought Pro Video, it shows the current Pro state
 * and lets them cancel the subscription.
 * </pre>
 *
 */
public class PPGetProVideoActivity extends Activity implements ResponseListener {

	private static final String 					logTag = PPGetProVideoActivity.class.getSimpleName();
	
	private LinearLayout 							sevenDayLayout = null;
	private LinearLayout 							monthlyLayout = null;
	private LinearLayout 							yearlyLayout = null;
	
	private RelativeLayout 							buttonGroup = null;
	private RelativeLayout 							loadingLayout = null;
	
	private Button									backButton = null;
	private Button									cancelSubscriptionButton = null;
	private Button									howToCancelButton = null;
	
	private TextView 								proIcon = null;
	private ImageView 								presenceProLogo = null;
	private TextView 								gladToHaveText = null;
	private TextView 								getVideoText = null;
	private TextView 								choosePlanText = null;
	private TextView 								memberSinceText = null;
	private TextView                                weeklyPriceText = null;
	private TextView                                monthlyPriceText = null;
	private TextView                                yearlyPriceText = null;
	private TextView								iosNoticeText = null;
	
	private AlertDialog.Builder 					dialogBuilder;
	
	/**
	 * Plan type codes matched against PPServicePlanPriceModel.getType(). They must stay final with
	 * literal values because dialogClickListener uses them as switch case labels.
	 */
	private final int 								sevenDayType = 1;
	private final int 								monthlyType = 3;
	private final int 								yearlyType = 4;
	/**
	 * Only ever stored in pendingAction. It is kept apart from the price type codes so a cancel
	 * can't be taken for a purchase.
	 */
	private final int 								cancelType = 10;
	
	private final String 							proVideoServiceName = "Pro Video";
	private final String 							cloudStorageServiceName = "Cloud Storage";
	private final String 							proEnergyServiceName = "Pro Energy";
	private final String 							proCapeServiceName = "Pro Cape";
	private final String 							testPlanServiceName = "Test Plan";
	private final String 							proSecurityServiceName = "Pro Security";
	
	private String                                  sevenDayPrice = null;
	private String                                  monthlyPrice = null;
	private String                                  yearlyPrice = null;
	
	/**
	 * Set by clickListener just before a dialog is shown and read when its positive button is
	 * pressed. If several dialogs are opened, the last click decides.
	 */
	private int                                     pendingAction = 0;
	
	/**
	 * Stops onResume from asking for subscriptions again. It becomes true after a successful
	 * subscriptions response, or just before the reload that onActivityResult starts.
	 */
	private boolean									subscriptionsLoaded = false;
	private boolean									isProUser = false;
	
	/**
	 * Any other value, including 0 when no subscription is found, shows the in-app cancel button.
	 */
	private int 									paymentType = 0;	// 1 = iOS In-App purchase

	
	//Communication
	private final ResponseHandler 							handler = new ResponseHandler(this);
    private final LocationRequestManager    locationRequestManager = LocationRequestManager.getInstance();
    private final UserSessionManager        userSessionManager = UserSessionManager.getInstance();  
	
    /**
     * Initialize the activity when it's created. Basic layout file/UI, data and flags will be initialized here.
     * @param savedInstanceState The bundle to initialized before creating this screen
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the platform rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_get_pro_video);
        
        initViews();
	}
	
	/**
     * Successful response from the server.
     * @param reqType The type of request used to make the request to the server.
     * @param successType The type of response from the server on a successful request.
     * @param status The integer associated with the status.
     * @param object The object that is returned as part of the request.
     * @param tag A tag that is used when tracking/logging the request.
     * */
	@Override
	public void onSuccess(int reqType, int successType, int status, Object object, String tag) {
        
        // Requests are matched by numeric code. The log line in each case names the request.
        switch (reqType) {
        case 238:
            
            // Check if user subscribed to a Pro service, let user to cancel.
            if (locationRequestManager.hasService(proVideoServiceName)) {
                isProUser = true;
                paymentType = getPaymentType(proVideoServiceName);
                updateProStateLayout(true);
                // The start date arrives as epoch milliseconds in a string and is shown through
                // formatDate.
                memberSinceText.setText(getResources().getString(R.string.member_since) + " " + formatDate(Long.parseLong(getSubscriptionStartDate(proVideoServiceName))));
            }else {
                isProUser = false;
                updateProStateLayout(false);
                loadPlanPrices();
            }
            
            // Set in both branches, so a later onResume shows the loaded state instead of
            // requesting again.
            subscriptionsLoaded = true;
            
            // The loading indicator shown in onResume stays up until this request answers. Either
            // outcome hides it.
            userSessionManager.loginWithKey(logTag, null, null, null);
            
            Logger.debug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
            
            break;
        case 111:
            if (LoadingIndicator.isShowing()) {
                LoadingIndicator.hide();
            }
            Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
            break;
        case 242:  // Hide the progress and close this page.
            Logger.debug(logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION SUCCESS");
            if (LoadingIndicator.isShowing()) {
            	LoadingIndicator.hide();
            }
            Toast.makeText(PPGetProVideoActivity.this, getResources().getString(R.string.cancel_subscription_success), Toast.LENGTH_LONG).show();
            // 3202 tells the caller the cancel succeeded. A failed cancel finishes with 3203
            // instead.
            setResult(3202);
            finish();
            break;

        default:
            break;
        }
	}
	
	/**
     * Failed response from the server.
     * @param reqType The type of request used to make the request to the server.
     * @param errType The type of  error that occured.
     * @param status The integer associated with the status.
     * @param object The object that is returned as part of the request.
     * @param tag A tag that is used when tracking/logging the request.
     * */
	@Override
	public void onFailure(int reqType, int errType, int status, Object object, String tag) {

	    Message msg = handler.obtainMessage(reqType, errType, status, object);
        
        // Every failure hides the indicator first, whichever request failed.
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }
        switch (reqType) {
        case 111:
            Logger.debug(logTag, "REQ_GET_LOGIN_KEY FAILURE");
            break;
        case 242: // Hide the progress and remove this page.
            Logger.error(logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION FAILURE");
            setResult(3203);
            finish();
            
            break;

        // subscriptionsLoaded stays false here, so the next onResume requests the subscriptions
        // again.
        case 238:  // On failure, nothing else to do here, just log the fail information.
            Logger.error(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
            break;
        default:
            break;
        }
        
        msg.recycle();
	}
    
    /**
     * Initialize all the Views and Listeners here.	
     */
    private void initViews() {
    	
    	// Top part UI
    	proIcon = (TextView) findViewById(R.id.iv_pro_icon);
    	proIcon.setTypeface(PPApp.iconTypeface);
    	// The glyph only renders as an icon with PPApp.iconTypeface, so the typeface is set first.
    	proIcon.setText("\uea2f");
    	gladToHaveText = (TextView) findViewById(R.id.tv_glad_to_have);
    	presenceProLogo = (ImageView) findViewById(R.id.iv_presence_pro_logo);
    	
    	// Plans UI
    	buttonGroup = (RelativeLayout) findViewById(R.id.rl_btn_group);
    	
    	cancelSubscriptionButton = (Button) findViewById(R.id.btn_cancel_subscription);
    	cancelSubscriptionButton.setOnClickListener(clickListener);
    	
    	howToCancelButton = (Button) findViewById(R.id.btn_how_to_cancel);
        howToCancelButton.setOnClickListener(clickListener);
        
    	loadingLayout = (RelativeLayout) findViewById(R.id.rl_tv_loading);
    	
    	choosePlanText = (TextView) findViewById(R.id.tv_choose_plan);
    	getVideoText = (TextView) findViewById(R.id.tv_get_video);
    	memberSinceText = (TextView) findViewById(R.id.tv_member_since);
    	
    	sevenDayLayout = (LinearLayout) findViewById(R.id.ll_seven_day);
    	sevenDayLayout.setOnClickListener(clickListener);
    	
    	monthlyLayout = (LinearLayout) findViewById(R.id.ll_monthly);
    	monthlyLayout.setOnClickListener(clickListener);
    	
    	yearlyLayout = (LinearLayout) findViewById(R.id.ll_yearly);
    	yearlyLayout.setOnClickListener(clickListener);
    	
    	backButton = (Button) findViewById(R.id.btn_back);
    	backButton.setOnClickListener(clickListener);
    	
    	weeklyPriceText = (TextView) findViewById(R.id.tv_weekly);
        monthlyPriceText = (TextView) findViewById(R.id.tv_monthly);
        yearlyPriceText = (TextView) findViewById(R.id.tv_yearly);
        
        iosNoticeText = (TextView) findViewById(R.id.tv_notice_iosuser);
        
        // Only picks the first layout shown in onResume. The subscriptions response overwrites it.
        if( getIntent().getExtras() != null ) {
            isProUser = getIntent().getBooleanExtra("isProUser", false);
            Logger.debug(logTag, "isProUser = " + isProUser);
        }
   
        
    }
    
    /**
     * Update the layout content according to whether the user is Pro user or not. If the user bought Pro Video, it will show the current Pro state. Otherwise, show the information to let the user purchase Pro Video.
     * @param flag Pro user or not
     */
    private void updateProStateLayout(boolean flag) {
    	// paymentType must already be set when flag is true. During the first onResume it is still
    	// 0, so the cancel button shows until the server answers.
    	if (flag) {	// Pro state layout
    		proIcon.setVisibility(View.GONE);
    		gladToHaveText.setVisibility(View.VISIBLE);
    		getVideoText.setVisibility(View.GONE);
    		presenceProLogo.setVisibility(View.VISIBLE);
    		buttonGroup.setVisibility(View.GONE);
    		loadingLayout.setVisibility(View.GONE);
    		choosePlanText.setVisibility(View.GONE);
    		memberSinceText.setVisibility(View.VISIBLE);
    		
    		cancelSubscriptionButton.setVisibility(View.VISIBLE);
    		if (paymentType == 1) {
    		    cancelSubscriptionButton.setVisibility(View.GONE);
    		    iosNoticeText.setVisibility(View.VISIBLE);
    		    howToCancelButton.setVisibility(View.VISIBLE);
            }else {
                cancelSubscriptionButton.setVisibility(View.VISIBLE);
                iosNoticeText.setVisibility(View.GONE);
                howToCancelButton.setVisibility(View.GONE);
            }
    	}else { // Non Pro state layout
    		proIcon.setVisibility(View.VISIBLE);
    		gladToHaveText.setVisibility(View.GONE);
    		getVideoText.setVisibility(View.VISIBLE);
    		presenceProLogo.setVisibility(View.GONE);
    		choosePlanText.setVisibility(View.VISIBLE);
    		memberSinceText.setVisibility(View.GONE);
    		loadingLayout.setVisibility(View.GONE);
    		buttonGroup.setVisibility(View.VISIBLE);
    		cancelSubscriptionButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     *Get the plan price,set to weekly ,monthly and yearly price text view
     */
    private void loadPlanPrices(){
        
        // sevenDayType = 1, monthlyType = 3, yearlyType = 4	      
        sevenDayPrice = getPlanPrice(proVideoServiceName, sevenDayType);
        weeklyPriceText.setText(sevenDayPrice);
        
        monthlyPrice = getPlanPrice(proVideoServiceName, monthlyType);
        monthlyPriceText.setText(monthlyPrice);
        
        yearlyPrice = getPlanPrice(proVideoServiceName, yearlyType);
        yearlyPriceText.setText(yearlyPrice);
    }
    
    /**
     * Get the paypal plan ID of the first non-Apple price with the given plan type.
     * @param paypalId The plan type to look up.
     * @return Paypal plan ID, or null if none is found.
     */
    private String getPaypalPlanId(int paypalId){
        // Searches every service plan, not only Pro Video. The first price of the requested type
        // without an Apple Store ID wins, and its PayPal ID is returned.
        ArrayList<PPServicePlanModel> servicePlansArrayList = locationRequestManager.getServicePlans();
        
        for (PPServicePlanModel servicePlanModel : servicePlansArrayList) {
            if (servicePlanModel.getPriceList() != null) {
                for (PPServicePlanPriceModel servicePlanPriceModel : servicePlanModel.getPriceList()) {
                    if(servicePlanPriceModel.getType() == paypalId && servicePlanPriceModel.getAppleStoreId() == null){
                        Logger.debug(logTag, "GET Paypal ID = " + servicePlanPriceModel.getPaypalId());
                        return servicePlanPriceModel.getPaypalId();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     *Get Id of service plan according to name
     */
    private int getServicePlanId(String  levelToServiceName){
        // Returns the first plan whose name matches exactly. 0 means none was found and is passed
        // on as the string "0".
        ArrayList<PPServicePlanModel> servicePlansArrayList = locationRequestManager.getServicePlans();
        
        for (PPServicePlanModel servicePlanModel : servicePlansArrayList) {
            if (servicePlanModel.getServiceName() != null && servicePlanModel.getServiceName().equals(levelToServiceName) ) {
                Logger.debug(logTag, "GET Service ID = " + servicePlanModel.getServicePlanId());
                return servicePlanModel.getServicePlanId();
                
            }
        }
        
        return 0;
    }
    
    /**
     * Get the start date of the first subscription of the service, in milliseconds as a string.
     * @return The start date.
     */
    private String getSubscriptionStartDate(String serviceName){
        ArrayList<PPServicePlanModel> servicePlansArrayList = locationRequestManager.getServicePlans();
        
        for (PPServicePlanModel servicePlanModel : servicePlansArrayList) {
            if (servicePlanModel.getServiceName() != null && servicePlanModel.getServiceName().equals(serviceName) ) {
                if(servicePlanModel.getSubscriptionList() != null && servicePlanModel.getSubscriptionList().size() > 0) {
                    // Only the first subscription of the first matching plan is read. Null comes
                    // back when the plan has no subscriptions.
                    Iterator<PPServicePlanSubscriptionModel> iterator = servicePlanModel.getSubscriptionList().iterator();
                    if ( iterator.hasNext()) {
                        PPServicePlanSubscriptionModel subscriptionModel = iterator.next();
                        Logger.debug(logTag, "GET Start date MS= " + subscriptionModel.getStartDateMs());
                        
                        return subscriptionModel.getStartDateMs();
                        
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get specific presence service price according to the plan type.
     * <br>
     * 			type 1. seven day price
     * 	 <br>type 3. month price
     * 	 <br>type 4. year price
     * @param serviceName the service name
     * @param planType type of the plan price. 
     * @return specific presence service price.
     */
    private String getPlanPrice(String serviceName, int planType){
        // Only the first amount of the first price with the given type is used. For example,
        // symbol "$" and value 4.99 give "$4.99".
        ArrayList<PPServicePlanModel> servicePlansArrayList = locationRequestManager.getServicePlans();
        
        for (PPServicePlanModel servicePlanModel : servicePlansArrayList) {
            
            if (servicePlanModel.getServiceName() != null && servicePlanModel.getServiceName().equals(serviceName) && servicePlanModel.getPriceList() != null && servicePlanModel.getPriceList().size() > 0) {
                for (PPServicePlanPriceModel priceModel : servicePlanModel.getPriceList()) {
                    if (priceModel.getType() == planType && priceModel.getamountModelArrayList() != null && priceModel.getamountModelArrayList().size() > 0) {
                        Iterator<PPServicePlanAmountModel> iterator = priceModel.getamountModelArrayList().iterator();
                        if (iterator.hasNext()) {
                            PPServicePlanAmountModel amountModel = iterator.next();
                            Logger.debug(logTag, "GET Price = " + amountModel.getCurrencySymbol() + amountModel.getValue());
                            return amountModel.getCurrencySymbol() + amountModel.getValue();
                            
                        }
                        
                    }
                }
            }
            
        }
        return null;
    }
    
    /**
     * Convert the time in long value to date format.
     * @param milliSeconds Time in milliseconds.
     * @return String with the format MMMM dd, yyyy (January 01, 2016)
     */
    private String formatDate(Long milliSeconds) {
        // The formatters use the device's default locale and time zone. For example, 1451606400000
        // ms gives "January 01, 2016" in UTC, but December 31, 2015 in zones behind UTC.
        Date date = new Date(milliSeconds);
        String month = new SimpleDateFormat("MMMM").format(date);
        String sDate = new SimpleDateFormat("dd").format(date);
        String sYear = new SimpleDateFormat("yyyy").format(date);
        
        Logger.debug(logTag, "month = "+ month + "sDate = " + sDate + "sYear = "+sYear);
        return month + " " + sDate + ", " + sYear;
    }
    
    /**
     * Get the payment type of the first subscription of the service.
     * @return Payment Type   1 = Apple, 0 if not found
     */
    private int getPaymentType(String planServiceName){
        // Reads the first subscription of the first plan whose name matches and has subscriptions.
        ArrayList<PPServicePlanModel> servicePlansArrayList = locationRequestManager.getServicePlans();
        
        for (PPServicePlanModel servicePlanModel : servicePlansArrayList) {
            
            if (servicePlanModel.getServiceName() != null && servicePlanModel.getServiceName().equals(planServiceName) && servicePlanModel.getSubscriptionList() != null && servicePlanModel.getSubscriptionList().size() > 0) {
                Iterator<PPServicePlanSubscriptionModel> iterator = servicePlanModel.getSubscriptionList().iterator();
                if (iterator.hasNext()) {
                    PPServicePlanSubscriptionModel subscriptionModel = iterator.next();
                    Logger.debug(logTag, "GET Payment type = " + subscriptionModel.getPaymentType());
                    
                    return subscriptionModel.getPaymentType();
                    
                }
            }
            
        }
        return 0;
    }
    
	/**
	 * Helper method for onClickListener
	 */
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // User clicks "7 DAY PASS", popup a dialog to let user confirm to buy.
			if (v == sevenDayLayout) {
				// Must be set before the dialog is shown, because dialogClickListener reads it to
				// choose the plan.
				pendingAction = sevenDayType;
				dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
				dialogBuilder.setTitle(getString(R.string.confirm_iap));
				dialogBuilder.setMessage(getString(R.string.buy_pro_video) + " " + getString(R.string.seven_day_pass) + " for " + sevenDayPrice + "?");
				dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
				dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
			// User clicks "MONTHLY PASS", popup a dialog to let user confirm to buy.
			else if (v == monthlyLayout) {
				pendingAction = monthlyType;
				dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
				dialogBuilder.setTitle(getString(R.string.confirm_iap));
				dialogBuilder.setMessage(getString(R.string.buy_pro_video) + " " + getString(R.string.monthly_pass) + " for " + monthlyPrice + "?");
				dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
				dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
			// User clicks "YEARLY PASS", popup a dialog to let user confirm to buy.
			else if (v == yearlyLayout) {
				pendingAction = yearlyType;
				dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
				dialogBuilder.setTitle(getString(R.string.confirm_iap));
				dialogBuilder.setMessage(getString(R.string.buy_pro_video) + " " + getString(R.string.yearly_pass) + " for " + yearlyPrice + "?");
				dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
				dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
			// User clicks "CANCEL SUBSCRIPTION", popup a dialog to let user confirm to cancel the Pro Video subscription.
			else if (v == cancelSubscriptionButton) {
				// The same dialog listener handles this; cancelType sends it down the cancel path
				// instead of opening the purchase page.
				pendingAction = cancelType;
				dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
				dialogBuilder.setTitle(getString(R.string.title_activity_ppcancel_subscription_acitivity));
				dialogBuilder.setMessage(getString(R.string.cancel_subscription_message));
				dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
				dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		    // User clicks on "How to cancel" button, open the feedback screen.
            else if (v == howToCancelButton) {
                Intent helpMainIntent = new Intent(PPGetProVideoActivity.this, PPSettingFeedbackActivity.class);
                helpMainIntent.putExtra("action", "problem");
                startActivity(helpMainIntent);
            }
			// User clicks "BACK" button. The result tells whether the user is in Pro state or not.
			else if (v == backButton) {

				// The caller reads 3119 as Pro state and 3200 as not Pro. isProUser reflects the
				// latest subscriptions response, or the intent extra if none has arrived.
				if (isProUser) {
					setResult(3119);
				}else{
					setResult(3200);
				}

				finish();	
			}
		}
	};
	
	/**
     * Dialog to let user to confirm if he/she wants to buy the selected plan for Pro Video or cancel the subscription.
	 */
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// User confirms the action
			if (DialogInterface.BUTTON_POSITIVE == which){
			    
				// Built up front but only started for the three purchase types.
				Intent intent = new Intent(PPGetProVideoActivity.this, PPIAPWebViewActivity.class);
				
				switch (pendingAction) {
		        case sevenDayType:
		            // The service plan ID goes in as a string, so an unknown plan is sent as "0".
		            // The PayPal plan ID may be null.
		            intent.putExtra("planId", Integer.toString(getServicePlanId(proVideoServiceName)));
		            intent.putExtra("paypalPlanId", getPaypalPlanId(sevenDayType));
		            // onActivityResult checks only the result code, not this request code.
		            startActivityForResult(intent, 3116);
		            break;
		            
		        case monthlyType:
		            intent.putExtra("planId", Integer.toString(getServicePlanId(proVideoServiceName)));
		            intent.putExtra("paypalPlanId", getPaypalPlanId(monthlyType));
		            startActivityForResult(intent, 3116);
		            break;
		            
		        case yearlyType:
		            intent.putExtra("planId", Integer.toString(getServicePlanId(proVideoServiceName)));
                    intent.putExtra("paypalPlanId", getPaypalPlanId(yearlyType));
                    startActivityForResult(intent, 3116);
		            break;
		            
		        case cancelType:  
		            if (DialogInterface.BUTTON_POSITIVE == which) {
		                // The indicator shown here stays until a response comes back. onFailure
		                // hides it for any request, and onSuccess for 111 and 242.
		                locationRequestManager.requestCancelSubscription(logTag, Integer.toString(locationRequestManager.getPlanId(proVideoServiceName)));
		                LoadingIndicator.show(PPGetProVideoActivity.this, false);
		                
		            }
		            break;
		            
		        default:
		            break;
		        }
				
			}
		}
	};
    
    @Override
    protected void onPause() {
        super.onPause();
        // Handlers are keyed by logTag. Unregistering stops responses from reaching this screen
        // while it is paused; onResume registers them again.
        locationRequestManager.unregisterHandler(logTag);
        userSessionManager.unregisterHandler(logTag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the request so a fast response still reaches this screen.
        locationRequestManager.registerHandler(handler, logTag);
        userSessionManager.registerHandler(handler, logTag);
        
        if (!subscriptionsLoaded) {
            locationRequestManager.requestSoftwareSubscriptions(logTag);
            LoadingIndicator.show(PPGetProVideoActivity.this, false);   
            
            // Shows the layout for the intent extra while the subscriptions request is running.
            if (isProUser) {
                updateProStateLayout(true);
            }else {
                updateProStateLayout(false);
            }
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 3117 is set only by the back button of PPIAPWebViewActivity. A system back press
        // finishes with RESULT_CANCELED, so no reload happens. onActivityResult runs before
        // onResume, so the flag set here keeps onResume from sending a second request.
        if (resultCode == 3117) {

            subscriptionsLoaded = true;
            locationRequestManager.requestSoftwareSubscriptions(logTag);
            LoadingIndicator.show(PPGetProVideoActivity.this, false);
        } 
    }
}
