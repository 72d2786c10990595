/*
 * Gathers the objects an automation or access certification campaign acts on, and imports the
 * CSV data of the automations that create or modify objects from a file. The objects come from
 * the synced details table of the object type: those of the domain under the selected containers
 * (less the excluded ones, and without child containers when those are excluded), or those named
 * in the first column of the automation's CSV file.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.csv.ImportCSV;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestExecutionFlow {

    private static Logger out = Logger.getLogger("WFLogger");

    private static final String[] DETAILS_TABLES = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails"};

    private static String getDetailsTable(Integer subCategory) {
        int type = subCategory == null ? 1 : subCategory % 10;
        return DETAILS_TABLES[type >= 1 && type <= 4 ? type - 1 : 0];
    }

    private static boolean isUnder(String dn, String containerDN, boolean excludeChild) {
        String lowerDN = dn.toLowerCase();
        String lowerContainer = containerDN.toLowerCase();
        if (!lowerDN.endsWith("," + lowerContainer)) {
            return false;
        }
        return !excludeChild || lowerDN.indexOf(',') == lowerDN.length() - lowerContainer.length() - 1;
    }

    /**
     * GUIDs of the domain's objects under the containers (all of the domain without containers),
     * less those under the excluded containers.
     */
    private static ArrayList<String> getObjectsInContainers(String detailsTable, String domainName, List containers, List excludedContainers, Boolean excludeChild) {
        ArrayList<String> guids = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(detailsTable));
            query.addSelectColumn(Column.getColumn(detailsTable, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(detailsTable, "DISTINGUISHED_NAME"));
            if (domainName != null) {
                query.setCriteria(new Criteria(Column.getColumn(detailsTable, "DOMAIN_NAME"), domainName, 0, false));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows(detailsTable);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String dn = (String) row.get("DISTINGUISHED_NAME");
                if (dn == null) {
                    continue;
                }
                boolean included = containers == null || containers.isEmpty();
                for (int i = 0; !included && i < containers.size(); i++) {
                    included = isUnder(dn, (String) containers.get(i), Boolean.TRUE.equals(excludeChild));
                }
                for (int i = 0; included && excludedContainers != null && i < excludedContainers.size(); i++) {
                    included = !isUnder(dn, (String) excludedContainers.get(i), false);
                }
                if (included) {
                    guids.add((String) row.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the objects of " + detailsTable, e);
        }
        return guids;
    }

    /**
     * GUIDs of the domain's objects whose logon or plain name is in the first column of the CSV
     * file (its first line is the header).
     */
    private static ArrayList<String> getObjectsFromCSV(String csvLocation, String detailsTable, String domainName) {
        ArrayList<String> guids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        try (BufferedReader reader = Files.newBufferedReader(new File(csvLocation).toPath(), StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String name = line.split(",")[0].trim().replace("\"", "");
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return guids;
            }
            String nameColumn = detailsTable.equals("ADSMUserGeneralDetails") ? "SAM_ACCOUNT_NAME" : "NAME";
            Criteria criteria = new Criteria(Column.getColumn(detailsTable, nameColumn), names.toArray(), 8, false);
            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(detailsTable, "DOMAIN_NAME"), domainName, 0, false));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(detailsTable, criteria);
            Iterator it = dataObject.getRows(detailsTable);
            while (it.hasNext()) {
                guids.add((String) ((Row) it.next()).get("OBJECT_GUID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the objects of CSV " + csvLocation, e);
        }
        return guids;
    }

    /**
     * The automation's objects: those of its CSV file when it has one, otherwise those of its
     * domain under its containers.
     */
    public static ArrayList getGUIDListFromAllSource(ScheduledRequest robo, HashMap inputDetails) {
        String detailsTable = getDetailsTable(robo.getSubCategory());
        String csvLocation = robo.getCsvFileLocation();
        if (csvLocation != null && !csvLocation.isEmpty() && new File(csvLocation).isFile()) {
            return getObjectsFromCSV(csvLocation, detailsTable, robo.getDomainName());
        }
        return getObjectsInContainers(detailsTable, robo.getDomainName(), robo.getContainerList(), robo.getExcludedContainerList(), robo.getExcludeChildContainer());
    }

    /**
     * {"ObjectGuids": the automation's objects, "ObjectIds": the object ids it was given}.
     */
    public static HashMap getIDsMapFromAllSource(ScheduledRequest robo) {
        HashMap idsMap = new HashMap();
        idsMap.put("ObjectGuids", getGUIDListFromAllSource(robo, new HashMap()));
        if (robo.getObjectIdList() != null) {
            idsMap.put("ObjectIds", robo.getObjectIdList());
        }
        return idsMap;
    }

    /**
     * The campaign's objects: the selected ones for a custom selection, otherwise those of its
     * domain under its containers, as {"guidList": [...], "ObjectIds": [...]}.
     */
    public static Hashtable<String, ArrayList> getUniqueIdsFromObjectSelection(ACCObject accObject) {
        Hashtable<String, ArrayList> idsMap = new Hashtable<String, ArrayList>();
        ArrayList guids;
        if (ACCConstants.CUSTOM_SELECTION.equals(accObject.getObjectSelectionType()) && accObject.getSelectedGuids() != null) {
            guids = accObject.getSelectedGuids();
        } else {
            guids = getObjectsInContainers(getDetailsTable(accObject.getSubCategory()), accObject.getDomainName(), accObject.getContainerList(), accObject.getExcludedContainerList(), accObject.getExcludeChildContainer());
        }
        idsMap.put("guidList", guids);
        if (accObject.getSelectedObjectIdList() != null && !accObject.getSelectedObjectIdList().isEmpty()) {
            idsMap.put("ObjectIds", accObject.getSelectedObjectIdList());
        }
        return idsMap;
    }

    private static String getBaseTable(Long templateCategoryId) {
        int category = templateCategoryId == null ? 0 : templateCategoryId.intValue();
        switch ((category + 1) / 2) {
            case 1:
                return "ADSMContactGeneralDetails";
            case 2:
                return "ADSMComputerGeneralDetails";
            case 4:
                return "ADSMGroupGeneralDetails";
            default:
                return "ADSMUserGeneralDetails";
        }
    }

    /**
     * Imports the automation's CSV file as the objects its request creates (or modifies, for the
     * modification categories), and hands the import's creation id to the automation.
     */
    public static void importDataForCreateRequest(ScheduledRequest robo, HashMap inputDetails, Long templateCategoryId) {
        String csvLocation = robo.getCsvFileLocation();
        if (csvLocation == null || !new File(csvLocation).isFile()) {
            out.log(Level.INFO, "No CSV file to import for automation " + robo.getAutomationId());
            robo.setIsDataImported(Boolean.FALSE);
            return;
        }
        try (InputStream inputStream = new FileInputStream(csvLocation)) {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(getBaseTable(templateCategoryId));
            ArrayList<ObjectClass> objTypes = new ArrayList<ObjectClass>();
            objTypes.add(objectClass);
            ImportCSV importCSV = new ImportCSV(new CSVReader(inputStream, robo.getRb()), objTypes, robo.getRb());
            importCSV.setDomainName(robo.getDomainName());
            importCSV.doImport();
            robo.setIsDataImported(importCSV.isSuccess());
            if (importCSV.isSuccess()) {
                robo.setUserCreationId((long) importCSV.getUserCreationID());
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to import the CSV of automation " + robo.getAutomationId(), e);
            robo.setIsDataImported(Boolean.FALSE);
        }
    }

    /**
     * Imports the CSV file of a user modification and selects the users it names.
     */
    public static void importDataForModifyUserRequest(ScheduledRequest robo, HashMap inputDetails) {
        importDataForCreateRequest(robo, inputDetails, FcExecuteActionConstants.userModificationTemplateCategoryId);
        if (Boolean.TRUE.equals(robo.isDataImported())) {
            robo.setGUIDList(getObjectsFromCSV(robo.getCsvFileLocation(), "ADSMUserGeneralDetails", robo.getDomainName()));
        }
    }

    /**
     * Imports the CSV file of folder permission changes, one row per folder and account.
     */
    public static void importDataForModifyNTFSPermission(ScheduledRequest robo, HashMap inputDetails) {
        importDataForCreateRequest(robo, inputDetails, FcExecuteActionConstants.userModificationTemplateCategoryId);
    }

    /**
     * True when every time-based task set of the automation request has run, so the request can
     * be marked finished.
     */
    public static boolean isPendingExecutionTaskAvailable(Long autoRaisedId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "AutoRaisedToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"), autoRaisedId, 0)
                    .and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0)));
            return CommonUtil.getPersistence().get(query).isEmpty();
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the task sets of automation request " + autoRaisedId, e);
        }
        return false;
    }
}
