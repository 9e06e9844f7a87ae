/*
 * Converts a device-list API response into PPDeviceInfoModel rows in the caller's list: fastjson
 * binds the response to PPDeviceGetListModel, and buildDeviceInfos then copies each device's
 * fields. Along the way it flags a type 23 device whose id matches a stored value as the local
 * camera and records type 15 devices under numbered preference keys. It also keeps type 0x000003EC
 * devices out of the list. A null binding, an exception or an out-of-memory error returns false.
 */
package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.common.PreferencesHelper;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceGetListModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceTypeAttributeModel;

import java.util.List;

/**
 * Builds PPDeviceInfoModel entries for the devices and records the device id and count in
 * preferences.
 */
public class PPDeviceInfoJsonParser implements JsonParser {

	/**
	 * Static, so it is shared across parser instances; buildDeviceInfos sets it to true when it
	 * sees a type 15 device, and nothing in this class resets it.
	 */
	public static boolean hdPlugFound = false;
	List<PPDeviceInfoModel> deviceInfos;
	PreferencesHelper storage = AppSession.peekInstance().getRequestClient();
	
	@Override
	@SuppressWarnings("unchecked") 
	public boolean parse(JSONObject apiResult, Object[] params) {
		deviceInfos = (List<PPDeviceInfoModel>) params[0]; 
		PPDeviceGetListModel getDevices;
		
		if (deviceInfos != null)
			deviceInfos.clear();
		
		try {
			
			getDevices = JSON.parseObject(apiResult.toString(), PPDeviceGetListModel.class);
			
			if (getDevices == null)
				return false;
			
			buildDeviceInfos(getDevices.getDevices());
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			Runtime.getRuntime().gc();
			return false;
		}
		return true;
	}
	
	private void buildDeviceInfos(List<PPDeviceModel> devices) {
		// A response without a devices list leaves the list empty and skips the device count
		// update.
		if (devices == null) return;
		
		PPDeviceInfoModel deviceInfo;
		int num = 0;
		for (PPDeviceModel device : devices) {
			
			deviceInfo = new PPDeviceInfoModel();
			
			deviceInfo.sDeviceId = device.getId();
			deviceInfo.nDeviceType = device.getType();
			deviceInfo.nDeviceCategory = device.getTypeCategory();
			deviceInfo.nGoalId = device.getGoalId();
			deviceInfo.nLocationId = device.getLocationId();
			deviceInfo.sDescription = device.getDesc();
			deviceInfo.sLastDataReceivedDate = device.getLastDataReceivedDate();
			deviceInfo.sLastMeasureDate = device.getLastMeasureDate();
			// sLastDate takes the last measure date, the same value as sLastMeasureDate.
			deviceInfo.sLastDate = device.getLastMeasureDate();
			deviceInfo.bConnected = device.isConnected();
			deviceInfo.bNewDevice = device.isNewDevice();
			deviceInfo.bShared = device.isShared();
			deviceInfo.sProxyId = device.getProxyId();
			
			List<PPDeviceParameterModel> parameters = device.getParameters();
			
			if (parameters != null && parameters.size() > 0)
				deviceInfo.addDeviceParameters(parameters);
			
			List<PPDeviceTypeAttributeModel> typeAttributes = device.getTypeAttributes();
			
			if (typeAttributes != null && typeAttributes.size() > 0) {
				// Only the first attribute named deviceListIcon is used; the loop stops there.
				for (PPDeviceTypeAttributeModel typeAtt : typeAttributes) {
					if (typeAtt.getName().equals("deviceListIcon")) {
						deviceInfo.sDeviceListIcon = typeAtt.getValue();
						break;
					}
				}
			}
			
			// The value stored under the user id is compared with each device id; a type 23 device
			// whose id matches it is flagged bLocalCamera.
			String localDeviceId = storage.getStoredValue(storage.getUserId());
			
			if (deviceInfo.nDeviceType == 23 && deviceInfo.sDeviceId.equals(localDeviceId)) {
				deviceInfo.bLocalCamera = true;
			}
			
			// The stored device id is overwritten for each device, so the last one wins.
			storage.setDeviceId(deviceInfo.sDeviceId);
			if (deviceInfo.nDeviceType == 15) {
				hdPlugFound = true;
				// Each key is the type followed by a running index, so two type 15 devices are
				// saved under "150" and "151", and "hdplug" ends at 2; num starts at 0 on each
				// call.
				storage.saveProperty(Integer.toString(deviceInfo.nDeviceType) + Integer.toString(num), deviceInfo.sDeviceId);
				storage.saveInt("hdplug", ++num);
				Logger.debug("PPDeviceInfoJsonParser", "Num = " + storage.readInt("hdplug"));
			}
			
			if (deviceInfo.nDeviceType != 0x000003EC) {
				deviceInfos.add(deviceInfo);
			}
		}
		
		// The count covers only the rows added, so devices of type 0x000003EC are not counted.
		storage.setDeviceCount(deviceInfos.size());
	}

}
