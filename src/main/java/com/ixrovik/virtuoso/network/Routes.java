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
		route(151, GET, J + "/devices", PPDeviceInfoJsonParser.class); // {"devices":[device]}, device {"id","type","typeCategory","desc","locationId","proxyId","goalId","connected","newDevice","shared","parameters":[{"name","value"}]}
		route(154, PUT, J + "/device"); // params deviceId; body {"desc","newDevice","goalId"}, only the keys given change; reply {}
		route(155, DELETE, J + "/device"); // params deviceId; the devices paired through it go too; reply {}
		route(159, GET, J + "/deviceActivation", (Object) null); // params locationId, deviceType; reply {"host","port","uri","ssl","deviceActivationKey"}: where the device then presents the key (POST uri, params activationKey, deviceId, deviceType)
		route(165, GET, J + "/pendingDevices", PPDeviceSeparatorJsonParser.class); // as 151: the devices screen's list
		route(166, POST, J + "/deviceAdd", (Object) null);
		route(170, GET, J + "/deviceParameters", "parameters", PPDeviceParameterModel.class); // params deviceId; reply {"parameters":[{"deviceId","parameters":[{"name","value"}]}]}
		route(171, PUT, J + "/deviceParameters"); // params deviceId, paramsObj {"parameters":{"param":[{"name","content"}]}}; reply {}
		route(255, GET, J + "/billing", (Object) null); // params locationId; reply {"billingRateId","billingRateValue"} once a rate is set
		route(256, PUT, J + "/billing"); // params locationId; body {"id","value"}; reply {}
		route(260, GET, J + "/products", "products", PPAddDeviceModel.class); // params attrName, organizationId; reply {"products":[{"separator":true,"separatorName"} or {"deviceTypeId","name","attributes":[{"attrName","attrValue"}]}]}
		route(275, GET, J + "/deviceGoals", PPDeviceGoalsJsonParser.class); // params deviceTypeId; reply {"goals":[{"id","name","desc","categories","deviceUsage"}]}
		route(276, GET, J + "/deviceInstallation", PPDeviceInstallationJsonParser.class); // params goalId; reply {"installation": html}
		route(280, GET, J + "/thirdPartyApps", "apps", PPThirdpartyApplicationsModel.class); // {"apps":[{"id","name","greenButton","icon"}]}
		route(500, POST, J + "/deviceDefaults");

		// Device files
		route(211, GET, J + "/files", (Object) null); // params sortBy, sortOrder, firstRow, rowCount; reply {"collectionTotalSize","fileList":[{"id","name","type","creationDate","shared","deviceInfoList":[{"deviceId","deviceType","description"}]}]}: the files of the user's devices and of those friends share
		route(215, PUT, J + "/fileAttributes");
		route(216, DELETE, J + "/file");
		route(226, GET, J + "/files", (Object) null); // as 211

		// Rules
		route(230, GET, J + "/rulePhrases", (Object) null); // reply {"triggers":[phrase],"states":[phrase],"actions":[phrase]}, phrase {"id","name","desc","past","display","parameters":[{"name","category","value","desc","minValue","maxValue","values":[{"id","name"}]}]}
		route(231, POST, J + "/rules"); // body {"rule":{"name","status","timeZone","trigger":{"id","parameter":[{"name","value"}]},"calendar":[calendar],"states":{"and":[{"state":[as trigger]}]},"actions":{"action":[as trigger]}}}; reply {}
		route(232, PUT, J + "/rules"); // params ruleId; body as 231; reply {}
		route(233, PUT, J + "/ruleAttributes"); // params ruleId, status (1 on, 2 off); reply {}
		route(234, GET, J + "/rules", "rules", PPRuleModel.class); // params details; reply {"rules":[{"id","name","status","trigger":property,"states":{"state":[property],"and":[{"state":[property]}]},"actions":[property],"calendars":[{"include","daysOfWeek","startTime","endTime"}]}]}, property {"id","name","desc","past","display","parameters":[{"name","value","category"}]}
		route(235, GET, J + "/rule");
		route(236, DELETE, J + "/rules"); // params ruleId; reply {}

		// Paid services
		route(238, GET, J + "/subscriptions", "servicePlans", PPServicePlanModel.class); // {"servicePlans":[{"servicePlanId","serviceName","prices":[{"type","paypalId","appleStoreId","amounts":[{"value","currencySymbol"}]}],"subscriptions":[{"paymentType","startDateMs"}]}]}
		route(242, DELETE, J + "/subscriptions"); // {} (params locationId, servicePlanId)

		// Friends
		route(290, POST, J + "/friends"); // body {"emails":["a@b.c"]}; reply {}
		route(291, GET, J + "/friends", PPFriendsJsonParser.class); // params notify; reply {"friends":[{"friendshipId","userId","firstName","lastName","email","blocked","ownDevices":[device],"friendDevices":[device]}]}, device {"id","desc","type","events":"HOME,AWAY","mute"}
		route(292, PUT, J + "/friends"); // params friendshipId; body {"friend":{"blocked","ownDevices":[{"id","events"}],"friendDevices":[{"id","mute"}]}}, only the keys given change; reply {}
		route(293, DELETE, J + "/friends"); // params friendshipId; reply {}
		route(294, DELETE, J + "/friends/devices"); // params friendshipId, deviceId; reply {}
		route(295, GET, J + "/userByEmail", "user"); // params email; reply {"user":{"userId","firstName","lastName","email","emailVerified"}}
		route(296, PUT, J + "/friends/block"); // params friendshipId, blocked; reply {}

		// Organizations
		route(400, GET, J + "/admin/groups", AdminGroupsParser.class);
		route(401, GET, J + "/admin/organizations", AdminOrganizationParser.class);
		route(402, POST, J + "/admin/groups", AdminGroupsParser.class); // as 400: the organization's groups
	}

	private Routes() {
	}
}
