/*
 * Maps typed command names to shared command instances. The map is filled once when the class
 * loads, so every lookup for a name returns the same object.
 */
package com.adventnet.sym.adsm.common.server.command;

import com.adventnet.sym.adsm.common.server.command.commands.ClearSyncCommand;
import com.adventnet.sym.adsm.common.server.command.commands.InsertPopupConfigCommand;

import java.util.HashMap;

public class CommandRegistry {

    private static final HashMap<String, Command> COMMAND_MAP = new HashMap<>();
    static {
        COMMAND_MAP.put("clear_sync", new ClearSyncCommand());
        COMMAND_MAP.put("add_csvtab_to_report", new InsertPopupConfigCommand());
        
    }

    /**
     * Lookup is case-sensitive. An unknown name gives null, which the caller reports as an invalid
     * command.
     */
    public static Command getCommand(final String key) {
        return COMMAND_MAP.get(key);
    }
}
