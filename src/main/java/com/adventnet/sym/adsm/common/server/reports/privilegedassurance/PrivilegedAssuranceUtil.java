/*
 * Builds the data behind the privileged-assurance reports: domain dropdowns, table layouts, paged
 * table rows, and vertex/edge JSON graphs for access paths, asset exposure and blast radius, plus
 * detail lookups, license checks and deletion of stored path data. Path rows tie an OBJECT_ID to a
 * PARENT_ID for one TARGET_ID, and relation rows hang off each PATH_ID. The graph methods load
 * these rows, walk them breadth-first or group them, and turn them into vertices through
 * getPaliNode and edges through getPaliEdge. Each graph build keeps its own local seen-sets of
 * nodes, edges and clusters so nothing is drawn twice. The only static state is a logger and a
 * default resource bundle, and most methods catch exceptions, print them and return whatever
 * partial or empty result they had built.
 */
package com.adventnet.sym.adsm.common.server.reports.privilegedassurance;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; nothing is instantiated, and callers share only the two
 * static fields below.
 */
public class PrivilegedAssuranceUtil
{
    /**
     * Used only to log start and elapsed milliseconds of the asset exposure and blast radius graph
     * builds.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Fallback bundle for relation labels wherever no bundle is passed in: edge labels, cluster
     * labels and the two-argument getPathRelationDetails.
     */
    private static AdventNetResourceBundle defaultResourceBundle = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Returns {"domains": [{value,label}], "selectedDomain": name} for the domains delegated to
     * this login for privileged assurance; the first domain in the list becomes the default
     * selection, and an empty list yields an empty array with "" selected.
     */
    public static JSONObject getDomainData(Long loginId, ADMPAuthObject authObject)
    {
        JSONObject data = new JSONObject();
        try
        {
            JSONArray domains = new JSONArray();
            String selectedDomain = "";
            // Each element is a Properties whose DOMAIN_NAME key supplies both the value and the
            // label of a dropdown entry.
            ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.IDENTITY_PRIVILEGED_ASSURANCE, authObject);
            for(int i=0; i<delegatedDomainList.size(); i++)
            {
                Properties domainProp = (Properties) delegatedDomainList.get(i);
                String domainName = domainProp.getProperty("DOMAIN_NAME");
                // The order returned by the domain handler decides the preselected domain, so
                // reordering that list changes what the page opens on.
                if( i == 0)
                {
                    selectedDomain = domainName;
                }
                JSONObject domain = new JSONObject();
                domain.put("value", domainName);
                domain.put("label", domainName);
                domains.put(domain);
            }
            data.put("domains", domains);
            data.put("selectedDomain", selectedDomain);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // On an exception the partly filled object is returned, possibly without either key.
        return data;
    }

