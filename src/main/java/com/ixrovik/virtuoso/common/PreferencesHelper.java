package com.ixrovik.virtuoso.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixrovik.presencepro.PPApp;

import java.util.Set;

/**
 * Helper for stored data in phone.
 */
public class PreferencesHelper {

	/**
	 * Every read and write goes to the one private SharedPreferences file named by keyName in the
	 * constructor.
	 */
	private SharedPreferences prefs;
	/**
	 * The String and int setters share this Editor, and each commits right after its put, so no
	 * edit stays pending between calls. Most boolean setters open their own Editor, but they write
	 * to the same file. commit() writes synchronously, so every setter blocks the calling thread
	 * until the write finishes.
	 */
	private Editor editor;
	private Context context;
	
	public PreferencesHelper(Context context, String keyName) {
		this.context = context;
		prefs = this.context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void setUserPwd(String p_value) {
		editor.putString("UserPwd", p_value);
		editor.commit();
	}

	public String getUserPwd() {
		// String getters return null for a key that was never stored, unless a default is given.
		return prefs.getString("UserPwd", null);
	}

	public void setUserKey(String p_userKey) {
		editor.putString("UserKey", p_userKey);
		editor.commit();
	}

	public String getUserKey() {
		return prefs.getString("UserKey", null);
	}

	public void setKeyExpire(String p_keyExpire) {
		editor.putString("KeyExpire", p_keyExpire);
		editor.commit();
	}

	public String getKeyExpire() {
		return prefs.getString("KeyExpire", null);
	}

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

	public void setLastName(String p_value) {
		editor.putString("LastName", p_value);
		editor.commit();
	}
	public void setRegId(String p_value) {
		editor.putString("RegId", p_value);
		editor.commit();
	}
	public String getRegId() {
		// Unlike the other getters, this one returns "" rather than null when nothing is stored.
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
	public void setLocationEvent(String p_value) {
		editor.putString("LocationEvent", p_value);
		editor.commit();
	}
	
	public String getLocationEvent() {
		return prefs.getString("LocationEvent", null);
	}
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
	 public void setFirstTimeFriend(boolean p_value) {
		 editor.putBoolean("FirstTimeFriend",p_value);
		 editor.commit();
	 }
	 public boolean isFirstTimeFriend() {
			// Defaults to true, so an install that never called the setter counts as first time.
			return prefs.getBoolean("FirstTimeFriend", true);
		}
	 public boolean isAutoReplay(){
		 return prefs.getBoolean("AutoReplay", false);
	 }
	 public void setStartDay(String p_value){
		 editor.putString("StartDay", p_value);
		 editor.commit();
	 }
	 public String getStartDay(){
		 return prefs.getString("StartDay", null);
	 }
	 public void setExedIntro(boolean p_value) {
			Editor editor = prefs.edit();
			editor.putBoolean("ExedIntro", p_value);
			editor.commit();
	}
	 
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
		public boolean isOverlayDevice() {
			// The overlay flags default to true until they are explicitly set to false.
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
		public void setTempkey(String p_value) {
			editor.putString("Tempkey",p_value);
			editor.commit();
		}
			public String getTempkey() {
				return prefs.getString("Tempkey", null);
			}
       public void setChangePassword(boolean p_value) {
       	Editor editor = prefs.edit();
       	editor.putBoolean("ChangePassword", p_value);
		editor.commit();
       }
       public void setBillRate(String p_value){
		   editor.putString("BillRate", p_value);
		   editor.commit();
    	   
       }
	public void setDeviceId(String p_value) {
		editor.putString("deviceId", p_value);
		editor.commit();
	}

	/**
	 * Includes keys of every stored type, not only Strings.
	 */
	public Set<String> getAllKeys() {
		return prefs.getAll().keySet();
	}

	/**
	 * getString on a key that holds a non-String value throws ClassCastException. Only readSafe
	 * catches that; this reader and the other plain readers do not.
	 */
	public String getStoredString(String key) {
		return prefs.getString(key, null);
	}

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
	public void saveInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * Default 0, so a stored 0 cannot be told apart from an unset key.
	 */
	public int readInt(String key) {
		return prefs.getInt(key, 0);
	}
    public void setRegisterName(boolean p_value)
	{
		Editor editor = prefs.edit();
		editor.putBoolean("registername", p_value);
		editor.commit();
	}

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
	public void setServerUrl(String p_value)
	{
		editor.putString("SERVER_URL", p_value);
		editor.commit();
	}
	public String getServerUrl()
	{
		return prefs.getString("SERVER_URL",null);
	}
	public void setCommunicationUrl(String value){
		editor.putString("COMMUNICATION_URL",value);
		editor.commit();
	}
	public String getCommunicationUrl(){
		return prefs.getString("COMMUNICATION_URL",null);
	}
	public void setCommunicationPort(String value){
		editor.putString("COMMUNICATION_PORT",value);
		editor.commit();
	}
	public String getCommunicationPort(){
		// Defaults to "8443" when no port has been stored.
		return prefs.getString("COMMUNICATION_PORT","8443");
	}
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
	public String getCommunicationHost(){
		// The default is taken from PPApp.getServerUrl() on every call, so an unset host follows
		// whatever that returns at the time.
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
     * Returns null instead of throwing when the key holds another type.
     */
    public String readSafe(String a_key) {
		try {
			return prefs.getString(a_key, null);
		} catch (Exception a_e) {
			return null;
		}
	}
    public void setUseRemote(boolean p_value) {
        Editor editor = prefs.edit();
        editor.putBoolean("useRemote", p_value);
        editor.commit();
        }
    /**
     * The key is "addFirstTime" followed by p_appType, giving one flag per type. For example,
     * "camera" is stored as "addFirstTimecamera". The reader defaults it to true.
     */
    public void setAddFirstTime(String p_appType, boolean pcreate) {
        Editor editor = prefs.edit();
        editor.putBoolean("addFirstTime"+p_appType, pcreate);
        editor.commit();
    }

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
    public boolean isViewer() {
        return prefs.getBoolean("IsViewer", false);
    }
    public boolean isCameraMode() {
    	return prefs.getBoolean("CameraMode", false);
    }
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
    
    public void setScenarioSelection(int p_value){
    	editor.putInt("scenarioSelection", p_value);
		editor.commit();
    }
    public int getScenarioSelection(){
    	// Returns 0 if "scenarioSelection" was stored with another type.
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
     * SharedPreferences has no double type, so the value is stored as Double.toString text, which
     * keeps full double precision. The key is name plus "Longitude", so "home" becomes
     * "homeLongitude".
     */
    public void saveLongitude(String name, double value) {
		Double dnumber = new Double(value);
		Editor editor = prefs.edit();

		editor.putString(name + "Longitude", dnumber.toString());
		editor.commit();
	}

	public double readLongitude(String key) {
		// An unset key reads "0" and gives 0.0. Stored text that is not a number throws
		// NumberFormatException.
		String numberstr = prefs.getString(key + "Longitude", "0");
		return Double.parseDouble(numberstr);
	}

    /**
     * Same scheme as saveLongitude, with the suffix "Latitude".
     */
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
	 * True when both coordinates lie within ±1e-7 of zero, which includes a key never saved, since
	 * both reads default to 0. For example, lat 5e-8 and lon -3e-8 gives true.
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
		return prefs.getBoolean("OverlayGeofencing", false);
	}

	/**
	 * One flag per key, stored as key plus "AllowGeofencing". Defaults to false.
	 */
	public void setAllowGeofencing(String key, boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key + "AllowGeofencing", p_value);
		editor.commit();
	}

	public boolean isAllowGeofencing(String key) {
		return prefs.getBoolean(key + "AllowGeofencing", false);
	}
	
	public void setSkipNewDeviceSetting(boolean p_value) {
		Editor editor = prefs.edit();
		editor.putBoolean("SkipNewDeviceSetting", p_value);
		editor.commit();
	}
	
	public boolean isSkipNewDeviceSetting() {
		return prefs.getBoolean("SkipNewDeviceSetting", false);
	}

	public void setRuleCount(int size) {
		Editor editor = prefs.edit();
		editor.putInt("ruleCount", size);
		editor.commit();
	}

	public int getRuleCount() {
		return prefs.getInt("ruleCount", 0);
	}

	public void setDeviceCount(int size) {
		Editor editor = prefs.edit();
		editor.putInt("deviceCount", size);
		editor.commit();
	}

	public int getDeviceCount() {
		return prefs.getInt("deviceCount", 0);
	}

	/**
	 * The key is a_key and a_value joined with no separator, so ("ab","c") and ("a","bc") share
	 * the key "abc".
	 */
	public void saveFlag(String a_key, String a_value, boolean selected) {
		Editor editor = prefs.edit();
		editor.putBoolean(a_key + a_value, selected);
		editor.commit();
	}

	public boolean readFlag(String a_key, String a_value) {
		return prefs.getBoolean(a_key + a_value, false);
	}
	
	/**
	 * Both bounds are inclusive, so exactly ±limit counts as within.
	 */
	private boolean isWithin(double value, double limit) {
		return value >= -limit && value <= limit;
	}
    
}
