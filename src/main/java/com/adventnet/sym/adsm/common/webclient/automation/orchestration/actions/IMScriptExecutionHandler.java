/*
 * Runs a local script or executable as an orchestration block and records its output in the audit.
 * execute reads the action properties, resolves macros in the arguments and prefixes relative
 * script paths with the server's Scripts folder. It then validates the path, checks that the file
 * exists and hands off to executeScriptLocally. That method builds the command line and starts the
 * process in Scripts/WorkingDirectory. Merged output is collected on a CommandOutputListener
 * thread, and an InterruptCommand timer interrupts the waiting thread after the timeout. execute
 * is synchronized, so one instance runs one script at a time.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IMScriptExecutionHandler extends ADMPIMBlockAction {

	public synchronized void execute(HashMap input, Properties status) {

		try {

			init(input, status, this.getClass().getName());

			String arguments = (String) actionProps.get("arguments");
			String workingDir = (String) actionProps.get("workingDir");
			String scriptType = (String) actionProps.get("scriptType");
			String timeOutString = (String) actionProps.get("timeOut");
			// timeOut is in seconds. A missing or non-numeric value throws NumberFormatException,
			// which is reported through the generic catch.
			Integer timeOut = Integer.parseInt(timeOutString);			

			// Object type 2 is audited under the group script report id, and anything else under
			// the plain one.
			if (objectType == 2) {
				reportID = ReportsUtil.CUSTOM_SCRIPT_GROUP;
			} else {
				reportID = ReportsUtil.CUSTOM_SCRIPT;
			}
			
			macroParser.setSourceAndModule((String) input.get("orchestrationTemplateName"), "admp.common.text.orchestration", input);

			arguments = parseMacro(arguments, true, true);
			// Secured macro values are masked only in the audit copy; the unmasked arguments go to
			// the process.
			String auditArguments = macroParser.maskSecuredMacro(arguments);	

			String scriptPath = (String) actionProps.get("script");
			String customSafeFolderPath = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
			String safeScriptsFolderPath = System.getProperty("server.dir") + File.separator + "Scripts";

			if(customSafeFolderPath != null && !customSafeFolderPath.equals("")) {
			}

			// Relative script paths must be taken inside safe folder "Scripts"
			if (!scriptPath.startsWith(safeScriptsFolderPath)) {
				// A path not starting with <server.dir>/Scripts is placed under it, e.g. "a.ps1"
				// becomes <server.dir>/Scripts/a.ps1.
				scriptPath = safeScriptsFolderPath + File.separator + scriptPath;
			}

			// Added to the audit
			blockAuditProps.put("ads.incident_workflow.script", scriptPath);
			blockAuditProps.put("ads.incident_workflow.arguments", auditArguments);
			blockAuditProps.put("ads.incident_workflow.timeout", timeOutString);
			
			// Script path validation
			String message = OrchestrationUtil.validateScriptPath(scriptPath, rb);

			// If the script path validation failed
			if (!message.equalsIgnoreCase("success")) {

				// Audit
				status.put("status", "false");
				// Validation returns "success" or a bundle key. On failure the block sets status
				// false, adds an execution audit of type 3 and returns early, before the
				// delegation audit props and windUp.
				blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString(message));

				// addExecutionAudit
				this.addExecutionAudit(3, rb.getString(message), blockAuditProps);
				sIMFLogger.info("Script path validation failed: " + scriptPath + " : " + message);
				return;
			}

			File srcScriptFile = new File(scriptPath);
			String scriptFileName = srcScriptFile.getName();

			if (!srcScriptFile.exists()) {

				// Audit
				status.put("status", "false");
				// A missing file ends the block the same way, also before windUp.
				blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString("ads.incident_workflow.file_not_found"));

				// addExecutionAudit
				this.addExecutionAudit(3, rb.getString("ads.incident_workflow.file_not_found"), blockAuditProps);
				sIMFLogger.info("File Not Found: " + scriptFileName);
				return;
			}

			// All the execution code are inside a method

			executeScriptLocally(scriptType, srcScriptFile, scriptFileName, arguments, workingDir, timeOut, status, blockAuditProps);
			
			// executionStatus is 2 only when executeScriptLocally finished without a timeout. The
			// success message embeds the captured script output.
			if(executionStatus == 2) {
				message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script_result"), blockAuditProps.get("admp.deleg.hdt_deleg.script_execution_result_message"));
			} else {
				message = rb.getString("ads.incident_workflow.exec_status.completed_errors_occured");
			}

			executionStatusMsg = rb.getString(message);
			
		} catch (LocalizedException ex) {

			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();

		} catch (Exception ex) {
			
			ex.printStackTrace();
			status.put("status", "false");
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			String message = ex.getMessage();
			// An exception without a message falls back to its toString text.
			message = (message == null) ? ex.toString() : message;
			blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString(message));
			executionStatusMsg = rb.getString(message);
		}
		
		setDelegationAuditPropsFromBlockAuditProps();
		windUp(status);
	}
	
	/**
	 * Builds and runs the command, waits up to timeOut seconds, and writes the result message, the
	 * output and the end time into blockAuditProps. It sets executionStatus to 2 only when the
	 * wait was not interrupted. A timeout throws TimeoutException and a start failure throws
	 * LocalizedException.
	 */
	private void executeScriptLocally(String scriptType, File srcScriptFile, String scriptFileName, String arguments, String workingDir, int timeOut, Properties status, JSONObject blockAuditProps) throws Exception {

		boolean notInterrupted = true;

		ArrayList<String> command = new ArrayList<String>();
		String scriptPath = String.valueOf(srcScriptFile.toPath());

		// PowerShell gets -File and a quoted path; bat and exe run directly as the first element;
		// cmd is prefixed with cmd /c; vbs runs through cscript with a quoted path. Any other type
		// is used as the interpreter name.
		if ("powershell".equalsIgnoreCase(scriptType)) {

			command.add(scriptType);
			command.add("-File");
			command.add("\"" + scriptPath + "\""); // enclosed scriptPath in double-quotes

		} else {

			if (scriptType.equalsIgnoreCase("bat") || scriptType.equalsIgnoreCase("exe")) {
				// skip

			} else if (scriptType.equalsIgnoreCase("cmd")) {

				command.add(scriptType);
				command.add("/c");

			} else if (scriptType.equalsIgnoreCase("vbs")) {

				command.add("cscript");
				
				// enclose scriptPath in double-quotes
				scriptPath = "\"" + scriptPath + "\"";

			} else {

				command.add(scriptType);
			}

			command.add(scriptPath);
		}
		
		// split arguments with comma (,) which is not inside double quotes with regex
		if (arguments.length() > 0) {

			// The lookahead splits only on commas followed by an even number of quotes, i.e.
			// commas outside quoted text. For example, a,"b,c" gives a and "b,c". The limit of -1
			// keeps trailing empty fields.
			String[] argumentsArr = arguments.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
				
			// escape and enclose each argument with double-quotes
			String doubleQuotes = "\"";
			String escapedDoubleQuotes = "\"\"";
			
			// Each argument ends up wrapped exactly once. Unquoted ones are wrapped first, the
			// outer pair is stripped, inner quotes are doubled and the result is rewrapped. For
			// example, say "hi" becomes "say ""hi""" and "b,c" stays "b,c".
			for(int i=0; i<argumentsArr.length ; i++) {
				
				if(!argumentsArr[i].startsWith("\"")) {
					
					// enclose in double-quotes
					argumentsArr[i] = "\"" + argumentsArr[i] + "\"";
				}

				// remove the enclosing double-quotes
				argumentsArr[i] = argumentsArr[i].substring(1, argumentsArr[i].length() - 1);

				// escape double-quotes if any
				argumentsArr[i] = "\"" + argumentsArr[i].replaceAll(Pattern.quote(doubleQuotes), escapedDoubleQuotes) + "\"";
			}
			
			// add arguments
			command.addAll(Arrays.asList(argumentsArr));
		}

		// The working directory is always Scripts/WorkingDirectory
		File directory = null;
		// The workingDir parameter is overwritten here, so the action's workingDir property has no
		// effect on where the process runs.
		workingDir = System.getProperty("server.dir") + File.separator + "Scripts" + File.separator + "WorkingDirectory";
		directory = new File(workingDir);

		// if directory doesn't exist then create it
		if (!directory.exists()) {
			directory.mkdir();
		}

		// Start Process
		ProcessBuilder pb = new ProcessBuilder(command.toArray(new String[0]));
		// stderr is merged into stdout, so the single listener thread captures both.
		pb.redirectErrorStream(true);
		pb.directory(directory);

		Process p = null;

		try {
			p = pb.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A start failure, such as an interpreter name that cannot be run, is reported as a
			// wrong-command message.
			throw new LocalizedException(rb.getString("ads.incident_workflow.wrong.cmd"));
		}

		// With stdin closed, a script that reads input sees end of stream instead of waiting.
		p.getOutputStream().close();

		StringBuilder buffer = new StringBuilder();

		try {

			Timer timer = new Timer();
			// The timer interrupts this thread after timeOut seconds, which breaks out of
			// p.waitFor(); e.g. 30 schedules it at 30000 ms.
			timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf(timeOut * 1000));

			CommandOutputListener col = new CommandOutputListener(p, buffer);
			col.start();

			try {

				p.waitFor();

			} catch (InterruptedException ex) {

				// By default notInterrupted is true
				notInterrupted = false;
				ex.printStackTrace();
				// The interrupt flag is cleared so the pending interrupt does not disturb later
				// blocking calls on this thread.
				Thread.interrupted();
				throw new TimeoutException(rb.getString("ads.incident_workflow.script.timeout"));

			} finally {
				timer.cancel();
				// The flag is cleared again because the timer can fire between waitFor returning
				// and cancel.
				Thread.interrupted();
			}

			// Waits at most another timeOut seconds for the listener to drain the remaining
			// output.
			col.join(timeOut * 1000L);

		} finally {
			if (p != null) {
				// destroy runs on every path, including after a timeout, so the process is ended
				// if it is still running.
				p.destroy();
			}
		}

		// Audit
		blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rb.getString("admp.common.text.succesfully_executed"));
		blockAuditProps.put("admp.deleg.hdt_deleg.script_execution_result_message", buffer.toString());
		blockAuditProps.put("admp.orchestration.block.prop.end_time", DateTimeUtil.formatDate(System.currentTimeMillis(), loginId));
		
		if (notInterrupted) {
			
			// Completed successfully
			executionStatus = 2;
		}
	}

	/**
	 * Reads the process output as UTF-8, line by line, into the shared StringBuilder. Lines are
	 * joined with a newline, so the text has no trailing newline.
	 */
	private class CommandOutputListener extends Thread {
		Process p;
		StringBuilder sb;

		public CommandOutputListener(Process p, StringBuilder sb) {
			this.p = p;
			this.sb = sb;
		}

		@Override
		public void run() {

			Scanner s = null;

			try {

				s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));

				if (s.hasNextLine()) {
					sb.append(s.nextLine());
				}

				while (s.hasNextLine()) {
					sb.append("\n").append(s.nextLine());
				}

			} catch (Exception ex) {

				ex.printStackTrace();
				sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());

			} finally {
				
				try {
					if(s != null) {
						s.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * A TimerTask that interrupts the thread it was given, used to cut short the wait in
	 * executeScriptLocally.
	 */
	private class InterruptCommand extends TimerTask {

		Thread target = null;

		public InterruptCommand(Thread target) {
			this.target = target;
		}

		@Override
		public void run() {
			target.interrupt();
		}
	}
}
