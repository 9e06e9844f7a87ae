/*
 * Keeps app settings in one private SharedPreferences file, named by the caller. It offers typed
 * getters and setters for fixed keys, generic savers and readers that take any key, and per-item
 * keys built by appending a suffix to a caller string. Every write commits synchronously, either
 * through the one Editor held in a field since construction or through a fresh Editor from
 * prefs.edit(). Many methods are second names for others and so read or write the same key.
 * Readers fall back to a fixed default when a key was never written; a few values come from PPApp
 * or AppSession rather than from the file.
 */
package com.ixrovik.virtuoso.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.AppSession;

import java.util.Set;

/**
 * Helper for stored data in phone.
 */
public class PreferencesHelper {

	/**
	 * Opened once in the constructor and read by every getter. Android hands the same instance to
	 * every caller in this process that opens the same file name, so writes made through another
	 * helper on that name are visible here.
	 */
	private SharedPreferences prefs;
	/**
	 * One Editor taken at construction and reused by the setters that write through the field.
	 * Setters that declare a local editor shadow this field and take a fresh Editor from
	 * prefs.edit() instead.
	 */
	private Editor editor;
	/**
	 * Held only to open the preferences file.
	 */
	private Context context;
	
	/**
	 * keyName picks the preferences file, and MODE_PRIVATE limits it to this app.
	 */
	public PreferencesHelper(Context context, String keyName) {
		this.context = context;
		prefs = this.context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Stores the value as given under "UserPwd" and commits through the shared editor; setPassword
	 * and getPassword below reach the same key.
	 */
	public void setUserPwd(String p_value) {
		editor.putString("UserPwd", p_value);
		editor.commit();
	}

	public String getUserPwd() {
		return prefs.getString("UserPwd", null);
	}

	/**
	 * getApiKey, getKey and setApiKey below all reach this one "UserKey" entry.
	 */
	public void setUserKey(String p_userKey) {
		editor.putString("UserKey", p_userKey);
		editor.commit();
	}

	public String getUserKey() {
		return prefs.getString("UserKey", null);
	}

	/**
	 * The expiry is kept as whatever string the caller passes; nothing here parses or checks it.
	 */
	public void setKeyExpire(String p_keyExpire) {
		editor.putString("KeyExpire", p_keyExpire);
		editor.commit();
	}

	public String getKeyExpire() {
		return prefs.getString("KeyExpire", null);
	}

	/**
	 * getLastEmail below returns this same "UserName" value.
	 */
	public void setUserName(String p_value) {
		editor.putString("UserName", p_value);
		editor.commit();
	}

	public String getUserName() {
		return prefs.getString("UserName", null);
	}

	public void setFirstName(String p_value) {
		editor.putString("FirstName", p_value);
		editor.commit();
	}

	public String getFirstName() {
		return prefs.getString("FirstName", null);
	}

	/**
	 * setUserLastName forwards here; the value goes under "LastName".
	 */
	public void setLastName(String p_value) {
		editor.putString("LastName", p_value);
		editor.commit();
	}
	public void setRegId(String p_value) {
		editor.putString("RegId", p_value);
		editor.commit();
	}
	/**
	 * Unlike most string getters here, this returns "" rather than null when nothing is stored, so
	 * callers must test for emptiness; getPushToken reads the same key.
	 */
	public String getRegId() {
		return prefs.getString("RegId", "");
	}
	public void setUserId(String p_value) {
		editor.putString("UserId", p_value);
		editor.commit();
	}
	public void setUserEmail(String p_value) {
		editor.putString("UserEmail", p_value);
		editor.commit();
	}
	
	public String getUserEmail() {
		return prefs.getString("UserEmail", null);
	}
	/**
	 * Location event, id, name and demo strings are each stored as given under their own key, and
	 * each reads back as null when absent.
	 */
	public void setLocationEvent(String p_value) {
		editor.putString("LocationEvent", p_value);
		editor.commit();
	}
	
	public String getLocationEvent() {
		return prefs.getString("LocationEvent", null);
	}
	/**
	 * getCurrentId below returns this same "UserId" value.
	 */
	public String getUserId() {
		return prefs.getString("UserId", null);
	}

	public void setLocationId(String locationId) {
		editor.putString("LocationId", locationId);
		editor.commit();
	}

	public String getLocationId() {
		return prefs.getString("LocationId", null);
	}
	public void setLocationName(String p_value) {
		editor.putString("LocationName", p_value);
		editor.commit();
		
	}
	public String getLocationName() {
		return prefs.getString("LocationName", null);
	}
	public void setLocationDemo(String p_value) {
		editor.putString("LocationDemo", p_value);
		editor.commit();
		
	}
	public String getLocationDemo() {
		return prefs.getString("LocationDemo", null);
	}
	 /**
	  * The getter defaults to true, so the flag reads as a first time until false is stored; the
	  * friends-first-time aliases below share the key.
	  */
	 public void setFirstTimeFriend(boolean p_value) {
		 editor.putBoolean("FirstTimeFriend",p_value);
		 editor.commit();
	 }
	 public boolean isFirstTimeFriend() {
			return prefs.getBoolean("FirstTimeFriend", true);
		}
	 /**
	  * Reads "AutoReplay", which is false until something writes it.
	  */
	 public boolean isAutoReplay(){
		 return prefs.getBoolean("AutoReplay", false);
	 }
	 /**
	  * The start day is kept as a string, and nothing here checks its form.
	  */
	 public void setStartDay(String p_value){
		 editor.putString("StartDay", p_value);
		 editor.commit();
	 }
	 public String getStartDay(){
		 return prefs.getString("StartDay", null);
	 }
	 /**
	  * The local editor shadows the shared field; setAppStarted writes this same "ExedIntro" key.
	  */
	 public void setExedIntro(boolean p_value) {
			Editor editor = prefs.edit();
			editor.putBoolean("ExedIntro", p_value);
			editor.commit();
	}
	 
		/**
		 * setLoggedIn and setSignedIn write this same "Login" key, and isLoggedIn reads it; it is
		 * false until first written.
		 */
		public void setLogin(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("Login", p_value);
		editor.commit();
		}
		public boolean isLogin() {
			return prefs.getBoolean("Login", false);
			}
		public void setOverlayDevice(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayDevice", p_value);
		editor.commit();
		}
		/**
		 * The overlay flags default to true, so an overlay counts as still to be shown until its
		 * setter stores false.
		 */
		public boolean isOverlayDevice() {
			return prefs.getBoolean("OverlayDevice", true);
			}
		public void setOverlayRemoteControl(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayRemoteControl", p_value);
		editor.commit();
		}
		public boolean isOverlayRemoteControl() {
			return prefs.getBoolean("OverlayRemoteControl", true);
			}
		
		public void setOverlayModes(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayModes", p_value);
		editor.commit();
		}
		public boolean isOverlayModes() {
			return prefs.getBoolean("OverlayModes", true);
			}
		 
		 /**
		  * setRegistered and setSignUpCompleted both end here and write "Register".
		  */
		 public void setRegister(boolean p_value){
			 Editor editor =  prefs.edit();
			 editor.putBoolean("Register", p_value);
			 editor.commit();
		 }
		public void setSetVideo(boolean p_value) {
			Editor editor = prefs.edit();
			editor.putBoolean("SetVideo",p_value);
			editor.commit();
		}
		/**
		 * The key is "Tempkey" with a lower-case k; getTempKey reaches it through getTempkey.
		 */
		public void setTempkey(String p_value) {
			editor.putString("Tempkey",p_value);
			editor.commit();
		}
			public String getTempkey() {
				return prefs.getString("Tempkey", null);
			}
       /**
        * setPasswordChanged forwards here.
        */
       public void setChangePassword(boolean p_value) {
       	Editor editor = prefs.edit();
       	editor.putBoolean("ChangePassword", p_value);
		editor.commit();
       }
       /**
        * setElectricRate and setElectricityRate both write this "BillRate" string.
        */
       public void setBillRate(String p_value){
		   editor.putString("BillRate", p_value);
		   editor.commit();
    	   
       }
	/**
	 * Uses the lower-case "deviceId" key, which getDeviceId() with no argument reads back;
	 * getDeviceId(String) reads a different, caller-chosen key.
	 */
	public void setDeviceId(String p_value) {
		editor.putString("deviceId", p_value);
		editor.commit();
	}

	/**
	 * Returns the key set of the map from getAll, so it includes keys of every stored type, not
	 * only strings.
	 */
	public Set<String> getAllKeys() {
		return prefs.getAll().keySet();
	}

	/**
	 * Like getStoredValue and the read methods, this throws ClassCastException if the key holds a
	 * value that is not a String; readSafe returns null in that case instead.
	 */
	public String getStoredString(String key) {
		return prefs.getString(key, null);
	}

    /**
     * The stored key is spelled "Deloper". isDeveloper and every developer alias use that
     * spelling, so it must stay as it is for existing stored values to be found.
     */
    public void setDeveloper(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("Deloper", p_value);
        editor.commit();
    }

    public boolean isDeveloper() {
        return prefs.getBoolean("Deloper", false);
    }

    public void setDialog(boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean("Dialog", value);
        editor.commit();
    }

    public boolean isDialog() {
        return prefs.getBoolean("Dialog", false);
    }

	public String getStoredValue(String key) {
		return prefs.getString(key, null);
	}
	/**
	 * saveString and the other two-string savers (saveText, saveData, saveEntry, saveItem,
	 * saveField, saveOption, saveSetting, saveProperty, saveKeyText, saveKeyValue) all store the
	 * value under the caller's key. Any of the string readers can read it back. These keys share
	 * one namespace with the fixed keys, so saveString("UserName", v) replaces what setUserName
	 * stored. A null value is treated as a removal of the key.
	 */
	public void saveString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	public void setCamera(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("Camera", p_value);
		editor.commit();
	}
      public boolean isCamera() {
    	  return prefs.getBoolean("Camera", false);
      }
      /**
       * Reads a long under "timeInfo" and returns 0 when it is absent; setTime writes a boolean
       * under the separate key "time".
       */
      public long getTimeInfo(){
    	  return prefs.getLong("timeInfo", 0);
      }
      public void setTime(boolean p_value) {
  		Editor editor = prefs.edit();
  		editor.putBoolean("time", p_value);
  		editor.commit();
  	}
      public void saveText(String a_key, String a_value) {
  		editor.putString(a_key, a_value);
  		editor.commit();
  	}

  	public String readText(String a_key) {
  		return prefs.getString(a_key, null);
  	}
  	public void setCode(String p_value) {
  		editor.putString("code", p_value);
  		editor.commit();
  	}

  	public String getCode() {
  		return prefs.getString("code", null);
  	}


  	
  	/**
  	 * setCurrencyCountry forwards here, and the key is "save_countryname".
  	 */
  	public void setSaveCountryName(String countryname) {
  		editor.putString("save_countryname", countryname);
  		editor.commit();
  	}
	public void saveData(String a_key, String a_value) {
		editor.putString(a_key, a_value);
		editor.commit();
	}

	public String readData(String a_key) {
		return prefs.getString(a_key, null);
	}
	public void saveEntry(String a_key, String a_value) {
		editor.putString(a_key, a_value);
  		editor.commit();
	}
	public String readEntry(String a_key) {
		return prefs.getString(a_key, null);
	}
	public void saveItem(String a_key, String a_value) {
		editor.putString(a_key, a_value);
  		editor.commit();
	}
	public void saveField(String a_key, String a_value) {
		editor.putString(a_key, a_value);
		editor.commit();
	}

	public String readField(String a_key) {
		return prefs.getString(a_key, null);
	}
	public void saveOption(String a_key, String a_value) {
		editor.putString(a_key, a_value);
		editor.commit();
	}
	public void saveSetting(String a_key, String a_value) {
		editor.putString(a_key, a_value);
		editor.commit();
	}

	public String readSetting(String a_key) {
		return prefs.getString(a_key, null);
	}
	public void saveProperty(String a_key, String a_value) {
		editor.putString(a_key, a_value);
		editor.commit();
	}
	/**
	 * Int counterpart of the string savers; readInt returns 0 both for a missing key and for a
	 * stored 0, so the two cannot be told apart.
	 */
	public void saveInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}
	public int readInt(String key) {
		return prefs.getInt(key, 0);
	}
    public void setRegisterName(boolean p_value)
	{
		Editor editor = prefs.edit();
		editor.putBoolean("registername", p_value);
		editor.commit();
	}

