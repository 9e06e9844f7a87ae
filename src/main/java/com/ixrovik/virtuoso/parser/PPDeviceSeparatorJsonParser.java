/*
 * Turns a device-list API response into a sectioned list for display. fastjson binds the response
 * to PPDeviceGetListModel, each device is copied into a PPDeviceInfoModel, and groupBySeparator
 * splits the rows into parents and proxied children before writing title and separator rows into
 * the caller's list. A type 23 device whose id matches a value stored under the user id is treated
 * as the local camera: it is published to DeviceManager and the app session and gets no row.
 * getSeparatorTitle maps a category number to a localized section title, and the two type
 * predicates decide which devices are dropped and which always count as parents.
 */
package com.ixrovik.virtuoso.parser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.common.PreferencesHelper;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceGetListModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPDeviceSeparatorJsonParser implements JsonParser {

	/**
	 * This is the caller's output list from params[0]; groupBySeparator and addSeparator write
	 * into it after parse clears it.
	 */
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
			
			groupBySeparator(getDevices.getDevices());
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			Runtime.getRuntime().gc();
			return false;
		}
		return true;
	}

    /**
     * Pairs a parent row with the rows whose proxy id equals its device id; children stays null
     * until the first child is attached, and the later loops rely on that to tell childless
     * parents apart.
     */
    private class DeviceGroup {
        public PPDeviceInfoModel device = null;
        public List<PPDeviceInfoModel> children = null;

        public DeviceGroup(PPDeviceInfoModel parent) {
            device = parent;
        }
    }
	
	/**
	 * Every child is compared with every parent, so a child is added to each parent whose device
	 * id equals its proxy id. A child that matches none is left out, for example when its proxy is
	 * the local camera or a skipped type.
	 */
	private void attachChildren(List<PPDeviceInfoModel> children, List<DeviceGroup> parents) {
        for (PPDeviceInfoModel child : children) {
            for (DeviceGroup parent : parents) {
                if (parent.device.sDeviceId.equals(child.sProxyId)) {
                    if (parent.children == null) {
                        parent.children = new ArrayList<PPDeviceInfoModel>();
                    }
                    parent.children.add(child);
                }
            }
        }
    }

	/**
	 * Output order: the cameras (category 6), then the other category groups, each under a title
	 * row; then parents that have children or are type 10031, each shown as a separator row
	 * followed by its children.
	 */
	private void groupBySeparator(List<PPDeviceModel> devices) {
		// A response with no device list leaves the output empty and leaves DeviceManager
		// untouched.
		if (devices == null) return;

		PPDeviceInfoModel deviceInfo = null;
        PPDeviceInfoModel localCamera = null;
        List<DeviceGroup> parents = new ArrayList<DeviceGroup>();
        List<PPDeviceInfoModel> children = new ArrayList<PPDeviceInfoModel>();

        for (PPDeviceModel device : devices) {
			Logger.debug("Separator", "device Type = " + device.getType());
			
			deviceInfo = new PPDeviceInfoModel();
			
			deviceInfo.sDeviceId = device.getId();
			deviceInfo.nDeviceType = device.getType();
			deviceInfo.nDeviceCategory = device.getTypeCategory();
			deviceInfo.nGoalId = device.getGoalId();
			deviceInfo.nLocationId = device.getLocationId();
			deviceInfo.sDescription = device.getDesc();
			deviceInfo.sLastDataReceivedDate = device.getLastDataReceivedDate();
			deviceInfo.sLastMeasureDate = device.getLastMeasureDate();
			deviceInfo.sLastDate = device.getLastMeasureDate();
			deviceInfo.bConnected = device.isConnected();
			deviceInfo.bNewDevice = device.isNewDevice();
			deviceInfo.bShared = device.isShared();
			deviceInfo.sProxyId = device.getProxyId();
			
			List<PPDeviceParameterModel> parameters = device.getParameters();
			
			if (parameters != null && parameters.size() > 0)
				deviceInfo.addDeviceParameters(parameters);
			
			// The value stored under the user id is compared with each device id to find the local
			// camera; it is read again for every device.
			String localDeviceId = storage.getStoredValue(storage.getUserId());
			
			boolean isLocalCamera = false;
			if (deviceInfo.nDeviceType == 23 && deviceInfo.sDeviceId.equals(localDeviceId)) {
                deviceInfo.bLocalCamera = true;
                // Publishes the local camera to DeviceManager and the session; such a device never
                // joins parents or children, so it gets no row of its own.
                DeviceManager.currentDevice = deviceInfo;
                DeviceManager.enabled = false;
                isLocalCamera = true;
                localCamera = deviceInfo;
                PPApp.session.setLocalCameraName(deviceInfo.sDescription);
			}

            // Skip types are dropped entirely. A device with a proxy id becomes a child unless its
            // type is a proxy type; proxy types and devices without a proxy id become parents.
            if (!isLocalCamera && !isSkipType(deviceInfo.nDeviceType)) {
                if ((deviceInfo.sProxyId != null) && (!isProxyType(deviceInfo.nDeviceType))) {
                    children.add(deviceInfo);
                } else {
                    parents.add(new DeviceGroup(deviceInfo));
                }
            }
		}

        // enabled ends false only when some device passed the local camera test.
        if (localCamera == null) {
            DeviceManager.enabled = true;
        }

        attachChildren(children, parents);

        // Pull camera groups out of the parents
        List<PPDeviceInfoModel> cameras = new ArrayList<PPDeviceInfoModel>();
        // Walking backward lets remove(i) run without shifting entries not yet visited. Category 6
        // groups are taken out here and head the list as one group, added last; their children
        // never reach the list.
        for (int i = parents.size() - 1; i >= 0; --i) {
            DeviceGroup parent = parents.get(i);
            if (parent.device.nDeviceCategory == 6) {
                cameras.add(parent.device);
                parents.remove(i);
            }
        }

        // The output list is still empty here, so these blocks start the list. Because the walk
        // runs backward they come out in reverse of response order, and the category groups and
        // cameras are later inserted ahead of them.
        for (int i = parents.size() - 1; i >= 0; --i) {
            DeviceGroup parent = parents.get(i);
            if (parent.children != null) {
                parent.device.bSeparator = true;
                parent.device.sListTitle = "";
                // addSeparator skips a parent without a description, but its children are still
                // appended after it.
                addSeparator(parent.device, deviceInfos);
                deviceInfos.addAll(parent.children);
                parents.remove(i);
            } else if (parent.device.nDeviceType == 10031 && parent.children == null) {
                // A type 10031 device becomes a separator row even though it has no children.
                parent.device.bSeparator = true;
                parent.device.sListTitle = "";
                addSeparator(parent.device, deviceInfos);
                parents.remove(i);
            }
        }

        // The remaining parents, those without children and not of type 10031, are bucketed by
        // category, and each bucket keeps response order.
        Map<Integer, List<PPDeviceInfoModel>> groups = new HashMap<Integer, List<PPDeviceInfoModel>>();
        for (DeviceGroup parent : parents) {
            List<PPDeviceInfoModel> group = groups.get(parent.device.nDeviceCategory);
            if (group == null) group = new ArrayList<PPDeviceInfoModel>();
            group.add(parent.device);
            groups.put(parent.device.nDeviceCategory, group);
        }

        // Each bucket is inserted at index 0 as a title row followed by its devices, so a later
        // entry lands ahead of earlier ones; the order among buckets follows HashMap iteration.
        for (Map.Entry<Integer, List<PPDeviceInfoModel>> entry : groups.entrySet()) {
            String separatorTitle = getSeparatorTitle(entry.getKey());
            PPDeviceInfoModel separator = new PPDeviceInfoModel(separatorTitle, true);
            deviceInfos.add(0, separator);
            deviceInfos.addAll(1, entry.getValue());
        }

        // Inserted last at index 0, the camera block ends up first; its title comes from category
        // 6.
        if (!cameras.isEmpty()) {
            deviceInfos.add(0, new PPDeviceInfoModel(getSeparatorTitle(6), true));
            deviceInfos.addAll(1, cameras);
        }
	}

    /**
     * getSeparatorTitle
     * determine the separator title for a device category
     */
    public String getSeparatorTitle(int deviceType) {
        // The argument is a device category, since the callers pass nDeviceCategory or 6. Values 0
        // to 7 have their own titles, and other values fall into thousand-wide bands: 8 and any
        // negative value give miscellaneous, 1500 gives admin tools and 29500 gives unknown.
        // Category 7 and the band 26000 to 27999 share the video title, and 5 shares the locks
        // title with 12000 to 12999.
        Context context = PPApp.appContext;

        switch (deviceType) {
            case 0: // Unknown
                return context.getString(R.string.separator_unknown);
            case 1: // Energy Meter
                return context.getString(R.string.separator_meter);
            case 2:
                return context.getString(R.string.separator_monster);
            case 3: // Solar
                return context.getString(R.string.separator_solar);
            case 4: // Thermostats
                return context.getString(R.string.separator_thermostats);
            case 5: // Locks
                return context.getString(R.string.separator_locks);
            case 6: // Camera
                return context.getString(R.string.separator_remote_cameras);
            case 7:
                return context.getString(R.string.separator_videos);
        }

        if (deviceType <= 999) { // Miscellaneous
            return context.getString(R.string.separator_miscellaneous);
        } else if (deviceType <= 1999) { // Admin_Tools
            return context.getString(R.string.separator_admin_tools);
        } else if (deviceType <= 2999) { // Alarms
            return context.getString(R.string.separator_alarms);
        } else if (deviceType <= 3999) { // Analytics
            return context.getString(R.string.separator_analytics);
        } else if (deviceType <= 4999) { // Automatic Safety
            return context.getString(R.string.separator_safety);
        } else if (deviceType <= 5999) { // Audio
            return context.getString(R.string.separator_audio);
        } else if (deviceType <= 6999) { // Cameras
            return context.getString(R.string.separator_cameras);
        } else if (deviceType <= 7999) { // Climate Control
            return context.getString(R.string.separator_climate_control);
        } else if (deviceType <= 8999) { // Display Devices
            return context.getString(R.string.separator_displays);
        } else if (deviceType <= 9999) { // Environmental Monitors
            return context.getString(R.string.separator_environmental);
        } else if (deviceType <= 10999) { // Health Monitors
            return context.getString(R.string.separator_health);
        } else if (deviceType <= 11999) { // Lighting
            return context.getString(R.string.separator_lighting);
        } else if (deviceType <= 12999) { // Locks
            return context.getString(R.string.separator_locks);
        } else if (deviceType <= 13999) { // Media Devices
            return context.getString(R.string.separator_media);
        } else if (deviceType <= 14999) { // Meters
            return context.getString(R.string.separator_meters);
        } else if (deviceType <= 15999) { // Perimeter Monitoring
            return context.getString(R.string.separator_perimeter_monitoring);
        } else if (deviceType <= 16999) { // Remote Control
            return context.getString(R.string.separator_remote_control);
        } else if (deviceType <= 17999) { // Robotics
            return context.getString(R.string.separator_robotics);
        } else if (deviceType <= 18999) { // Routers_Gateway
            return context.getString(R.string.separator_routers_gateway);
        } else if (deviceType <= 19999) { // Security
            return context.getString(R.string.separator_security);
        } else if (deviceType <= 20999) { // Sensors
            return context.getString(R.string.separator_sensors);
        } else if (deviceType <= 21999) { // Shades/Doors
            return context.getString(R.string.separator_shades);
        } else if (deviceType <= 22999) { // Social
            return context.getString(R.string.separator_social);
        } else if (deviceType <= 23999) { // Switches
            return context.getString(R.string.separator_switches);
        } else if (deviceType <= 24999) { // Toys
            return context.getString(R.string.separator_toys);
        } else if (deviceType <= 25999) { // Transportation
            return context.getString(R.string.separator_transportation);
        } else if (deviceType <= 26999) { // Video sources
            return context.getString(R.string.separator_videos);
        } else if (deviceType <= 27999) { // Video Processing
            return context.getString(R.string.separator_videos);
        } else if (deviceType <= 28999) { // Water Management
            return context.getString(R.string.separator_water);
        } else if (deviceType == 30000) {
            // Above 28999 only the exact values 30000 and 1000000 have their own titles; every
            // other value gets the unknown title.
            return context.getString(R.string.separator_other_devices);
        } else if (deviceType == 1000000) {
            return context.getString(R.string.separator_this_camera);
        } else {
            return context.getString(R.string.separator_unknown);
        }
    }

	
	/**
	 * Adds to the field list rather than the parameter; both callers in this class pass that same
	 * list. A device without a description adds no row.
	 */
	public void addSeparator(PPDeviceInfoModel device, List<PPDeviceInfoModel> deviceInfos) {
		if (device.sDescription != null) {
			this.deviceInfos.add(device);
		}
	}
	
	/**
	 * Devices of these types are treated as parents even when they carry a proxy id.
	 */
	private boolean isProxyType(int deviceType) {
		boolean isProxy = false;
		
		switch (deviceType) {
		case 0x000003E8:
		case 0x000003E9:
		case 0x000003EA:
		case 0x000003EB:
		case 0x000003ED:
				isProxy = true;	
		}
		return isProxy;
	}
	
	/**
	 * Devices of these types are left out of the grouped list altogether, together with any
	 * children proxied to them.
	 */
	private boolean isSkipType(int deviceType) {
		boolean isSkip = false;
		
		switch (deviceType) {
		case 0x000001F4:
		case 0x000001F5:
		case 0x000001F6:
		case 0x000001F7:
				isSkip = true;
		}

		return isSkip;
	}

}
