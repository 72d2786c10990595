/*
 * Records what a technician changed on a directory object and forwards the event to syslog. Each
 * public audit method fixes a category ("User", "Computer", a caller's own) and passes its
 * attribute lists to auditModification. auditModification finds the object's ADSMAuditObjs row in
 * the caller's DataObject by OBJECT_ID, fills in its name and domain, and adds one
 * ADSMAuditObjProps row per attribute map through addProp. It then calls sendSysLogs in every
 * case. Deletions first go through auditDelete, which takes the object id, DataObject and DN out
 * of a JSON bundle.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.manageengine.ads.fw.logforward.LogForwarderAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The technicians' audit of what an operation changed on an object: each changed attribute
 * becomes an ADSMAuditObjProps row of the audited object (PROP_LDAP_NAME, PROP_DISP_NAME,
 * PROP_VALUE), the object's name and domain are kept on its ADSMAuditObjs row, and the event is
 * forwarded to the syslog servers through the framework's log forwarder. The rows go into the
 * caller's audit DataObject, which the caller stores.
 */
public class TechAuditAPI
{
	private static final Logger LOGGER = Logger.getLogger(TechAuditAPI.class.getName());
	/**
	 * Created on the first getInstance call and shared by every caller after that; the class keeps
	 * no other state.
	 */
	private static TechAuditAPI instance = null;

	private TechAuditAPI()
	{
	}

	/**
	 * The method is synchronized so that two threads making the first call at once cannot each
	 * build their own instance.
	 */
	public static synchronized TechAuditAPI getInstance()
	{
		if (instance == null)
		{
			instance = new TechAuditAPI();
		}
		return instance;
	}

