/*
 * Runs the console command clear_sync, deleting the ADSADSynchronization rows of one domain or of
 * all domains. execute stores its arguments in lastArguments, and doAudit reads them afterwards to
 * write the admin audit entry. As a result, the audit reflects the most recent execute call.
 */
package com.adventnet.sym.adsm.common.server.command.commands;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.command.Command;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * clear_sync [domain]: forgets what the directory syncs of the domain (of every domain when none
 * is given) have read so far, the rows of ADSADSynchronization, so that the next sync of each
 * object reads the whole directory again.
 */
public class ClearSyncCommand extends Command {

    private static final Logger LOGGER = Logger.getLogger("Troubleshooting");
    private static final String SYNC_TABLE = "ADSADSynchronization";

    /**
     * Set by execute and read by doAudit; it is empty until execute runs.
     */
    private String lastArguments = "";

    public String getCommandName() {
        return "clear_sync";
    }

    public void execute(String[] args) {
        lastArguments = String.join(" ", args);
        // Two or more arguments only print the usage; zero or one argument go on to the delete.
        if (args.length > 1) {
            println("Usage: clear_sync [domain name]");
            return;
        }
        try {
            DeleteQuery query = new DeleteQueryImpl(SYNC_TABLE);
            if (args.length == 1) {
                // With one argument, the delete is limited to rows whose DOMAIN_NAME matches it.
                query.setCriteria(new Criteria(Column.getColumn(SYNC_TABLE, "DOMAIN_NAME"), args[0], 0, false));
            }
            // The count is the number of deleted rows. An unknown domain still reports "Cleared 0
            // sync entries".
            int count = DataAccess.delete(query);
            println("Cleared " + count + " sync entries" + (args.length == 1 ? " of " + args[0] : "") + "; the next sync reads the whole directory.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "clear_sync failed", e);
            println("clear_sync failed: " + e.getMessage());
        }
    }

    public void doAudit(final String userName, final long userID) {
        // The audit text is the command with its arguments, trimmed: "clear_sync" alone, or
        // "clear_sync corp.example" for one domain. It is recorded as a deletion.
        AdminAuditUtil.saveAuditDetails(userName, AdminAuditConstants.COMMAND_UTIL_CATEGORY, (getCommandName() + " " + lastArguments).trim(), AdminAuditConstants.ACTION_DELETED, userID, null, null);
    }
}
