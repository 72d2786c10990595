package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs one script command (a script's path and its arguments) on this machine, as custom actions
 * and script variables do, and waits for it at most timeout seconds. A PowerShell command runs
 * through the PowerShell executable (system property powershell.path, default "powershell") with
 * the command after -Command, or, for a script given with a list of arguments, the script after
 * -File and each argument as it is; any other command runs through the system's shell. Every run
 * is audited in ADSMCustomScriptExecutionAudit with the source, the module, the audit properties
 * given and the outcome.
 */
public class CustomScript {

	private static Logger logger = Logger.getLogger(CustomScript.class.getName());

	public static final String STATUS_TIMED_OUT = "admp.admin.custom_script.statmsg.timed_out";
	public static final String STATUS_FAILED = "admp.admin.env_variable.script_execution_failed";

	private final long timeout;
	private final String command;
	private List<String> arguments = null;
	private final boolean isPowerShell;
	private final String source;
	private final String module;
	private final JSONObject auditProps;
	private String scriptExecutionStatus = null;

	public CustomScript(AdventNetResourceBundle rb, Long timeout, String command, Boolean isPowerShell, String source, String module, JSONObject auditProps) {
		this.timeout = timeout == null || timeout.longValue() <= 0 ? 60L : timeout.longValue();
		this.command = command;
		this.isPowerShell = isPowerShell != null && isPowerShell.booleanValue();
		this.source = source;
		this.module = module;
		this.auditProps = auditProps == null ? new JSONObject() : auditProps;
	}

	/** A PowerShell script and its arguments, each handed to the script as it is. */
	public CustomScript(AdventNetResourceBundle rb, Long timeout, String scriptPath, List<String> arguments, String source, String module, JSONObject auditProps) {
		this(rb, timeout, scriptPath, Boolean.TRUE, source, module, auditProps);
		this.arguments = arguments;
	}

	/**
	 * Runs the command and answers what it wrote (output and errors); getScriptExecutionStatus then
	 * tells why it failed (the resource key), or null when it ran to a zero exit.
	 */
	public String runThread() {
		long startTime = System.currentTimeMillis();
		String output = "";
		List<String> line = new ArrayList<String>();
		if (isPowerShell) {
			line.add(System.getProperty("powershell.path", "powershell"));
			line.add("-NoProfile");
			line.add("-ExecutionPolicy");
			line.add("Bypass");
			if (arguments != null) {
				line.add("-File");
				line.add(command);
				line.addAll(arguments);
			} else {
				line.add("-Command");
				line.add("& " + command);
			}
		} else if (File.separatorChar == '\\') {
			line.add("cmd");
			line.add("/c");
			line.add(command);
		} else {
			line.add("sh");
			line.add("-c");
			line.add(command);
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(line);
			builder.redirectErrorStream(true);
			final Process process = builder.start();
			process.getOutputStream().close();
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try (InputStream in = process.getInputStream()) {
						byte[] bytes = new byte[4096];
						int read;
						while ((read = in.read(bytes)) > 0) {
							synchronized (buffer) {
								buffer.write(bytes, 0, read);
							}
						}
					} catch (Exception e) {
						logger.log(Level.FINE, "Script output ended", e);
					}
				}
			}, "CustomScriptOutput");
			reader.start();
			if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				scriptExecutionStatus = STATUS_TIMED_OUT;
			} else if (process.exitValue() != 0) {
				scriptExecutionStatus = STATUS_FAILED;
			}
			reader.join(1000);
			synchronized (buffer) {
				output = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot run the script " + command, e);
			scriptExecutionStatus = STATUS_FAILED;
			output = String.valueOf(e.getMessage());
		}
		audit(startTime, output);
		return output;
	}

	public String getScriptExecutionStatus() {
		return scriptExecutionStatus;
	}

	private void audit(long startTime, String output) {
		try {
			Row row = new Row("ADSMCustomScriptExecutionAudit");
			row.set("SOURCE", source);
			row.set("MODULE", module);
			row.set("COMMAND", arguments == null ? command : command + " " + String.join(" ", arguments));
			row.set("OBJECT_NAME", auditProps.optString("OBJECT_NAME", null));
			row.set("AUDIT_PROPS", auditProps.toString());
			row.set("EXECUTION_START_TIME", startTime);
			row.set("EXECUTION_END_TIME", System.currentTimeMillis());
			row.set("STATUS", scriptExecutionStatus == null ? "success" : scriptExecutionStatus);
			row.set("OUTPUT", output);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit the script " + command, e);
		}
	}
}
