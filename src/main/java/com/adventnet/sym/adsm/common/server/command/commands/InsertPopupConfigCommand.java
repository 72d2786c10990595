/*
 * Runs the console command add_csvtab_to_report. execute parses the popup id and checks that the
 * popup exists and has no CSVImport row. It then takes the next free data model id and writes one
 * popup row and three menu mapping rows in a single update. doAudit later audits the arguments
 * saved by the last execute.
 */
package com.adventnet.sym.adsm.common.server.command.commands;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.command.Command;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * add_csvtab_to_report popupId: adds a CSV import tab to a report's input popup, a data model
 * of module CSVImport (several rows at a time, with search, page navigation and refresh) in the
 * popup's configuration (ADSMObjectPopup, ADSMPopupMenuMapping). A popup that has the tab keeps
 * it as it is.
 */
public class InsertPopupConfigCommand extends Command {

    private static final Logger LOGGER = Logger.getLogger("Troubleshooting");
    private static final String CSV_MODULE = "CSVImport";
    /**
     * Stored in IS_SINGLE_OR_MULTIPLE of the new popup row.
     */
    private static final Integer MULTIPLE = 2;

    /**
     * Set by execute and read by doAudit, so the audit shows the arguments of the latest run.
     */
    private String lastArguments = "";

    public String getCommandName() {
        return "add_csvtab_to_report";
    }

    public void execute(String[] args) {
        lastArguments = String.join(" ", args);
        Long popupId;
        try {
            // Any argument count other than one parses "" and fails like a non-numeric id such as
            // "abc", so both print the usage.
            popupId = Long.valueOf(args.length == 1 ? args[0] : "");
        } catch (NumberFormatException e) {
            println("Usage: add_csvtab_to_report <popup id>");
            return;
        }
        try {
            String popupTable = PopupSelectionConstants.ADSMOBJECT_POPUP;
            // A popup can have several rows, one for each data model or tab, all sharing the popup
            // id.
            DataObject popupDO = DataAccess.get(popupTable, new Criteria(Column.getColumn(popupTable, PopupSelectionConstants.POPUP_ID), popupId, 0));
            if (popupDO.isEmpty()) {
                println("No popup " + popupId);
                return;
            }
            // Any existing row with the CSVImport module ends the command before anything is
            // written, so running it twice adds the tab only once.
            Iterator<Row> it = popupDO.getRows(popupTable);
            while (it.hasNext()) {
                if (CSV_MODULE.equals(it.next().get("MODULE_NAME"))) {
                    println("Popup " + popupId + " has the CSV tab already");
                    return;
                }
            }
            // Taken before any row is written, so the popup row and its menu rows share this id.
            Long dataModelId = getNextDataModelId();
            DataObject dataObject = DataAccess.constructDataObject();
            Row popupRow = new Row(popupTable);
            popupRow.set(PopupSelectionConstants.POPUP_ID, popupId);
            popupRow.set(PopupSelectionConstants.POPUP_DATA_MODEL_ID, dataModelId);
            popupRow.set("MODULE_NAME", CSV_MODULE);
            popupRow.set(PopupSelectionConstants.IS_SINGLE_OR_MULTIPLE, MULTIPLE);
            dataObject.addRow(popupRow);
            // Menus get priorities 1, 2 and 3 in the order search, navigate, refresh.
            Integer[] menus = {PopupSelectionConstants.SEARCH, PopupSelectionConstants.NAVIGATE, PopupSelectionConstants.REFRESH};
            for (int i = 0; i < menus.length; i++) {
                Row menuRow = new Row(PopupSelectionConstants.ADSMPOPUP_MENU_MAPPING);
                menuRow.set(PopupSelectionConstants.POPUP_DATA_MODEL_ID, dataModelId);
                menuRow.set(PopupSelectionConstants.POPUP_MENU_ID, menus[i]);
                menuRow.set(PopupSelectionConstants.PRIORITY, i + 1);
                dataObject.addRow(menuRow);
            }
            // The popup row and the three menu rows are written together in this one update.
            DataAccess.update(dataObject);
            println("Added the CSV tab (data model " + dataModelId + ") to popup " + popupId + "; it shows after a restart.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "add_csvtab_to_report failed", e);
            println("add_csvtab_to_report failed: " + e.getMessage());
        }
    }

    private static Long getNextDataModelId() throws Exception {
        long max = 0;
        // Reads every popup row and returns the largest data model id plus one; for example, a
        // largest id of 41 gives 42, and an empty table gives 1.
        Iterator<Row> it = DataAccess.get(PopupSelectionConstants.ADSMOBJECT_POPUP, (Criteria) null).getRows(PopupSelectionConstants.ADSMOBJECT_POPUP);
        while (it.hasNext()) {
            max = Math.max(max, ((Number) it.next().get(PopupSelectionConstants.POPUP_DATA_MODEL_ID)).longValue());
        }
        return max + 1;
    }

    public void doAudit(final String userName, final long userID) {
        // Recorded as a creation, with the command name and its trimmed arguments as the audit
        // text.
        AdminAuditUtil.saveAuditDetails(userName, AdminAuditConstants.COMMAND_UTIL_CATEGORY, (getCommandName() + " " + lastArguments).trim(), AdminAuditConstants.ACTION_CREATED, userID, null, null);
    }
}
