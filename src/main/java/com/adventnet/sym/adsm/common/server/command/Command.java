/*
 * Base for console commands: gives subclasses the process console and a println that writes
 * through ConsoleOut.
 */
package com.adventnet.sym.adsm.common.server.command;

import com.adventnet.mfw.ConsoleOut;

import java.io.Console;

public abstract class Command implements ICommand {

    protected final Console console = System.console();

    protected final void println(final String s) {
        ConsoleOut.println(s);
    }
}
