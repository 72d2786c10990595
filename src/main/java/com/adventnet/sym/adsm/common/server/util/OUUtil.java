/*
 * Builds persistence-layer Criteria and queries over ADSMOUDetails and related object tables. They
 * translate organizational units between distinguished names, GUIDs, names and internal unique
 * ids, and limit other queries to a set of delegated OUs. Several lookups query again once after
 * DomainHandler.updateDomainDatas refreshes OU data, when the first query returns nothing. In the
 * criteria builders, each OU gives one EQUAL or ENDS_WITH term and the terms are OR-ed in chunks
 * bounded by NESTED_QUERY_OPTIMISE_RANGE. Tables in OU_MAPPED_TABLES instead get one IN filter on
 * OU_UNIQUE_ID keys from ObjectUVHCache. Other helpers build display paths from DNs, walk parent
 * containers for site-based DC lists, and build a matching Elasticsearch filter.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Static helpers only; the two constants below are the class's sole state, so each call works from
 * its arguments, the database and the shared caches.
 */
public class OUUtil {

    /**
     * Chunk size for OR chains: a chain is set aside once its counter exceeds this value, so every
     * stored chunk holds 501 terms.
     */
    private static final int NESTED_QUERY_OPTIMISE_RANGE = 500;

    /**
     * Object tables with an OU_UNIQUE_ID column; for these, hasOuMappingColumn sends the criteria
     * builders to the key-based IN filter instead of DN string matching.
     */
    private static final HashSet<String> OU_MAPPED_TABLES = new HashSet<>(Arrays.asList("ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"));

