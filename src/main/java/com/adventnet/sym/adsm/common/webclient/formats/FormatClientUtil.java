/*
 * Expands naming formats and message templates with the values of one object. A token is an
 * attribute name between percent signs, such as %givenName% or %sAMAccountName%; the object's
 * values come keyed by LDAP name or by attribute id (ADSMAttributeDetails gives the id's LDAP
 * name). Names are matched without regard to case, and a token without a value becomes empty.
 * Naming formats are stored by id in ADSMNamingFormats.
 */
package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatClientUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9_\\-]+)%");

    /**
     * The object's values by lower-cased LDAP name.
     */
    private static HashMap<String, String> getValuesByName(Hashtable objectProps) {
        HashMap<String, String> values = new HashMap<String, String>();
        ArrayList<Integer> attribIds = new ArrayList<Integer>();
        for (Object entryObj : objectProps.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getKey() instanceof Integer) {
                attribIds.add((Integer) entry.getKey());
            } else if (entry.getValue() instanceof String) {
                values.put(entry.getKey().toString().toLowerCase(), (String) entry.getValue());
            }
        }
        if (!attribIds.isEmpty()) {
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIds.toArray(), 8));
                Iterator it = dataObject.getRows("ADSMAttributeDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Object value = objectProps.get(row.get("ATTRIB_ID"));
                    if (row.get("ATTRIB_LDAP_NAME") != null && value != null && !values.containsKey(row.get("ATTRIB_LDAP_NAME").toString().toLowerCase())) {
                        values.put(row.get("ATTRIB_LDAP_NAME").toString().toLowerCase(), value.toString());
                    }
                }
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to read the attribute names", e);
            }
        }
        return values;
    }

    /**
     * The text with each %attribute% token replaced by the object's value, then the suffix.
     */
    public static String getFormatValueForCustomScript(String text, Hashtable objectProps, String domainName, String suffix) {
        if (text == null) {
            return null;
        }
        HashMap<String, String> values = getValuesByName(objectProps);
        if (domainName != null && !values.containsKey("domainname")) {
            values.put("domainname", domainName);
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1).toLowerCase());
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString() + (suffix == null ? "" : suffix);
    }

    /**
     * The naming format stored under formatId, expanded for the object; empty when there is no
     * such format.
     */
    public static String getFormatValue(Long formatId, Hashtable objectProps, String domainName, String suffix) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMNamingFormats", new Criteria(Column.getColumn("ADSMNamingFormats", "FORMAT_ID"), formatId, 0));
            if (dataObject.isEmpty()) {
                return "";
            }
            return getFormatValueForCustomScript((String) dataObject.getFirstValue("ADSMNamingFormats", "FORMAT_PATTERN"), objectProps, domainName, suffix).trim();
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to expand naming format " + formatId, e);
        }
        return "";
    }
}
