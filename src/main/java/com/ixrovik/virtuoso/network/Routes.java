package com.ixrovik.virtuoso.network;

import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationOrganizationModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationServiceModel;
import com.ixrovik.virtuoso.parser.ConnectionSettingsParser;
import com.ixrovik.virtuoso.parser.PPDeviceGoalsJsonParser;
import com.ixrovik.virtuoso.parser.PPDeviceInfoJsonParser;
import com.ixrovik.virtuoso.parser.PPDeviceInstallationJsonParser;
import com.ixrovik.virtuoso.parser.PPDeviceSeparatorJsonParser;
import com.ixrovik.virtuoso.parser.PPFriendsJsonParser;
import com.ixrovik.virtuoso.parser.UserInfoParser;
import com.ixrovik.virtuoso.parsers.admin.AdminGroupsParser;
import com.ixrovik.virtuoso.parsers.admin.AdminOrganizationParser;

import static com.ixrovik.virtuoso.network.Connection.route;

/**
 * The table of request codes: method, path, and how the reply fills the caller's models (see
 * {@link Connection#route}). stubs/cloud answers the same paths.
 */
final class Routes {

	private static final String GET = "GET", POST = "POST", PUT = "PUT", DELETE = "DELETE";
	private static final String J = "/cloud/json";

	static void addAll() {
		// Account
		route(102, GET, J + "/settings", ConnectionSettingsParser.class); // {"settings":[{"name","servers":[{"type","host","port","ssl"}]}]}
		route(110, GET, J + "/login", (Object) null);
		route(111, GET, J + "/loginByKey", (Object) null);
		route(112, GET, J + "/logout");
		route(120, POST, J + "/user", (Object) null);
		route(121, GET, J + "/user", UserInfoParser.class);
		route(122, PUT, J + "/user");
		route(126, PUT, J + "/location");
		route(127, POST, J + "/location/event", (Object) null);
		route(131, GET, J + "/passwordReset");
		route(134, PUT, J + "/tosSignature");
		route(135, GET, J + "/tos", "tos", PPTermsOfServiceModel.class);
		route(139, GET, J + "/countries", "countries", PPCountryInfoModel.class);
		route(140, GET, J + "/userInformation", "user", "locations", PPUserInformationLocationModel.class,
				"services", PPUserInformationServiceModel.class, "badges", PPUserInformationBadgeModel.class,
				"organizations", PPUserInformationOrganizationModel.class);
		route(245, GET, J + "/uiScreens", "screens", PPUIScreenModel.class);
		route(246, GET, J + "/userTotals", (Object) null);
		route(297, GET, J + "/operationToken", (Object) null);
		route(178, PUT, J + "/appNotifications");
		route(179, DELETE, J + "/appNotifications");

		// Properties
		route(200, GET, J + "/property", (Object) null); // {"name","value"}
		route(201, GET, J + "/userProperties", "properties", PPUserPropertyModel.class); // {"properties":[{"name","value"}]}
		route(203, PUT, J + "/userProperty", (Object) null); // {} (the model keeps the name and value sent)

		// Call center
		route(136, GET, J + "/callCenter", (Object) null);
		route(137, PUT, J + "/callCenter");
		route(138, GET, J + "/callCenterAlerts");

		// Devices
		route(150, POST, J + "/devices", (Object) null);
		route(151, GET, J + "/devices", PPDeviceInfoJsonParser.class); // {"devices":[{"id","type","desc","proxyId","connected","parameters"...}]}
		route(154, PUT, J + "/device"); // params deviceId; body {"desc","newDevice","goalId"}, the keys given
		route(155, DELETE, J + "/device"); // params deviceId; the devices paired through it go too
		route(159, GET, J + "/deviceActivation", (Object) null); // reply {"host","port","uri","ssl","deviceActivationKey"}: where the device presents the key
		route(165, GET, J + "/pendingDevices", PPDeviceSeparatorJsonParser.class); // as 151, grouped under gateways: the devices screen's list
		route(166, POST, J + "/deviceAdd", (Object) null);
		route(170, GET, J + "/deviceParameters", "parameters", PPDeviceParameterModel.class); // params deviceId
		route(171, PUT, J + "/deviceParameters"); // params deviceId, paramsObj
		route(255, GET, J + "/billing", (Object) null); // params locationId; reply {"billingRateId","billingRateValue"}
		route(256, PUT, J + "/billing"); // params locationId; body {"id","value"}
		route(260, GET, J + "/products", "products", PPAddDeviceModel.class); // params attrName, organizationId; separators and products
		route(275, GET, J + "/deviceGoals", PPDeviceGoalsJsonParser.class); // params deviceTypeId
		route(276, GET, J + "/deviceInstallation", PPDeviceInstallationJsonParser.class); // params goalId; reply {"installation": html}
		route(280, GET, J + "/thirdPartyApps", "apps", PPThirdpartyApplicationsModel.class); // {"apps":[{"id","name","greenButton","icon"}]}
		route(500, POST, J + "/deviceDefaults");

		// Device files
		route(211, GET, J + "/files", (Object) null); // reply {"collectionTotalSize","fileList"}: the user's files and those friends share
		route(215, PUT, J + "/fileAttributes");
		route(216, DELETE, J + "/file");
		route(226, GET, J + "/files", (Object) null); // as 211

		// Rules
		route(230, GET, J + "/rulePhrases", (Object) null); // reply {"triggers","states","actions"}: phrases with their parameters
		route(231, POST, J + "/rules"); // body {"rule":{"name","status","timeZone","trigger","calendar","states","actions"}}
		route(232, PUT, J + "/rules"); // params ruleId; body as 231
		route(233, PUT, J + "/ruleAttributes"); // params ruleId, status (1 on, 2 off)
		route(234, GET, J + "/rules", "rules", PPRuleModel.class); // params details; reply {"rules":[{"id","name","status","trigger","states","actions","calendars"}]}
		route(235, GET, J + "/rule");
		route(236, DELETE, J + "/rules"); // params ruleId

		// Paid services
		route(238, GET, J + "/subscriptions", "servicePlans", PPServicePlanModel.class); // {"servicePlans":[{"servicePlanId","serviceName","prices","subscriptions"}]}
		route(242, DELETE, J + "/subscriptions"); // params locationId, servicePlanId

		// Friends
		route(290, POST, J + "/friends"); // body {"emails":["a@b.c"]}
		route(291, GET, J + "/friends", PPFriendsJsonParser.class); // reply {"friends":[{"friendshipId","email","blocked","ownDevices","friendDevices"...}]}
		route(292, PUT, J + "/friends"); // params friendshipId; body {"friend":{...}}, the keys given
		route(293, DELETE, J + "/friends"); // params friendshipId
		route(294, DELETE, J + "/friends/devices"); // params friendshipId, deviceId
		route(295, GET, J + "/userByEmail", "user"); // params email; reply {"user":{...}}
		route(296, PUT, J + "/friends/block"); // params friendshipId, blocked

		// Organizations
		route(400, GET, J + "/admin/groups", AdminGroupsParser.class);
		route(401, GET, J + "/admin/organizations", AdminOrganizationParser.class);
		route(402, POST, J + "/admin/groups", AdminGroupsParser.class); // as 400: the organization's groups
	}

	private Routes() {
	}
}