    /**
     * Loads the OU rows of one domain whose DN equals any entry of ouList, sorted by NAME
     * ascending, and turns each into a Properties with DISTINGUISHED_NAME, OU_NAME, OBJECT_GUID
     * and OBJECT_CLASS. When nothing matches it refreshes the domain's OU data and retries once,
     * throwing "Object not found" if the retry is also empty.
     */
    public static ArrayList getOUProps(final String domainName, final Long loginId, final ArrayList ouList) throws Exception {
        final ArrayList ouProps = new ArrayList();
        Criteria crit = null;

        // One EQUAL term per DN, OR-ed together; the domain filter is then AND-ed around the whole
        // OR group.
        for (int i = 0; i < ouList.size(); i++) {
            if (crit == null) {
                crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL);
            } else {
                crit = crit.or(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouList.get(i), QueryConstants.EQUAL));
            }
        }

        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        c = c.and(crit);

        final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
        query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
        query.setCriteria(c);

        query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));

        DataObject ouObj = CommonUtil.getPersistence().get(query);

        // A first miss triggers a single refresh of the domain's "OU" data on behalf of loginId;
        // the same query object is reused for the retry.
        if (ouObj.isEmpty()) {
            DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
            ouObj = CommonUtil.getPersistence().get(query);
            if (ouObj.isEmpty()) {
                throw new Exception("Object not found");
            }
        }

        for (Iterator ouIterations = ouObj.getRows("ADSMOUDetails"); ouIterations.hasNext();) {
            final Properties ouProp = new Properties();
            final Row ou = (Row) ouIterations.next();

            // Properties is a Hashtable and rejects null values, so a missing column is stored as
            // "-".
            ouProp.put("DISTINGUISHED_NAME", Optional.ofNullable(ou.get("DISTINGUISHED_NAME")).orElse("-"));
            ouProp.put("OU_NAME", Optional.ofNullable(ou.get("NAME")).orElse("-"));
            ouProp.put("OBJECT_GUID", Optional.ofNullable(ou.get("OBJECT_GUID")).orElse("-"));
            ouProp.put("OBJECT_CLASS", Optional.ofNullable(ou.get("OBJECT_CLASS")).orElse("-"));
            ouProps.add(ouProp);
        }

        return ouProps;
    }

    /**
     * Returns the DN of the first OU in the domain whose NAME equals ouName, or null when none
     * matches or the query fails; no sort is set, so with several same-named OUs the first row
     * returned wins.
     */
    public static String getOUDNName(String domainName, String ouName) {
        String ouDNName=null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), ouName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.setCriteria(crit);
           
            DataObject ouObj = CommonUtil.getPersistence().get(query);
            if (!ouObj.isEmpty()) {
                Row ou = ouObj.getFirstRow("ADSMOUDetails");
                ouDNName = (String) ou.get("DISTINGUISHED_NAME");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouDNName;
    }
    
    /**
     * Looks up an OU's DN by OBJECT_GUID alone, with no domain filter; returns the first match's
     * DN, or null when none matches or the query fails.
     */
    public static String getOUDNFromGUID(String guid) {
        String ouDNName=null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.setCriteria(crit);
            
            DataObject ouObj = CommonUtil.getPersistence().get(query);
            if (!ouObj.isEmpty()) {
                Row ou = ouObj.getFirstRow("ADSMOUDetails");
                ouDNName = (String) ou.get("DISTINGUISHED_NAME");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouDNName;
    }
    
    /**
     * Maps GUIDs to the DNs of matching OUs in one domain with a single IN query; the list gets
     * one DN per matching row in row order, so it can be shorter than guidList and is empty on no
     * match or failure.
     */
    public static ArrayList<String> getOUDNListFromGUID(ArrayList<String> guidList, String domainName){
        ArrayList<String> ouGUID = new ArrayList<>();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), guidList.toArray(new String[guidList.size()]), QueryConstants.IN);
            
            crit=crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.setCriteria(crit);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                // the column's value in every row (the persistence layer's get(table, column) gives the first)
                Iterator it = dataObj.getRows("ADSMOUDetails");
                while (it.hasNext()) {
                    String row = (String) ((Row) it.next()).get("DISTINGUISHED_NAME");
                    ouGUID.add(row);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouGUID;
    }

    /**
     * Returns the OBJECT_GUID of the OU with exactly this DN in the domain, limited to rows whose
     * IS_DELETED is 1; only UNIQUE_ID and OBJECT_GUID are selected. Null on no match or failure.
     */
    public static String getOUGUIDFromDN(String dn,String domainName) {
        String ouGuid = null;
        Properties prop = new Properties();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            query.setCriteria(crit);

            DataObject ouObj = CommonUtil.getPersistence().get(query);
            if (!ouObj.isEmpty()) {
                Row ou = ouObj.getFirstRow("ADSMOUDetails");
                ouGuid = (String) ou.get("OBJECT_GUID");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouGuid;
    }

    /**
     * Matches the listed DNs exactly: no exclude map, child OUs excluded.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName){
       return getOUGUIDListFromDN(ouList, domainName,null,true);
    }
    
    /**
     * Same as the full variant with escaping off.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName, HashMap ouAndExcludeMap , boolean isExcludeChildOU){
    return getOUGUIDListFromDN(ouList, domainName, ouAndExcludeMap, isExcludeChildOU, false);
    }
    
    /**
     * Resolves OU DNs to GUIDs in one domain. A non-null ouAndExcludeMap builds the per-OU
     * flag-aware criteria from the map and ignores ouList; otherwise isExcludeChildOU true matches
     * the DNs exactly, and false matches every OU whose DN ends with a listed DN, i.e. the OU and
     * its descendants. Empty list when no criteria could be built, nothing matches, or the query
     * fails.
     */
    public static ArrayList<String> getOUGUIDListFromDN(ArrayList<String> ouList, String domainName, HashMap ouAndExcludeMap , boolean isExcludeChildOU, boolean escape) {
        ArrayList<String> ouGUID = new ArrayList<>();
        try {
            Criteria crit = null;
            if (ouAndExcludeMap != null) {
                crit = getOUCriteriaForExludedOus("ADSMOUDetails", ouAndExcludeMap, null, escape);
            }else if (isExcludeChildOU) {
                String[] ouListArray = ouList.toArray(new String[ouList.size()]);
                crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouListArray, QueryConstants.IN);
            }
            else{
                crit = getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList,escape);
            }
            Criteria domainCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            
            // The builders return null for empty input; this early return skips the query rather
            // than AND-ing onto null.
            if(crit==null) {
                return ouGUID;
            }
            crit = crit.and(domainCrit);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            query.setCriteria(crit);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                // the column's value in every row (the persistence layer's get(table, column) gives the first)
                Iterator it = dataObj.getRows("ADSMOUDetails");
                while (it.hasNext()) {
                    String row = (String) ((Row) it.next()).get("OBJECT_GUID");
                    ouGUID.add(row);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouGUID;
    }

    /**
     * Collects DISTINGUISHED_NAME by default.
     */
    public static ArrayList getOUList(final String domainName, Criteria c) {
        return getOUList(domainName, c, "DISTINGUISHED_NAME");
    }

    /**
     * Collects columnName from each ADSMOUDetails row with IS_DELETED 1, narrowed to one domain
     * unless domainName is null or empty, and AND-ed with the caller's criteria c. Values are
     * added as read, so nulls and duplicates pass through; a failure keeps whatever was collected
     * so far.
     */
    public static ArrayList getOUList(final String domainName, Criteria c, String columnName) {
        final ArrayList ouList = new ArrayList();
        try {
            final String tableName = "ADSMOUDetails";
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, QueryConstants.EQUAL);
            if (domainName != null && !domainName.equals("")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            }
            if (c != null) {
                // crit is never null here, so c is always AND-ed onto it.
                crit = (crit != null) ? crit.and(c) : c;
            }
            DataObject roleObj = CommonUtil.getPersistence().get(tableName, crit);
            for (Iterator it = roleObj.getRows(tableName); it.hasNext();) {
                Row r = (Row) it.next();
                ouList.add(r.get(columnName));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouList;
    }

    /**
     * Fetches full OU rows for the given DNs in one domain, sorted by NAME, as a raw DataObject.
     * On an empty result with a non-empty DN list it refreshes the domain's OU data and queries
     * once more. A refresh failure is printed and the retry still runs, so the caller may get an
     * empty DataObject rather than an exception.
     */
    public static DataObject getOUProp(final String domainName, final Long loginId, final ArrayList ouDN) throws Exception {
        DataObject dataObject = null;

        Criteria crit = null;
        crit = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDN.toArray(), QueryConstants.IN);

        Criteria c = new Criteria(new Column("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        c = c.and(crit);

        final SelectQuery query = new SelectQueryImpl(new Table("ADSMOUDetails"));
        query.addSelectColumn(new Column("ADSMOUDetails", "*"));
        query.setCriteria(c);

        query.addSortColumn(new SortColumn(new Column("ADSMOUDetails", "NAME"), true));

        dataObject = CommonUtil.getPersistence().get(query);

        if (dataObject.isEmpty() && !ouDN.isEmpty()) {
            try {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            dataObject = CommonUtil.getPersistence().get(query);
        }

        return dataObject;
    }

    /**
     * Single-value lookup: finds rows where columnName equals columnValue and IS_DELETED is 1, and
     * returns requiredColumn of the first row as a String. The match is not limited to domainName;
     * that argument and loginId feed only the refresh done before one retry when nothing matches.
     * Null if still not found or on failure.
     */
    public static String getOUProp(final String columnName, final String columnValue, final String requiredColumn, final String domainName, final Long loginId) {

        String requiredValue = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", columnName), columnValue, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMOUDetails", crit);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMOUDetails");
                requiredValue = (String) r.get(requiredColumn);
            }
            else {
                try {
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "OU" });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                dataObject = CommonUtil.getPersistence().get("ADSMOUDetails", crit);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow("ADSMOUDetails");
                    requiredValue = (String) r.get(requiredColumn);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return requiredValue;
    }

    /**
     * Takes the domain and its default naming context from the DN itself, then delegates.
     */
    public static Properties getOULocationProp(String distinguishedName) {

        String objectDomainName = DomainUtil.getDomainNamefromDN(distinguishedName);
        String defNC = DomainUtil.getDefaultNamingContext(objectDomainName);

        return getOULocationProp(objectDomainName, distinguishedName, defNC);
    }

    /**
     * Turns an OU DN into display properties: OU_NAME is the OU's own RDN value and OU_PATH is
     * "name[dnsName/ancestor/.../parent]". Example with defaultNamingContext "DC=ad,DC=local" and
     * DN "OU=Sales,OU=East,DC=ad,DC=local": cutting the suffix and its comma leaves
     * "OU=Sales,OU=East". LdapName lists RDNs right to left, so the loop appends "/East", and the
     * last RDN gives "Sales". The result is "Sales[D/East]", where D is the domain DNS name.
     */
    public static Properties getOULocationProp(String domainName, String distinguishedName, String defaultNamingContext) {

        Properties prop = new Properties();

        // A domain given as a naming context ("DC=...") is first mapped to its domain name through
        // the cache.
        if (domainName.startsWith("DC=")) {
            domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
        }
        String domainDNSName = DomainHandler.getDomainDNSName(domainName);
        StringBuilder location = new StringBuilder(domainDNSName);

        try {
            // The domain root itself and the literal "All OUs" return early, with the same value
            // in both properties.
            if (distinguishedName.equalsIgnoreCase(defaultNamingContext)) {
                prop.setProperty("OU_NAME", domainName);
                prop.setProperty("OU_PATH", domainName);
                return prop;
            }
            else if (distinguishedName.equalsIgnoreCase("All OUs")) {
                prop.setProperty("OU_NAME", distinguishedName);
                prop.setProperty("OU_PATH", distinguishedName);
                return prop;
            }
            // Expects the DN to end with "," plus defaultNamingContext; the extra 1 removes that
            // separating comma.
            String ouDNString = distinguishedName.substring(0, (distinguishedName.length() - defaultNamingContext.length() - 1));
            final LdapName name = new LdapName(ouDNString);
            final List rdns = name.getRdns(); // gets the ou path and ou Name using the list of rdns
            // Every RDN except the last, from the one nearest the domain root down to the direct
            // parent, joins the path.
            for (int i = 0; i < rdns.size() - 1; i++) {
                final Rdn rdn = (Rdn) rdns.get(i);
                location.append("/");
                location.append(rdn.getValue()); // location contains the ou path
            }
            final String ouname = (String) ((Rdn) (rdns.get(rdns.size() - 1))).getValue();
            // An empty name leaves the location without the "name[...]" wrapper.
            if (ouname == null || ouname.equals("")) {
            }
            else {
                // Inserting "[" and then the name at index 0 puts "name[" in front of the path.
                location.insert(0, "[");
                location.insert(0, ouname);
                location.append("]");
            }
            prop.setProperty("OU_NAME", ouname);
            prop.setProperty("OU_PATH", location.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Exact matching when child OUs are excluded, suffix matching otherwise; for OU-mapped tables
     * both routes end in getOuUniqueIdCriteria.
     */
    public static Criteria getOUCriteria(String basetableName, ArrayList ouList, boolean isExcludeChildOU) {
        if (isExcludeChildOU) {
            return getOUCriteriaWithEquals(basetableName, ouList);
        }
        else {
            return getOUCriteriaWithEndsWITH(basetableName, ouList);
        }
    }

    /**
     * Escaping off.
     */
    public static Criteria getOUCriteriaWithEndsWITH(String basetableName, ArrayList ouList) {
        return getOUCriteriaWithEndsWITH(basetableName, ouList, false);
    }
    /**
     * ORs one ENDS_WITH term per DN on DISTINGUISHED_NAME, or on DN_STRING for tables whose name
     * contains "SIDS", so each OU and everything beneath it matches. Mapped tables get the
     * unique-id filter over all nested OUs instead. Returns null for an empty list.
     */
    public static Criteria getOUCriteriaWithEndsWITH(String basetableName, ArrayList ouList, boolean escape) {
        if (hasOuMappingColumn(basetableName)) {
            return getOuUniqueIdCriteria(basetableName, ouList, "ENDS_WITH");
        }
        Criteria ouCrit = null;
        try {
            ArrayList<Criteria> nestedCriteriaList = new ArrayList<>();
            int nestedCriteriaCount = 0;
            for (int i = 0; i < ouList.size(); i++) {
                nestedCriteriaCount++;
                String ouDN = (String) ouList.get(i);
                if (escape) {
                    // Escaping here only doubles backslashes; a DN holding "OU=A\,B" is matched as
                    // "OU=A\\,B".
                    ouDN = ouDN.replace("\\", "\\\\");
                }
                Criteria crite = null;
                if (basetableName.contains("SIDS")) {
                    crite = new Criteria(Column.getColumn(basetableName, "DN_STRING"), ouDN, QueryConstants.ENDS_WITH);
                }
                else {
                    crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH);
                }

                if (ouCrit == null) {
                    ouCrit = crite;
                }
                else {
                    ouCrit = ouCrit.or(crite);
                }
                // Chunking example: 1200 DNs give two stored chunks of 501 terms and a live chain
                // of 198. The loop below ORs the stored chunks onto the live chain, so the final
                // criteria still covers all 1200.
                if (nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE) {
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount = 0;
                }
            }
            for (Criteria nestedCriteria : nestedCriteriaList) {
                if (ouCrit == null) {
                    ouCrit = nestedCriteria;
                } else {
                    ouCrit = ouCrit.or(nestedCriteria);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }

    public static Criteria getOUCriteriaWithEquals(String basetableName, ArrayList ouList) {
        return getOUCriteriaWithEquals(basetableName, ouList, false);
    }
    /**
     * Exact-match counterpart. ADSMOUDetails rows match on DISTINGUISHED_NAME, and other tables on
     * their OU_DN_NAME column. ADSMMRGeneralDetails is matched by OU_NAME ending with the OU name.
     * Escaping goes through EscapeUtil.getEscapedOuDN. Returns null for an empty list.
     */
    public static Criteria getOUCriteriaWithEquals(String basetableName, ArrayList ouList, boolean escape) {
        if (hasOuMappingColumn(basetableName)) {   
            return getOuUniqueIdCriteria(basetableName, ouList, "EQUALS");     
        }
        Criteria ouCrit = null;
        try {
            ArrayList<Criteria> nestedCriteriaList = new ArrayList<>();
            int nestedCriteriaCount = 0;
            for (int i = 0; i < ouList.size(); i++) {
                nestedCriteriaCount++;
                String ouDN = (String) ouList.get(i);
                if (escape) {
                    ouDN = EscapeUtil.getEscapedOuDN(ouDN);
                }
                Criteria crite = null;
                if (basetableName.equalsIgnoreCase("ADSMOUDetails")) {
                    crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.EQUAL);
                }
                else if (basetableName.equalsIgnoreCase("ADSMMRGeneralDetails")) {
                    // This table is compared by suffix on OU_NAME, using the name
                    // DirectoryObjectUtil takes from the DN.
                    String ouName = DirectoryObjectUtil.getOUNameFromOuDN(ouDN);
                    crite = new Criteria(Column.getColumn(basetableName, "OU_NAME"), ouName, QueryConstants.ENDS_WITH);
                }
                else {
                    crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                }
                if (ouCrit == null) {
                    ouCrit = crite;
                }
                else {
                    ouCrit = ouCrit.or(crite);
                }
                // Same 501-term chunking as the suffix builder.
                if (nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE) {
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount = 0;
                }
            }

            for (Criteria nestedCriteria : nestedCriteriaList) {
                if (ouCrit == null) {
                    ouCrit = nestedCriteria;
                } else {
                    ouCrit = ouCrit.or(nestedCriteria);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }

    /**
     * Fetches the delegated map of OU DN to exclude-child flag for this action and user, then
     * builds criteria from it.
     */
    public static Criteria getOUCriteriaForExludedOus(String baseTableName, String domainName, Long actionId,ADMPAuthObject authObject) {
        HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
        return getOUCriteriaForExludedOus(baseTableName, ouAndExcludeMap);
    }

    /**
     * No action id.
     */
    public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap) {
       return getOUCriteriaForExludedOus(basetableName, ouAndExcludeMap, null);
    }

    /**
     * Escaping off.
     */
    public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap,Long actionId) {
    	return getOUCriteriaForExludedOus(basetableName, ouAndExcludeMap, actionId, false);
    }
    /**
     * Builds one term per delegated OU from a map of DN to Boolean. A true flag keeps the OU
     * alone, matched exactly on its DN or on the OU_DN_NAME of its members. A false flag takes the
     * OU and all its descendants by DN suffix. Terms are OR-ed with the same chunking, and
     * actionId is not read here. Mapped tables get getOuUniqueIdCriteria(map, table) instead.
     * Returns null for an empty map.
     */
    public static Criteria getOUCriteriaForExludedOus(String basetableName, HashMap ouAndExcludeMap, Long actionId, boolean escape) {

        if (hasOuMappingColumn(basetableName)) {
            return getOuUniqueIdCriteria(ouAndExcludeMap, basetableName);
        }

        Criteria ouCrit = null;
        ArrayList ouList = new ArrayList(ouAndExcludeMap.keySet());
        boolean isExcludeChildOu = false;
        try {
            ArrayList<Criteria> nestedCriteriaList = new ArrayList<>();
            int nestedCriteriaCount = 0;
            for (int i = 0; i < ouList.size(); i++) {
                nestedCriteriaCount++;
                String ouDN = (String) ouList.get(i);
                Criteria crite = null;
                if (ouAndExcludeMap.get(ouDN) != null) {
                    isExcludeChildOu = (boolean) ouAndExcludeMap.get(ouDN);
                }
                // Two escaped forms: EscapeUtil's result feeds the ENDS_WITH terms, and the
                // backslash-doubled ouDN feeds the EQUAL terms.
                String escapedOuDN = ouDN;
                if (escape) {
                	escapedOuDN = EscapeUtil.getEscapedOuDN(ouDN);
                	ouDN = ouDN.replace("\\", "\\\\");
                }
                // SIDS tables test exact OU membership on OU_DN_NAME and subtree membership on
                // DN_STRING.
                if (basetableName.contains("SIDS")) {
                    if (isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                    }
                    else {
                        crite = new Criteria(Column.getColumn(basetableName, "DN_STRING"), escapedOuDN, QueryConstants.ENDS_WITH);
                    }
                }
                else if (basetableName.equalsIgnoreCase("LinkedObjectToGPOs")) {
                    if (isExcludeChildOu) {
                        crite = new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), ouDN, QueryConstants.EQUAL);
                    }
                    else {
                        crite = new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), ouDN, QueryConstants.ENDS_WITH);
                    }
                    crite = crite.or(new Criteria(Column.getColumn(basetableName, "LINKED_OBJECT_DN"), "CN=Sites,CN=Configuration", QueryConstants.CONTAINS));
                }else{
                    if (isExcludeChildOu) {
                        if (basetableName.equalsIgnoreCase("ADSMOUDetails")) {
                            crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.EQUAL);
                        }
                        else if (basetableName.equalsIgnoreCase("ADSMMRGeneralDetails")) {
                            // The domain is read from the DN so the OU's canonical name can be
                            // formed for the OU_NAME comparison.
                            String domainName = DomainUtil.getDomainNamefromDN(ouDN);
                            String ouCanonicalName = DirectoryObjectUtil.getCanonicalNameFromDN(ouDN, domainName);
                            crite = new Criteria(Column.getColumn(basetableName, "OU_NAME"), ouCanonicalName, QueryConstants.EQUAL);
                        }
                        else {
                            crite = new Criteria(Column.getColumn(basetableName, "OU_DN_NAME"), ouDN, QueryConstants.EQUAL);
                        }
                    }
                    else {
                        // Outside the SIDS and GPO-link cases, suffix terms always use
                        // DISTINGUISHED_NAME, whatever the table.
                        crite = new Criteria(Column.getColumn(basetableName, "DISTINGUISHED_NAME"), escapedOuDN, QueryConstants.ENDS_WITH);
                    }
                }
                if (ouCrit == null) {
                    ouCrit = crite;
                }
                else {
                    ouCrit = ouCrit.or(crite);
                }
                
                if (nestedCriteriaCount > NESTED_QUERY_OPTIMISE_RANGE) {
                    nestedCriteriaList.add(ouCrit);
                    ouCrit = null;
                    nestedCriteriaCount = 0;
                }
            }

            for (Criteria nestedCriteria : nestedCriteriaList) {
                if (ouCrit == null) {
                    ouCrit = nestedCriteria;
                } else {
                    ouCrit = ouCrit.or(nestedCriteria);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }
    
    /**
     * Converts DNs to OU_UNIQUE_ID keys from ObjectUVHCache. With condition "EQUALS", each DN
     * gives its own container key. Any other condition gives the keys of all nested OUs, skipping
     * DNs that are a domain's default naming context. The keys become one IN filter, or null if
     * none were gathered.
     */
    public static Criteria getOuUniqueIdCriteria(String baseTableName, ArrayList<String> ouList, String condition) {
        Criteria criteria = null;
        ArrayList<Long> delegatedOUsKey = new ArrayList<>();
        boolean isExclude = condition.equals("EQUALS") ? true : false;
        Set<String> allDomainsDefaultNamingContext = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().keySet();
        for (String ouDN : ouList) {
            if (isExclude) {
                // Keys go into a list, so a key reached from two DNs appears twice; the map-based
                // variant uses a set.
                Long key = ObjectUVHCache.getInstance().getContainerKey(ouDN);
                delegatedOUsKey.add(key);
            }
            else{
                // A domain root DN gives no keys in the subtree case.
                if(allDomainsDefaultNamingContext.contains(ouDN)){
                    continue;
                }
                HashSet<Long> allNestedOUsKey = ObjectUVHCache.getInstance().allNestedOUsKey(ouDN);
                delegatedOUsKey.addAll(allNestedOUsKey);
            }
        }
        if (!delegatedOUsKey.isEmpty()) {
            criteria = new Criteria(Column.getColumn(baseTableName, "OU_UNIQUE_ID"), delegatedOUsKey.toArray(), QueryConstants.IN);
        }
        return criteria;
    }
    
    /**
     * Map-based key collection. Each value is cast to boolean, so every entry must hold a Boolean.
     * True adds the OU's own container key; false adds all nested OU keys unless the DN is a
     * domain root. The HashSet drops repeats, e.g. when a parent OU and its child are both
     * delegated with false.
     */
    public static HashSet<Long> getDelegatedOuKeys(HashMap ouAndExcludeMap){ 
        Set<String> delegatedOUs = ouAndExcludeMap.keySet();
        HashSet<Long> delegatedOUsKey = new HashSet<>();
        Set<String> allDomainsDefaultNamingContext = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().keySet();
        for (String ouDN : delegatedOUs) {
            boolean isExclude = (boolean) ouAndExcludeMap.get(ouDN);
            if (isExclude) {
                Long key = ObjectUVHCache.getInstance().getContainerKey(ouDN);
                delegatedOUsKey.add(key);
            }
            else{
                if(allDomainsDefaultNamingContext.contains(ouDN)){
                    continue;
                }
                HashSet<Long> allNestedOUsKey = ObjectUVHCache.getInstance().allNestedOUsKey(ouDN);
                delegatedOUsKey.addAll(allNestedOUsKey);
            }
        }
        return delegatedOUsKey;
    }

    /**
     * Wraps getDelegatedOuKeys in an OU_UNIQUE_ID IN filter. Returns null when no keys remain, for
     * example when only domain roots are delegated with subtree scope.
     */
    public static Criteria getOuUniqueIdCriteria(HashMap ouAndExcludeMap, String baseTableName) {
        Criteria criteria = null;
        HashSet<Long> delegatedOUsKey = getDelegatedOuKeys(ouAndExcludeMap);
        if (!delegatedOUsKey.isEmpty()) {
            criteria = new Criteria(Column.getColumn(baseTableName, "OU_UNIQUE_ID"), delegatedOUsKey.toArray(), QueryConstants.IN);
        }
        return criteria;
    }

    /**
     * Exact, case-sensitive lookup of the table name in the set.
     */
    public static boolean hasOuMappingColumn(String tableName) {
        return OU_MAPPED_TABLES.contains(tableName);
    }

    /**
     * Maps each listed object DN in the domain to its OU_DN_NAME, querying the user, group,
     * computer and contact tables in turn with IS_DELETED 1. DNs found nowhere are absent from the
     * map. A DN found in two tables keeps the later table's value, and a failure keeps the entries
     * gathered so far.
     */
    public static HashMap getOUDNMap(String domainName, ArrayList objDNList) {
        HashMap ouDNMap = new HashMap();
        try {
            String[] tableNames = { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails" };
            for (String tableName : tableNames) {
                Criteria cri = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), objDNList.toArray(), QueryConstants.IN);
                cri = cri.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, QueryConstants.EQUAL));
                DataObject dObj = CommonUtil.getPersistence().get(tableName, cri);
                if (!dObj.isEmpty()) {
                    Iterator itr = dObj.getRows(tableName);
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        String objDN = (String) r.get("DISTINGUISHED_NAME");
                        String objOUDN = (String) r.get("OU_DN_NAME");
                        ouDNMap.put(objDN, objOUDN);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouDNMap;
    }

    /**
     * This method returns the available OUs and their corresponding GUID's info as a dataobject.
     */
    public static DataObject getGUIDDataObjectFromDNs(ArrayList ous) {
        DataObject guidDO = null;
        try {
            // The empty DataObject made first is what the caller receives if the query then fails;
            // the query itself has no domain filter.
            guidDO = CommonUtil.getPersistence().constructDataObject();
            SelectQuery guidQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            guidQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            guidQuery.setCriteria(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ous.toArray(new String[] {}), QueryConstants.IN));
            guidDO = CommonUtil.getPersistence().get(guidQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return guidDO;
    }

    /**
     * This method collects the available DCs information for provided OU. If the OU has no DC list of its own,
     * the DC list is looked up through its parent containers.
     * 
     * @param ouName - OU distinguished name
     * @param domainName - Domain of the OU
     * 
     * @return ArrayList with DC information for the specified OU.
     */
    public static ArrayList getOUBasedDCList(String ouName, String domainName) {
        // Checks the domain's cached site-based OU table. An OU with its own DC_LIST gets it
        // directly, whatever its IS_INHERIT flag; otherwise the parent walk below runs. Null for
        // an empty name, missing site data, or no list found.
        ArrayList dcList = null;

        try {
            if (ouName == null || ouName.equals("")) {
                return null;
            }

            Properties siteBasedOUHash = DomainInfoCache.getInstance().getSiteBasedOUHash(domainName);

            if (siteBasedOUHash == null || siteBasedOUHash.isEmpty()) {
                return null;
            }

            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);

            Properties ouProperties = (Properties) siteBasedOUHash.get(ouName);

            if (ouProperties != null) {
                dcList = (ArrayList) ouProperties.get("DC_LIST");
            }

            // The walk starts by checking this same OU again before moving to its parent.
            if (dcList == null) {
                dcList = getOUBasedDCList(ouName, domainName, defaultNamingContext, siteBasedOUHash);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        return dcList;
    }

    /**
     * Recursive parent walk. At the domain root it returns the root's list or null and stops. An
     * OU with no DC_LIST passes to its parent via StrUtil.getContainerDNFromDN. An OU with a list
     * returns it only when IS_INHERIT is true; otherwise the walk goes up. Example: for
     * "OU=B,OU=A,DC=x", with no entry for B, A listing dc1 with IS_INHERIT false and the root
     * listing dc2, the root's list is returned.
     */
    public static ArrayList getOUBasedDCList(String ouName, String domainName, String defaultNamingContext, Properties siteBasedOUHash) {
        ArrayList dcList = null;
        try {
            if(ouName.equalsIgnoreCase(defaultNamingContext)){
                 Properties ouProperties = (Properties) siteBasedOUHash.get(ouName);
                if (ouProperties != null) {
                    dcList = (ArrayList) ouProperties.get("DC_LIST");
                }
                return dcList;
            }
            if (ouName == null || ouName.equals("")) {
                return null;
            }

            Properties ouProperties = (Properties) siteBasedOUHash.get(ouName);

            if (ouProperties != null) {
                dcList = (ArrayList) ouProperties.get("DC_LIST");
            }
            if (dcList == null) {
                return getOUBasedDCList(StrUtil.getContainerDNFromDN(ouName), domainName, defaultNamingContext, siteBasedOUHash);
            }
            boolean isInheritToChildOu = false;
            if (ouProperties != null) {
                // The cast unboxes IS_INHERIT, so a listed OU must carry a Boolean there.
                isInheritToChildOu = (boolean) ouProperties.get("IS_INHERIT");
            }
            if (isInheritToChildOu) {
                return dcList;
            }
            return getOUBasedDCList(StrUtil.getContainerDNFromDN(ouName), domainName, defaultNamingContext, siteBasedOUHash);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        return dcList;
    }

    /**
     * When the OU_BASED_DELEGATION parameter parses as true (Boolean.parseBoolean,
     * case-insensitive), the delegated DNs are the keys of the given map. Otherwise they come from
     * HelpdeskUtil for the domain and login.
     */
    public static ArrayList<String> getDelegateOUsDistinguishedNameList(final String domainName, final Long loginId,
        HashMap delegatedExcludeOUMap) {
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            return new ArrayList(delegatedExcludeOUMap.keySet());
        }
        return HelpdeskUtil.getOUList(domainName, loginId);
    }

    /**
     * This method returns the delegated OUs guid list, plus the domain guid when the domain root is delegated.
     */
    public static ArrayList getDelegatedOUsGuidList(final String domainName, final Long loginId, HashMap delegatedExcludeOUMap,boolean removeCurlyBraces) {
        ArrayList list = new ArrayList();
        ArrayList<String> ouList = getDelegateOUsDistinguishedNameList(domainName, loginId, delegatedExcludeOUMap);
        // GUIDs are resolved through the exclude map, so with a non-null map the OU list only
        // matters for the domain-root check below; with a null map the lookup falls back to suffix
        // matching on ouList.
        ArrayList<String> ouGuidList = getOUGUIDListFromDN(ouList, domainName, delegatedExcludeOUMap, false);
        for (String guid : ouGuidList) {
            // Drops the first and last characters, e.g. "{1234}" becomes "1234".
            if (removeCurlyBraces) {
                guid = guid.substring(1, guid.length() - 1);
            }
            list.add(guid);
        }

        String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
        // The domain GUID is found by DEFAULT_NAMING_CONTEXT, and its first and last characters
        // are always stripped, whatever removeCurlyBraces says.
        if (ouList.contains(defaultNamingContext)) {
            String domainGuid = getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
            if (domainGuid != null) {
                list.add(domainGuid.substring(1, domainGuid.length() - 1));
            }
        }

        return list;
    }

    /**
     * Refreshes stored domain GUIDs through DomainUtil, then reads DOMAIN_GUID from the
     * ADSMDomainConfiguration row whose columnName column equals the first argument. That argument
     * can therefore hold any value of that column, such as a naming context. Any exception yields
     * null.
     */
    public static String getDomainGuid(String domainName, String columnName) {
        String domainGuid = null;
        try {
            DomainUtil.updateDomainGuids();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", columnName));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
            sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", columnName), domainName, QueryConstants.EQUAL));
            DataObject domDataObj = CommonUtil.getPersistence().get(sq);
            domainGuid = (String) domDataObj.getRow("ADSMDomainConfiguration").get("DOMAIN_GUID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return domainGuid;
    }
    
    /**
     * Removes from unselectedOUList, in place, the descendants of any unselected OU that has no
     * selected OU beneath it; "beneath" is a plain string suffix test. Example: unselected
     * ["OU=A,DC=x", "OU=B,OU=A,DC=x"] and selected ["OU=C,DC=x"]. No selected DN ends with
     * "OU=A,DC=x", so "OU=B,OU=A,DC=x" is removed and only the parent stays.
     */
    public static void removeChildFromUnselectedOU(ArrayList selectedOUList, ArrayList unselectedOUList) {
        Set<String> removeOU = new HashSet<String>();
        for (int i = 0; i < unselectedOUList.size(); i++) {
            String unSelectedOUName = (String) unselectedOUList.get(i);
            // Entries already marked for removal are not treated as parents.
            if (removeOU.contains(unSelectedOUName)) {
                continue;
            }
            Boolean anyChildChecked = false;
            for (int j = 0; j < selectedOUList.size(); j++) {
                String selectedOUName = (String) selectedOUList.get(j);
                if (selectedOUName.endsWith(unSelectedOUName)) {
                    anyChildChecked = true;
                    break;
                }
            }
            // If any selected OU lies under this one, all of its unselected descendants are kept.
            if (!anyChildChecked) {
                for (int x = 0; x < unselectedOUList.size(); x++) {
                    if (x == i) {
                        continue;
                    }
                    String innerUnselectedOUName = (String) unselectedOUList.get(x);
                    if (innerUnselectedOUName.endsWith(unSelectedOUName)) {
                        removeOU.add(innerUnselectedOUName);
                    }
                }
            }
        }
        // removeAll drops every occurrence of each marked DN.
        unselectedOUList.removeAll(removeOU);
    }

    /**
     * Gets the domains authorised for this scope, action and user, and merges each domain's
     * delegated OU map into one. A repeated DN key keeps the value of the last domain processed; a
     * failure returns what was merged so far.
     */
    public static HashMap getDelegatedOUAndExcludeMapForCrossForestDomainAction(String domainName, String scope, Long loginId, Long actionId,
        ADMPAuthObject authObject) {
        HashMap ouAndExcludeMapForest = new HashMap();
        try {
            ArrayList<String> authorisedDomains = DomainUtil.getDomainListByScope(scope, domainName, loginId, actionId, authObject, null, false);
            for (String crossForestDomainName : authorisedDomains) {
                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(crossForestDomainName, actionId, authObject);
                ouAndExcludeMapForest.putAll(ouAndExcludeMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouAndExcludeMapForest;
    }

    /**
     * Elasticsearch counterpart of getOUCriteriaForExludedOus. True flags match OU_DN_NAME
     * exactly, false flags match DISTINGUISHED_NAME by suffix, and the builders are OR-ed one at a
     * time without chunking. With an empty map, the initial empty builder is returned.
     */
    public static ESQueryBuilder getOUQueryBuilderForExludedOus(HashMap ouAndExcludeMap, boolean escape) {
        ESQueryBuilder ouQueryBuilder = new ESQueryBuilder();
        ArrayList ouList = new ArrayList(ouAndExcludeMap.keySet());
        boolean isExcludeChildOu = false;
        try {
            for (int i = 0; i < ouList.size(); i++) {
                String ouDN = (String) ouList.get(i);
                ESQueryBuilder queryBuilder = null;
                if (ouAndExcludeMap.get(ouDN) != null) {
                    isExcludeChildOu = (boolean) ouAndExcludeMap.get(ouDN);
                }
                // Escaping here changes only the exact-match value; the suffix term always uses
                // the DN as given.
                String escapedOuDN = ouDN;
                if (escape) {
                    ouDN = ouDN.replace("\\", "\\\\");
                }
                if (isExcludeChildOu) {
                    queryBuilder = new ESQueryBuilder("OU_DN_NAME", ouDN, QueryConstants.EQUAL);
                } else {
                    queryBuilder = new ESQueryBuilder("DISTINGUISHED_NAME", escapedOuDN, QueryConstants.ENDS_WITH);
                }
                // The starting builder holds no query, so the first OU's builder replaces it
                // instead of being OR-ed with it.
                if (ouQueryBuilder != null && ouQueryBuilder.getQueryBuilder() != null) {
                    ouQueryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, ouQueryBuilder, "OR");
                } else {
                    ouQueryBuilder = queryBuilder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouQueryBuilder;
    }
    
    /**
     * Keeps, in their original order, the containers that do not end with the domain's "CN=Deleted
     * Objects" container DN, which is built from the domain DN held in the cache.
     */
    public static ArrayList getValidOUs(String domainName, ArrayList containerList) {
        ArrayList finalContainerList = new ArrayList();
        String domainDN = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
        for (int i = 0; i < containerList.size(); i++) {
            String ouDN = (String) containerList.get(i);
            if (!ouDN.endsWith("CN=Deleted Objects," + domainDN)) {
                finalContainerList.add(ouDN);
            }
        }
        return finalContainerList;
    }
}
