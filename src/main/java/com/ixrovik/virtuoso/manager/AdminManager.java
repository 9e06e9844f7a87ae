package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.admins.PPAdminGroupsModel;
import com.ixrovik.virtuoso.models.admins.PPAdminOrganizationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Interfaces with server as well as handles business logic for the organization accounts of the user.
 * 
 */
public class AdminManager extends BaseManager implements ResponseListener {

	private static AdminManager instance= null;
	private List<PPAdminOrganizationModel> organizations = null;
	private List<PPAdminGroupsModel> groups = null;
	
	private AdminManager() {
		initialize();
	}

	/**
	 * Gets the singleton instance of AdminManager class. 
	 * 
	 * @return AdminManager singleton instance
	 */
	public static AdminManager getInstance() {
		synchronized (AdminManager.class) {
			if (instance == null) {
				instance = new AdminManager();
			}
		}

		return instance;
	}
	
	/**
	 * Initializes this class and all of its common variables. 
	 */
	private void initialize() {
		
		// init must come first: it creates the connection the request methods use.
		init (this);
		
		this.organizations = new ArrayList<PPAdminOrganizationModel>();
		this.groups = new ArrayList<PPAdminGroupsModel>();
	}
	
	/**
	 * Success and failure are forwarded unchanged; receivers tell them apart by arg1, which is 1
	 * only on success.
	 */
	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}
	
	/**
	 * Fetches the groups of an organization.
	 * 
	 * @param tag Unique identifier for listening and capturing the message from server.
	 */
	public void fetchGroups(String tag, String organizationId, String groupId) {
		
		JSONObject data = new JSONObject();

		try {
			data.put("organizationId", organizationId);
			if(groupId != null)
				data.put("groupId", groupId);
			data.put("userId", PPApp.session.getUserId());
			// The same key ResponseHandler reads back from the message data to choose which
			// registered handler receives the reply.
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// groups goes along with the request; findGroupIdByName searches only that list.
		this.connection.submitRequest(400, data, this.groups);
		
	}

	/**
	 * Gets organization accounts of the user.
	 *
	 */
	public void fetchOrganizations(String tag, String orgDomain) {

		JSONObject data = new JSONObject();

		try {
			data.put("domainName", orgDomain);
			data.put("userId", PPApp.session.getUserId());
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// organizations goes along with the request; findOrganizationIdByDomain searches only that
		// list.
		this.connection.sendRequest(401, data, this.organizations);

	}

	/**
	 * Creates an organization group.
	 *
	 */
	public void createGroup(String tag, String orgId, String groupName) {

		JSONObject data = new JSONObject();

		try {
			data.put("organizationId", orgId);
			data.put("name", groupName);
            data.put("type", Integer.valueOf(android.R.attr.type));
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.sendRequest(402, data, this.groups);

	}

	
	/**
	 * find Organization ID by DomainName
	 * @param domainName
	 * @return organization Id
	 */
	public String findOrganizationIdByDomain(String domainName) {
		// Returns the first match's id as a decimal string, e.g. id 42 gives "42". Entries without
		// a domain name are skipped; null comes back when nothing matches, always so while the
		// list is empty.
		for (PPAdminOrganizationModel organizationInfo : organizations) {
			if(organizationInfo.getDomainName() != null && organizationInfo.getDomainName().equals(domainName)) {
				String sOrgId = Integer.toString(organizationInfo.getId());
				Logger.debug("findOrganizationIdByOrganizationDomainName", "Find !!! orgId = " + sOrgId);
				
				return sOrgId;
			}
		}
		return null;
		
	}
	
	/**
	 * find Group ID by Group Name
	 * @param groupName
	 * @return group Id
	 */
	public String findGroupIdByName(String groupName) {
		// Same rules as findOrganizationIdByDomain: first exact, case-sensitive name match wins,
		// otherwise null.
		for (PPAdminGroupsModel groupInfo : groups) {
			if(groupInfo.getName() != null && groupInfo.getName().equals(groupName)) {
				String sOrgGroupId = Integer.toString(groupInfo.getId());
				Logger.debug("findOrganizationIdByOrganizationDomainName", "Find !!! orgGroupId = " + sOrgGroupId);
				
				return sOrgGroupId;
			}
		}
		
		return null;
		
		
	}
}