	/**
	 * The three lists are audited in this order, set then modify then winNT, and a null list is
	 * skipped.
	 */
	public void auditUserModification(Long loginId, String actionName, String objectName, String domainName, ArrayList setList, ArrayList modifyList, ArrayList winNTList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "User", objectName, domainName, message, objectId, auditDataObj, rb, setList, modifyList, winNTList);
	}

	public void auditComputerModification(Long loginId, String actionName, String objectName, String domainName, ArrayList setList, ArrayList modifyList, ArrayList winNTList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Computer", objectName, domainName, message, objectId, auditDataObj, rb, setList, modifyList, winNTList);
	}

	public void auditContactModification(Long loginId, String actionName, String objectName, String domainName, ArrayList setList, ArrayList modifyList, ArrayList winNTList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Contact", objectName, domainName, message, objectId, auditDataObj, rb, setList, modifyList, winNTList);
	}

	public void auditGroupModification(Long loginId, String actionName, String objectName, String domainName, ArrayList setList, ArrayList modifyList, ArrayList winNTList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Group", objectName, domainName, message, objectId, auditDataObj, rb, setList, modifyList, winNTList);
	}

	/**
	 * Takes a single list of attribute maps for callers that do not split their changes into set,
	 * modify and winNT.
	 */
	public void auditGroupModification(Long loginId, String actionName, String objectName, String domainName, ArrayList propList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Group", objectName, domainName, message, objectId, auditDataObj, rb, propList);
	}

	/**
	 * The tenant name goes where the other methods put the domain: into OBJECT_DOMAIN when that is
	 * empty, and into the event's DOMAIN_NAME.
	 */
	public void auditO365Modification(Long loginId, String actionName, String objectName, String tenantName, ArrayList setList, ArrayList modifyList, ArrayList removeList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Microsoft 365", objectName, tenantName, message, objectId, auditDataObj, rb, setList, modifyList, removeList);
	}

	public void auditObjectModification(Long loginId, String actionName, String actionCategory, String objectName, String domainName, ArrayList setList, ArrayList modifyList, ArrayList winNTList, ArrayList addList, ArrayList removeList, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, actionCategory, objectName, domainName, message, objectId, auditDataObj, rb, setList, modifyList, winNTList, addList, removeList);
	}

	/** Audits one attribute set to one value. */
	public void auditSingleAttributeModification(Long loginId, String actionName, String objectName, String domainName, String ldapName, String value, String message, String actionCategory, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		Properties prop = new Properties();
		prop.put("ATTRIB_LDAP_NAME", ldapName);
		// A null value is turned into "" because Properties, as a Hashtable, throws on a null
		// value.
		prop.put("ATTRIB_VALUE", value == null ? "" : value);
		ArrayList list = new ArrayList();
		list.add(prop);
		auditModification(loginId, actionName, actionCategory, objectName, domainName, message, objectId, auditDataObj, rb, list);
	}

	/** Audits a move: the OU the object left and the OU it went to. */
	public void auditMoveUser(Long loginId, String actionName, String objectName, String domainName, String fromOU, String toOU, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		// moveList yields two attributes, movedFrom and then movedTo, each with "" in place of a
		// null OU.
		auditModification(loginId, actionName, "User", objectName, domainName, message, objectId, auditDataObj, rb, moveList(fromOU, toOU));
	}

	public void auditMoveComputer(Long loginId, String actionName, String objectName, String domainName, String fromOU, String toOU, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb)
	{
		auditModification(loginId, actionName, "Computer", objectName, domainName, message, objectId, auditDataObj, rb, moveList(fromOU, toOU));
	}

	/**
	 * Audits a deletion or restoration; auditDetails holds the audit's auditInfo (with
	 * object_id), objectDN and auditDataObject.
	 */
	public void auditDeleteUser(Long loginId, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		auditDelete(loginId, "User", actionName, objectName, domainName, message, rb, auditDetails);
	}

	public void auditDeleteGroup(Long loginId, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		auditDelete(loginId, "Group", actionName, objectName, domainName, message, rb, auditDetails);
	}

	public void auditDeleteContact(Long loginId, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		auditDelete(loginId, "Contact", actionName, objectName, domainName, message, rb, auditDetails);
	}

	public void auditDeleteComputer(Long loginId, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		auditDelete(loginId, "Computer", actionName, objectName, domainName, message, rb, auditDetails);
	}

	public void auditDeleteObject(Long loginId, String actionCategory, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		auditDelete(loginId, actionCategory, actionName, objectName, domainName, message, rb, auditDetails);
	}

	/** Forwards a permission change of a file-server folder (its details in objLogProps). */
	public void auditNTFSPermissions(Long loginId, String actionCategory, String actionName, Map objLogProps, String domainName, String message, AdventNetResourceBundle rb)
	{
		// No audit row is touched here, only the syslog event. A key in objLogProps named ACTION
		// or TASK overwrites the values set just above.
		JSONObject syslog = new JSONObject();
		syslog.put("ACTION", actionCategory);
		syslog.put("TASK", actionName);
		if (objLogProps != null)
		{
			for (Object key : objLogProps.keySet())
			{
				// String.valueOf turns a null value into the text "null" rather than dropping the
				// key.
				syslog.put(String.valueOf(key), String.valueOf(objLogProps.get(key)));
			}
		}
		// objectName is null, so sendSysLogs adds no OBJECT_NAME of its own.
		sendSysLogs(loginId, syslog, domainName, null, message, rb);
	}

	/** Adds the audited object's attributes (properties: attribute to value) to the syslog message. */
	public JSONObject fillSyslog(Long loginId, Properties properties, Long objectId, DataObject auditDataObj, JSONObject syslogMessage, AdventNetResourceBundle rb)
	{
		// A given message is filled in place and returned, so the caller's JSONObject gains these
		// keys.
		JSONObject message = syslogMessage == null ? new JSONObject() : syslogMessage;
		if (properties != null)
		{
			for (Object key : properties.keySet())
			{
				message.put(String.valueOf(key), String.valueOf(properties.get(key)));
			}
		}
		// OBJECT_NAME is put after the attributes, so the audit row's name wins over an attribute
		// of the same name.
		Row object = getObjectRow(objectId, auditDataObj);
		if (object != null && object.get("OBJECT_NAME") != null)
		{
			message.put("OBJECT_NAME", object.get("OBJECT_NAME"));
		}
		return message;
	}

	/** As above, for the attributes given as a list of ATTRIB_LDAP_NAME / ATTRIB_VALUE properties. */
	public JSONObject fillSyslog(Long loginId, ArrayList<Properties> propertiesList, Long objectId, DataObject auditDataObj, JSONObject syslogMessage, AdventNetResourceBundle rb)
	{
		Properties properties = new Properties();
		if (propertiesList != null)
		{
			for (Properties attribute : propertiesList)
			{
				Object name = attribute.get("ATTRIB_LDAP_NAME");
				if (name != null)
				{
					// Entries without ATTRIB_LDAP_NAME are dropped. When two entries share a name,
					// the later one wins.
					properties.put(name, attribute.get("ATTRIB_VALUE") == null ? "" : attribute.get("ATTRIB_VALUE"));
				}
			}
		}
		return fillSyslog(loginId, properties, objectId, auditDataObj, syslogMessage, rb);
	}

	/** Forwards an audited event: the technician, object, domain and status with the message's details. */
	public void sendSysLogs(Long loginId, JSONObject syslogMessage, String domainName, String objectName, String message, AdventNetResourceBundle rb)
	{
		try
		{
			// The copy made through toString keeps the keys added below out of the caller's
			// JSONObject.
			JSONObject event = syslogMessage == null ? new JSONObject() : new JSONObject(syslogMessage.toString());
			// These keys are put after the copy, so they override any same-named keys in
			// syslogMessage. OBJECT_NAME and DOMAIN_NAME are added only when they are not null.
			event.put("TechnicianName", HelpdeskUtil.getName(loginId));
			if (objectName != null)
			{
				event.put("OBJECT_NAME", objectName);
			}
			if (domainName != null)
			{
				event.put("DOMAIN_NAME", domainName);
			}
			event.put("STATUS", message == null ? "" : message);
			LogForwarderAPI.getInstance().sendMessage(event);
		}
		catch (Exception e)
		{
			// Every failure here, the technician lookup included, is only logged, so forwarding
			// never undoes or blocks the audit rows already added.
			LOGGER.log(Level.WARNING, "Cannot forward the audit of " + objectName, e);
		}
	}

	// ---------------------------------------------------------------- rows

	private void auditModification(Long loginId, String actionName, String actionCategory, String objectName, String domainName, String message, Long objectId, DataObject auditDataObj, AdventNetResourceBundle rb, ArrayList... lists)
	{
		// This is null when the id or DataObject is missing or the lookup fails. No rows are
		// written then, but the event below is still sent.
		Row object = getObjectRow(objectId, auditDataObj);
		if (object != null)
		{
			try
			{
				if (objectName != null)
				{
					object.set("OBJECT_NAME", objectName);
				}
				// An existing OBJECT_DOMAIN is kept, while a given objectName always replaces
				// OBJECT_NAME.
				if (domainName != null && object.get("OBJECT_DOMAIN") == null)
				{
					object.set("OBJECT_DOMAIN", domainName);
				}
				// If any addProp throws, the remaining attributes are skipped. The rows added
				// before it stay in the DataObject.
				auditDataObj.updateRow(object);
				for (ArrayList list : lists)
				{
					if (list == null)
					{
						continue;
					}
					for (Object attribute : list)
					{
						addProp(objectId, attribute, auditDataObj, rb);
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot audit the changes of " + objectName, e);
			}
		}
		// Null category or action names are sent as "" so the event always carries ACTION and
		// TASK.
		JSONObject syslog = new JSONObject();
		syslog.put("ACTION", actionCategory == null ? "" : actionCategory);
		syslog.put("TASK", actionName == null ? "" : actionName);
		sendSysLogs(loginId, syslog, domainName, objectName, message, rb);
	}

	/** One attribute (a Hashtable or Properties of ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME and ATTRIB_VALUE). */
	private void addProp(Long objectId, Object attribute, DataObject auditDataObj, AdventNetResourceBundle rb) throws Exception
	{
		// Both Hashtable and Properties are Maps. Any other entry, and any map without
		// ATTRIB_LDAP_NAME, adds no row.
		if (!(attribute instanceof Map))
		{
			return;
		}
		Map map = (Map) attribute;
		Object ldapName = map.get("ATTRIB_LDAP_NAME");
		if (ldapName == null)
		{
			return;
		}
		Object value = map.get("ATTRIB_VALUE");
		// A multi-valued attribute is joined with ";". For example, ["a", "b"] becomes "a;b", and
		// a null element appends "null".
		if (value instanceof List)
		{
			StringBuilder sb = new StringBuilder();
			for (Object v : (List) value)
			{
				sb.append(sb.length() > 0 ? ";" : "").append(v);
			}
			value = sb.toString();
		}
		String ldap = ldapName.toString();
		Row row = new Row("ADSMAuditObjProps");
		row.set("OBJECT_ID", objectId);
		row.set("PROP_LDAP_NAME", ldap);
		Object dispName = map.get("ATTRIB_DISP_NAME");
		// Without a display name, the LDAP name is shown.
		row.set("PROP_DISP_NAME", dispName == null ? ldap : dispName.toString());
		// a password is never kept in the audit
		row.set("PROP_VALUE", ldap.equalsIgnoreCase("unicodePwd") || ldap.equalsIgnoreCase("password") ? CommonUtil.getMaskValue() : (value == null ? "" : value.toString()));
		// The row only joins the caller's DataObject; the caller stores it.
		auditDataObj.addRow(row);
	}

	private void auditDelete(Long loginId, String actionCategory, String actionName, String objectName, String domainName, String message, AdventNetResourceBundle rb, JSONObject auditDetails)
	{
		Long objectId = null;
		DataObject auditDataObj = null;
		ArrayList props = new ArrayList();
		if (auditDetails != null)
		{
			// opt gives null for a missing key, and the instanceof checks leave objectId and
			// auditDataObj null for values of another type. The object_id value is cast to Long.
			Object info = auditDetails.opt("auditInfo");
			if (info instanceof Hashtable)
			{
				objectId = (Long) ((Hashtable) info).get("object_id");
			}
			Object dataObject = auditDetails.opt("auditDataObject");
			if (dataObject instanceof DataObject)
			{
				auditDataObj = (DataObject) dataObject;
			}
			// The deleted object's DN is kept as a distinguishedName attribute of its audit.
			if (auditDetails.has("objectDN"))
			{
				Properties dn = new Properties();
				dn.put("ATTRIB_LDAP_NAME", "distinguishedName");
				dn.put("ATTRIB_VALUE", auditDetails.get("objectDN").toString());
				props.add(dn);
			}
		}
		// This goes through the same path as a modification, so without an id or DataObject only
		// the syslog event is sent.
		auditModification(loginId, actionName, actionCategory, objectName, domainName, message, objectId, auditDataObj, rb, props);
	}

	private ArrayList moveList(String fromOU, String toOU)
	{
		// The order is fixed: movedFrom comes first and movedTo second.
		ArrayList list = new ArrayList();
		Properties from = new Properties();
		from.put("ATTRIB_LDAP_NAME", "movedFrom");
		from.put("ATTRIB_VALUE", fromOU == null ? "" : fromOU);
		list.add(from);
		Properties to = new Properties();
		to.put("ATTRIB_LDAP_NAME", "movedTo");
		to.put("ATTRIB_VALUE", toOU == null ? "" : toOU);
		list.add(to);
		return list;
	}

	private Row getObjectRow(Long objectId, DataObject auditDataObj)
	{
		if (objectId == null || auditDataObj == null)
		{
			return null;
		}
		try
		{
			// getRow gives the matching ADSMAuditObjs row of the caller's DataObject. A failing
			// lookup is caught below and treated as no row.
			return auditDataObj.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
