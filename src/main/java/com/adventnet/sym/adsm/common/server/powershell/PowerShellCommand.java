/*
 * One PowerShell cmdlet with its identity and parameters, built by the management code and run
 * on an Exchange server; toString gives the command line.
 */
package com.adventnet.sym.adsm.common.server.powershell;

import java.util.ArrayList;

public class PowerShellCommand {

    private String cmdlet;
    private String identity = null;
    private ArrayList<String[]> parameters = new ArrayList<String[]>();

    public PowerShellCommand(String cmdlet) {
        this.cmdlet = cmdlet;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * A named parameter with its value.
     */
    public void addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
    }

    /**
     * A switch, or a parameter written with its value (such as Confirm:$False).
     */
    public void addParameter(String name) {
        parameters.add(new String[]{name, null});
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder command = new StringBuilder(cmdlet);
        if (identity != null) {
            command.append(" -Identity ").append(quote(identity));
        }
        for (String[] parameter : parameters) {
            command.append(" -").append(parameter[0]);
            if (parameter[1] != null) {
                command.append(" ").append(quote(parameter[1]));
            }
        }
        return command.toString();
    }
}