	/**
	 * Writes the key spelled "gcmregistred"; setPushTokenRegistered forwards here.
	 */
	public void setGcmRegistered(boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean("gcmregistred", value);
		editor.commit();
	}
	public void saveKeyValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public String readValue(String key) {
		return prefs.getString(key, null);
	}
	public void setUpdateTime(boolean p_value)
	{
		Editor editor = prefs.edit();
		editor.putBoolean("updatetime", p_value);
		editor.commit();
	}
	/**
	 * setServerUrl, setStoredServerUrl, setSavedServerUrl and setServerAddress all end in
	 * setCommunicationUrl, so they overwrite each other's value.
	 */
	public void setServerUrl(String p_value)
	{
		setCommunicationUrl(p_value);
	}
	public String getServerUrl()
	{
		return getCommunicationUrl();
	}
	public void setCommunicationUrl(String value){
		editor.putString("COMMUNICATION_URL",value);
		editor.commit();
	}
	/**
	 * Null when never set; getServerUrl, getBaseUrl, getStoredServerUrl and getSavedServerUrl all
	 * return this same value.
	 */
	public String getCommunicationUrl(){
		return prefs.getString("COMMUNICATION_URL",null);
	}
	public void setCommunicationPort(String value){
		editor.putString("COMMUNICATION_PORT",value);
		editor.commit();
	}
	/**
	 * When no port has been stored, this returns a fixed default port string rather than null.
	 */
	public String getCommunicationPort(){
		return prefs.getString("COMMUNICATION_PORT","8443");
	}
	/**
	 * setAuthToken forwards here; getEspToken reads the value back, or null.
	 */
	public void setEspToken(String value) {
		editor.putString("EspToken",value);
		editor.commit();
	}

