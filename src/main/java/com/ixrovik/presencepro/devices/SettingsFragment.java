package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPNewUserJoinOrganizationActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.iap.PPProSecurityIAPActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAboutActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.LocationRequestManager;
import com.ixrovik.virtuoso.manager.UserManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPServicePlanModel;

import java.util.ArrayList;

/**
 * Settings 화면 관련 처리 하는 화면
 */
public class SettingsFragment extends Fragment implements ResponseListener
{
  // 요청 처리 매니저
  private final LocationRequestManager locationRequestManager = LocationRequestManager.getInstance();
  private final UserManager userManager = UserManager.getInstance();
  private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
  
  // 메시지 핸들러
  private final ResponseHandler messageHandler = new ResponseHandler(this);
  
  // UI 관련 레이아웃 변수
  private RelativeLayout logoLayout = null;
  private RelativeLayout getProLayout = null;
  private RelativeLayout loadingTextLayout = null; 
  private RelativeLayout signOutLayout = null;
  private RelativeLayout accountLayout = null;
  private RelativeLayout notificationsLayout = null;
  private RelativeLayout geofencingLayout = null;
  private RelativeLayout joinOrganizationLayout = null;
  private RelativeLayout helpOverlayLayout = null;
  private RelativeLayout aboutLayout = null;
  private RelativeLayout termsLayout = null;
  private RelativeLayout policyLayout = null;
  
  private TextView proTypeText = null;
  private TextView proStatusText = null;
  
  private ImageView freeUserImage = null;
  private ImageView proUserImage = null;
  
  private ToggleButton geofencingToggle;
  
  private Button resetButton = null;
  
  // Page Layout
  private LinearLayout settingsLayout;
  
  // Context 및 Service Plan 목록
  private static Context appContext;
  private static ArrayList<PPServicePlanModel> servicePlans;

