package com.adventnet.sym.adsm.common.server.command;

/**
 * Contract for console commands: a name, execution with arguments, and an audit step that receives
 * the acting user.
 */
public interface ICommand {

    String getCommandName();

    void execute(String[] args);
    
    void doAudit(final String userName, final long userID);

}
