/*
 * Runs an interactive troubleshooting shell on the process console once persistence has been
 * populated. postPopulation sets up logging, prints a banner, repeats authenticate until a login
 * succeeds, and then hands control to listenConsole. authenticate reads a username and password,
 * loads the account data, checks the account state through isValidAccount, and compares the stored
 * hash with one computed from the typed password. listenConsole splits each input line into a
 * command name and arguments, looks the name up in CommandRegistry, runs the command, and audits
 * it with the login id and display name recorded during authentication.
 */
package com.adventnet.sym.adsm.common.server.command;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.io.Console;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public class CommandUtil extends StandAlonePersistence {

    private final Console console = System.console();
    private final Logger LOGGER = Logger.getLogger("Troubleshooting");

    private String shellPrompt = "admp=>";
    private String loginName = null;
    /**
     * loginId and loginDisplayName are filled by authenticate and later passed to each command's
     * doAudit.
     */
    private long loginId;
    private String loginDisplayName;
    private final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    public CommandUtil() {
        LOGGER.info("CommandUtil Starting");
    }

    public void postPopulation() {

        try {
            final String logFileName = "Troubleshooting";
            LoggerUtil.initLog(logFileName, true);
            LOGGER.info("init log");
        } 
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        printBanner();
        // The loop has no attempt limit. It keeps prompting until a username and password pair is
        // accepted.
        while (!authenticate()) {
            LOGGER.info("Authentication failed! Retry");
            ConsoleOut.println("Authentication failed! Retry");
        }
        listenConsole();
    }

    public boolean authenticate() {
        boolean status = false;
        loginName = console.readLine("Username : ");
        String password = new String(console.readPassword("Password : "));
        loginName = loginName.toLowerCase();
        final String domainName = "ADManager Plus Authentication";
        final String serviceName = "System";
        try {
			final DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			// Any LoginException or PAMException thrown for a bad account state lands in the catch
			// below, so status stays false and the user is prompted again.
			isValidAccount(accountDO);
			Row pwdRow = accountDO.getFirstRow("AaaPassword");
			final String pwdFrmDB = (String) pwdRow.get("PASSWORD");
			final String salt = (String) pwdRow.get("SALT");
			final String algorithm = (String) pwdRow.get("ALGORITHM");
			// The typed password is hashed with the stored salt and algorithm. Only an exact
			// string match with the stored hash sets status to true.
			final String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
			status = pwdFrmDB.equals(encPwd);

			// The login id and display name are read even when the password did not match. A later
			// successful attempt overwrites them.
			Row loginRow = accountDO.getFirstRow("AaaLogin");
			loginId = loginRow.getLong("LOGIN_ID");

			Row userRow = accountDO.getFirstRow("AaaUser");
			loginDisplayName = userRow.getString("FULL_NAME");

			if (status) {
				handleSuccessfulLogin();
			} else {
				ConsoleOut.println(rb.getString("ads.login.common.error.invalid_login"));
			}
			
		} catch (Exception ex) {
			ConsoleOut.println(
					rb.getString("Exception : " + ex.getMessage()));
		}
        return status;
    }

    /**
     * Checks run in this order: the data object is present, the account, user-status and
     * account-status tables are present, a password is configured, the user is not disabled, the
     * account is neither deactivated nor locked, and the algorithm is bcrypt, MD5 or SHA-256. A
     * DataAccessException is only printed, so the method then returns normally.
     */
    public void isValidAccount(final DataObject accountDO) throws LoginException {
        try {

            if (accountDO == null) {
                throw new PAMException("admp.login.common.error.dataobject_null");
            }

            if (!accountDO.containsTable("AaaAccount") || !accountDO.containsTable("AaaUserStatus") || !accountDO.containsTable("AaaAccountStatus")) {
                throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
            }
            if (!accountDO.containsTable("AaaPassword")) {
                throw new LoginException("admp.login.common.error.no_password_configured");
            }

            final Row userStatusRow = accountDO.getRow("AaaUserStatus");
            final String userStatus = (String) userStatusRow.get("STATUS");
            // The user status is compared ignoring case, while the account status checks below are
            // case-sensitive.
            if ("DISABLED".equalsIgnoreCase(userStatus)) {

                throw new LoginException("admp.login.statmsg_user_disabled_in_admp");

            }
            final Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            final String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("00001128");
            } 
            else if ("LOCKED".equals(accountStatus)) {
                throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
            } 

            final Row passwordRow = accountDO.getFirstRow("AaaPassword");
            final String algorithm = (String) passwordRow.get("ALGORITHM");
            
            if (algorithm == null || !(algorithm.equals("bcrypt") || algorithm.equals("MD5") || algorithm.equals("SHA-256")) ) {
                throw new PAMException("admp.login.statmsg_unknown_algthm_only_brcypt_supported");
            }
        } 
        catch (DataAccessException dae) {
            dae.printStackTrace();
        }

    }

    public void handleSuccessfulLogin() {
        LOGGER.info("Authentication Successful for : " + loginName);
        ConsoleOut.println("Welcome " + loginName +"!\n");
        // After login the prompt gains the user's name, for example "admin@admp=>".
        shellPrompt = loginName +"@"+ shellPrompt;   
    }

    public void listenConsole() {
        while (true) {
            String inputCmd = console.readLine(shellPrompt);
            // A null line at end of input or "exit" in any case ends the loop. The check runs
            // before trimming, so " exit " is trimmed to "exit" and then reported as an invalid
            // command.
            if (inputCmd == null || inputCmd.equalsIgnoreCase("exit")) {
                break;
            }
            
            inputCmd = inputCmd.trim();
            if (inputCmd.isEmpty()) {
                continue;
            }
           
            // For "clear_sync  a b" the parts are ["clear_sync","a","b"], so commandName is
            // "clear_sync" and arguments is ["a","b"]. A bare name gives an empty argument array.
            String[] parts = inputCmd.split("\\s+"); // Split on whitespace
            String commandName = parts[0];
            String[] arguments = (parts.length > 1) ? new String[parts.length - 1] : new String[0];
            
            if ( parts.length > 1) {
                System.arraycopy(parts, 1, arguments, 0, parts.length - 1); // Copying arguments only
            }
            
            Command command = CommandRegistry.getCommand(commandName);
            if (command != null) {
                LOGGER.info("Processing command '" + inputCmd + "'");
                command.execute(arguments);
                // The audit is recorded only after execute returns normally.
                command.doAudit(loginDisplayName, loginId);
                LOGGER.info("Finished processing command '" + inputCmd + "'");
            } 
            else {
                ConsoleOut.println("Invalid command");
            }
        }
        ConsoleOut.println("See you,"+ loginName);
    }
    
    public void printBanner() {
        ConsoleOut.println("    ___    ____  __  ___                                     ____  __          ");
        ConsoleOut.println("   /   |  / __ \\/  |/  /___ _____  ____ _____ ____  _____   / __ \\/ /_  _______");
        ConsoleOut.println("  / /| | / / / / /|_/ / __ `/ __ \\/ __ `/ __ `/ _ \\/ ___/  / /_/ / / / / / ___/");
        ConsoleOut.println(" / ___ |/ /_/ / /  / / /_/ / / / / /_/ / /_/ /  __/ /     / ____/ / /_/ (__  ) ");
        ConsoleOut.println("/_/  |_/_____/_/  /_/\\__,_/_/ /_/\\__,_/\\__, /\\___/_/     /_/   /_/\\__,_/____/  ");
        ConsoleOut.println("                                      /____/                                   ");
    }
}