    /**
     * Reads the single details row for the domain and returns its LAST_REFRESHED_TIME in epoch
     * milliseconds; 0 is returned both when no row exists and when the lookup fails, and a null
     * column comes back as null.
     */
    public static Long getLastRefreshedTime(String domainName)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegeAssuranceDetails", "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPrivilegeAssuranceDetails",crit);
            if( ! dataObject.isEmpty())
            {
                // Only the first row is read, so one row per domain is assumed, matching what
                // updateLastRefreshedTime writes.
                Row r = dataObject.getFirstRow("ADSMPrivilegeAssuranceDetails");
                return (Long) r.get("LAST_REFRESHED_TIME");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Upserts the domain's refresh time to the current epoch milliseconds: inserts a row when none
     * exists, otherwise overwrites the time on the first existing row.
     */
    public static void updateLastRefreshedTime(String domainName)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegeAssuranceDetails", "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSMPrivilegeAssuranceDetails", crit);
            if(dO.isEmpty())
            {
                Row r = new Row("ADSMPrivilegeAssuranceDetails");
                r.set("DOMAIN_NAME", domainName);
                r.set("LAST_REFRESHED_TIME", System.currentTimeMillis());
                dO.addRow(r);
            }
            else
            {
                Row r = dO.getFirstRow("ADSMPrivilegeAssuranceDetails");
                r.set("LAST_REFRESHED_TIME", System.currentTimeMillis());
                dO.updateRow(r);
            }
            // One update call persists either the newly added row or the modified one, because
            // both were staged on the same DataObject.
            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Describes the access-paths table for the UI: five columns with their display keys, widths
     * and search/sort flags, default sort by NAME ascending, and initial paging data; no rows are
     * read here.
     */
    public static JSONObject getAccessPathTableLayoutDetails(Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject layout = new JSONObject();
        try
        {
            layout.put("id", "accessPath");
            layout.put("displayName", rb.getString("admp.reports.privileged_assurance.access_paths"));
            layout.put("description", rb.getString("admp.reports.privileged_assurance.access_paths_desc"));

            JSONArray cols = new JSONArray();
            JSONObject col= new JSONObject();
            col.put("columnName", "NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.entry_point"));
            col.put("colWidth", "20%");
            col.put("imgClassName", "IMG_CLASS");
            col.put("IS_SORT", true);
            col.put("SHOW_SEARCH", true);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "PARENT");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.parent_node"));
            col.put("colWidth", "20%");
            col.put("SHOW_SEARCH", false);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "TARGET");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.target"));
            col.put("colWidth", "20%");
            col.put("SHOW_SEARCH", true);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "RELATION_ID");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.relation"));
            col.put("colWidth", "20%");
            col.put("SHOW_SEARCH", true);
            // Search choices for the relation column; the first entry has an empty value and acts
            // as the "select an attribute" placeholder.
            JSONArray searchArr = new JSONArray();
            JSONObject searchObj = new JSONObject();
            searchObj.put("value", "");
            searchObj.put("label", rb.getString("admp.mgmt.user_mgmt.common.input.select_attribute"));
            searchArr.put(searchObj);
            // One option per relation id known to relationNameHash, in that map's iteration order,
            // labelled through the caller's bundle; the chosen value comes back as a RELATION_ID
            // search key in getAccessPathDetails.
            for (Integer relationId : PrivilegedAssuranceConstants.relationNameHash.keySet())
            {
                if(relationId.intValue() == 18)
                {
                    continue; // relation 18 is not offered as a search option
                }
                searchObj = new JSONObject();
                searchObj.put("value", relationId);
                searchObj.put("label", rb.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId)));
                searchArr.put(searchObj);
            }
            col.put("SEARCH_VALUES", searchArr);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "ACCESS_PATH");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.attack_flow"));
            col.put("colWidth", "20%");
            col.put("IS_SORT", false);
            col.put("SHOW_SEARCH", false);
            col.put("isActionLink", true);
            cols.put(col);

            layout.put("cols", cols);
            layout.put("sortCol", "NAME");
            layout.put("sortingOrder", true);

            JSONObject jsonObj = new JSONObject();
            // The module key "AccessPaths" must match the key getAccessPathDetails uses when it
            // stores a new page size, or the saved size would not be read back here.
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("AccessPaths");
            Integer range = NavigateRangeUtil.getDefaultRange("AccessPaths", loginId);
            // Initial page is rows 1 to the user's default page size; totalCount stays 0 until a
            // data request returns the real count.
            jsonObj.put("startIndex",1);
            jsonObj.put("toIndex",range);
            jsonObj.put("rangeList",new JSONArray(rangeList));
            jsonObj.put("range",range);
            jsonObj.put("isMiniNav",false);
            jsonObj.put("totalCount",0);
            jsonObj.put("isNavigate",false);
            layout.put("pageNavigateData", jsonObj);

        } catch (Exception e) { e.printStackTrace(); }

        return layout;
    }

    /**
     * Counts access paths with no relation-table join, so crit may reference only the nodes,
     * path-details and privileged-object tables.
     */
    public static Integer getCount(Criteria crit)
    {
        return getCount(crit, false);
    }

    /**
     * Returns COUNT(PATH_ID) over the joined rows for crit, using the same joins as the page query
     * in getAccessPathDetails so totals and pages agree; 0 is returned on failure.
     */
    public static Integer getCount(Criteria crit, boolean isRelationTableCritExists)
    {
        Integer count = 0;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAccessPathNodes"));
            sq.addJoin(new Join(Table.getTable("ADSMAccessPathNodes"), Table.getTable("ADSMAccessPathDetails"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
            // The relation join is added only when the criteria filter on a relation column; with
            // the join, a path contributes one counted row per matching relation row, since the
            // count is not distinct.
            if(isRelationTableCritExists)
            {
                sq.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMAccessPathRelationDetails"), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
            }
            // Inner join to privileged objects drops paths whose TARGET_ID has no
            // privileged-object row, and lets the DOMAIN_NAME and IS_ENABLED filters apply.
            sq.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMPrivilegedObjectDetails"), new String[]{"TARGET_ID"}, new String[]{"UVH_ID"}, Join.INNER_JOIN));
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column("ADSMAccessPathDetails","PATH_ID").count());
            count = DBUtil.getCount(sq);
        }
        catch (Exception e) { e.printStackTrace(); }
        return count;
    }

    /**
     * Maps an object class to an icon CSS class by case-insensitive comparison, e.g. "Computer"
     * gives "icn-computer" and "builtinDomain" gives "icn-folder1"; any other class, including
     * "Unknown Object", keeps "icn-adobject", and a null class is caught and also yields the
     * default.
     */
    public static String getObjectImgClass(String objectClass)
    {
        String imgClass = "icn-adobject";
        try
        {
            if(objectClass.equalsIgnoreCase("user"))
            {
                imgClass = "icn-user";
            }
            else if(objectClass.equalsIgnoreCase("computer"))
            {
                imgClass = "icn-computer";
            }
            else if(objectClass.equalsIgnoreCase("GROUP"))
            {
                imgClass = "icn-users";
            }
            else if(objectClass.equalsIgnoreCase("CONTACT"))
            {
                imgClass = "icn-contact";
            }
            else if(objectClass.equalsIgnoreCase("organizationalUnit"))
            {
                imgClass = "icn-ou";
            }
            else if(objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("builtinDomain"))
            {
                imgClass = "icn-folder1";
            }
            else if(objectClass.equalsIgnoreCase("domainDNS"))
            {
                imgClass = "icn-domain1";
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        return imgClass;
    }

    /**
     * Returns {"count": total, "data": [rows]} for one page of access paths in the domain;
     * reqParams must carry sortCol, sortingOrder, isNavigate, startIndex and range, and may carry
     * searchProp. A missing key or wrong type throws inside the try, so the caller gets an empty
     * or partial result.
     */
    public static JSONObject getAccessPathDetails(JSONObject reqParams, String domainName, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject result = new JSONObject();
        try
        {
            JSONArray paths = new JSONArray();

            String sortCol = (String) reqParams.get("sortCol");
            boolean sortingOrder = (Boolean)reqParams.get("sortingOrder");
            boolean isNavigate = (Boolean) reqParams.get("isNavigate");

            // When the user changed the page size, it is saved as the new default for this login
            // before the page is read.
            if(isNavigate)
            {
                int range = reqParams.getInt("range");
                NavigateRangeUtil.setDefaultRange("AccessPaths", range, loginId);
            }

            // The whole nodes table is loaded because the page query joins nodes only on
            // OBJECT_ID, so parent nodes are not in its result.
            DataObject nodesDO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", (Criteria) null);
            // All relation rows are loaded once and filtered per path by getPathRelationDetails
            // instead of querying per row.
            List<Record> relationsList = getTableDataAsList("ADSMAccessPathRelationDetails");

            boolean isRelationTableCritExists = false;
            // Base filter shared by count and page: only enabled privileged targets in the chosen
            // domain.
            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
            if( reqParams.has("searchProp"))
            {
                JSONObject searchObj = reqParams.getJSONObject("searchProp");
                Iterator it = searchObj.keys();
                while (it.hasNext())
                {
                    String col = (String) it.next();
                    String value = (String) searchObj.get(col);
                    // NAME and OU_NAME are substring searches on the node table; a value "adm"
                    // becomes the wildcard pattern "*adm*" for LIKE.
                    if (col.equalsIgnoreCase("NAME") || col.equalsIgnoreCase("OU_NAME"))
                    {
                        crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathNodes", col), "*" + value + "*", QueryConstants.LIKE));
                    }
                    else if(col.equalsIgnoreCase("TARGET"))
                    {
                        crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "OBJECT_NAME"), "*" + value + "*", QueryConstants.LIKE));
                    }
                    else
                    {
                        // Any other key is treated as a relation-table column and matched exactly;
                        // checkColumnName throws IllegalArgumentException for a name the table
                        // lacks, which abandons the whole request.
                        checkColumnName("ADSMAccessPathRelationDetails", col);
                        // Signals both the count and the page query to add the relation join that
                        // this criterion needs.
                        isRelationTableCritExists = true;
                        crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathRelationDetails", col), value, QueryConstants.EQUAL));
                    }
                }
            }
            // Count is taken before paging with the same criteria, so it is the total across all
            // pages.
            int count = getCount(crit, isRelationTableCritExists);
            result.put("count", count);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAccessPathNodes"));
            sq.addJoin(new Join(Table.getTable("ADSMAccessPathNodes"), Table.getTable("ADSMAccessPathDetails"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
            if(isRelationTableCritExists)
            {
                sq.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMAccessPathRelationDetails"), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
                // Relation columns get aliases so their PATH_ID and UNIQUE_ID do not collide with
                // the same names from the other joined tables.
                sq.addSelectColumn(Column.getColumn("ADSMAccessPathRelationDetails", "UNIQUE_ID", "RELATION_UNIQUE_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMAccessPathRelationDetails", "PATH_ID", "RELATION_PATH_ID"));
            }
            sq.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMPrivilegedObjectDetails"), new String[]{"TARGET_ID"}, new String[]{"UVH_ID"}, Join.INNER_JOIN));
            sq.setCriteria(crit);
            addSelectColumns(sq);
            // sortCol comes from the request and becomes a column name, so it is checked against
            // the nodes table before use.
            checkColumnName("ADSMAccessPathNodes", sortCol);
            sq.addSortColumn(new SortColumn("ADSMAccessPathNodes", sortCol, sortingOrder));
            // Range takes a 1-based start index and a row count, e.g. startIndex 26 with range 25
            // reads the second page of 25.
            sq.setRange(new Range((Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range")));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if( ! dataObject.isEmpty())
            {
                // Each path row is one output row; its node and target are found in the same page
                // result, its parent in the full nodes table loaded earlier.
                Iterator it = dataObject.getRows("ADSMAccessPathDetails");
                while(it.hasNext())
                {
                    Row pathRow = (Row) it.next();
                    JSONObject path = new JSONObject();

                    Long pathId = (Long) pathRow.get("PATH_ID");
                    Long objectId = (Long) pathRow.get("OBJECT_ID");
                    Long parentId = (Long) pathRow.get("PARENT_ID");
                    Long targetId = (Long) pathRow.get("TARGET_ID");

                    Row objectRow = dataObject.getRow("ADSMAccessPathNodes", new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
                    Row parentRow = nodesDO.getRow("ADSMAccessPathNodes", new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), parentId, QueryConstants.EQUAL));
                    Row targetRow = dataObject.getRow("ADSMPrivilegedObjectDetails", new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "UVH_ID"), targetId, QueryConstants.EQUAL));

                    // A node without OBJECT_CLASS is reported as "Unknown Object", which
                    // getObjectImgClass maps to the default icon.
                    String objectClass = "Unknown Object";
                    if(objectRow.get("OBJECT_CLASS") != null)
                    {
                        objectClass = (String) objectRow.get("OBJECT_CLASS");
                    }
                    String imgClass = getObjectImgClass(objectClass);

                    path.put("OBJECT_ID", objectId);
                    path.put("TARGET_ID", targetId);
                    path.put("OBJECT_CLASS", objectClass);
                    path.put("NAME", (String) objectRow.get("NAME"));
                    path.put("PARENT", (String) parentRow.get("NAME"));
                    // "-" stands in for an empty OU in the table.
                    String ouName = "-";
                    if(objectRow.get("OU_NAME") != null)
                    {
                        ouName = (String) objectRow.get("OU_NAME");
                    }
                    path.put("OU_NAME", ouName);
                    path.put("DOMAIN_NAME", (String)objectRow.get("DOMAIN_NAME"));
                    path.put("TARGET", (String) targetRow.get("OBJECT_NAME"));

                    // Relation labels for the path, joined with ", " in the caller's language; an
                    // empty string when the path has no relation rows.
                    HashMap relationDetails = getPathRelationDetails(relationsList, pathId,rb);

                    path.put("RELATION_ID",(String)relationDetails.get("RELATIONS"));
                    path.put("IMG_CLASS",imgClass);
                    // Action-link descriptor the table renders in the ACCESS_PATH column;
                    // ACTION_NAME names the client action that opens the graph.
                    JSONObject accessPath = new JSONObject();
                    accessPath.put("ACTION_NAME", "showAccessPaths");
                    accessPath.put("SHOW_ICON", true);
                    accessPath.put("ICON_VALUE", "icn-network");
                    accessPath.put("VALUE", rb.getString("admp.common.text.view"));
                    path.put("ACCESS_PATH", accessPath);
                    paths.put(path);
                }
            }

            result.put("data", paths);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same layout structure as the access-paths table, for privileged assets, using the
     * "AssetExposure" paging key that getAssetExposureDetails saves under.
     */
    public static JSONObject getAssetExposureTableLayoutDetails(Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject layout = new JSONObject();
        try
        {
            layout.put("id", "assetExposure");
            layout.put("displayName", rb.getString("admp.reports.privileged_assurance.asset_exposure"));
            layout.put("description", rb.getString("admp.reports.privileged_assurance.asset_exposure_desc"));

            JSONArray cols = new JSONArray();
            JSONObject col= new JSONObject();
            col.put("columnName", "OBJECT_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.name"));
            col.put("colWidth", "25%");
            col.put("imgClassName", "IMG_CLASS");
            col.put("SHOW_SEARCH", true);
            col.put("IS_SORT", true);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "OU_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.ou_name"));
            col.put("colWidth", "30%");
            col.put("SHOW_SEARCH", true);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "DOMAIN_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.domain_name"));
            col.put("colWidth", "20%");
            col.put("SHOW_SEARCH", false);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "ACCOUNTS_WITH_ACCESS_PATH");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.accounts_with_access_path"));
            col.put("colWidth", "15%");
            col.put("SHOW_SEARCH", false);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "ASSET_EXPOSURE");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.attack_flow"));
            col.put("colWidth", "10%");
            col.put("IS_SORT", false);
            col.put("SHOW_SEARCH", false);
            col.put("isActionLink", true);
            cols.put(col);

            layout.put("cols", cols);
            layout.put("sortCol", "OBJECT_NAME");
            layout.put("sortingOrder", true);

            JSONObject jsonObj = new JSONObject();
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("AssetExposure");
            Integer range = NavigateRangeUtil.getDefaultRange("AssetExposure", loginId);
            jsonObj.put("startIndex",1);
            jsonObj.put("toIndex",range);
            jsonObj.put("rangeList",new JSONArray(rangeList));
            jsonObj.put("range",range);
            jsonObj.put("isMiniNav",false);
            jsonObj.put("totalCount",0);
            jsonObj.put("isNavigate",false);

            layout.put("pageNavigateData",jsonObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Returns {"count", "data"} for one page of enabled privileged objects in the domain, each
     * with the number of distinct objects that have an access path to it; takes the same reqParams
     * keys as getAccessPathDetails.
     */
    public static JSONObject getAssetExposureDetails(JSONObject reqParams, String domainName, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject result = new JSONObject();

        try
        {
            JSONArray data = new JSONArray();
            String sortCol = (String) reqParams.get("sortCol");
            boolean sortingOrder = (Boolean)reqParams.get("sortingOrder");
            boolean isNavigate = (Boolean) reqParams.get("isNavigate");

            if(isNavigate)
            {
                int range = reqParams.getInt("range");
                NavigateRangeUtil.setDefaultRange("AssetExposure", range, loginId);
            }

            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));

            // Every search key must be a column of the privileged-object table and is matched as a
            // "*value*" substring; an unknown key aborts the request through checkColumnName.
            if(reqParams.has("searchProp"))
            {
                JSONObject searchObj = reqParams.getJSONObject("searchProp");
                Iterator it = searchObj.keys();
                while (it.hasNext())
                {
                    String col = (String) it.next();
                    String value = (String) searchObj.get(col);
                    checkColumnName("ADSMPrivilegedObjectDetails", col);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", col), "*" + value + "*", QueryConstants.LIKE));
                }
            }
            // Counts UNIQUE_ID values of privileged objects under the same criteria, before
            // paging.
            int count = DBUtil.getCount(crit, "ADSMPrivilegedObjectDetails","UNIQUE_ID");
            result.put("count", count);

            // Target-to-count map over the whole access-path table, not just this domain or page;
            // rows look themselves up by UVH_ID.
            HashMap<Long, Integer> accountsCount = getAccessPathVsAccountsCount("ADSMAccessPathDetails");
            checkColumnName("ADSMPrivilegedObjectDetails", sortCol);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPrivilegedObjectDetails"));
            // Selects every column of the privileged-object table.
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADSMPrivilegedObjectDetails", sortCol, sortingOrder));
            query.setRange(new Range((Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range")));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if ( ! dataObject.isEmpty())
            {
                Iterator it = dataObject.getRows("ADSMPrivilegedObjectDetails");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    JSONObject privilegedObject = new JSONObject();
                    String objectClass = (String) r.get("OBJECT_CLASS");
                    Long uvhId = (Long) r.get("UVH_ID");
                    privilegedObject.put("UVH_ID", uvhId);
                    privilegedObject.put("OBJECT_GUID",(String)r.get("OBJECT_GUID"));
                    privilegedObject.put("OBJECT_SID",(String)r.get("OBJECT_SID"));
                    privilegedObject.put("OBJECT_CLASS",objectClass);
                    privilegedObject.put("OBJECT_NAME",(String)r.get("OBJECT_NAME"));
                    privilegedObject.put("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
                    privilegedObject.put("OU_NAME",(String)r.get("OU_NAME"));

                    String imgClass = getObjectImgClass(objectClass);
                    privilegedObject.put("IMG_CLASS",imgClass);

                    JSONObject accessPath = new JSONObject();
                    accessPath.put("ACTION_NAME", "showAssetExposure");
                    accessPath.put("SHOW_ICON", true);
                    accessPath.put("ICON_VALUE", "icn-network");
                    accessPath.put("VALUE", rb.getString("admp.common.text.view"));
                    privilegedObject.put("ASSET_EXPOSURE", accessPath);

                    // Targets with no access-path rows show "0"; counts are written as strings,
                    // like the fallback.
                    if(accountsCount.get(uvhId) != null)
                    {
                        privilegedObject.put("ACCOUNTS_WITH_ACCESS_PATH",accountsCount.get(uvhId).toString());
                    }
                    else
                    {
                        privilegedObject.put("ACCOUNTS_WITH_ACCESS_PATH","0");
                    }
                    data.put(privilegedObject);
                }
            }
            result.put("data",data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same layout structure for the blast-radius table, under the "BlastRadius" paging key.
     */
    public static JSONObject getBlastRadiusTableLayoutDetails(Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject layout = new JSONObject();
        try
        {
            layout.put("id", "blastRadius");
            layout.put("displayName", rb.getString("admp.reports.privileged_assurance.blast_radius"));
            layout.put("description", rb.getString("admp.reports.privileged_assurance.blast_radius_desc"));

            JSONArray cols = new JSONArray();
            JSONObject col= new JSONObject();
            col.put("columnName", "OBJECT_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.name"));
            col.put("colWidth", "25%");
            col.put("imgClassName", "IMG_CLASS");
            col.put("SHOW_SEARCH", true);
            col.put("IS_SORT", true);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "OU_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.ou_name"));
            col.put("colWidth", "30%");
            col.put("SHOW_SEARCH", true);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "DOMAIN_NAME");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.domain_name"));
            col.put("colWidth", "20%");
            col.put("SHOW_SEARCH", false);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "ACCESS_PATH_TO_ACCOUNTS");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.access_path_to_accounts"));
            col.put("colWidth", "15%");
            col.put("SHOW_SEARCH", false);
            col.put("IS_SORT", false);
            cols.put(col);

            col= new JSONObject();
            col.put("columnName", "BLAST_RADIUS");
            col.put("columnDispName", rb.getString("admp.reports.privileged_assurance.attack_flow"));
            col.put("colWidth", "10%");
            col.put("IS_SORT", false);
            col.put("SHOW_SEARCH", false);
            col.put("isActionLink", true);
            cols.put(col);

            layout.put("cols", cols);
            layout.put("sortCol", "OBJECT_NAME");
            layout.put("sortingOrder", true);

            JSONObject jsonObj = new JSONObject();
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("BlastRadius");
            Integer range = NavigateRangeUtil.getDefaultRange("BlastRadius", loginId);
            jsonObj.put("startIndex",1);
            jsonObj.put("toIndex",range);
            jsonObj.put("rangeList",new JSONArray(rangeList));
            jsonObj.put("range",range);
            jsonObj.put("isMiniNav",false);
            jsonObj.put("totalCount",0);
            jsonObj.put("isNavigate",false);

            layout.put("pageNavigateData",jsonObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Mirrors getAssetExposureDetails but counts from the blast-radius table, where the per-target
     * count is of distinct PARENT_ID values, and fills ACCESS_PATH_TO_ACCOUNTS and a
     * showBlastRadius action.
     */
    public static JSONObject getBlastRadiusDetails(JSONObject reqParams, String domainName, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject result = new JSONObject();

        try
        {
            JSONArray data = new JSONArray();
            String sortCol = (String) reqParams.get("sortCol");
            boolean sortingOrder = (Boolean)reqParams.get("sortingOrder");
            boolean isNavigate = (Boolean) reqParams.get("isNavigate");

            if(isNavigate)
            {
                int range = reqParams.getInt("range");
                NavigateRangeUtil.setDefaultRange("BlastRadius", range, loginId);
            }

            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));

            if(reqParams.has("searchProp"))
            {
                JSONObject searchObj = reqParams.getJSONObject("searchProp");
                Iterator it = searchObj.keys();
                while (it.hasNext())
                {
                    String col = (String) it.next();
                    String value = (String) searchObj.get(col);
                    checkColumnName("ADSMPrivilegedObjectDetails", col);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", col), "*" + value + "*", QueryConstants.LIKE));
                }
            }
            int count = DBUtil.getCount(crit, "ADSMPrivilegedObjectDetails","UNIQUE_ID");
            result.put("count", count);

            // Whole-table map computed once per request; privileged objects missing from it get
            // "0".
            HashMap<Long, Integer> accountsCount = getAccessPathVsAccountsCount("ADSMBlastRadiusDetails");
            checkColumnName("ADSMPrivilegedObjectDetails", sortCol);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPrivilegedObjectDetails"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADSMPrivilegedObjectDetails", sortCol, sortingOrder));
            query.setRange(new Range((Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range")));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if ( ! dataObject.isEmpty())
            {
                Iterator it = dataObject.getRows("ADSMPrivilegedObjectDetails");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    JSONObject privilegedObject = new JSONObject();
                    String objectClass = (String) r.get("OBJECT_CLASS");
                    Long uvhId = (Long) r.get("UVH_ID");
                    privilegedObject.put("UVH_ID", uvhId);
                    privilegedObject.put("OBJECT_GUID",(String)r.get("OBJECT_GUID"));
                    privilegedObject.put("OBJECT_SID",(String)r.get("OBJECT_SID"));
                    privilegedObject.put("OBJECT_CLASS",objectClass);
                    privilegedObject.put("OBJECT_NAME",(String)r.get("OBJECT_NAME"));
                    privilegedObject.put("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
                    privilegedObject.put("OU_NAME",(String)r.get("OU_NAME"));

                    String imgClass = getObjectImgClass(objectClass);
                    privilegedObject.put("IMG_CLASS",imgClass);

                    JSONObject accessPath = new JSONObject();
                    accessPath.put("ACTION_NAME", "showBlastRadius");
                    accessPath.put("SHOW_ICON", true);
                    accessPath.put("ICON_VALUE", "icn-network");
                    accessPath.put("VALUE", rb.getString("admp.common.text.view"));
                    privilegedObject.put("BLAST_RADIUS", accessPath);

                    if(accountsCount.get(uvhId) != null)
                    {
                        privilegedObject.put("ACCESS_PATH_TO_ACCOUNTS",accountsCount.get(uvhId).toString());
                    }
                    else
                    {
                        privilegedObject.put("ACCESS_PATH_TO_ACCOUNTS","0");
                    }
                    data.put(privilegedObject);
                }
            }
            result.put("data",data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs SELECT TARGET_ID, COUNT(DISTINCT col) AS COUNT ... GROUP BY TARGET_ID on the given path
     * table and returns TARGET_ID to count; e.g. rows (target 7, object 1), (7, 1), (7, 2) give
     * {7: 2}. The connection and data set are closed in finally, and a failure returns whatever
     * was read so far.
     */
    public static HashMap<Long, Integer> getAccessPathVsAccountsCount(String tableName)
    {
        HashMap<Long, Integer> accountsCount = new HashMap<Long, Integer>();
        Connection con = null;
        DataSet ds = null;
        try
        {
            String selectColName;
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "TARGET_ID"));
            // The blast-radius table counts distinct PARENT_ID values instead, since in that table
            // the target sits on the OBJECT_ID side; the table-name test ignores case.
            selectColName = "OBJECT_ID";
            if(tableName.equalsIgnoreCase("ADSMBlastRadiusDetails"))
            {
                selectColName = "PARENT_ID";
            }
            Column col1 = Column.getColumn(tableName, selectColName).distinct().count();
            col1.setColumnAlias("COUNT");
            sq.addSelectColumn(col1);

            List groupList = new ArrayList();
            groupList.add(Column.getColumn(tableName, "TARGET_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            sq.setGroupByClause(gr);
            sq.setCriteria(null);
            ds = RelationalAPI.getInstance().executeQuery(sq, con);
            while (ds.next())
            {
                Long targetId = (Long) ds.getValue("TARGET_ID");
                Integer count = (Integer) ds.getValue("COUNT");
                accountsCount.put(targetId, count);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return accountsCount;
    }

    /**
     * Same result as the three-argument form, labelled with the default bundle.
     */
    public static HashMap getPathRelationDetails(List<Record> pathRelationsList ,Long pathId)
    {
        return getPathRelationDetails(pathRelationsList ,pathId,defaultResourceBundle);
    }
    /**
     * Scans every relation record for the path and returns {"RELATIONS": labels joined with ", ",
     * "RELATION_IDS": ids in record order}; e.g. relations 3 and 5 give [3, 5] and "label3,
     * label5". With a null bundle the ids are still collected but RELATIONS is "", and a null
     * pathId matches nothing, giving an empty list.
     */
    public static HashMap getPathRelationDetails(List<Record> pathRelationsList ,Long pathId, AdventNetResourceBundle rb)
    {
        HashMap hash = new HashMap();
        try
        {
            StringBuilder relationStr = new StringBuilder("");
            ArrayList<Integer> relationIds = new ArrayList<Integer>();

            // The cost is one pass over the whole relation list per call, so callers that label
            // many paths pay that pass for each path.
            pathRelationsList.stream().filter(relation -> relation.getAsLong("PATH_ID").equals(pathId)).forEach(relation -> {
                Integer relationId = relation.getAsInt("RELATION_ID");
                relationIds.add(relationId);
                if(rb != null)
                {
                    if(relationStr.length() != 0)
                    {
                        relationStr.append(", ");
                    }
                    relationStr.append(rb.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId)));
                }
            });

            hash.put("RELATIONS", relationStr.toString());
            hash.put("RELATION_IDS", relationIds);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }
    /**
     * Overloads below feed the seven-argument builder; any overload without parentId and
     * relationId yields a non-cluster vertex.
     */
    public static JSONObject getPaliNode(Long uvhId, String name, String objectType) throws Exception
    {
        return getPaliNode(uvhId.toString(), name, objectType, null, null, false, false);
    }
    public static JSONObject getPaliNode(Long uvhId, String name, String objectType, boolean isTarget) throws Exception
    {
        return getPaliNode(uvhId.toString(), name, objectType, null, null, isTarget, false);
    }
    public static JSONObject getPaliNode(Long uvhId, String name, String objectType, boolean isTarget , boolean isEntryNode) throws Exception
    {
        return getPaliNode(uvhId.toString(), name, objectType, null, null, isTarget, isEntryNode);
    }
    public static JSONObject getPaliNode(String uvhId, String name, String objectType, Long parentId, ArrayList<Integer> relationId)  throws Exception
    {
        return getPaliNode(uvhId, name, objectType, parentId, relationId, false, false);
    }

    /**
     * Builds one graph vertex: value is the id as a string, name fields are the label, and icon
     * and background come from the object type. Cluster styling overrides everything; an entry
     * node gets a dashed border with its type colour; otherwise a target gets "#AA1111" and a
     * solid border. E.g. type "Group" with isTarget true gives background "#AA1111" and the group
     * icon.
     */
    public static JSONObject getPaliNode(String uvhId, String name, String objectType, Long parentId, ArrayList<Integer> relationId, boolean isTarget, boolean isEntryNode)  throws Exception
    {
        JSONObject node = new JSONObject();
        node.put("radiusDelta", 5);
        node.put("value", uvhId);
        node.put("displayValue", name);
        node.put("name", name);
        node.put("hover", name);
        node.put("innerShape", "#zg-shape-circle");
        node.put("group", "zg-extends-node");
        String iconType = "ipa-object-icn.svg";
        String colorCode ="";

        // A null type takes the generic object icon and the same colour as unmatched types.
        if (objectType == null)
        {
            iconType = "ipa-object-icn.svg";
            colorCode = "#E8710A";
        }
        else if (objectType.equalsIgnoreCase("User"))
        {
            colorCode  = "#0278D7";
            iconType = "ipa-user-img.svg";
        }
        else if (objectType.equalsIgnoreCase("Group"))
        {
            colorCode = "#0E7C10";
            iconType = "ipa-group-icn.svg";
        }
        else if (objectType.equalsIgnoreCase("Computer"))
        {
            colorCode = "#4B0082";
            iconType = "ipa-comp-icn.svg";
        }
        else if (objectType.equalsIgnoreCase("Contact"))
        {
            colorCode = "#E8710A";
            iconType = "ipa-object-icn.svg";
        }
        else
        {
            colorCode = "#E8710A";
            iconType = "ipa-object-icn.svg";
        }
        // Entry takes precedence over target, so a node that is both keeps its type colour and
        // gets only the dashed border.
        if(isEntryNode)
        {
            node.put("borderStyle", "zgraph-vertex-border-dashed");
        }
        else if(isTarget)
        {
            colorCode = "#AA1111";
            node.put("borderStyle", "zgraph-vertex-border-line");
        }
        // Both parentId and relationId are required to make a cluster vertex; it records its
        // anchor and relation ids and replaces colour and icon with the cluster ones.
        if(parentId != null && relationId != null)
        {
            node.put("parentId", parentId);
            node.put("relationId", relationId);
            node.put("isNodeCluster", true);
            colorCode = "#627E89";
            iconType = "ipa-cluster-icn.svg";
        }
        else
        {
            node.put("isNodeCluster", false);
        }
        node.put("background", colorCode);
        node.put("iconType", iconType);
        return node;
    }
    /**
     * Builds an edge for a single relation: vertex1 is the object, vertex2 the parent with the
     * "extends" symbol, value is "e_" plus the path id, and the label comes from the default
     * bundle; MEMBEROF and OWNS get their own icons and every other relation the permission icon.
     */
    public static JSONObject getPaliEdge(Long uniqueId, Long objectId, Long parentId, Integer relationId) throws Exception
    {
        JSONObject path = new JSONObject();

        JSONObject object = new JSONObject();
        object.put("value", objectId.toString());
        object.put("symbol", "");

        JSONObject parent = new JSONObject();
        parent.put("value", parentId.toString());
        parent.put("symbol", "extends");

        path.put("vertex1", object);
        path.put("vertex2", parent);

        path.put("value", "e_"+uniqueId.toString());
        path.put("displayValue", defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId)));
        // The single id is wrapped in a list so this edge carries relationId in the same shape as
        // the multi-relation form.
        path.put("relationId", new ArrayList(Arrays.asList(relationId)));

        String edgeIcnClass = "ipa-permission-icn.svg";

        if (relationId.equals(PrivilegedAssuranceConstants.MEMBEROF)) {
            edgeIcnClass = "ipa-member-icn.svg";
        } else if (relationId.equals(PrivilegedAssuranceConstants.OWNS)) {
            edgeIcnClass = "ipa-own-icn.svg";
        }

        path.put("iconType", edgeIcnClass);
        path.put("group", "zg-extends-link");

        return path;
    }
    /**
     * Converts numeric ids to strings for the string form, which also accepts cluster ids such as
     * "12_3".
     */
    public static JSONObject getPaliEdge(Long uniqueId, Long objectId, Long parentId, HashMap relationDetails) throws Exception
    {
        return getPaliEdge(uniqueId.toString(), objectId.toString(), parentId.toString(), relationDetails);
    }
    /**
     * Builds an edge for all relations of one path from a map shaped like getPathRelationDetails'
     * result; RELATION_IDS must be present. The member or own icon is used only when exactly one
     * relation exists, so [MEMBEROF] gives the member icon while [MEMBEROF, OWNS] gives the
     * permission icon.
     */
    public static JSONObject getPaliEdge(String uniqueId, String objectId, String parentId, HashMap relationDetails) throws Exception
    {
        JSONObject path = new JSONObject();

        JSONObject object = new JSONObject();
        object.put("value", objectId);
        object.put("symbol", "");

        JSONObject parent = new JSONObject();
        parent.put("value", parentId);
        parent.put("symbol", "extends");

        path.put("vertex1", object);
        path.put("vertex2", parent);

        ArrayList<Integer> relationIds = (ArrayList<Integer>) relationDetails.get("RELATION_IDS");
        String edgeIcnClass = "ipa-permission-icn.svg";
        if(relationIds.size() == 1)
        {
            if (relationIds.contains(PrivilegedAssuranceConstants.MEMBEROF)) {
                edgeIcnClass = "ipa-member-icn.svg";
            } else if (relationIds.contains(PrivilegedAssuranceConstants.OWNS)) {
                edgeIcnClass = "ipa-own-icn.svg";
            }
        }

        path.put("value", "e_"+uniqueId);
        path.put("displayValue", (String)relationDetails.get("RELATIONS"));
        path.put("relationId", relationIds);
        path.put("iconType", edgeIcnClass);
        path.put("group", "zg-extends-link");

        return path;
    }
    /**
     * Graph for a single entry object to one target.
     */
    public static JSONObject accessPath(Long objectId, Long targetId) throws Exception
    {
        ArrayList<Long> objectIds = new ArrayList<Long>();
        objectIds.add(objectId);
        return accessPath(objectIds, targetId);
    }

    /**
     * Draws every path from the given entry objects to one target: each starting path row adds the
     * target, its source and its edge, then a breadth-first walk follows rows whose OBJECT_ID is
     * the current parent for the same TARGET_ID. Nodes are drawn once through processedObjIds and
     * edges once per (object, parent) pair through processedEdges.
     */
    public static JSONObject accessPath(ArrayList<Long> objectIds, Long targetId) throws Exception
    {
        JSONObject responseObj = new JSONObject();

        try
        {
            JSONArray paliNodes = new JSONArray();
            JSONArray paliEdges = new JSONArray();

            // Whole nodes and path tables are loaded once and then queried in memory for every
            // step of the walk.
            DataObject nodesDO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", (Criteria) null);
            DataObject pathDO = CommonUtil.getPersistence().get("ADSMAccessPathDetails", (Criteria) null);
            List<Record> relationsList = getTableDataAsList("ADSMAccessPathRelationDetails");

            // Starting rows are those whose OBJECT_ID is one of the entry objects and whose
            // TARGET_ID is the given target.
            Criteria pathCrit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), objectIds.toArray(new Long[0]), QueryConstants.IN);
            pathCrit = pathCrit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));

            ArrayList<Long> processedObjIds = new ArrayList<Long>();
            HashMap<Long, HashSet<Long>> processedEdges = new HashMap<Long, HashSet<Long>>();

            Iterator it = pathDO.getRows("ADSMAccessPathDetails", pathCrit);
            while(it.hasNext())
            {
                Row pathRow = (Row) it.next();
                Long uniqueId = (Long) pathRow.get("PATH_ID");
                Long objectId = (Long) pathRow.get("OBJECT_ID");
                Long parentId = (Long) pathRow.get("PARENT_ID");

                HashMap relationDetails = getPathRelationDetails(relationsList, uniqueId);

                Long targetObjectId = 0L;
                // The target's node row is found by matching the GUID cached for targetId, so its
                // node OBJECT_ID (targetObjectId) may differ from targetId; when no node matches,
                // targetObjectId stays 0.
                String targetGuid = ObjectUVHCache.getInstance().getGuid(targetId);
                Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_GUID"),targetGuid , QueryConstants.EQUAL);
                Row r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                if (r != null)
                {
                    targetObjectId = (Long) r.get("OBJECT_ID");
                    String targetName = (String) r.get("NAME");

                    responseObj.put("TARGET_OBJECT_ID",targetObjectId);
                    responseObj.put("TARGET_NAME",targetName);

                    // The target is drawn once, flagged as target so it gets the red background.
                    if (!processedObjIds.contains(targetObjectId))
                    {
                        processedObjIds.add(targetObjectId);
                        paliNodes.put(getPaliNode(targetObjectId, targetName, (String) r.get("OBJECT_CLASS") , true));
                    }
                }

                crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),objectId , QueryConstants.EQUAL);
                r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                if (r != null)
                {
                    responseObj.put("SOURCE_NAME",(String) r.get("NAME"));
                    Long nodeId = (Long) r.get("OBJECT_ID");
                    if (!processedObjIds.contains(nodeId))
                    {
                        processedObjIds.add(nodeId);
                        // Entry styling is applied when the node is one of the requested entry
                        // objects.
                        paliNodes.put(getPaliNode(nodeId, (String) r.get("NAME"), (String) r.get("OBJECT_CLASS"), false,objectIds.contains(nodeId)));
                    }
                }

                // Several path rows can share an object and parent; only the first adds an edge.
                if(!isEdgeExists(objectId, parentId, processedEdges))
                {
                    paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                    addToEdges(objectId, parentId, processedEdges);
                }

                // Breadth-first queue of parents still to expand for this starting row.
                Queue<Long> parentIds = new LinkedList<>();
                parentIds.add(parentId);
                while (!parentIds.isEmpty())
                {
                    parentId = parentIds.poll();

                    // Expansion stops at the target node and at any node already drawn; a node is
                    // drawn on its first expansion, so each node is expanded at most once and
                    // cycles end.
                    if (parentId.equals(targetObjectId) || processedObjIds.contains(parentId))
                    {
                        continue;
                    }
                    crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),parentId , QueryConstants.EQUAL);
                    r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                    if (r != null)
                    {
                        Long nodeId = (Long) r.get("OBJECT_ID");
                        if (!processedObjIds.contains(nodeId))
                        {
                            processedObjIds.add(nodeId);
                            paliNodes.put(getPaliNode(nodeId, (String) r.get("NAME"), (String) r.get("OBJECT_CLASS"), false,objectIds.contains(nodeId)));
                        }
                    }

                    // Path rows are still filtered by the original targetId, the same value used
                    // for the starting rows.
                    crit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), parentId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));
                    Iterator it1 = pathDO.getRows("ADSMAccessPathDetails", crit);
                    while (it1.hasNext())
                    {
                        pathRow = (Row) it1.next();
                        uniqueId = (Long) pathRow.get("PATH_ID");
                        objectId = (Long) pathRow.get("OBJECT_ID");
                        parentId = (Long) pathRow.get("PARENT_ID");
                        parentIds.add(parentId);

                        relationDetails = getPathRelationDetails(relationsList, uniqueId);
                        if(!isEdgeExists(objectId, parentId, processedEdges))
                        {
                            paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                            addToEdges(objectId, parentId, processedEdges);
                        }
                    }
                }
            }
            responseObj.put("vertices",paliNodes);
            responseObj.put("edges",paliEdges);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }
    /**
     * Graph from a single object to every target it reaches.
     */
    public static JSONObject accessPath(Long objectId) throws Exception
    {
        ArrayList<Long> objectIds = new ArrayList<Long>();
        objectIds.add(objectId);
        return accessPath(objectIds);
    }
    /**
     * Draws every path from the given objects to all targets: the first matching node is the
     * source, and each path row adds its target, its edge and a breadth-first walk up its parents
     * for that row's TARGET_ID. TARGET_NAME and TARGET_OBJECT_ID in the response hold the last
     * target processed.
     */
    public static JSONObject accessPath(ArrayList<Long> objectIdList) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONArray paliNodes = new JSONArray();
            JSONArray paliEdges = new JSONArray();

            DataObject nodesDO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", (Criteria) null);
            DataObject pathDO = CommonUtil.getPersistence().get("ADSMAccessPathDetails", (Criteria) null);

            List<Record> relationsList = getTableDataAsList("ADSMAccessPathRelationDetails");

            Long[] objectIds = objectIdList.toArray(new Long[0]);
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),objectIds , QueryConstants.IN);
            Iterator it = nodesDO.getRows("ADSMAccessPathNodes", crit);

            // Only the first node row returned is drawn, as an entry node with no type and hence
            // the generic object icon.
            if (it.hasNext())
            {
                Row r = (Row) it.next();
                responseObj.put("SOURCE_NAME",(String) r.get("NAME"));
                paliNodes.put(getPaliNode((Long) r.get("OBJECT_ID"), (String) r.get("NAME"),null,false,true));
            }

            ArrayList<Long> processedObjectIds = new ArrayList<Long>();
            // All requested ids are pre-marked as processed, so the walk never draws them again
            // and stops when it reaches them.
            processedObjectIds.addAll(objectIdList);

            Criteria pathCrit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"),objectIds , QueryConstants.IN);
            it = pathDO.getRows("ADSMAccessPathDetails", pathCrit);
            while(it.hasNext())
            {
                Row pathRow = (Row) it.next();
                Long uniqueId = (Long) pathRow.get("PATH_ID");
                Long objectId = (Long) pathRow.get("OBJECT_ID");
                Long parentId = (Long) pathRow.get("PARENT_ID");
                Long targetId = (Long) pathRow.get("TARGET_ID");

                // Here the target node is looked up by OBJECT_ID equal to TARGET_ID, not through
                // the GUID cache, and it is drawn without target styling.
                crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),targetId , QueryConstants.EQUAL);
                Row r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                if (r != null)
                {
                    String targetName = (String) r.get("NAME");
                    responseObj.put("TARGET_OBJECT_ID",targetId);
                    responseObj.put("TARGET_NAME",targetName);
                    if (!processedObjectIds.contains(targetId))
                    {
                        paliNodes.put(getPaliNode(targetId, targetName, (String) r.get("OBJECT_CLASS")));
                        processedObjectIds.add(targetId);
                    }
                }

                HashMap relationDetails = getPathRelationDetails(relationsList, uniqueId);
                // Edges here are not checked against a seen-set; each path row reached adds one
                // edge.
                paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));

                Queue<Long> parentIds = new LinkedList<>();
                parentIds.add(parentId);
                while (!parentIds.isEmpty())
                {
                    parentId = parentIds.poll();
                    // Expansion stops at this row's target and at nodes already drawn or
                    // requested.
                    if (parentId.equals(targetId) || processedObjectIds.contains(parentId))
                    {
                        continue;
                    }
                    crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),parentId , QueryConstants.EQUAL);
                    r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                    if (r != null)
                    {
                        Long nodeId = (Long) r.get("OBJECT_ID");
                        if (!processedObjectIds.contains(nodeId))
                        {
                            paliNodes.put(getPaliNode(nodeId, (String) r.get("NAME"),(String) r.get("OBJECT_CLASS")));
                            processedObjectIds.add(nodeId);
                        }
                    }

                    crit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), parentId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));
                    Iterator it1 = pathDO.getRows("ADSMAccessPathDetails", crit);
                    while (it1.hasNext())
                    {
                        pathRow = (Row) it1.next();
                        uniqueId = (Long) pathRow.get("PATH_ID");
                        objectId = (Long) pathRow.get("OBJECT_ID");
                        parentId = (Long) pathRow.get("PARENT_ID");
                        parentIds.add(parentId);

                        relationDetails = getPathRelationDetails(relationsList, uniqueId);
                        paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                    }
                }
            }
            responseObj.put("vertices",paliNodes);
            responseObj.put("edges",paliEdges);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Exposure graph for a single target.
     */
    public static JSONObject assetExposure(Long targetId) throws Exception
    {
        ArrayList<Long> targetIds = new ArrayList<Long>();
        targetIds.add(targetId);
        return assetExposure(targetIds);
    }

    /**
     * Draws everything with a path to the target(s), collapsing outer leaves into clusters: per
     * target node, non-leaf path rows are drawn directly, leaf rows are grouped in visitedPath by
     * parent and relation, then groups of five or more leaves become one cluster vertex and
     * smaller groups are drawn one by one. The seen-sets and visitedPath are shared across
     * targets, so anything drawn for one target is not drawn again for the next.
     */
    public static JSONObject assetExposure(ArrayList<Long> targetIdList) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        reportLogger.info("Asset Exposure started....");
        long startTime = System.currentTimeMillis();
        try
        {
            JSONArray paliNodes = new JSONArray();
            JSONArray paliEdges = new JSONArray();

            // An empty target list gives empty vertex and edge arrays and no names.
            if (targetIdList.isEmpty())
            {
                responseObj.put("vertices", paliNodes);
                responseObj.put("edges", paliEdges);
                return responseObj;
            }

            HashSet<Long> processedObjectIds = new HashSet<Long>();
            HashMap<Long, HashSet<Long>> processedEdges = new HashMap<Long, HashSet<Long>>();
            HashMap<String, HashSet<Long>> processedClusters = new HashMap<String, HashSet<Long>>();
            HashMap<Long, HashSet<String>> processedClusterEdges = new HashMap<Long, HashSet<String>>();
            HashMap<Long, HashMap<Integer, HashSet<Long>>> visitedPath = new HashMap<Long, HashMap<Integer, HashSet<Long>>>();
            List<Record> relationsList = getTableDataAsList("ADSMAccessPathRelationDetails");

            // Target ids are pre-marked so no path step redraws a target as a plain node.
            processedObjectIds.addAll(targetIdList);
            Long[] targetIds = targetIdList.toArray(new Long[0]);

            // Target vertices come from the nodes table by OBJECT_ID, not through the GUID cache
            // used by accessPath.
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),targetIds , QueryConstants.IN);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAccessPathNodes"));
            sq.addSelectColumn(Column.getColumn(null,"*"));
            sq.setCriteria(crit);
            List<Record> targetNodesRecords = Records.query(sq).collect(RecordCollectors.toReadOnlyList());
            // With no node row, only TARGET_NAME is filled, from the first id's privileged-object
            // row, and the graph stays empty.
            if(targetNodesRecords.size() == 0 )
            {
                SelectQuery sqe = new SelectQueryImpl(Table.getTable("ADSMPrivilegedObjectDetails"));
                sqe.addSelectColumn(Column.getColumn(null, "*"));
                sqe.setCriteria(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","UVH_ID"),targetIdList.get(0) , QueryConstants.EQUAL));
                List<Record> targetNamerecords = Records.query(sqe).collect(RecordCollectors.toReadOnlyList());
                targetNamerecords.forEach((targetNode)->{
                   responseObj.put("TARGET_NAME", targetNode.getString("OBJECT_NAME"));
                });

            }
            targetNodesRecords.stream().forEach(targetNode -> {
                Long targetId = targetNode.getAsLong("OBJECT_ID");
                responseObj.put("TARGET_NAME",targetNode.getString("NAME"));
                responseObj.put("DOMAIN_NAME",targetNode.getString("DOMAIN_NAME"));
                try
                {
                    paliNodes.put(getPaliNode(targetNode.getAsLong("OBJECT_ID"), targetNode.getString("NAME"), targetNode.getString("OBJECT_CLASS") , true));

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // All path rows for this target, each joined to the node row of its OBJECT_ID, so
                // NAME and OBJECT_CLASS describe the object side.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessPathDetails"));
                query.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMAccessPathNodes"), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PATH_ID"));
                // The path's OBJECT_ID is aliased PATH_OBJECT_ID so it survives alongside the
                // node's OBJECT_ID, which holds the same value through the join and is what
                // getPathId matches on.
                query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","OBJECT_ID","PATH_OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PARENT_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes","*"));
                query.setCriteria(new Criteria(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"),targetId , QueryConstants.EQUAL));
                List<Record> accessPathList = Records.query(query).collect(RecordCollectors.toReadOnlyList());

                HashSet<Long> pathObjectIds = new HashSet<Long>();
                // Every object that appears as a parent in this target's paths; an object missing
                // from this set is an outermost leaf.
                accessPathList.stream().forEach(record -> { pathObjectIds.add(record.getAsLong("PARENT_ID")); });

                HashMap<Long, String> pathRelationMap = new HashMap<>();
                HashMap<Long, ArrayList<Integer>> pathRelationIds = new HashMap<>();
                // Precomputes each path's relation ids and labels from the whole relation table in
                // one pass, in record order.
                relationsList.stream().forEach( record -> {
                  Long pathId = record.getAsLong("PATH_ID");
                  Integer relationId = record.getAsInt("RELATION_ID");
                  String relations = pathRelationMap.get(pathId);
                  ArrayList<Integer> relationIds = pathRelationIds.get(pathId);
                  if(relationIds == null) {
                      relationIds = new ArrayList<>();
                  }
                  relationIds.add(relationId);
                  pathRelationIds.put(pathId,relationIds);
                  if(relations == null) {
                      relations = defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId));
                  }
                    else {
                      relations = relations + ", " + defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId));
                  }
                    pathRelationMap.put(pathId,relations);
                });
                accessPathList.stream().forEach(accessPathRecord -> {

                    Long pathId = accessPathRecord.getAsLong("PATH_ID");
                    Long objectId = accessPathRecord.getAsLong("OBJECT_ID");
                    Long parentId = accessPathRecord.getAsLong("PARENT_ID");
                    // E.g. rows A→B and B→T give parents {B, T}, so the A→B row is a leaf and B→T
                    // is drawn directly.
                    boolean isLeafNode = !pathObjectIds.contains(objectId);
                    if(isLeafNode) {
                        ArrayList<Integer> relationList = pathRelationIds.get(pathId);
                        relationList.stream().forEach(relationId -> {
                            // visitedPath nests parent → relation → leaf objects; a leaf joined to
                            // parent P by relations 3 and 5 lands in both sets, giving {P: {3:
                            // {L1}, 5: {L1}}}.
                            if (visitedPath.containsKey(parentId)) {
                                HashMap<Integer, HashSet<Long>> relationIdVsObjectIds = visitedPath.get(parentId);
                                if (relationIdVsObjectIds.containsKey(relationId)) {
                                    HashSet<Long> objectIds = relationIdVsObjectIds.get(relationId);
                                    objectIds.add(objectId);
                                } else {
                                    HashSet<Long> objectIds = new HashSet<>();
                                    objectIds.add(objectId);
                                    relationIdVsObjectIds.put(relationId, objectIds);
                                }
                            } else {
                                HashMap<Integer, HashSet<Long>> relationIdVsObjectIds = new HashMap<>();
                                HashSet<Long> objectIds = new HashSet<>();
                                objectIds.add(objectId);
                                relationIdVsObjectIds.put(relationId, objectIds);
                                visitedPath.put(parentId, relationIdVsObjectIds);
                            }
                        });
                    }
                    else
                    {
                        try
                        {
                            // HashSet.add is true only the first time, so each non-leaf object
                            // becomes one vertex.
                            if (processedObjectIds.add(objectId)) {
                                paliNodes.put(getPaliNode(objectId, accessPathRecord.getString("NAME"), accessPathRecord.getString("OBJECT_CLASS")));
                            }
                            // Edge is drawn once per (object, parent) pair, with the relations of
                            // the first path row that reached it.
                            if (!isEdgeExists(objectId, parentId, processedEdges)) {
                                HashMap relationDetails = getPathRelationDetails(relationsList,pathId);
                                paliEdges.put(getPaliEdge(pathId, objectId, parentId, relationDetails));
                                addToEdges(objectId, parentId, processedEdges);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Clustering pass over every parent seen so far, including those from earlier
                // targets.
                for (Long parentId : visitedPath.keySet()) {
                    HashMap<Integer, HashSet<Long>> relationIdVsObjectIds = visitedPath.get(parentId);
                    // Relation ids already covered by a cluster edge under this parent, so the
                    // same leaf set is not clustered twice.
                    HashSet<Integer> currProcessedRelationIds = new HashSet<>();
                    for (Integer relationId : relationIdVsObjectIds.keySet()) {
                        if (currProcessedRelationIds.contains(relationId)) {
                            continue;
                        } else {
                            HashSet<Long> objectIds = relationIdVsObjectIds.get(relationId);
                            // Threshold of five leaves: parent P with relation 3 over {L1..L6}
                            // becomes one vertex "P_3" labelled "Objects Cluster (6 objs)", while
                            // relation 5 over {L1, L2} draws two ordinary vertices.
                            if (objectIds.size() >= 5) {
                                // An existing cluster is reused only when its member set is
                                // exactly this set; the id of a reused cluster stays its original
                                // key.
                                String objectId = getClusterIdIfExists(objectIds, processedClusters);
                                // Collects every relation under this parent whose leaf set equals
                                // this one, e.g. {3: {L1..L6}, 5: {L1..L6}} yields relations [3,
                                // 5] for one cluster; which relation names the cluster depends on
                                // HashMap key order.
                                HashMap clusterRelationDetails = getClusterRelationDetails(visitedPath.get(parentId), objectIds);
                                HashMap relationMap = (HashMap) clusterRelationDetails.get("RELATION_DETAILS");
                                String edgeId;
                                // A new cluster's vertex id and edge id are both
                                // "parent_relation".
                                if (objectId == null) {
                                    objectId = parentId + "_" + relationId;
                                    edgeId = objectId;
                                    try
                                    {
                                        JSONObject paliNode = getPaliNode(objectId, "Objects Cluster (" + objectIds.size() + " objs)", "group", parentId, (ArrayList<Integer>) relationMap.get("RELATION_IDS"));
                                        paliNodes.put(paliNode);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    processedClusters.put(objectId, objectIds);
                                } else {
                                    edgeId = parentId + "_" + relationId;
                                }

                                // Cluster edges are de-duplicated by (parent, cluster id),
                                // separately from ordinary edges.
                                if (!isClusterEdgeExists(parentId, objectId, processedClusterEdges)) {
                                    JSONObject edge = null;
                                    try
                                    {
                                        // The edge runs from the cluster id as vertex1 to the
                                        // parent as vertex2, labelled with all relations sharing
                                        // the set.
                                        edge = getPaliEdge(edgeId, objectId, parentId.toString(), (HashMap) clusterRelationDetails.get("RELATION_DETAILS"));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    edge.put("isClusterEdge", true);
                                    paliEdges.put(edge);
                                    addToClusterEdges(parentId, objectId, processedClusterEdges);
                                }
                                // Marks every relation folded into this cluster so the loop skips
                                // them.
                                currProcessedRelationIds.addAll((List<Integer>)relationMap.get("RELATION_IDS"));
                            } else {
                                // Small groups are drawn as individual leaves, with name and class
                                // taken from the first path record for that object.
                                for (Long objectId : objectIds) {
                                    if (!processedObjectIds.contains(objectId)) {
                                        Record record = accessPathList.stream().filter(rec -> rec.getAsLong("OBJECT_ID").equals(objectId)).findFirst().orElse(null);
                                        try
                                        {
                                            paliNodes.put(getPaliNode(objectId, record.getString("NAME"), record.getString("OBJECT_CLASS")));
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        processedObjectIds.add(objectId);
                                    }
                                    if (!isEdgeExists(objectId, parentId, processedEdges)) {
                                        // The path id for the edge is recovered from the object,
                                        // parent and target so its own relation labels are used.
                                        Long pathId = getPathId(accessPathList, objectId, parentId, targetId);
                                        HashMap relationDetails = getPathRelationDetails(relationsList, pathId);
                                        try
                                        {
                                            paliEdges.put(getPaliEdge(pathId, objectId, parentId, relationDetails));
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        addToEdges(objectId, parentId, processedEdges);
                                    }
                                }
                                // Only this relation is marked; another small relation with the
                                // same leaves is processed again, but the edge check keeps one
                                // edge per (object, parent).
                                currProcessedRelationIds.add(relationId);
                            }
                        }
                    }
                }
            });

            reportLogger.info("Asset Exposure completed - " + (System.currentTimeMillis() - startTime ) + " ms");
            responseObj.put("vertices", paliNodes);
            responseObj.put("edges", paliEdges);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }
    /**
     * Returns the PATH_ID of the first record matching parent, PATH_OBJECT_ID and target; records
     * must carry the PATH_OBJECT_ID alias, and no match is caught and returns null. findFirst on
     * the parallel stream still returns the first in list order.
     */
    private static Long getPathId(List<Record> pathList, Long objectId, Long parentId, Long targetId)
    {
            try{
                return pathList.parallelStream().filter( path -> path.getAsLong("PARENT_ID").equals(parentId) &&  path.getAsLong("PATH_OBJECT_ID").equals(objectId) && path.getAsLong("TARGET_ID").equals(targetId) ).findFirst().get().getAsLong("PATH_ID");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
    }
    /**
     * Draws what the target reaches: rows of the blast-radius table for this TARGET_ID, where the
     * target side is OBJECT_ID and each reached object is a PARENT_ID. Rows whose parent is never
     * an object are leaves grouped in visitedPath by object and relation, and groups of five or
     * more parents become cluster vertices.
     */
    public static JSONObject blastRadius(Long targetId) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        long startTime = System.currentTimeMillis();
        reportLogger.info("Blast radius started for target id - " + targetId);
        try
        {
            JSONArray paliNodes = new JSONArray();
            JSONArray paliEdges = new JSONArray();

            HashSet<Long> processedObjectIds = new HashSet<Long>();
            HashMap<Long, HashSet<Long>> processedEdges = new HashMap<Long, HashSet<Long>>();
            HashMap<String, HashSet<Long>> processedClusters = new HashMap<String, HashSet<Long>>();
            HashMap<Long, HashSet<String>> processedClusterEdges = new HashMap<Long, HashSet<String>>();
            HashMap<Long, HashMap<Integer, HashSet<Long>>> visitedPath = new HashMap<Long, HashMap<Integer, HashSet<Long>>>();

            // The UVH target id is pre-marked as drawn; the target vertex itself uses the node
            // table's OBJECT_ID.
            processedObjectIds.add(targetId);

            List<Record> relationsList = getTableDataAsList("ADSMBlastRadiusRelationDetails");

            // The target node is found through the GUID cached for targetId; without a node row
            // the response has empty vertices and edges and no names.
            String targetGuid = ObjectUVHCache.getInstance().getGuid(targetId);
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_GUID"),targetGuid , QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAccessPathNodes", crit);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow("ADSMAccessPathNodes");
                responseObj.put("TARGET_NAME", (String) r.get("NAME"));
                responseObj.put("DOMAIN_NAME", (String) r.get("DOMAIN_NAME"));
                paliNodes.put(getPaliNode((Long) r.get("OBJECT_ID"), (String) r.get("NAME"), (String) r.get("OBJECT_CLASS") , true));

                // Rows are joined to the node of their PARENT_ID, so NAME and OBJECT_CLASS here
                // describe the reached object.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBlastRadiusDetails"));
                query.addJoin(new Join(Table.getTable("ADSMBlastRadiusDetails"), Table.getTable("ADSMAccessPathNodes"), new String[]{"PARENT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","PATH_ID"));
                query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","OBJECT_ID","PATH_OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","PARENT_ID"));
                query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","TARGET_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes","*"));
                query.setCriteria(new Criteria(Column.getColumn("ADSMBlastRadiusDetails","TARGET_ID"),targetId , QueryConstants.EQUAL));
                List<Record> blastRadiusList = Records.query(query).collect(RecordCollectors.toReadOnlyList());

                HashSet<Long> pathObjectIds = new HashSet<Long>();
                // Every object-side id in this target's rows; a parent missing from this set is an
                // outermost leaf.
                blastRadiusList.stream().forEach(record -> { pathObjectIds.add(record.getAsLong("PATH_OBJECT_ID")); });

                HashMap<Long, String> pathRelationMap = new HashMap<>();
                HashMap<Long, ArrayList<Integer>> pathRelationIds = new HashMap<>();
                relationsList.stream().forEach( record -> {
           Long pathId = record.getAsLong("PATH_ID");
           Integer relationId = record.getAsInt("RELATION_ID");
           String relations = pathRelationMap.get(pathId);
           ArrayList<Integer> relationIds = pathRelationIds.get(pathId);
           if(relationIds == null) {
               relationIds = new ArrayList<>();
           }
            relationIds.add(relationId);
            pathRelationIds.put(pathId,relationIds);
           if(relations == null) {
               relations = defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId));
           }
            else {
             relations = relations + ", " + defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId));
           }
             pathRelationMap.put(pathId,relations);
       });
                blastRadiusList.stream().forEach(blastRadiusRecord -> {
                    Long pathId = blastRadiusRecord.getAsLong("PATH_ID");
                    Long objectId = blastRadiusRecord.getAsLong("PATH_OBJECT_ID");
                    Long parentId = blastRadiusRecord.getAsLong("PARENT_ID");

                    // E.g. rows (object T, parent A) and (object A, parent B) give objects {T, A},
                    // so B is a leaf and A is drawn directly.
                    boolean isLeafNode = !pathObjectIds.contains(parentId);
                    if(isLeafNode) {
                      ArrayList<Integer> relationList = pathRelationIds.get(pathId);
                      relationList.stream().forEach(relationId -> {
                        // visitedPath nests object → relation → leaf parents, the mirror of
                        // assetExposure's grouping.
                        if (visitedPath.containsKey(objectId)) {
                            HashMap<Integer, HashSet<Long>> relationIdVsParentIds = visitedPath.get(objectId);
                            if (relationIdVsParentIds.containsKey(relationId)) {
                                HashSet<Long> parentIds = relationIdVsParentIds.get(relationId);
                                parentIds.add(parentId);
                            } else {
                                HashSet<Long> parentIds = new HashSet<>();
                                parentIds.add(parentId);
                                relationIdVsParentIds.put(relationId, parentIds);
                            }
                        } else {
                            HashMap<Integer, HashSet<Long>> relationIdVsParentIds = new HashMap<>();
                            HashSet<Long> parentIds = new HashSet<>();
                            parentIds.add(parentId);
                            relationIdVsParentIds.put(relationId, parentIds);
                            visitedPath.put(objectId, relationIdVsParentIds);
                        }
                      });
                    }
                    else
                    {
                        try
                        {
                            if (processedObjectIds.add(parentId)) {
                                paliNodes.put(getPaliNode(parentId, blastRadiusRecord.getString("NAME"), blastRadiusRecord.getString("OBJECT_CLASS")));
                            }
                            if (!isEdgeExists(objectId, parentId, processedEdges)) {
                                HashMap relationDetails = new HashMap<>();
                                // The edge's relation map is built from the precomputed maps
                                // rather than rescanning the relation list.
                                relationDetails.put("RELATIONS",pathRelationMap.get(pathId));
                                relationDetails.put("RELATION_IDS",pathRelationIds.get(pathId));
                                paliEdges.put(getPaliEdge(pathId, blastRadiusRecord.getAsLong("PATH_OBJECT_ID"), parentId, relationDetails));
                                addToEdges(objectId, parentId, processedEdges);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Clustering pass; cluster ids are "object_relation", and the logic matches
                // assetExposure's with parents and objects swapped.
                for (Long objectId : visitedPath.keySet()) {
                    HashMap<Integer, HashSet<Long>> relationIdVsParentIds = visitedPath.get(objectId);
                    HashSet<Integer> currProcessedRelationIds = new HashSet<>();
                    for (Integer relationId : relationIdVsParentIds.keySet()) {
                        if (currProcessedRelationIds.contains(relationId)) {
                            continue;
                        } else {
                            HashSet<Long> parentIds = relationIdVsParentIds.get(relationId);
                            // Five or more leaf parents sharing one object and relation become one
                            // cluster vertex, e.g. six parents give "Objects Cluster (6 objs)".
                            if (parentIds.size() >= 5) {
                                String parentId = getClusterIdIfExists(parentIds, processedClusters);
                                HashMap clusterRelationDetails = getClusterRelationDetails(visitedPath.get(objectId), parentIds);
                                HashMap relationMap = (HashMap) clusterRelationDetails.get("RELATION_DETAILS");
                                String edgeId;
                                if (parentId == null) {
                                    parentId = objectId + "_" + relationId;
                                    edgeId = parentId;
                                    JSONObject paliNode = getPaliNode(parentId, "Objects Cluster (" + parentIds.size() + " objs)", "group", objectId, (ArrayList<Integer>) relationMap.get("RELATION_IDS"));
                                    paliNodes.put(paliNode);
                                    processedClusters.put(parentId, parentIds);
                                } else {
                                    edgeId = objectId + "_" + relationId;
                                }

                                if (!isClusterEdgeExists(objectId, parentId, processedClusterEdges)) {
                                    JSONObject edge = getPaliEdge(edgeId, objectId.toString(), parentId, relationMap);
                                    edge.put("isClusterEdge", true);
                                    paliEdges.put(edge);
                                    addToClusterEdges(objectId, parentId, processedClusterEdges);
                                }
                                currProcessedRelationIds.addAll((List<Integer>)relationMap.get("RELATION_IDS"));
                            } else {
                                for (Long parentId : parentIds) {
                                    if (!processedObjectIds.contains(parentId)) {
                                        // OBJECT_ID in these records is the joined node's id,
                                        // which equals the path's PARENT_ID, so this finds the
                                        // leaf's own node data.
                                        Record record = blastRadiusList.stream().filter(rec -> rec.getAsLong("OBJECT_ID").equals(parentId)).findFirst().orElse(null);
                                        paliNodes.put(getPaliNode(parentId, record.getString("NAME"), record.getString("OBJECT_CLASS")));
                                        processedObjectIds.add(parentId);
                                    }
                                    if (!isEdgeExists(objectId, parentId, processedEdges)) {
                                        Long pathId = getPathId(blastRadiusList, objectId, parentId, targetId);
                                        HashMap relationDetails = getPathRelationDetails(relationsList, pathId);
                                        paliEdges.put(getPaliEdge(pathId, objectId, parentId, relationDetails));
                                        addToEdges(objectId, parentId, processedEdges);
                                    }
                                }
                                currProcessedRelationIds.add(relationId);
                            }
                        }
                    }
                }

            }
            responseObj.put("vertices",paliNodes);
            responseObj.put("edges",paliEdges);
            reportLogger.info("Blast radius completed for target id - " + targetId + " :: Time taken - " + (System.currentTimeMillis() - startTime) + " ms");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns {"RELATION_DETAILS": {"RELATION_IDS": [...], "RELATIONS": "a, b"}} listing every
     * relation whose id set equals the given set, compared as sets so order does not matter;
     * labels use the default bundle.
     */
    private static HashMap getClusterRelationDetails(HashMap<Integer,HashSet<Long>> relationIdVsParentIds, HashSet<Long> parentIds)
    {
        HashMap relationDetails = new HashMap();
        ArrayList<Integer> relationIds = new ArrayList<>();
        for(Integer relationId : relationIdVsParentIds.keySet())
        {
            HashSet<Long> currIds = relationIdVsParentIds.get(relationId);
            if(currIds.equals(parentIds))
            {
                relationIds.add(relationId);
            }
        }
        relationDetails.put("RELATION_IDS",relationIds);
        StringBuilder relationStr = new StringBuilder();
        relationIds.stream().forEach(relationId -> {
            if(relationStr.length() != 0) {
                relationStr.append(", ");
            }
            relationStr.append(defaultResourceBundle.getString(PrivilegedAssuranceConstants.relationNameHash.get(relationId)));
        });
        relationDetails.put("RELATIONS",relationStr.toString());
        HashMap relationMap = new HashMap();
        relationMap.put("RELATION_DETAILS", relationDetails);
        return relationMap;
    }

    /**
     * True when an edge from objectId to this cluster id was already drawn.
     */
    private static boolean isClusterEdgeExists(Long objectId, String parentId, HashMap<Long, HashSet<String>> processedClusterEdges)
    {
        if(processedClusterEdges.containsKey(objectId))
        {
            HashSet<String> clusterEdges = processedClusterEdges.get(objectId);
            if(clusterEdges.contains(parentId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the directed (object, parent) edge was already drawn; (1, 2) and (2, 1) are
     * tracked separately.
     */
    private static boolean isEdgeExists(Long objectId,Long parentId, HashMap<Long,HashSet<Long>> processedEdges)
    {
        if(processedEdges.containsKey(objectId))
        {
            HashSet<Long> edges = processedEdges.get(objectId);
            if(edges.contains(parentId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the directed edge, creating the parent set on the object's first edge.
     */
    private static void addToEdges(Long objectId,Long parentId, HashMap<Long,HashSet<Long>> processedEdges)
    {
        if( ! processedEdges.containsKey(objectId))
        {
            HashSet<Long> edges = new HashSet<Long>();
            edges.add(parentId);
            processedEdges.put(objectId,edges);
        }
        else
        {
            HashSet<Long> edges = processedEdges.get(objectId);
            edges.add(parentId);
            processedEdges.put(objectId,edges);
        }
    }

    /**
     * Cluster-edge counterpart of addToEdges, keyed by the numeric end with cluster ids as
     * strings.
     */
    private static void addToClusterEdges(Long objectId, String parentId, HashMap<Long,HashSet<String>> processedClusterEdges)
    {
        if( ! processedClusterEdges.containsKey(objectId))
        {
            HashSet<String> edges = new HashSet<String>();
            edges.add(parentId);
            processedClusterEdges.put(objectId,edges);
        }
        else
        {
            HashSet<String> edges = processedClusterEdges.get(objectId);
            edges.add(parentId);
            processedClusterEdges.put(objectId,edges);
        }
    }

    /**
     * Returns the key of the first stored cluster whose member set equals Ids exactly, or null;
     * {1..5} does not match a stored {1..6}.
     */
    private static String getClusterIdIfExists(HashSet<Long> Ids, HashMap<String, HashSet<Long>> processedClusters)
    {
        for(String key : processedClusters.keySet())
        {
            HashSet<Long> clusterIds = processedClusters.get(key);
            if(Ids.equals(clusterIds))
            {
                return key;
            }
        }

        return null;
    }

    /**
     * Returns a vertex for the node with this OBJECT_ID in the given DataObject, or an empty
     * object if it is absent or building fails.
     */
    public static JSONObject getNodeData(DataObject nodesDO, Long objectId, boolean isTarget)
    {
        JSONObject node = new JSONObject();
        try
        {
            Iterator it = nodesDO.getRows("ADSMAccessPathNodes", new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),objectId , QueryConstants.EQUAL));
            if( it.hasNext())
            {
                Row r = (Row) it.next();
                return getPaliNode(objectId, (String) r.get("NAME"),(String) r.get("OBJECT_CLASS"), isTarget);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * Single node row by OBJECT_ID, or null when absent or on error.
     */
    public static Row getNodeDetails(Long objectId)
    {
        try
        {
            DataObject dO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"),objectId , QueryConstants.EQUAL));
            if( ! dO.isEmpty())
            {
                return dO.getFirstRow("ADSMAccessPathNodes");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gathers the UVH ids of the domain's enabled privileged objects and draws the selected
     * object's paths to all of them; an error before delegation returns an empty object.
     */
    public static JSONObject getEntitlementAccessPaths(String domainName, Long objectId)
    {
        try
        {
            ArrayList<Long> privilegedEntityIds = new ArrayList<Long>();
            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));

            DataObject pDO = CommonUtil.getPersistence().get("ADSMPrivilegedObjectDetails", crit);
            if( ! pDO.isEmpty())
            {
                Iterator it = pDO.getRows("ADSMPrivilegedObjectDetails");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    privilegedEntityIds.add((Long) r.get("UVH_ID"));
                }
            }
            return getEntitlementAccessPaths(domainName, objectId, privilegedEntityIds);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * For each privileged target, starts at the selected object's path rows and walks parents
     * breadth-first for that target, merging all walks into one graph. Nodes are drawn once via
     * processedObjIds and edges once per (object, parent) via objVsParents; a node is styled as
     * target when it is one of the privileged ids.
     */
    public static JSONObject getEntitlementAccessPaths(String domainName, Long selObjectId, ArrayList<Long> privilegedEntityIds)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONArray paliNodes = new JSONArray();
            JSONArray paliEdges = new JSONArray();

            DataObject nodesDO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", (Criteria) null);
            DataObject pathDO = CommonUtil.getPersistence().get("ADSMAccessPathDetails", (Criteria) null);

            List<Record> relationsList = getTableDataAsList("ADSMAccessPathRelationDetails");

            ArrayList<Long> processedObjIds = new ArrayList<Long>();
            HashMap<Long, ArrayList<Long>> objVsParents = new HashMap<Long, ArrayList<Long>>();

            for(int i=0; i<privilegedEntityIds.size(); i++)
            {
                Long targetId = privilegedEntityIds.get(i);

                Criteria pathCrit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), selObjectId, QueryConstants.EQUAL);
                pathCrit = pathCrit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));
                Iterator it = pathDO.getRows("ADSMAccessPathDetails", pathCrit);
                while (it.hasNext())
                {
                    Row pathRow = (Row) it.next();
                    Long uniqueId = (Long) pathRow.get("PATH_ID");
                    Long objectId = (Long) pathRow.get("OBJECT_ID");
                    Long parentId = (Long) pathRow.get("PARENT_ID");

                    HashMap relationDetails = getPathRelationDetails(relationsList, uniqueId);

                    // The target node is matched by OBJECT_ID equal to the privileged UVH id, and
                    // only when found is it drawn.
                    Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), targetId, QueryConstants.EQUAL);
                    Row r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                    if (r != null)
                    {
                        targetId = (Long) r.get("OBJECT_ID");
                        String targetName = (String) r.get("NAME");

                        if (!processedObjIds.contains(targetId))
                        {
                            processedObjIds.add(targetId);
                            // The entry flag compares against objectId, which the walk below
                            // reassigns to each visited row's object.
                            paliNodes.put(getPaliNode(targetId, targetName, (String) r.get("OBJECT_CLASS"), privilegedEntityIds.contains(targetId),objectId.equals(targetId)));
                        }
                    }

                    crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                    r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                    if (r != null)
                    {
                        Long nodeId = (Long) r.get("OBJECT_ID");
                        if (!processedObjIds.contains(nodeId))
                        {
                            processedObjIds.add(nodeId);
                            paliNodes.put(getPaliNode(nodeId, (String) r.get("NAME"), (String) r.get("OBJECT_CLASS"), privilegedEntityIds.contains(nodeId),objectId.equals(nodeId)));
                        }
                    }

                    // objVsParents plays the role of processedEdges: an edge is added only for a
                    // parent not yet listed under this object.
                    if(objVsParents.get(objectId) != null)
                    {
                        /*If object id exists in hash map check whether parentid is available in the object val list
                         * if not there add parent id to it and add to paliEdges
                         */
                        ArrayList<Long> parents = objVsParents.get(objectId);
                        if( ! parents.contains(parentId))
                        {
                            parents.add(parentId);
                            objVsParents.put(objectId, parents);

                            paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                        }
                    }
                    else
                    {
                        // Create a new arraylist add parent id to it and add to object vs parent ids hash, then add edge to paliedges
                        ArrayList<Long> parents = new ArrayList<Long>();
                        parents.add(parentId);
                        objVsParents.put(objectId, parents);

                        paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                    }

                    // Expanded parents are tracked per starting row, so a later row may walk nodes
                    // again; drawing and edges stay de-duplicated by the outer maps.
                    ArrayList<Long> processedParentIds = new ArrayList<Long>();
                    Queue<Long> parentIds = new LinkedList<>();
                    parentIds.add(parentId);
                    while (!parentIds.isEmpty())
                    {
                        parentId = parentIds.poll();

                        // The walk stops at the current target and at parents already expanded in
                        // this row's walk.
                        if (parentId.equals(targetId) || processedParentIds.contains(parentId))
                        {
                            continue;
                        }
                        processedParentIds.add(parentId);

                        crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), parentId, QueryConstants.EQUAL);
                        r = nodesDO.getRow("ADSMAccessPathNodes", crit);
                        if (r != null)
                        {
                            Long nodeId = (Long) r.get("OBJECT_ID");
                            if (!processedObjIds.contains(nodeId))
                            {
                                processedObjIds.add(nodeId);
                                paliNodes.put(getPaliNode(nodeId, (String) r.get("NAME"), (String) r.get("OBJECT_CLASS"), privilegedEntityIds.contains(nodeId),objectId.equals(nodeId)));
                            }
                        }

                        crit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), parentId, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));
                        Iterator it1 = pathDO.getRows("ADSMAccessPathDetails", crit);
                        while (it1.hasNext())
                        {
                            pathRow = (Row) it1.next();
                            uniqueId = (Long) pathRow.get("PATH_ID");
                            objectId = (Long) pathRow.get("OBJECT_ID");
                            parentId = (Long) pathRow.get("PARENT_ID");
                            parentIds.add(parentId);

                            relationDetails = getPathRelationDetails(relationsList, uniqueId);

                            if(objVsParents.get(objectId) != null)
                            {
                                /*If object id exists in hash map check whether parentid is available in the object val list
                                 * if not there add parent id to it and add to paliEdges
                                 */
                                ArrayList<Long> parents = objVsParents.get(objectId);
                                if( ! parents.contains(parentId))
                                {
                                    parents.add(parentId);
                                    objVsParents.put(objectId, parents);

                                    paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                                }
                            }
                            else
                            {
                                // Create a new arraylist add parent id to it and add to object vs parent ids hash, then add edge to paliedges
                                ArrayList<Long> parents = new ArrayList<Long>();
                                parents.add(parentId);
                                objVsParents.put(objectId, parents);

                                paliEdges.put(getPaliEdge(uniqueId, objectId, parentId, relationDetails));
                            }
                        }
                    }
                }
            }
            responseObj.put("vertices",paliNodes);
            responseObj.put("edges",paliEdges);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns the catalog details of the first relation on any path from the object to the target,
     * or an empty object if none.
     */
    public static JSONObject getNodeRelationDetails(Long objectId, Long targetId)
    {
        JSONObject relationDetails = new JSONObject();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAccessPathDetails"));
            sq.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMAccessPathRelationDetails"), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetId, QueryConstants.EQUAL));
            sq.setCriteria(crit);

            DataObject dO = CommonUtil.getPersistence().get(sq);
            if( ! dO.isEmpty())
            {
                Row r = dO.getFirstRow("ADSMAccessPathRelationDetails");
                Integer relationId = (Integer) r.get("RELATION_ID");
                relationDetails = getRelationDetails(relationId);
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        return relationDetails;
    }

    /**
     * With isAssetExposure false the blast-radius tables are used and the object is matched on
     * PARENT_ID, since that table stores the reached object there; only the first relation row
     * found is described.
     */
    public static JSONObject getNodeRelationDetails(Long objectId, Long targetId, boolean isAssetExposure)
    {
        JSONObject relationDetails = new JSONObject();
        try
        {
            String tableName = "ADSMAccessPathDetails";
            String joinTableName = "ADSMAccessPathRelationDetails";
            String objectIdCol = "OBJECT_ID";
            if(!isAssetExposure)
            {
                tableName = "ADSMBlastRadiusDetails";
                joinTableName = "ADSMBlastRadiusRelationDetails";
                objectIdCol = "PARENT_ID";
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable(joinTableName), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria crit = new Criteria(Column.getColumn(tableName, objectIdCol), objectId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "TARGET_ID"), targetId, QueryConstants.EQUAL));
            sq.setCriteria(crit);

            DataObject dO = CommonUtil.getPersistence().get(sq);
            if( ! dO.isEmpty())
            {
                Row r = dO.getFirstRow(joinTableName);
                Integer relationId = (Integer) r.get("RELATION_ID");
                relationDetails = getRelationDetails(relationId);
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        return relationDetails;
    }

    /**
     * For one path id, returns the object and parent node names, DNs and SIDs plus a "relations"
     * array holding each relation's catalog details with RELATION_ID and its unlocalized label key
     * as RELATION_NAME.
     */
    public static JSONObject getEdgeRelationDetails(Long pathId, boolean isAssetExposure)
    {
        JSONObject edgeRelationDetails = new JSONObject();
        try
        {
            JSONArray relations = new JSONArray();
            String tableName = "ADSMAccessPathDetails";
            String joinTableName = "ADSMAccessPathRelationDetails";
            String objectIdCol = "OBJECT_ID";
            if(!isAssetExposure)
            {
                tableName = "ADSMBlastRadiusDetails";
                joinTableName = "ADSMBlastRadiusRelationDetails";
                objectIdCol = "PARENT_ID";
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addJoin(new Join(Table.getTable(tableName), Table.getTable(joinTableName), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria crit = new Criteria(Column.getColumn(tableName, "PATH_ID"), pathId, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            System.out.println("SQ :: " + RelationalAPI.getInstance().getSelectSQL(sq));

            DataObject dO = CommonUtil.getPersistence().get(sq);
            System.out.println("DataObject :: " + dO);
            if( ! dO.isEmpty())
            {
                // Both ends are read from the first path row; the same path repeats once per
                // relation row in the joined result.
                Row r = dO.getFirstRow(tableName);
                Row objectIdRow = getNodeDetails((Long) r.get("OBJECT_ID"));
                edgeRelationDetails.put("OBJECT", (String) objectIdRow.get("NAME"));
                edgeRelationDetails.put("OBJECT_DN", (String) objectIdRow.get("DISTINGUISHED_NAME"));
                edgeRelationDetails.put("OBJECT_SID", (String) objectIdRow.get("OBJECT_SID"));

                Row parentIdRow = getNodeDetails((Long) r.get("PARENT_ID"));
                edgeRelationDetails.put("PARENT", (String) parentIdRow.get("NAME"));
                edgeRelationDetails.put("PARENT_SID", (String) parentIdRow.get("OBJECT_SID"));
                edgeRelationDetails.put("PARENT_DN", (String) parentIdRow.get("DISTINGUISHED_NAME"));
                edgeRelationDetails.put("PARENT_GUID", (String) parentIdRow.get("OBJECT_GUID"));
                edgeRelationDetails.put("PARENT_CLASS", (String) parentIdRow.get("OBJECT_CLASS"));

                Iterator it = dO.getRows(joinTableName);
                while(it.hasNext())
                {
                    r = (Row) it.next();
                    Integer relationId = (Integer) r.get("RELATION_ID");
                    JSONObject relationDetails = getRelationDetails(relationId);
                    relationDetails.put("RELATION_ID", relationId);
                    relationDetails.put("RELATION_NAME", PrivilegedAssuranceConstants.relationNameHash.get(relationId));
                    relations.put(relationDetails);
                }
            }
            edgeRelationDetails.put("relations", relations);
        }
        catch (Exception e){ e.printStackTrace(); }
        return edgeRelationDetails;
    }

    /**
     * Reads DESCRIPTION, EXPLOITATION, REMEDIATION and DISPLAY_NAME for a relation from the
     * relation catalog; empty object when the id is unknown.
     */
    public static JSONObject getRelationDetails(Integer relationId)
    {
        JSONObject details = new JSONObject();
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathRelations", "RELATION_ID"), relationId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSMAccessPathRelations", crit);
            if( ! dO.isEmpty())
            {
                Row r = dO.getFirstRow("ADSMAccessPathRelations");
                details.put("DESCRIPTION", (String) r.get("DESCRIPTION"));
                details.put("EXPLOITATION", (String) r.get("EXPLOITATION"));
                details.put("REMEDIATION", (String) r.get("REMEDIATION"));
                details.put("DISPLAY_NAME", (String) r.get("DISPLAY_NAME"));
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        return details;
    }

    /**
     * Builds the detail panel for an object: from its path node when one exists, otherwise from
     * the directory tables via the UVH cache. Keys set are attribs, OBJECT_GUID, NAME,
     * DOMAIN_NAME, objectClass and imgClass.
     */
    public static JSONObject getObjectDetails(Long objectId)
    {
        JSONObject details = new JSONObject();
        try
        {
            JSONArray attribDetails = new JSONArray();
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSMAccessPathNodes", crit);
            if( ! dO.isEmpty())
            {
                Row r = dO.getFirstRow("ADSMAccessPathNodes");
                String name = (String) r.get("NAME");
                String objectGuid = (String) r.get("OBJECT_GUID");
                String domainName = (String) r.get("DOMAIN_NAME");
                String objectClass = "Unknown Object";
                // With a known class, attribs come from the class's base table and search-profile
                // columns; otherwise five fixed attributes are listed, with resource keys as
                // display names.
                if(r.get("OBJECT_CLASS") != null)
                {
                    objectClass = (String) r.get("OBJECT_CLASS");
                    getDataFromObjectTable(objectClass, objectId, details);
                }
                else {
                    JSONObject attrib = new JSONObject();
                    attrib.put("DISPLAY_NAME", "admp.common.attrib_disp_name.name");
                    attrib.put("value",name);
                    attribDetails.put(attrib);

                    attrib = new JSONObject();
                    String ouName = "-";
                    if(r.get("OU_NAME") != null)
                    {
                        ouName = (String) r.get("OU_NAME");
                    }
                    attrib.put("DISPLAY_NAME", "admp.common.attrib_disp_name.ou_name");
                    attrib.put("value",ouName);
                    attribDetails.put(attrib);

                    attrib = new JSONObject();
                    attrib.put("DISPLAY_NAME", "admp.common.attrib_disp_name.domain_name");
                    attrib.put("value",(String) r.get("DOMAIN_NAME"));
                    attribDetails.put(attrib);

                    attrib = new JSONObject();
                    attrib.put("DISPLAY_NAME", "admp.common.attrib_disp_name.obj_guid");
                    attrib.put("value",(String) r.get("OBJECT_GUID"));
                    attribDetails.put(attrib);
                    // details holds the same array object, so the attribute added after this put
                    // still appears in the result.
                    details.put("attribs", attribDetails);

                    attrib = new JSONObject();
                    attrib.put("DISPLAY_NAME", "admp.common.attrib_disp_name.dn_name");
                    attrib.put("value",(String) r.get("DISTINGUISHED_NAME"));
                    attribDetails.put(attrib);
                    details.put("attribs", attribDetails);
                }
                String imgClass = getObjectImgClass(objectClass);
                details.put("OBJECT_GUID", objectGuid);
                details.put("NAME", name);
                details.put("DOMAIN_NAME", domainName);
                details.put("objectClass", objectClass);
                details.put("imgClass", imgClass);
            }
            else
            {
                String objClass = null;
                // No node row: the object's GUID gives a class id, and a positive id gives the
                // class used to read the base table.
                String guid = ObjectUVHCache.getInstance().getGuid(objectId);
                Integer objClassId = ObjectUVHCache.getInstance().getObjectIdForGuid(guid);
                if(objClassId > 0)
                {
                    objClass = DirectoryObjectAPI.getInstance().getObjectClass(objClassId).getObjectClass();
                }
                if(objClass != null)
                {
                    Row row = getDataFromObjectTable(objClass, objectId, details);
                    // Contacts are named by DISPLAY_NAME; every other class by SAM_ACCOUNT_NAME.
                    String name = "SAM_ACCOUNT_NAME";
                    if(objClass.equalsIgnoreCase("Contact"))
                    {
                        name = "DISPLAY_NAME";
                    }
                    String imgClass = getObjectImgClass(objClass);
                    details.put("OBJECT_GUID", row.get("OBJECT_GUID"));
                    details.put("NAME", row.get(name));
                    details.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                    details.put("objectClass", objClass);
                    details.put("imgClass", imgClass);
                }
            }
        }
        catch (Exception e){ e.printStackTrace(); }
        return details;
    }

    /**
     * Reads the row whose UNIQUE_ID equals objectId from the class's base table and writes one
     * {DISPLAY_NAME, value} per privileged-assurance search-profile column into details.attribs,
     * using "-" for null values; returns the row, or null with details untouched when no row or on
     * error.
     */
    public static Row getDataFromObjectTable(String objectClass, Long objectId, JSONObject details)
    {
        try
        {
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
            JSONArray displayColumns = SearchProfileHandler.getSearchProfileDisplayColumns(SearchProfileConstants.PRIVILEGED_ASSURANCE_SEACRH_PROFILE_ID, objClass.getId());
            JSONArray attribDetails = new JSONArray();

            Criteria crit = new Criteria(Column.getColumn(objClass.getBaseTable(), "UNIQUE_ID"), objectId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(objClass.getBaseTable(), crit);
            if (dataObj.isEmpty())
            {
                return null;
            }
            Row row = dataObj.getFirstRow(objClass.getBaseTable());
            for (int i = 0; i < displayColumns.length(); i++)
            {
                JSONObject colProp = (JSONObject) displayColumns.get(i);
                JSONObject attrib = new JSONObject();
                String value = "-";
                if (row.get(colProp.getString("ATTRIB_COLUMN_NAME")) != null) {
                    value = row.get(colProp.getString("ATTRIB_COLUMN_NAME")).toString();
                }

                attrib.put("DISPLAY_NAME", colProp.getString("ATTRIB_DISP_NAME"));
                attrib.put("value", value);
                attribDetails.put(attrib);
            }
            details.put("attribs", attribDetails);
            return row;
        }
        catch(Exception e){ e.printStackTrace();}
        return null;
    }

    /**
     * True when any one of four conditions holds: the add-on module is licensed, the complimentary
     * terms apply, the limited terms apply, or the parameter ADMP_LIMITED_FEATURE_UPDATE parses as
     * true (a null parameter parses as false).
     */
    public static boolean isIPALicensed()
    {
        boolean isIPAAddonLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.RISK_ASSESSEMENT);
        boolean isIPAComplimentary = isIPAComplimentary();
        boolean isLimitedIPA = isLimitedIPA();
        boolean isLimited = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ADMP_LIMITED_FEATURE_UPDATE"));
        if (isIPAAddonLicensed || isIPAComplimentary  || isLimitedIPA|| isLimited) {
            return true;
        }
        return false;
    }
    /**
     * True for a professional license with no add-on property, except when an AMS expiry exists on
     * a non-standard license and has passed. The expiry is parsed as midnight at the start of that
     * day, so any later moment on the expiry day already compares greater and returns false; an
     * unparseable expiry also returns false.
     */
    public static boolean isIPAComplimentary()
    {
        String licenseIPAPropertyStr = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance",LicenseUtil.RISK_ASSESSEMENT);
        boolean isIPAModuleLicense = LicenseMgr.getInstance().isProfessionalLicense() && licenseIPAPropertyStr == null;
        if (isIPAModuleLicense)
        {
            String amsExpiryString = LicenseMgr.getInstance().getAddonLicenseProperty("AMS","Expiry");
            if (amsExpiryString != null && !LicenseMgr.getInstance().isStandardLicense())
            {
                try
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date amsExpiryDate = dateFormat.parse(amsExpiryString);
                    Date currentDate = new Date();
                    isIPAModuleLicense = (currentDate.compareTo(amsExpiryDate) <= 0);
                }
                catch (Exception de)
                {
                    de.printStackTrace();
                    isIPAModuleLicense = false;
                }
            }
        }
        return isIPAModuleLicense;
    }
    /**
     * True for a professional license whose add-on property is absent or equals "false" ignoring
     * case.
     */
    public static boolean isLimitedIPA()
    {
        String licenseIPAPropertyStr = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance",LicenseUtil.RISK_ASSESSEMENT);
        boolean isLimitedIPA = LicenseMgr.getInstance().isProfessionalLicense() && (licenseIPAPropertyStr == null || (licenseIPAPropertyStr != null && licenseIPAPropertyStr.equalsIgnoreCase("false")));
        return isLimitedIPA;
    }

    /**
     * Returns UNIQUE_IDs of the domain's groups whose SID is either a well-known SID or the domain
     * SID joined to a listed extension, e.g. domain SID D and extension E give "D-E". The domain
     * is matched ignoring case, with the last match winning; if none matches, domainSID stays null
     * and the built strings begin with "null-".
     */
    public static ArrayList<Long> getBuiltInPrivilegedEntities(String domainName) {
        ArrayList<Long> uvhIds = new ArrayList<Long>();
        List<String> wellKnownPrivilegeGroupSIDs = Arrays.asList(RiskAssessmentConstants.WELL_KNOWN_BUILT_IN_PRIVILEGE_GROUPS_SIDS);
        List<String> privilegeGroupSIDs = Arrays.asList(RiskAssessmentConstants.BUILT_IN_PRIVILEGE_GROUPS_SIDS_EXTENSIONS);

        String domainSID = null;
        try {
            Hashtable domainSIDs = DomainInfoCache.getInstance().getDomainSidCache();
            Iterator it =domainSIDs.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry =(Map.Entry)it.next();
                Properties domainProp = (Properties) entry.getValue();

                if (domainName.equalsIgnoreCase((String) domainProp.get("DOMAIN_NAME"))){
                    domainSID=(String)domainProp.get("DOMAIN_SID");
                }
            }
            if(domainSIDs!=null) {
                String finalDomainSID = domainSID;
                privilegeGroupSIDs = privilegeGroupSIDs.stream().map(extensions -> finalDomainSID + "-" + extensions).collect(Collectors.toList());
                wellKnownPrivilegeGroupSIDs = Stream.concat(wellKnownPrivilegeGroupSIDs.stream(),privilegeGroupSIDs.stream()).collect(Collectors.toList());
            }
            Criteria baseTablecrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            // Only groups in this domain are matched, using the combined SID list.
            baseTablecrit = baseTablecrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"), wellKnownPrivilegeGroupSIDs.toArray(), QueryConstants.IN));
            DataObject baseTableDAO = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", baseTablecrit);
            Iterator baseTableIterator = baseTableDAO.getRows("ADSMGroupGeneralDetails");
            while (baseTableIterator.hasNext()) {
                Row baseTableRow = (Row) baseTableIterator.next();
                uvhIds.add((Long) baseTableRow.get("UNIQUE_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uvhIds;
    }

    /**
     * Under limited terms, disables every privileged-object row whose UVH_ID is not a built-in
     * privileged group of a configured domain; it sets IS_ENABLED to false only and enables
     * nothing.
     */
    public static void updatePrivilegedObjectStatus()
    {
        try
        {
            ArrayList<Long> wellKnowObjectUvhIds = new ArrayList<Long>();
            // Limited-and-not-complimentary holds when the add-on property equals "false", or when
            // it is absent but the AMS expiry has passed or cannot be parsed.
            boolean isIPALimited = isLimitedIPA() && !isIPAComplimentary();
            if(isIPALimited)
            {
                ArrayList<String> configuredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
                for(String domainName :configuredDomainList)
                {
                    wellKnowObjectUvhIds.addAll(getBuiltInPrivilegedEntities(domainName));
                }

                UpdateQuery query = new UpdateQueryImpl("ADSMPrivilegedObjectDetails");
                query.setCriteria(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "UVH_ID"),wellKnowObjectUvhIds.toArray(), QueryConstants.NOT_IN));
                query.setUpdateColumn("IS_ENABLED", Boolean.FALSE);
                CommonUtil.getPersistence().update(query);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes silently when the table defines the column under any letter case, otherwise throws
     * IllegalArgumentException; used before request-supplied names become query columns or sort
     * keys.
     */
    private static void checkColumnName(String tableName, String columnName) throws Exception
    {
        List columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
        for (Object name : columnNames)
        {
            if (name != null && name.toString().equalsIgnoreCase(columnName))
            {
                return;
            }
        }
        throw new IllegalArgumentException("Unknown column " + columnName + " for table " + tableName);
    }

    /**
     * Reads every row of the table into a read-only list.
     */
    private static List<Record> getTableDataAsList(String tableName)
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        return Records.query(sq).collect(RecordCollectors.toReadOnlyList());
    }

    /**
     * Lists the leaf members of a blast-radius cluster: rows whose OBJECT_ID is the cluster's
     * anchor, for this target and relation, keeping parents that never appear as an object for the
     * target, the same leaf rule blastRadius clusters by. Each member's details, plus objectId,
     * are appended to the caller's list.
     */
    public static void getBlastRadiusClusterNodeDetails(List childNodesArray, Long parentId, Long targetId, Integer relationId)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBlastRadiusDetails"));
        query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSMBlastRadiusDetails","TARGET_ID"),targetId , QueryConstants.EQUAL));
        List<Record> blastRadiusList = Records.query(query).collect(RecordCollectors.toReadOnlyList());
        // Synchronized because the set is filled from a parallel stream.
        Set<Long> pathObjectIds = Collections.synchronizedSet(new HashSet<Long>());
        blastRadiusList.parallelStream().forEach(record -> { pathObjectIds.add(record.getAsLong("OBJECT_ID")); });

        query = new SelectQueryImpl(Table.getTable("ADSMBlastRadiusDetails"));
        query.addJoin(new Join(Table.getTable("ADSMBlastRadiusDetails"), Table.getTable("ADSMBlastRadiusRelationDetails"), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","PATH_ID","BLAST_PATH_ID"));
        query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","PARENT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","TARGET_ID"));
        Criteria crit = new Criteria(Column.getColumn("ADSMBlastRadiusDetails","OBJECT_ID"), parentId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSMBlastRadiusDetails","TARGET_ID"), targetId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSMBlastRadiusRelationDetails","RELATION_ID"), relationId, QueryConstants.EQUAL));
        query.setCriteria(crit);
        blastRadiusList = Records.query(query).collect(RecordCollectors.toReadOnlyList());
        // Entries are added to childNodesArray from a parallel stream, so the list must accept
        // concurrent adds, and the order of entries is not fixed.
        blastRadiusList.parallelStream().filter(rec -> !pathObjectIds.contains(rec.getAsLong("PARENT_ID"))).forEach(record -> {
            JSONObject childNodeDetails = PrivilegedAssuranceUtil.getObjectDetails(record.getAsLong("PARENT_ID"));
            childNodeDetails.put("objectId",record.getAsLong("PARENT_ID"));
            childNodesArray.add(childNodeDetails);
        });
    }

    /**
     * Asset-exposure mirror of the blast-radius expansion: rows whose PARENT_ID is the cluster's
     * anchor, keeping objects that never appear as a parent for the target.
     */
    public static void getAssetExposureClusterNodeDetails(List childNodesArray, Long parentId, Long targetId, Integer relationId)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessPathDetails"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"),targetId , QueryConstants.EQUAL));
        List<Record> accesspathList = Records.query(query).collect(RecordCollectors.toReadOnlyList());
        Set<Long> parentIds = Collections.synchronizedSet(new HashSet<Long>());
        accesspathList.parallelStream().forEach(record -> { parentIds.add(record.getAsLong("PARENT_ID")); });

        query = new SelectQueryImpl(Table.getTable("ADSMAccessPathDetails"));
        query.addJoin(new Join(Table.getTable("ADSMAccessPathDetails"), Table.getTable("ADSMAccessPathRelationDetails"), new String[]{"PATH_ID"}, new String[]{"PATH_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PATH_ID","ACCESS_PATH_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PARENT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"));
        Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathDetails","PARENT_ID"), parentId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"), targetId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSMAccessPathRelationDetails","RELATION_ID"), relationId, QueryConstants.EQUAL));
        query.setCriteria(crit);
        accesspathList = Records.query(query).collect(RecordCollectors.toReadOnlyList());
        accesspathList.parallelStream().filter(rec -> !parentIds.contains(rec.getAsLong("OBJECT_ID"))).forEach(record -> {
            JSONObject childNodeDetails = PrivilegedAssuranceUtil.getObjectDetails(record.getAsLong("OBJECT_ID"));
            childNodeDetails.put("objectId",record.getAsLong("OBJECT_ID"));
            childNodesArray.add(childNodeDetails);
        });
    }

    /**
     * For the given targets deletes relation rows first, through a subquery over the path rows'
     * PATH_IDs, then the path rows, for both access-path and blast-radius tables; the order
     * matters because the subquery reads path rows that the second delete removes.
     */
    public static void deletePathDetails(Long[] targetIds)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), targetIds, QueryConstants.IN);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessPathDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PATH_ID"));
            query.setCriteria(crit);
            DerivedColumn derivedColumn = new DerivedColumn("PATH_ID",query);

            DeleteQuery delQuery = new DeleteQueryImpl(Table.getTable("ADSMAccessPathRelationDetails"));
            delQuery.setCriteria(new Criteria(Column.getColumn("ADSMAccessPathRelationDetails", "PATH_ID"),derivedColumn, QueryConstants.IN));
            CommonUtil.getPersistence().delete(delQuery);
            // Deletes rows of the table that the criteria's column belongs to, here the
            // path-details table.
            CommonUtil.getPersistence().delete(crit);

            crit = new Criteria(Column.getColumn("ADSMBlastRadiusDetails", "TARGET_ID"), targetIds, QueryConstants.IN);
            query = new SelectQueryImpl(Table.getTable("ADSMBlastRadiusDetails"));
            query.addSelectColumn(Column.getColumn("ADSMBlastRadiusDetails","PATH_ID"));
            query.setCriteria(crit);
            derivedColumn = new DerivedColumn("PATH_ID",query);

            delQuery = new DeleteQueryImpl(Table.getTable("ADSMBlastRadiusRelationDetails"));
            delQuery.setCriteria(new Criteria(Column.getColumn("ADSMBlastRadiusRelationDetails", "PATH_ID"),derivedColumn, QueryConstants.IN));
            CommonUtil.getPersistence().delete(delQuery);
            CommonUtil.getPersistence().delete(crit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes relation rows whose PATH_ID is among the path rows selected by crit in pathTable;
     * the path rows themselves are left for the caller to delete.
     */
    public static void deletePathRelations(String pathTable, String relationTable, Criteria crit)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(pathTable));
            query.addSelectColumn(Column.getColumn(pathTable, "PATH_ID"));
            query.setCriteria(crit);
            DerivedColumn pathIDCol = new DerivedColumn(pathTable,query);
            DeleteQuery deleteQuery = new DeleteQueryImpl(relationTable);
            deleteQuery.setCriteria(new Criteria(Column.getColumn(relationTable,"PATH_ID"), pathIDCol, QueryConstants.IN));
            DataAccess.delete(deleteQuery);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects UVH_ID from each Properties entry and, by category, deletes access-path data,
     * blast-radius data or both, relations before path rows in each case.
     */
    public static void deleteData(ArrayList privilegedAssets, Integer category)
    {
        try
        {
            Long[] ids = new Long[privilegedAssets.size()];
            for(int i=0; i<privilegedAssets.size(); i++)
            {
                Properties privilegedAsset = (Properties) privilegedAssets.get(i);
                ids[i] = (Long) privilegedAsset.get("UVH_ID");
            }

            if(category.equals(PrivilegedAssuranceConstants.BOTH_ACCESS_PATH_TYPES) || category.equals(PrivilegedAssuranceConstants.ASSET_EXPOSURE))
            {
                Criteria accessPathCrit = new Criteria(Column.getColumn("ADSMAccessPathDetails", "TARGET_ID"), ids, QueryConstants.IN);
                deletePathRelations("ADSMAccessPathDetails", "ADSMAccessPathRelationDetails", accessPathCrit);
                CommonUtil.getPersistenceNT().delete(accessPathCrit);
            }

            if(category.equals(PrivilegedAssuranceConstants.BOTH_ACCESS_PATH_TYPES) || category.equals(PrivilegedAssuranceConstants.BLAST_RADIUS))
            {
                Criteria blastRadiusCrit = new Criteria(Column.getColumn("ADSMBlastRadiusDetails", "TARGET_ID"), ids, QueryConstants.IN);
                deletePathRelations("ADSMBlastRadiusDetails", "ADSMBlastRadiusRelationDetails", blastRadiusCrit);
                CommonUtil.getPersistenceNT().delete(blastRadiusCrit);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every path of both kinds that targets the domain's privileged objects, then the
     * privileged-object rows; the ids are read before the rows are deleted.
     */
    public static void deleteData(String domainName)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            ArrayList privilegedAssets = new ArrayList();
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMPrivilegedObjectDetails", crit);
            if( ! dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMPrivilegedObjectDetails");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    Properties prop = new Properties();
                    Long uvhId = (Long) r.get("UVH_ID");
                    prop.put("UVH_ID", uvhId);
                    privilegedAssets.add(prop);
                }
            }
            deleteData(privilegedAssets, PrivilegedAssuranceConstants.BOTH_ACCESS_PATH_TYPES);
            CommonUtil.getPersistence().delete(crit);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Columns read by getAccessPathDetails; the path's OBJECT_ID gets the PATH_OBJECT_ID alias so
     * it does not collide with the node table's OBJECT_ID.
     */
    private static void addSelectColumns(SelectQuery query)
    {
        query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes", "OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes", "NAME"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes", "OBJECT_CLASS"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes", "DOMAIN_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathNodes","OU_NAME"));

        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PATH_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","OBJECT_ID","PATH_OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","PARENT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAccessPathDetails","TARGET_ID"));

        query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "UVH_ID"));
        query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "OBJECT_NAME"));
    }

    /**
     * Permissions mapped to a relation id, or a new empty array when the id has no entry.
     */
    public static String[] getPermissionFromRelId(Integer relationId) {
        return PrivilegedAssuranceConstants.RELATION_PERMISSION_MAP.getOrDefault(relationId, new String[]{});
    }
}
