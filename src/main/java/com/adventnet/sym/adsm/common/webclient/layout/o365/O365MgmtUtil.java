package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Creation of Microsoft 365 users through Microsoft Graph (O365RestAPIExecutor). The user's
 * values come as a list of {"PARAMETER": name, "VALUE": "S:text" or "I:immutable id"} entries,
 * the names as the Microsoft 365 user properties are known to administrators.
 */
public class O365MgmtUtil {

	private static final Logger LOGGER = Logger.getLogger("ADMangLogger");

	/** the delayed task that sets a new user's Exchange Online attributes */
	public static final Long modifyExchOnlineMailboxTaskTypeId = 5L;

	/** parameter name to Graph user property */
	private static final String[][] PARAMETER_VS_PROPERTY = {
		{"DisplayName", "displayName"}, {"UserPrincipalName", "userPrincipalName"}, {"FirstName", "givenName"},
		{"LastName", "surname"}, {"Title", "jobTitle"}, {"Department", "department"}, {"City", "city"},
		{"Country", "country"}, {"Fax", "faxNumber"}, {"MobilePhone", "mobilePhone"}, {"PostalCode", "postalCode"},
		{"Office", "officeLocation"}, {"State", "state"}, {"StreetAddress", "streetAddress"},
		{"UsageLocation", "usageLocation"}, {"ImmutableId", "onPremisesImmutableId"}, {"MailNickname", "mailNickname"}};

	/**
	 * The Graph payload of a new user: its properties from the entries (the "S:"/"I:" prefix
	 * dropped), the password as its password profile, enabled, and a mail nickname from the user
	 * principal name when none is given. extraProperties, when given, are added as they are.
	 */
	public static JSONObject constructUserCreationPayLoad(ArrayList<Properties> attribList, JSONObject extraProperties) {
		JSONObject payload = new JSONObject();
		payload.put("accountEnabled", true);
		for (Properties entry : attribList) {
			String parameter = entry.getProperty("PARAMETER");
			String value = entry.getProperty("VALUE");
			if (parameter == null || value == null) {
				continue;
			}
			value = value.length() > 1 && value.charAt(1) == ':' ? value.substring(2) : value;
			if (parameter.equalsIgnoreCase("Password")) {
				payload.put("passwordProfile", new JSONObject().put("password", value).put("forceChangePasswordNextSignIn", false));
				continue;
			}
			for (String[] pair : PARAMETER_VS_PROPERTY) {
				if (pair[0].equalsIgnoreCase(parameter)) {
					payload.put(pair[1], value);
				}
			}
		}
		if (!payload.has("mailNickname") && payload.has("userPrincipalName")) {
			String upn = payload.getString("userPrincipalName");
			payload.put("mailNickname", upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn);
		}
		if (extraProperties != null) {
			for (String key : extraProperties.keySet()) {
				payload.put(key, extraProperties.get(key));
			}
		}
		return payload;
	}

	/**
	 * Creates the user in the tenant. Answers JSON text: "ObjectId", "UserPrincipalName",
	 * "DisplayName" and an empty "statusMsg" on success, else "statusMsg" with the service's
	 * message.
	 */
	public static String createNewO365User(String tenantId, ArrayList<Properties> attribList, JSONObject extraProperties, ArrayList<String> licenseList, AdventNetResourceBundle rb) {
		JSONObject result = new JSONObject();
		try {
			JSONObject response = O365RestAPIExecutor.createNewM365User(tenantId, constructUserCreationPayLoad(attribList, extraProperties));
			if (response == null) {
				result.put("statusMsg", "admp.mgmt.gpo_mgmt_some_err_occ");
			} else if (response.has("error")) {
				JSONObject error = response.getJSONObject("error");
				result.put("statusMsg", error.optString("message", "admp.mgmt.gpo_mgmt_some_err_occ"));
			} else {
				result.put("ObjectId", response.optString("id"));
				result.put("UserPrincipalName", response.optString("userPrincipalName"));
				result.put("DisplayName", response.optString("displayName"));
				result.put("statusMsg", "");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Microsoft 365 user not created", e);
			result.put("statusMsg", "admp.mgmt.gpo_mgmt_some_err_occ");
		}
		return result.toString();
	}

	/**
	 * The AD user's value of the source anchor attribute, as the tenant's ImmutableId takes it:
	 * a GUID attribute (objectGUID, mS-DS-ConsistencyGuid) base64 of its bytes, another attribute
	 * its text. Null when the user has none.
	 */
	public static String getADUserObjectSourceAnchorValue(String domainName, Long loginId, String dn, String searchString, String sourceAnchor) {
		try {
			ArrayList<String> names = new ArrayList<String>();
			names.add(sourceAnchor);
			Properties props = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, names, true);
			Object value = props == null ? null : props.get(sourceAnchor);
			if (value instanceof ArrayList) {
				value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
			}
			if (value == null || value.toString().equals("")) {
				return null;
			}
			String text = value.toString();
			if (sourceAnchor.equalsIgnoreCase("objectGUID") || sourceAnchor.equalsIgnoreCase("mS-DS-ConsistencyGuid")) {
				UUID uuid = UUID.fromString(text.replace("{", "").replace("}", ""));
				ByteBuffer bytes = ByteBuffer.allocate(16);
				bytes.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (uuid.getMostSignificantBits() >>> 32)).putShort((short) (uuid.getMostSignificantBits() >>> 16)).putShort((short) uuid.getMostSignificantBits());
				bytes.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getLeastSignificantBits());
				return Base64.getEncoder().encodeToString(bytes.array());
			}
			return text;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Source anchor of " + dn + " not read", e);
			return null;
		}
	}
}