  // Sign Out 선택 항목 (0: 이 기기, 1: 모든 기기)
  private int signOutChoice = 0;
  private View rootView = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
	  // attachToRoot is false; the Fragment framework adds the view to container itself.
	  return inflater.inflate(R.layout.settings_fragment, container, false);

  }

  @Override
  public void onStart()
  {
	 super.onStart();
	 
	 // Views are looked up in onStart rather than onCreateView. Each start rebinds every field and
	 // resets listeners from the current view tree.
	 rootView = getView();
	 
	 // Context 등록 관련
	 appContext = this.getActivity();
	  
	 servicePlans = new ArrayList<PPServicePlanModel>();
	  
	 // The indicator is shown before the subscription request. onSuccess and onFailure dismiss it
	 // for any service id.
	 LoadingIndicator.show(appContext, false);
	 
	 // 매니저 리스너 등록
	 locationRequestManager.registerHandler(messageHandler, "PPSettingFragment");
	 // All three managers use the same tag. onStop unregisters with that exact string, so the tag
	 // must change in both places together.
	 userManager.registerHandler(messageHandler, "PPSettingFragment");
	 userSessionManager.registerHandler(messageHandler, "PPSettingFragment");
	 
	 // 화면 초기화
	 initViews();
	  
	 //Service Plan 정보 요청
	 locationRequestManager.requestSoftwareSubscriptions("PPSettingFragment");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    
    // 지오펜싱 설정이 ON 인 경우 Toggle 버튼 처리
    if (PPApp.preferences.isGeofencingOn(PPApp.preferences.getUserId()) == true)
    {
      // When the preference is on, the toggle is checked first, so updateGeofencingToggle finds
      // the preference already on and does nothing. The net effect is only to sync the toggle.
      geofencingToggle.setChecked(true);
      this.updateGeofencingToggle();
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    
    // 설정 화면 관련 매니저 리스너 제거
    locationRequestManager.unregisterHandler("PPSettingFragment");
    userManager.unregisterHandler("PPSettingFragment");
    userSessionManager.unregisterHandler("PPSettingFragment");
  }

  @Override
  public void onResume()
  {
    super.onResume();
    
    // Get Pro 버튼 화면 상에서 제거
    getProLayout.setVisibility(View.GONE);

    if (PPApp.preferences.isGeofencingOn(PPApp.preferences.getUserId()) == true)
    {
      // A checked toggle with the preference on makes the update below a no-op. In the else
      // branch, the update takes its off path and calls stopService on every resume while
      // geofencing is off.
      geofencingToggle.setChecked(true);
      this.updateGeofencingToggle();
    }
    else
    {
      geofencingToggle.setChecked(false);
      this.updateGeofencingToggle();
    }
  }

  /**
   * 설정 화면 View 생성
   * 
   */
  private void initViews()
  {
    // Logo Layout 설정
	logoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_logo);
	logoLayout.setOnClickListener(clickListener);
	  
	// Get Pro Layout 설정
	getProLayout = (RelativeLayout) rootView.findViewById(R.id.layout_get_pro_status);
	getProLayout.setOnClickListener(clickListener);
	proTypeText = (TextView) rootView.findViewById(R.id.tv_pro_type);
	proStatusText = (TextView) rootView.findViewById(R.id.tv_pro_status);
	
	// Get Pro 버튼 Label 적용
	TextView btnTextView = (TextView) rootView.findViewById(R.id.iv_pro_video);
	// The glyph code point only renders with PPApp.iconTypeface, so the typeface must stay set
	// alongside the text.
	btnTextView.setTypeface(PPApp.iconTypeface);
	btnTextView.setText("\uea2f");
	
	loadingTextLayout = (RelativeLayout) rootView.findViewById(R.id.layout_loading_text);
	loadingTextLayout.setVisibility(View.GONE);
	
	// Sign Out Layout 설정
	signOutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_signout);
	signOutLayout.setOnClickListener(clickListener);
	
	  // Sign Out Label 적용
	TextView signOutLabel = (TextView) signOutLayout.findViewById(R.id.icon_sign_out);
	signOutLabel.setTypeface(PPApp.iconTypeface);
	signOutLabel.setText("\uea5a");

    // Account Layout 설정
    accountLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_account);
    accountLayout.setOnClickListener(clickListener);
    
    TextView accountLabel = (TextView) accountLayout.findViewById(R.id.icon_account_info);
    accountLabel.setTypeface(PPApp.iconTypeface);
    accountLabel.setText("\uea04");

    // Notifications Layout 설정
    notificationsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_settings_notifications);
    notificationsLayout.setOnClickListener(clickListener);
    
    // Notifications Label 적용
    TextView notificationsLabel = (TextView) notificationsLayout.findViewById(R.id.icon_notifications);
    notificationsLabel.setTypeface(PPApp.iconTypeface);
    notificationsLabel.setText("\uea46");

    // Geo Fencing Layout 설정
    geofencingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_geofencing);
    geofencingLayout.setOnClickListener(clickListener);
    // Geo Fencing Toggle Button 설정 
    geofencingToggle = (ToggleButton) rootView.findViewById(R.id.tb_geofencing_toggle_on_off);
    geofencingToggle.setOnClickListener(clickListener);
    
    // Geo Fencing Label 적용
    TextView geoFenceLabel = (TextView) geofencingLayout.findViewById(R.id.icon_geofencing_setting);
    geoFenceLabel.setTypeface(PPApp.iconTypeface);
    geoFenceLabel.setText("\uea2e");
    
    // Join Organization Layout 설정
    joinOrganizationLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_join_organization);
    joinOrganizationLayout.setOnClickListener(clickListener);
    // Join Organization Label 적용
    TextView joinOrganizationLabel = (TextView) joinOrganizationLayout.findViewById(R.id.icon_account_info);
    joinOrganizationLabel.setTypeface(PPApp.iconTypeface);
    joinOrganizationLabel.setText("\uea04");
    
    // Help Overlay Layout 설정
    helpOverlayLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_helpover);
	          
    // Help Overlay Reset Button 버튼 설정
    resetButton = (Button) rootView.findViewById(R.id.btn_reset);
    resetButton.setOnClickListener(clickListener);
    
    // Help Overlay Label 적용
    TextView helpOverlayLabel = (TextView) helpOverlayLayout.findViewById(R.id.icon_help_overlay);
    helpOverlayLabel.setTypeface(PPApp.iconTypeface);
    helpOverlayLabel.setText("\uea32");
	  
    // Terms Of Use Layout 설정
    termsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_termsuse);
    termsLayout.setOnClickListener(clickListener);
    // Terms Of Use Label 적용
    TextView termsOfUseLabel = (TextView) termsLayout.findViewById(R.id.icon_terms_use);
    termsOfUseLabel.setTypeface(PPApp.iconTypeface);
    termsOfUseLabel.setText("\uea5f");
    
    // Private Policy Layout 설정
    policyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_policy);
    policyLayout.setOnClickListener(clickListener);
    // Private Policy Label 적용
    TextView privatePolicyLabel = (TextView) policyLayout.findViewById(R.id.icon_private_policy);
    privatePolicyLabel.setTypeface(PPApp.iconTypeface);
    privatePolicyLabel.setText("\uea3b");
    
    // About Layout 설정
    aboutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_about);
    aboutLayout.setOnClickListener(clickListener);
    // About Label 적용
    TextView aboutUseLabel = (TextView) aboutLayout.findViewById(R.id.icon_about);
    aboutUseLabel.setTypeface(PPApp.iconTypeface);
    aboutUseLabel.setText("\uea34");

	 // Layout Settings
	settingsLayout = (LinearLayout) rootView.findViewById(R.id.layout_setting);
	
    // 개발 모드로 전환된 경우 해당 레이아웃 설정
	if (PPApp.preferences.isDeveloperMode() == true)
	{
	  settingsLayout.setBackgroundResource(R.color.developer_mode);
	}
	
	freeUserImage = (ImageView) rootView.findViewById(R.id.iv_free_user);
	proUserImage = (ImageView) rootView.findViewById(R.id.iv_pro_user);
	
	// 지오펜싱 설정이 ON 인 경우 Toggle 버튼 처리
	if (PPApp.preferences.isGeofencingOn(PPApp.preferences.getUserId()) == true)
	{
		// setChecked does not call the OnClickListener, so setting the toggle from code never
		// re-enters updateGeofencingToggle. Only a user tap does.
		geofencingToggle.setChecked(true);
	}
	else
	{
	    geofencingToggle.setChecked(false);
	}
  }

  View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
    	// Sign Out Button Event
    	if (v == signOutLayout)
    	{
    		// Sign Out Function Call
    		showSignOutDialog();
    	}
    	// Account Information Button Event
    	else if (v == accountLayout)
    	{
    		// PPSettingAccountInfoActivity Call
    		Intent accountIntent = new Intent(appContext, PPSettingAccountInfoActivity.class);
    		startActivity(accountIntent);
    	}
    	// Notification Button Event
    	else if (v == notificationsLayout)
    	{
    	    // Notifications Function Call
    		Intent intent = new Intent(appContext, PPNotificationConfirmListActivity.class);
		    // The extra "previous" = "settings" tells the notification list where it was opened
		    // from.
		    intent.putExtra("previous", "settings");
		    startActivity(intent);
    	}
    	// Reset Button Event
    	else if (v == resetButton)
    	{
    		// Reset Function Call
    		showResetOverlayDialog();
    	}
    	// About Button Event
    	else if (v == aboutLayout)
    	{
    		//PPSettingAboutActivity Call
    		Intent aboutIntent = new Intent(appContext, PPSettingAboutActivity.class);
    		startActivity(aboutIntent);
    	}
    	// Terms Of Use Button Event
    	else if (v == termsLayout)
    	{
    		// PPSettingTermsOfUseActivity Call
    		Intent termsIntent = new Intent(appContext, PPSettingTermsOfUseActivity.class);
    		startActivity(termsIntent);
    	}
    	// Private Policy Button Event
    	else if (v == policyLayout)
    	{
    		// PPSettingPrivacyPolicyActivity Call
    		Intent policyIntent = new Intent(appContext, PPSettingPrivacyPolicyActivity.class);
    		startActivity(policyIntent);
    	}
        else if (v == geofencingToggle)
        {
            updateGeofencingToggle();
        }
 	   // Geo Fencing Button Event
 	   else if (v == geofencingLayout)
 	   {
 		  // Unlike the toggle path, this sets geofencing on and restarts the service even if it is
 		  // already on.
 		  if (PPApp.preferences.isPromptShown(PPApp.preferences.getUserId(), "Location"))
 		  { 
 			if (NetworkUtils.isLocationServiceEnabled(appContext))
 			{
 	          PPApp.preferences.setGeofencingOn(PPApp.preferences.getUserId(), true);
 	          appContext.startService(new Intent(appContext, PPGeofencingService.class));
              
 			  // PPGeofencingActivity Call
 			  Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
 			  startActivity(geofencingIntent);
 			}
 			else
 			{
 			  showLocationSettingsPrompt();	
 			}
 		  }
 		  else
 		  {
 			showGeofencingPrompt();
 		  }
 	    }else if(v == joinOrganizationLayout){
 	    	Intent joinOrganizationIntent = new Intent(appContext, PPNewUserJoinOrganizationActivity.class);
 	    	// The extra "Settings" = true tells the join screen it was opened from settings.
 	    	joinOrganizationIntent.putExtra("Settings", true);
 	    	startActivity(joinOrganizationIntent);
 	    }else if(v == getProLayout){
 	    	// The paid services' plans, for the user type of the cloud's last answer (238).
 	    	Intent proIntent = new Intent(appContext, PPProSecurityIAPActivity.class);
 	    	int type = locationRequestManager.getSubscriptionType();
 	    	proIntent.putExtra("userType", type == 2 ? "Pro Security" : type == 1 ? "Pro Video" : "Free User");
 	    	startActivity(proIntent);
 	    }
    }
  };

  @Override
  public void onSuccess(int serviceId, int response, int status, Object data, String message)
  {
    try
    {
      // Loading Indicator Off
      if (LoadingIndicator.isShowing())
      {
        // Wheel indicator 비활성화
        LoadingIndicator.dismiss();
      }
      
      // Service ids handled here: 112 is logout, 238 is software subscriptions, 179 is deletion of
      // the app notification registration. Other ids are ignored, apart from dismissing the
      // indicator.
      switch (serviceId)
      {
        // 로그아웃 성공 처리
        case 112:
        {
          // 로그아웃 처리 (사용자 계정 데이터 초기화, 사용자 노티피케이션 데이터 초기화)
          this.logout();
          // 상태 정보 로그 생성
          Logger.debug("PPSettingFragment", "REQ_GET_LOGOUT SUCCESS");
        }
        break;
      
        // Service Subscription 정보 요청 성공 처리
        case 238:
        {
          // Types 1 and 2 only hide Get Pro. Any other value shows the free state, which also
          // hides it, so Get Pro is always hidden after a 238 response.
          if (locationRequestManager.getSubscriptionType() == 1)
          {
            // 화면 상에서 제거
            this.hideGetProButton();
          }
          else if (locationRequestManager.getSubscriptionType() == 2)
          {
            // 화면 상에서 제거
            this.hideGetProButton();
          }
          else 
          {
            // Free 화면 적용
            this.showFreeUserState();
          }
          
          // 상태 정보 로그 생성
          Logger.debug("PPSettingFragment", "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
        }
        break;

        // 알림등록 해제 성공 처리
        case 179:
        {
          // 로그아웃 처리 (Sign out on this device 인 경우)
          if (signOutChoice == 0)
          {
            // 로그아웃 (사용자 계정 데이터 초기화, 사용자 노티피케이션 데이터 초기화)
            this.logout();
          }
          // 로그아웃 처리 (Sign out on all devices 인 경우)
          else if (signOutChoice == 1)
          {
            // 로그아웃 요청 (응답 받으면 사용자 계정 정보 초기화 처리)
            userSessionManager.logout("PPSettingFragment");
          }
          
          // 상태 정보 로그 생성
          Logger.debug("PPSettingFragment", "REQ_DELETE_APP_NOTIFICATION_REGISTRATION SUCCESS");
        }
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Logger.error("PPSettingFragment", "ERROR DURING RESULT SUCCESS HANDLING!");
    }
  }

  @Override
  public void onFailure(int serviceId, int response, int status, Object data, String message)
  {
    try
    {
      Message msg = messageHandler.obtainMessage(serviceId, response, status, data);
      // Loading Indicator Off
      if (LoadingIndicator.isShowing())
      {
        // Wheel indicator 비활성화
        LoadingIndicator.dismiss();
      }
      
      switch (serviceId)
      {
        // 로그아웃 실패 처리
        case 112:
        {
          // 실패한 경우에도 로그아웃 처리 (사용자 계정 데이터 초기화, 사용자 노티피케이션 데이터 초기화)
          this.logout();
          
          //  Invalid Device Id(2) 에러 발생에 따른 토스트 메세지 및 상태 변경 처리
          if (status == 2)
          {
            String message_string = NetworkUtils.getErrorMessage(status);
        	  
            Toast.makeText(PPApp.appContext, message_string, Toast.LENGTH_LONG).show();
        	  
          }
          
          // 상태 정보 로그 생성
          Logger.error("PPSettingFragment", "REQ_GET_LOGOUT ERROR");
        }
        break;
      
        // Service Subscription 정보 요청 실패 처리
        case 238:
        {
          // 상태 정보 로그 생성
          Logger.error("PPSettingFragment", "REQ_GET_SOFTWARE_SUBSCRIPTIONS ERROR");
        }
        break;
        
        // 알림등록 해제 실패 처리
        case 179:
        {
          //  Invalid Device Id(2) 에러 발생에 따른 토스트 메세지 및 상태 변경 처리
          if (status == 2)
          {
            // Only status 2 continues to the logout request, and it does so whatever signOutChoice
            // is. Any other failure leaves the user signed in.
            String message_string = NetworkUtils.getErrorMessage(status);
        	  
            Toast.makeText(PPApp.appContext, message_string, Toast.LENGTH_LONG).show();
        	  
            // 로그아웃 요청 (응답 받으면 사용자 계정 정보 초기화 처리)
            userSessionManager.logout("PPSettingFragment");
          }
          
          // 상태 정보 로그 생성
          Logger.error("PPSettingFragment", "REQ_DELETE_APP_NOTIFICATION_REGISTRATION ERROR");
        }
        break;
      }
      
      // The message is returned to the pool here; it is only reached when no exception is thrown
      // above.
      msg.recycle();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Logger.error("PPSettingFragment", "ERROR DURING RESULT FAILURE HANDLING!");
    }
  }

  private void showSignOutDialog()
  {
    // init items
    final String[] choices = {getString(R.string.this_device), getString(R.string.all_device)};
    signOutChoice = 0;
    // declare dialog
    final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    // set title of dialog
    builder.setTitle(R.string.sign_out);
    // set items and check event by tapped
    builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // This field is reset to 0 when the dialog opens, matching the check mark, which always
        // starts on item 0 because setSingleChoiceItems is given 0.
        signOutChoice = whichButton;

        // DEBUG
        Logger.debug("PPSettingFragment", "whichButton = " + signOutChoice);
      }
    })
    // set buttons
    .setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // DEBUG
        Logger.debug("PPSettingFragment", "ok whichButton = " + signOutChoice);

        // Signing out is a chain of requests. Deleting the notification registration reports back
        // as service 179. Choice 0 then logs out locally. Choice 1 first sends requestLogout,
        // which reports back as 112 and then logs out. The guard admits only the two list indices.
        if (signOutChoice == 0 || signOutChoice == 1)
        {
          userManager.unregisterPushToken("PPSettingFragment");
        }
      }
    })
    .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // cancel operations
      }
    });

    // show dialog
    builder.show();
  }
  
  private void showResetOverlayDialog()
  {
	// declare dialog
	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	// set message and title of dialog
	builder.setMessage(R.string.oevrlay_message).setTitle(R.string.overlay_title).setCancelable(false)
			// set buttons
			.setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					PPApp.preferences.setShowDashboardOverlay(true);
				    PPApp.preferences.setShowDevicesOverlay(true);
				    PPApp.preferences.setShowCameraOverlay(true);
				    PPApp.preferences.setShowRulesOverlay(true);
				    PPApp.preferences.setShowModesOverlay(true);
				    PPApp.preferences.setShowVideoOverlay(true);
				    // Every per-screen overlay flag is set back to show, and the shown flag is
				    // cleared so the overlays appear again.
				    PPApp.preferences.setOverlayShown(false);
				    
				    PPApp.preferences.setShowGeofencingOverlay(true);
				    
				    // The home location is cleared, so geofencing is switched off and its service
				    // stopped, as the toggle's off path does.
				    geofencingToggle.setChecked(false);
				    updateGeofencingToggle();
				    // Both home coordinates are written as 0.0 for the current user id.
				    PPApp.preferences.setHomeLatitude(PPApp.preferences.getUserId(), 0.0);
				    PPApp.preferences.setHomeLongitude(PPApp.preferences.getUserId(), 0.0);
				}
			});
	builder.create().show();
  }

  private void hideGetProButton()
  {
    // 화면 상에서 제거
    getProLayout.setVisibility(View.GONE);
  }
  
  private void showFreeUserState()
  {
    // 관련 정보 변경 적용
	proUserImage.setVisibility(View.INVISIBLE);
	freeUserImage.setVisibility(View.VISIBLE);
	  
    // 화면 상에서 제거
    getProLayout.setVisibility(View.GONE);
    
    // 프리버전 관련 정보 변경 적용
    proTypeText.setText(getResources().getString(R.string.video_setting_pro_user_title));
    proStatusText.setText(getResources().getString(R.string.free_user));
  }
  
  // 로그아웃 (사용자 계정 데이터 초기화, 사용자 노티피케이션 데이터 초기화)
  private void logout()
  {
    // 로그인 상태 해제
    PPApp.preferences.setSignedIn(false);
    // 로그인 관련 데이터 초기화
    PPApp.preferences.setLoginInfo(null);
    // 회원 가입 완료 정보 관련 데이터 초기화
    PPApp.preferences.setSignUpCompleted(false);
    // Geo-Fencing 정보 관련 데이터 초기화
    PPApp.preferences.setGeofencingSetupDone(false);
    // 로그인 페이지 활성화 정보 관련 데이터 초기화
    PPApp.preferences.setLoginPageShown(false);
    // 영상 관련 데이터 초기화
    PPApp.preferences.setShowVideoOverlay(true);
    // 사용자 정보 관련 데이터 초기화
    PPApp.clearUserData();
    // 사용자 알림 정보 관련 데이터 초기화
    NetworkUtils.clearNotifications();
    // Intent
    Intent signOutIntent = new Intent(appContext, PPRegisterOrSigninActivity.class);
    startActivity(signOutIntent);
    ((Activity) appContext).finish();
  }

  private void updateGeofencingToggle()
  {
      // ToggleButton flips its checked state before calling OnClickListener, so this reads the new
      // state. If it is checked and the preference is already on, nothing happens. If it is
      // unchecked, geofencing is always switched off and the service stopped, even if it was
      // already off.
      if (geofencingToggle.isChecked())
      {
          // on 상태일 때. 
          if (PPApp.preferences.isGeofencingOn(PPApp.preferences.getUserId()) == false)
          {
              if (PPApp.preferences.isPromptShown(PPApp.preferences.getUserId(), "Location"))
              {
                  if (NetworkUtils.isLocationServiceEnabled(appContext))
                  {
                      PPApp.preferences.setGeofencingOn(PPApp.preferences.getUserId(), true);
                      appContext.startService(new Intent(appContext, PPGeofencingService.class));

                      // PPGeofencingActivity Call
                      startActivity(new Intent(appContext, PPGeofencingActivity.class));
                  }
                  else
                  {
                      showLocationSettingsPrompt();
                  }
              }
              else
              {
                  showGeofencingPrompt();
              }
          }
      }
      else
      {
          // off 상태일 때 
          PPApp.preferences.setGeofencingOn(PPApp.preferences.getUserId(), false);
          appContext.stopService(new Intent(appContext, PPGeofencingService.class));
      }
  }

  private void showGeofencingPrompt()
  {
	  new AlertDialog.Builder(appContext)
	                 .setTitle(String.format(appContext.getString(R.string.prompt_geofencing_title), appContext.getString(R.string.app_name)))
	                 .setMessage(String.format(appContext.getString(R.string.prompt_geofencing_message), appContext.getString(R.string.app_name)))
	                 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	                 {
	                     public void onClick(DialogInterface dialog, int whichButton) 
	                     {
	                  	  // 홈 주소지가 저장된 상태
	                	  if (PPApp.preferences.hasHomeLocation(PPApp.preferences.getUserId()) == true)
	                	  {
		          	          if (NetworkUtils.isLocationServiceEnabled(appContext))
		          	          {
		          	              // toggle off
		          	              geofencingToggle.setChecked(false);
		          	              // Geofencing 설정 ON
		          	              PPApp.preferences.setGeofencingOn(PPApp.preferences.getUserId(), true);
		          	              appContext.startService(new Intent(appContext, PPGeofencingService.class));
		          	
		          	              // PPGeofencingActivity Call
		       	                  Intent homeAddressIntent = new Intent(appContext, PPGeofencingActivity.class);
		       				      homeAddressIntent.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
		       	                  // Request code 257, with the flag asking the geofencing screen
		       	                  // to initialise from the stored home location.
		       	                  startActivityForResult(homeAddressIntent, 257);
		          	          }
		          	          else
		          	          {
		          	        	  showLocationSettingsPrompt();	
		          	          }
	                 	   }
	                  	  // 홈 주소지가 저장되지 않은 상태
	                 	   else
	                 	   {
	  	          	           if (NetworkUtils.isLocationServiceEnabled(appContext))
		          	           {
		         	               PPApp.preferences.setGeofencingOn(PPApp.preferences.getUserId(), true);
		         	               appContext.startService(new Intent(appContext, PPGeofencingService.class));
		                        
		         	               // PPGeofencingActivity Call
		        	               Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
		        	               startActivity(geofencingIntent);
		          	           }
		          	           else
		          	           {
		          	        	   showLocationSettingsPrompt();	
		          	           }
	                 	   }
	          	         // point to catch when the prompt gets activated
	          	         PPApp.preferences.setPromptShown(PPApp.preferences.getUserId(), "Location", true);
	                     }
	                 })
	                 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int whichButton) {
	              	         // toggle off
	                    	 geofencingToggle.setChecked(false);
	                     }
	                 }).show();
  }

  private void showLocationSettingsPrompt()
  {
	new AlertDialog.Builder(appContext).setMessage(String.format(appContext.getString(R.string.turn_on_location_service), appContext.getString(R.string.app_name)))
	                 .setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int whichButton) {
	                         // toggle off
		          	     geofencingToggle.setChecked(false);
	                     // Opens the system location settings. The toggle is unchecked first, and
	                     // the preference is not changed.
	                     Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                     intent.addCategory(Intent.CATEGORY_DEFAULT);
	                     startActivity(intent);
	                     }
	                 })
	                 .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int whichButton) {
	              	     // toggle off
	                    	 geofencingToggle.setChecked(false);
	                     }
	                 }).show();
	}
}