	public String getEspToken() {
		return prefs.getString("EspToken",null);
	}
	public void setCommunicationHost(String value){
		editor.putString("COMMUNICATION_HOST",value);
		editor.commit();
	}
	/**
	 * Java evaluates the default argument before getString runs, so PPApp.getServerUrl() is called
	 * on every read, even when a host is stored.
	 */
	public String getCommunicationHost(){
		return prefs.getString("COMMUNICATION_HOST", PPApp.getServerUrl());
	}
	public void setCommunicationSsl(String p_value)
	{
		editor.putString("COMMUNICATION_SSL", p_value);
		editor.commit();
	}
    public void setOverlayCamera(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("OverlayCamera", p_value);
        editor.commit();
        }
    /**
     * Catches the ClassCastException that getString throws when the key holds another type, and
     * any other exception, and returns null just as for a missing key.
     */
    public String readSafe(String a_key) {
		try {
			return prefs.getString(a_key, null);
		} catch (Exception a_e) {
			return null;
		}
	}
    /**
     * useRemoteProductPages and isServerHtmlEnabled read this "useRemote" flag, which is false by
     * default.
     */
    public void setUseRemote(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("useRemote", p_value);
        editor.commit();
        }
    /**
     * The key is "addFirstTime" plus the app type, so "camera" gives "addFirstTimecamera"; a null
     * type gives "addFirstTimenull" through Java string concatenation.
     */
    public void setAddFirstTime(String p_appType, boolean pcreate) {
        Editor editor = prefs.edit();
        editor.putBoolean("addFirstTime"+p_appType, pcreate);
        editor.commit();
    }

