/*
 * Copies the "installation" string of an API response into the PPDeviceInstallationModel passed as
 * params[0] and logs it, returning false on any exception, including a wrong parameter type.
 */
package com.ixrovik.virtuoso.parser;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.models.PPDeviceInstallationModel;

public class PPDeviceInstallationJsonParser implements JsonParser {

	@Override
	public boolean parse(JSONObject apiResult, Object[] params) {
		try {
			PPDeviceInstallationModel deviceInstall = (PPDeviceInstallationModel) params[0];
			
			deviceInstall.setInstallationDetail(apiResult.getString("installation"));
			
			Logger.debug("PPDeviceInstallationJsonPaser", "InstallationDetail ==" + deviceInstall.getInstallationDetail());
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
