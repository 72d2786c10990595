/*
 * Fills the Microsoft 365 macros of an auto-reply message with the values of the mailbox user:
 * %displayName%, %userPrincipalName% and %manager% (the display name of the user's manager),
 * read from the synced O365Users rows; letter case of the macro names is ignored.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class O365AutoReplyMacro {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Returns the first matching O365Users row, or null if none matches.
     */
    private static Row getUser(Criteria criteria) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("O365Users", criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("O365Users");
    }

    public static String parseMacro(String message, AdventNetResourceBundle rb, Hashtable result, String tenantId) {
        // Without any '%' no macro can occur, so the lookup is skipped; a null message is returned
        // as is.
        if (message == null || message.indexOf('%') < 0) {
            return message;
        }
        try {
            // The mailbox user is matched on OBJECT_ID against the result's OBJECT_GUID. If no
            // user is found, the message is returned with its macros unreplaced.
            Row user = getUser(new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), result.get("OBJECT_GUID"), 0));
            if (user == null) {
                return message;
            }
            String manager = "";
            if (user.get("MANAGER") != null) {
                // MANAGER may hold either the manager's object id or their user principal name, so
                // both columns are tried.
                Row managerRow = getUser(new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), user.get("MANAGER"), 0)
                        .or(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), user.get("MANAGER"), 0, false)));
                // If the manager is not found or has no display name, %manager% becomes empty.
                manager = managerRow == null || managerRow.get("DISPLAY_NAME") == null ? "" : (String) managerRow.get("DISPLAY_NAME");
            }
            // quoteReplacement keeps a '$' or '\' in a value literal; otherwise "A$1" would be
            // read as a group reference.
            message = message.replaceAll("(?i)%displayName%", Matcher.quoteReplacement(user.get("DISPLAY_NAME") == null ? "" : (String) user.get("DISPLAY_NAME")));
            message = message.replaceAll("(?i)%userPrincipalName%", Matcher.quoteReplacement(user.get("USER_PRINCIPAL_NAME") == null ? "" : (String) user.get("USER_PRINCIPAL_NAME")));
            message = message.replaceAll("(?i)%manager%", Matcher.quoteReplacement(manager));
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to fill the auto-reply macros", e);
        }
        return message;
    }
}