    /**
     * Defaults to true, so each app type counts as first-time until setAddFirstTime stores false
     * for that type.
     */
    public boolean isAddFirstTime(String p_appType) {
        return prefs.getBoolean("addFirstTime"+p_appType, true);
    }
    public void setPublisher(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("IsPublisher", p_value);
        editor.commit();
    }
    public boolean isPublisher() {
        return prefs.getBoolean("IsPublisher", false);
    }
    /**
     * Reads "IsViewer", false when absent; setPublisher writes only "IsPublisher", so the two
     * flags are independent.
     */
    public boolean isViewer() {
        return prefs.getBoolean("IsViewer", false);
    }
    public boolean isCameraMode() {
    	return prefs.getBoolean("CameraMode", false);
    }
    /**
     * Uses a fresh editor; setLocalCameraName writes this same "CameraName" key.
     */
    public void setCameraName(String p_name) {
    	Editor editor = prefs.edit();
        editor.putString("CameraName", p_name);
        editor.commit();
    }
    public String getCameraName() {
    	return prefs.getString("CameraName", null);
    }
    public void saveKeyText(String a_key, String a_value) {
  		editor.putString(a_key, a_value);
  		editor.commit();
  	}

    public String readOption(String a_key) {
  		return prefs.getString(a_key, null);
  	}
    
    /**
     * setGoalIndex forwards here, and getGoalIndex and getSelectedGoalIndex read the value back.
     */
    public void setScenarioSelection(int p_value){
    	editor.putInt("scenarioSelection", p_value);
		editor.commit();
    }
    /**
     * Returns 0 both on any exception, such as a non-int value under this key, and when the key is
     * absent, so the two cases look the same to callers.
     */
    public int getScenarioSelection(){
    	try{
    		return prefs.getInt("scenarioSelection", 0);
    	}catch(Exception a_e){
    		return 0;
    	}
    }

    public void setLintAlert(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("LintAlert", p_value);
        editor.commit();
    }

    public boolean isLintAlert() {
        return prefs.getBoolean("LintAlert", false);
    }

    public void setDefaultParam(boolean p_value){
		editor.putBoolean("defaultParam", p_value);
		editor.commit();
	}
    
    public boolean isDefaultParam(){
    	return prefs.getBoolean("defaultParam", false);
    }

    /**
     * Stores the Double.toString text under name plus "Longitude", which parseDouble turns back
     * into the same double. For example, ("home", -122.5) writes "homeLongitude" = "-122.5". The
     * latitude pair below works the same way.
     */
    public void saveLongitude(String name, double value) {
		Double dnumber = new Double(value);
		Editor editor = prefs.edit();

		editor.putString(name + "Longitude", dnumber.toString());
		editor.commit();
	}

	/**
	 * An absent key yields "0", so 0.0; stored text that is not a number makes parseDouble throw
	 * NumberFormatException to the caller.
	 */
	public double readLongitude(String key) {
		String numberstr = prefs.getString(key + "Longitude", "0");
		return Double.parseDouble(numberstr);
	}

    public void saveLatitude(String name, double value) {
		Double dnumber = new Double(value);
		Editor editor = prefs.edit();
		
		editor.putString(name + "Latitude", dnumber.toString());
		editor.commit();
	}
	
	public double readLatitude(String key) {
		String numberstr = prefs.getString(key + "Latitude", "0");
		return Double.parseDouble(numberstr);
	}
	
	/**
	 * True when both coordinates lie within 1e-7 of zero, bounds included. A never-saved key reads
	 * as 0.0 and 0.0, so it counts as at the origin. For example, latitude 5e-8 with longitude 0
	 * gives true, while latitude 2e-7 gives false.
	 */
	public boolean isNearOrigin(String key) {
		double latitude = readLatitude(key);
		double longitude = readLongitude(key);
		return isWithin(latitude, 1e-7) && isWithin(longitude, 1e-7);
	}

    public void setOverlayGeofencing(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("OverlayGeofencing", p_value);
        editor.commit();
    }
    
    public boolean isOverlayGeofencing() {
		return prefs.getBoolean("OverlayGeofencing", true);
	}

	/**
	 * The key is the caller key plus "AllowGeofencing", false by default; the geofencing-enabled
	 * and geofencing-on aliases below reach the same per-key flag.
	 */
	public void setAllowGeofencing(String key, boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key + "AllowGeofencing", p_value);
		editor.commit();
	}

	public boolean isAllowGeofencing(String key) {
		return prefs.getBoolean(key + "AllowGeofencing", false);
	}
	
	/**
	 * isSkipDeviceSetup reads this flag.
	 */
	public void setSkipNewDeviceSetting(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("SkipNewDeviceSetting", p_value);
		editor.commit();
	}
	
	public boolean isSkipNewDeviceSetting() {
		return prefs.getBoolean("SkipNewDeviceSetting", false);
	}

	/**
	 * getRulesTotal reads this count back; it returns 0 both when absent and when 0 was stored.
	 */
	public void setRuleCount(int size) {
		Editor editor = prefs.edit();
		editor.putInt("ruleCount", size);
		editor.commit();
	}

	public int getRuleCount() {
		return prefs.getInt("ruleCount", 0);
	}

	/**
	 * getCamerasTotal reads this count back under "deviceCount".
	 */
	public void setDeviceCount(int size) {
		Editor editor = prefs.edit();
		editor.putInt("deviceCount", size);
		editor.commit();
	}

	public int getDeviceCount() {
		return prefs.getInt("deviceCount", 0);
	}

	/**
	 * The key is a_key and a_value joined with no separator, so ("ab","c") and ("a","bc") address
	 * the same flag "abc"; a_value is part of the key, not the stored value.
	 */
	public void saveFlag(String a_key, String a_value, boolean selected) {
		Editor editor = prefs.edit();
		editor.putBoolean(a_key + a_value, selected);
		editor.commit();
	}

	/**
	 * False until saveFlag stores true for that joined key; isPromptShown and isPermissionPrompted
	 * read these same flags.
	 */
	public boolean readFlag(String a_key, String a_value) {
		return prefs.getBoolean(a_key + a_value, false);
	}
	
	// Second names: each hands on to the member that holds the setting, so every name reads and
	// writes one stored key.

	public void setLoggedIn(boolean p_value) {
		setLogin(p_value);
	}

	public boolean isLoggedIn() {
		return isLogin();
	}

	public void setSignedIn(boolean p_value) {
		setLogin(p_value);
	}

	public void setPassword(String p_value) {
		setUserPwd(p_value);
	}

	public String getPassword() {
		return getUserPwd();
	}

	public void setApiKey(String p_value) {
		setUserKey(p_value);
	}

	public String getApiKey() {
		return getUserKey();
	}

	public String getKey() {
		return getUserKey();
	}

	public String getTempKey() {
		return getTempkey();
	}

	/**
	 * The last email signed in with, which the sign-in screen also shows: the user name.
	 */
	public String getLastEmail() {
		return getUserName();
	}

	public void setUserFirstName(String p_value) {
		setFirstName(p_value);
	}

	public void setUserLastName(String p_value) {
		setLastName(p_value);
	}

	public void setPasswordChanged(boolean p_value) {
		setChangePassword(p_value);
	}

	public void setRegistered(boolean p_value) {
		setRegister(p_value);
	}

	public void setSignUpCompleted(boolean p_value) {
		setRegister(p_value);
	}

	public void setAppStarted(boolean p_value) {
		setExedIntro(p_value);
	}

	public boolean isFriendsFirstTime() {
		return isFirstTimeFriend();
	}

	public void setFriendsFirstTime(boolean p_value) {
		setFirstTimeFriend(p_value);
	}

	public boolean isDeveloperMode() {
		return isDeveloper();
	}

	public void setDeveloperMode(boolean p_value) {
		setDeveloper(p_value);
	}

	public boolean isDeveloperUser() {
		return isDeveloper();
	}

	/**
	 * Choosing a developer server is what puts the app in developer mode.
	 */
	public void setDeveloperServer(boolean p_value) {
		setDeveloper(p_value);
	}

	public boolean isDefaultParameterSet() {
		return isDefaultParam();
	}

	public void setDefaultParameterSet(boolean p_value) {
		setDefaultParam(p_value);
	}

	public boolean isLintAlertSetupMode() {
		return isLintAlert();
	}

	public void setLintAlertSetupMode(boolean p_value) {
		setLintAlert(p_value);
	}

	/**
	 * Where the lint alert answers during its Wi-Fi setup ("host:port"); null, the default, means
	 * the Wi-Fi gateway, which is the lint alert while the phone is on its access point.
	 */
	public String getLintAlertAddress() {
		return prefs.getString("LintAlertAddress", null);
	}

	public void setLintAlertAddress(String value) {
		editor.putString("LintAlertAddress", value);
		editor.commit();
	}

	/**
	 * Where the TED energy gateway answers on the local network ("host" or "host:port"); by
	 * default its fixed address.
	 */
	public String getTedGatewayAddress() {
		return prefs.getString("TedGatewayAddress", "192.168.0.254");
	}

	public void setTedGatewayAddress(String value) {
		editor.putString("TedGatewayAddress", value);
		editor.commit();
	}

	public boolean isSkipDeviceSetup() {
		return isSkipNewDeviceSetting();
	}

	public int getRulesTotal() {
		return getRuleCount();
	}

	public int getCamerasTotal() {
		return getDeviceCount();
	}

	public int getGoalIndex() {
		return getScenarioSelection();
	}

	public int getSelectedGoalIndex() {
		return getScenarioSelection();
	}

	public void setGoalIndex(int p_value) {
		setScenarioSelection(p_value);
	}

	public void setLocalCameraName(String p_name) {
		setCameraName(p_name);
	}

	public void setElectricRate(String p_value) {
		setBillRate(p_value);
	}

	public void setElectricityRate(String p_value) {
		setBillRate(p_value);
	}

	public void setCurrencyCountry(String countryname) {
		setSaveCountryName(countryname);
	}

	/**
	 * The push token and the registration id are one value under "RegId", so getPushToken also
	 * returns "" when nothing is set.
	 */
	public void setPushToken(String p_value) {
		setRegId(p_value);
	}

	public String getPushToken() {
		return getRegId();
	}

	public void setPushTokenRegistered(boolean value) {
		setGcmRegistered(value);
	}

	/**
	 * The ESP auth token that the cloud hands back when this phone is registered as a device.
	 */
	public void setAuthToken(String value) {
		setEspToken(value);
	}

	/**
	 * The device I/O host, port and SSL setters write COMMUNICATION_HOST, COMMUNICATION_PORT and
	 * COMMUNICATION_SSL, which are separate from COMMUNICATION_URL.
	 */
	public void setDeviceIoHost(String value) {
		setCommunicationHost(value);
	}

	public void setDeviceIoPort(String value) {
		setCommunicationPort(value);
	}

	public void setDeviceIoSsl(String value) {
		setCommunicationSsl(value);
	}

	/**
	 * The saved server URL is the one that requests go to (PPApp.getServerUrl), so a server chosen
	 * on the server screen is the one later launches use.
	 */
	public void setStoredServerUrl(String value) {
		setCommunicationUrl(value);
	}

	public String getStoredServerUrl() {
		return getCommunicationUrl();
	}

	public void setSavedServerUrl(String value) {
		setCommunicationUrl(value);
	}

	public String getSavedServerUrl() {
		return getCommunicationUrl();
	}

	public void setServerAddress(String value) {
		setCommunicationUrl(value);
	}

	/**
	 * Device pages load from the server URL.
	 */
	public String getBaseUrl() {
		return getCommunicationUrl();
	}

	/**
	 * Whether device pages load from the server rather than from the bundled assets.
	 */
	public boolean useRemoteProductPages() {
		return prefs.getBoolean("useRemote", false);
	}

	public boolean isServerHtmlEnabled() {
		return useRemoteProductPages();
	}

	/**
	 * The account id that PPApp gives the session; it is kept in AppSession, not stored here.
	 */
	public String getAccountId() {
		// Reads from the session object rather than from this helper's preferences file, so the
		// result depends only on AppSession.peekInstance().
		return AppSession.peekInstance().getAccountId();
	}

	public String getCurrentId() {
		return getUserId();
	}

	/**
	 * The id written by setDeviceId.
	 */
	public String getDeviceId() {
		return prefs.getString("deviceId", null);
	}

	public String getEspDeviceId() {
		return getDeviceId();
	}

	/**
	 * Reads "deviceType", null when absent.
	 */
	public String getEspDeviceType() {
		return getDeviceType();
	}

	/**
	 * This phone's own device id is stored under the user's key (see setDeviceKey), and the
	 * device parsers read it the same way.
	 */
	public String getDeviceId(String key) {
		// Unlike getDeviceId(), this overload reads the String under the caller's key:
		// getDeviceId("u1") returns what setDeviceKey("u1", ...) stored, not the "deviceId" entry.
		return getStoredValue(key);
	}

	public String getLocalDeviceId(String key) {
		return getStoredValue(key);
	}

	public String getCameraDeviceId(String key) {
		return getStoredValue(key);
	}

	/**
	 * setDeviceKey and setDeviceName both store under the same caller key, so on one key the later
	 * call replaces the earlier value.
	 */
	public void setDeviceKey(String key, String value) {
		saveKeyValue(key, value);
	}

	public void setDeviceName(String key, String value) {
		saveKeyValue(key, value);
	}

	/**
	 * Properties, country and currency entries are read as the String stored under their own key.
	 */
	public String getValue(String key) {
		return getStoredValue(key);
	}

	public String getProperty(String key) {
		return getStoredValue(key);
	}

	public String getSystemProperty(String key) {
		return getStoredValue(key);
	}

	public String getCountryName(String key) {
		return getStoredValue(key);
	}

	/**
	 * Reads whatever key is passed, whereas setCurrencyCode below writes the fixed
	 * "UserCurrencyCode"; the two meet only when the key passed here is "UserCurrencyCode".
	 */
	public String getCurrencyCode(String key) {
		return getStoredValue(key);
	}

	public String getCurrencySymbol(String key) {
		return getStoredValue(key);
	}

	public void setLongitude(String name, double value) {
		saveLongitude(name, value);
	}

	public void setLatitude(String name, double value) {
		saveLatitude(name, value);
	}

	public void setHomeLongitude(String name, double value) {
		saveLongitude(name, value);
	}

	public void setHomeLatitude(String name, double value) {
		saveLatitude(name, value);
	}

	public double getHomeLongitude(String key) {
		return readLongitude(key);
	}

	public double getHomeLatitude(String key) {
		return readLatitude(key);
	}

	/**
	 * A home at 0,0 counts as none, as in isNearOrigin.
	 */
	public boolean hasHomeLocation(String key) {
		return !isNearOrigin(key);
	}

	/**
	 * The opposite of hasHomeLocation; both read the per-key latitude and longitude, so a key with
	 * no saved home needs one.
	 */
	public boolean needsHomeLocation(String key) {
		return isNearOrigin(key);
	}

	public boolean isGeofencingEnabled(String key) {
		return isAllowGeofencing(key);
	}

	public void setGeofencingEnabled(String key, boolean p_value) {
		setAllowGeofencing(key, p_value);
	}

	public boolean isGeofencingOn(String key) {
		return isAllowGeofencing(key);
	}

	public void setGeofencingOn(String key, boolean p_value) {
		setAllowGeofencing(key, p_value);
	}

	/**
	 * Whether the prompt named by type (e.g. "Location") was shown to the user key, as a flag of
	 * saveFlag.
	 */
	public boolean isPromptShown(String key, String type) {
		return readFlag(key, type);
	}

	/**
	 * Stores under key plus type using saveFlag's joining rule, so ("u1", "Location") sets the
	 * flag "u1Location".
	 */
	public void setPromptShown(String key, String type, boolean shown) {
		saveFlag(key, type, shown);
	}

	public boolean isPermissionPrompted(String key, String type) {
		return readFlag(key, type);
	}

	public void setPermissionPrompted(String key, String type, boolean shown) {
		saveFlag(key, type, shown);
	}

	public boolean shouldShowHelpOverlay() {
		// The help and dashboard overlay names all map to "OverlayRemoteControl", which defaults
		// to true.
		return isOverlayRemoteControl();
	}

	public void setShowHelpOverlay(boolean p_value) {
		setOverlayRemoteControl(p_value);
	}

	public void setShowDashboardOverlay(boolean p_value) {
		setOverlayRemoteControl(p_value);
	}

	/**
	 * The device-help and devices-overlay names map to "OverlayDevice", which defaults to true.
	 */
	public boolean isShowDeviceHelp() {
		return isOverlayDevice();
	}

	public void setShowDeviceHelp(boolean p_value) {
		setOverlayDevice(p_value);
	}

	public void setShowDevicesOverlay(boolean p_value) {
		setOverlayDevice(p_value);
	}

	public void setShowModesOverlay(boolean p_value) {
		setOverlayModes(p_value);
	}

	public void setShowCameraOverlay(boolean p_value) {
		setOverlayCamera(p_value);
	}

	public boolean isGeofencingNewbie() {
		// The geofencing-newbie and geofencing-overlay names share "OverlayGeofencing", so
		// clearing one clears the other.
		return isOverlayGeofencing();
	}

	public void setGeofencingNewbie(boolean p_value) {
		setOverlayGeofencing(p_value);
	}

	public void setShowGeofencingOverlay(boolean p_value) {
		setOverlayGeofencing(p_value);
	}

	/**
	 * Reads deviceId plus "Firmware", so getDeviceFirmware("d1") returns what
	 * setFirmwareVersion("d1", ...) stored.
	 */
	public String getDeviceFirmware(String deviceId) {
		return getFirmwareVersion(deviceId);
	}

	public void setCurrencyCode(String value) {
		setUserCurrencyCode(value);
	}

	/**
	 * Delegates to saveBoolean, which commits through a fresh editor and accepts any key,
	 * including fixed ones such as "Login".
	 */
	public void putBoolean(String key, boolean value) {
		saveBoolean(key, value);
	}

	// Settings of their own.

	public void saveBoolean(String key, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Every setter commits at once, so this only writes an edit that is still pending, if any.
	 */
	public void syncSettings() {
		editor.commit();
	}

	/**
	 * One firmware version per device, stored as deviceId plus "Firmware".
	 */
	public void setFirmwareVersion(String deviceId, String value) {
		editor.putString(deviceId + "Firmware", value);
		editor.commit();
	}

	public String getFirmwareVersion(String deviceId) {
		return prefs.getString(deviceId + "Firmware", null);
	}

	/**
	 * One time stamp per device parameter, stored as the name plus "LastUpdateTime".
	 */
	public String getLastUpdateTime(String name) {
		// Null until a time is stored under name plus "LastUpdateTime"; the time is kept as text.
		return prefs.getString(name + "LastUpdateTime", null);
	}

	public void setCommandPending(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("CommandPending", p_value);
		editor.commit();
	}

	/**
	 * setCurrencyCode forwards here.
	 */
	public void setUserCurrencyCode(String value) {
		editor.putString("UserCurrencyCode", value);
		editor.commit();
	}

	public String getUserCurrencyCode() {
		return prefs.getString("UserCurrencyCode", null);
	}

	/**
	 * One flag per user key, stored as key plus "NewUser". It is only ever cleared (when the new
	 * user's location is saved), so it defaults to true and the new-user screens show until then.
	 */
	public boolean isNewUser(String key) {
		return prefs.getBoolean(key + "NewUser", true);
	}

	/**
	 * Writes the same key-plus-"NewUser" flag that isNewUser reads.
	 */
	public void setUserFlag(String key, boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key + "NewUser", p_value);
		editor.commit();
	}

	public boolean isDeviceRegistered() {
		return prefs.getBoolean("DeviceRegistered", false);
	}

	public void setDeviceRegistered(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("DeviceRegistered", p_value);
		editor.commit();
	}

	public boolean isDeveloperModeMessageShown() {
		return prefs.getBoolean("DeveloperModeMessageShown", false);
	}

	public void setDeveloperModeMessageShown(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("DeveloperModeMessageShown", p_value);
		editor.commit();
	}

	/**
	 * Defaults to on; the silent device refresh runs while it is on.
	 */
	public boolean getSilentUpdateState() {
		return prefs.getBoolean("SilentUpdating", true);
	}

	public void setSilentUpdating(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("SilentUpdating", p_value);
		editor.commit();
	}

	public String getDeviceType() {
		return prefs.getString("deviceType", null);
	}

	/**
	 * The token getters read their keys directly and return null when absent.
	 */
	public String getSessionToken() {
		return prefs.getString("SessionToken", null);
	}

	public String getFriendToken() {
		return prefs.getString("FriendToken", null);
	}

	/**
	 * These flags all read false until something writes them.
	 */
	public boolean isFixedServer() {
		return prefs.getBoolean("FixedServer", false);
	}

	public boolean isEnterpriseMode() {
		return prefs.getBoolean("EnterpriseMode", false);
	}

	public boolean isPushDisabled() {
		return prefs.getBoolean("PushDisabled", false);
	}

	public boolean isAllowStateLoss() {
		return prefs.getBoolean("AllowStateLoss", false);
	}

	public boolean isCameraRestart() {
		return prefs.getBoolean("CameraRestart", false);
	}

	public boolean isLoadCameraDevices() {
		return prefs.getBoolean("LoadCameraDevices", false);
	}

	public boolean isLoadGatewayDevices() {
		return prefs.getBoolean("LoadGatewayDevices", false);
	}

	public boolean isMainActivityOpen() {
		return prefs.getBoolean("MainActivityOpen", false);
	}

	public boolean isOobeMode() {
		return prefs.getBoolean("OobeMode", false);
	}

	public boolean hasMuteSetting() {
		return prefs.getBoolean("MuteSetting", false);
	}

	public void setAutoSignIn(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("AutoSignIn", p_value);
		editor.commit();
	}

	public void setSignedOut(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("SignedOut", p_value);
		editor.commit();
	}

	public void setLoginRequired(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("LoginRequired", p_value);
		editor.commit();
	}

	public void setLoginInfo(String value) {
		editor.putString("LoginInfo", value);
		editor.commit();
	}

	public void setLoginPageShown(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("LoginPageShown", p_value);
		editor.commit();
	}

	public void setGeofencingSetupDone(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("GeofencingSetupDone", p_value);
		editor.commit();
	}

	/**
	 * Uses "OverlayRules", which is separate from the Overlay keys that the show-overlay aliases
	 * above reach.
	 */
	public void setShowRulesOverlay(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayRules", p_value);
		editor.commit();
	}

	public void setShowVideoOverlay(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayVideo", p_value);
		editor.commit();
	}

	public void setOverlayShown(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("OverlayShown", p_value);
		editor.commit();
	}

	public void setDeviceAdded(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("DeviceAdded", p_value);
		editor.commit();
	}

	public void setRefreshDeviceList(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("RefreshDeviceList", p_value);
		editor.commit();
	}

	public void setNeedsRefresh(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("NeedsRefresh", p_value);
		editor.commit();
	}

	public void setLocalCameraSelected(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("LocalCameraSelected", p_value);
		editor.commit();
	}

	public void setFoundAlertDismissed(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("FoundAlertDismissed", p_value);
		editor.commit();
	}

	public void setPaused(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("Paused", p_value);
		editor.commit();
	}

	/**
	 * Writes only the stored "Enabled" flag; Logger.setEnabled, a static method of the same name,
	 * controls logging separately.
	 */
	public void setEnabled(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("Enabled", p_value);
		editor.commit();
	}

	/**
	 * An inclusive range test: isWithin(-1e-7, 1e-7) and isWithin(1e-7, 1e-7) are true, while
	 * isWithin(1.1e-7, 1e-7) is false. NaN fails both comparisons, so a stored "NaN" never counts
	 * as near.
	 */
	private boolean isWithin(double value, double limit) {
		return value >= -limit && value <= limit;
	}
    
}
