/*
 * Builds and sends a health and security summary email to the configured administrator addresses,
 * with the health check report attached. executeTaskSystemInsightsMailTriggerTask checks a stored
 * parameter, gathers metrics through getSystemInsightsData, turns them into an HTML body with
 * getSystemInsightsMailContent, and sends it either over SMTP through SendMailAPI or through
 * MailAction. getSystemInsightsData returns a map keyed by category name, where each value is a
 * map of counts, license labels and recommendation text chosen by thresholds. The mail builder
 * reads those same keys back, so both methods must agree on every key name. Whatever happens, the
 * task ends by deleting the schedule row named systemInsightsSchedule.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.tools.prevalent.Validation;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;
import javax.mail.Transport;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state here beyond the database,
 * license and mail settings they read.
 */
public class SystemInsightsMailTriggerHandler {
	/**
	 * Entry point of the scheduled task. Failures inside the try are printed and swallowed. The
	 * declared DataAccessException can only come from the schedule delete in the finally block.
	 */
	public static void executeTaskSystemInsightsMailTriggerTask() throws DataAccessException {
	try {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Long.valueOf(1L));
		String upgradeNotif = ADSMPersUtil.getSyMParameter("UpgradeNotification");
		// Boolean.valueOf yields true only for the text true, in any case. A missing parameter or
		// any other value skips the mail entirely, yet the finally block still removes the
		// schedule.
		if(Boolean.valueOf(upgradeNotif)) {
			// Data is collected before the mail settings are read. If collection fails part-way,
			// the map holds only the categories added before the failure, and the mail body is
			// built from that.
			HashMap sysInsData = getSystemInsightsData(); 
			JSONObject JServerProps = MailHandler.getMailSettings();
			Session sesssion = NotificationTrigger.getMailSession(JServerProps);
			// The health check report is produced before the mail is assembled, because both
			// delivery branches below attach healthCheck.html from the html directory under the
			// server home.
			SupportHandler.generateHeathCheckReport();
			String serverHome = (new File(System.getProperty("server.home"))).getCanonicalPath();
			// Backslashes become forward slashes so the path joins cleanly with the
			// /webapps/adsm/html/ suffix. For example, a Windows home of C:\srv ends up as
			// C:/srv/webapps/adsm/html/.
			serverHome = serverHome.replace("\\", "/");
			Transport transport = null;			
			// getString throws when MAIL_SETTING_TYPE is absent, and the outer catch then logs it
			// and sends nothing. Only the SMTP and API types are handled; any other type sends no
			// mail.
			if(JServerProps.getString("MAIL_SETTING_TYPE").equalsIgnoreCase("SMTP")){
				try {
					String mailUserName = JServerProps.optString("USER_NAME","");
					String mailPassword = JServerProps.optString("PASSWORD","");
					transport = sesssion.getTransport();
					// A failed connect is printed and leaves transport null. It does not stop the
					// send further down, which builds its own server properties.
					transport.connect(mailUserName, mailPassword);
				}catch(Exception e) {
					transport = null;
					e.printStackTrace();
				}
			}
			String mailId = JServerProps.getString("ADMIN_MAIL_ID");
			ArrayList<String> mailIdList = new ArrayList<String>();
			// Splits the admin address setting on commas. StringTokenizer drops empty pieces but
			// keeps any surrounding spaces, so a setting with two comma-separated entries yields a
			// two-item list.
			StringTokenizer token = new StringTokenizer(mailId, ",");
			String acKnowledge="";
			while(token.hasMoreElements()) { 
				String s = (String)token.nextElement();
				mailIdList.add(s);
			}
			String subject = "ADManager Plus | Health and security evaluation report";
    		// The body is built once from sysInsData and shared by both delivery branches. An
    		// empty string comes back if the summary data needed for the header is missing.
    		String mailContent = getSystemInsightsMailContent(sysInsData);
    		if(JServerProps.getString("MAIL_SETTING_TYPE").equalsIgnoreCase("SMTP")){
        		// Request map for SendMailAPI.sendMail. Recipients go as a String array, and the
        		// attachment is described by the file-name list EXPORT_REPORT_NAMES together with
        		// DIRECTORY_PATH and ATTACHMENT_TYPE FILE.
        		HashMap map = new HashMap();
        		map.put("MAIL_SUBJECT", subject);
        		map.put("MAIL_CONTENT", mailContent);
        		map.put("MAIL_IDS", mailIdList.toArray(new String[mailIdList.size()]));
        		map.put("ATTACHMENT_TYPE", "FILE");
        		map.put("DIRECTORY_PATH", serverHome + "/webapps/adsm/html/");
    			ArrayList fileList = new ArrayList();
    			fileList.add("healthCheck.html");
    			map.put("EXPORT_REPORT_NAMES", fileList);
                
                Properties mailServerProp = new Properties();
                // Server connection details are copied from the mail settings JSON, and each value
                // is cast to String. JSONObject.get throws when a key is missing, and that
                // exception reaches the outer handler, so no mail goes out.
                mailServerProp.put("MAIL_SERVER", (String)JServerProps.get("SERVER_NAME"));
                mailServerProp.put("SMTP_PORT", (String)JServerProps.get("PORT"));
                mailServerProp.put("MAIL_SERVER_USER", (String)JServerProps.get("USER_NAME"));
                mailServerProp.put("MAIL_SERVER_PWD", (String)JServerProps.get("PASSWORD"));
                mailServerProp.put("FROM_ADDRESS", (String)JServerProps.get("FROM_MAIL_ID"));
                mailServerProp.put("USE_SECURE_CONNECTION", (String)JServerProps.get("CONNECTION_SECURITY"));
                // HTML_FORMAT is set because the body built above is an HTML document.
                mailServerProp.put("HTML_FORMAT", "true");
                mailServerProp.put("IS_TEST_MAIL", "true");
				
				acKnowledge = SendMailAPI.sendMail(map, new Hashtable(), mailServerProp);
    		} else if (JServerProps.getString("MAIL_SETTING_TYPE").equalsIgnoreCase("API")){
    			// API sends have their own catch, so a failure here is printed without reaching
    			// the outer handler. The finally block still runs afterwards.
    			try{
            		JSONObject mailSettings = new JSONObject();
            		mailSettings.put("TO_ADDRESSES", JServerProps.optString("ADMIN_MAIL_ID",null));

            	    // IS_TEST_MAIL in the stored settings swaps both the subject and the message
            	    // for the resource-bundle test texts. When it is absent it defaults to false,
            	    // so the report subject and body are used.
            	    boolean isTestMail = JServerProps.has("IS_TEST_MAIL") ? JServerProps.getBoolean("IS_TEST_MAIL") : false;
                	mailSettings.put("SUBJECT", isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_subject") : subject );

            		// HTML formatting defaults to true when ENABLE_HTML_FORMAT is absent from the
            		// settings.
            		boolean enableHTMLFormat = JServerProps.has("ENABLE_HTML_FORMAT") ? JServerProps.getBoolean("ENABLE_HTML_FORMAT") : true ;
                	String msg = isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message.plain_text") : mailContent;
                    mailSettings.put("MESSAGE", msg);
                	mailSettings.put("ENABLE_HTML_FORMAT", enableHTMLFormat);

                    mailSettings.put("FILE_NAME", "healthCheck.html");
                    mailSettings.put("ATTACHMENT_TYPE", "FILE");
                    mailSettings.put("DIRECTORY_PATH", serverHome + "/webapps/adsm/html/");
                    mailSettings.put("ATTACHMENT_NAME", "healthCheck.html");
                    mailSettings.put("INLINE_DIRECTORY_PATH", serverHome + "/webapps/adsm/html/");
                    // This second TO_ADDRESSES put replaces the raw setting stored above with the
                    // tokenized list rejoined by commas, so only non-empty pieces remain.
                    mailSettings.put("TO_ADDRESSES", String.join(",", mailIdList));
            		MailAction.sendMail(mailSettings, JServerProps);
            		} catch(Exception e) {
            		e.printStackTrace();
            	}
    		}
		}
	}catch(Exception e) {
		e.printStackTrace();
	}finally
	{
		// Runs on every path, including when notifications are off or sending failed. This means
		// the schedule named systemInsightsSchedule is removed after a single run of this task.
		Criteria deleteScheduleCrit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), "systemInsightsSchedule", 0);
		DataAccess.delete(deleteScheduleCrit);
	}
	}
	
	/**
	 * Collects the insight categories into one map. Its top-level keys are technicianSummary,
	 * technicianInsightsData, directoryInsightsData, accInsightsData, autoInsightsData,
	 * backupInsightsData and extIntegInsightsData. technicianSummary itself holds the
	 * securityHardening, identityRisk and technicianSummary summaries. Any exception is printed,
	 * and the map is returned with only the categories added before it. The finally block closes
	 * whichever DataSet and Connection are still open.
	 */
	public static HashMap getSystemInsightsData() {
		HashMap sysInsMap = new HashMap();
		// Declared outside the try so the finally block can close them. They are reset to null
		// after the first raw query is closed explicitly, so that block only closes the second
		// query's resources.
		DataSet dataSet = null;
		Connection connection = null;
		try {
			HashMap summaryMap = new HashMap();
			HashMap summaryDetailsMap = new HashMap();
			String summaryrecommandationMsg = "";
			JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
			// optInt gives 0 when SECURE_PERCENTAGE is absent, which lands in the lowest band.
			int percentage = securitySettings.optInt("SECURE_PERCENTAGE");
			// Three bands: 80 and above, 40 to 79, and below 40. For example, 85 picks the first
			// text, 40 the second, and 39 the third.
			if(percentage >= 80) {
				 summaryrecommandationMsg = "Your current hardening score indicates that most recommended security settings are already enabled. Continuing to keep features such as HTTPS, TLS, MFA, and automatic hotfix installation active will help maintain this strong posture.";
				
			}else if(percentage < 80 && percentage >= 40) {
				summaryrecommandationMsg = "Several important hardening options are configured, and you're well on your way. Enabling a few remaining recommendations, such as MFA, TLS enforcement, login protection, or SSL connectivity, can help further strengthen your overall security readiness.";
			}else {
				summaryrecommandationMsg = "Many recommended hardening controls remain unconfigured. Turning on key options like HTTPS/TLS enforcement, multi-factor authentication, SSL connections, CAPTCHA, and automatic security updates will significantly improve your security foundation.";
			}
			summaryDetailsMap.put("securityHardPercent", percentage);
			summaryDetailsMap.put("summaryrecommandationMsg", summaryrecommandationMsg);
			summaryMap.put("securityHardening", summaryDetailsMap);
			// A fresh map is needed for each summary, because the previous one is still referenced
			// from summaryMap.
			summaryDetailsMap = new HashMap();
			summaryrecommandationMsg = "";
			boolean riskAndCompliance = LicenseMgr.getInstance().isModuleLicensed("AccessCertification");
			String defaultDomain = DomainUtil.getDefaultDomain();
			// Read for the default domain and reused later, both in the GRC texts and, through the
			// identityRisk summary, in the mail's summary list and GRC row.
			Integer riskScore = RiskReportUtil.getRiskScore(Long.valueOf(1L), defaultDomain, FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
			// The risk scheduler counts as enabled only when its status text equals this exact
			// key.
			boolean isRiskEnabled = SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled");
			if (riskAndCompliance) {
				if(isRiskEnabled) {
					// Scores above 30 read as elevated and 30 or below as low. For example, 31
					// gives the elevated text and 30 the low one.
					if(riskScore>30) {
					 summaryrecommandationMsg = "The assessment indicates elevated identity-risk levels. Reviewing flagged objects and addressing the highlighted risk factors can help strengthen your security readiness.";
					}
					else if(riskScore<=30) {
						 summaryrecommandationMsg = " Your environment shows a low identity-risk score. Continue running periodic assessments to maintain this healthy security posture.";
						}
				}else {
					summaryrecommandationMsg = "Risk assessment is not enabled. Turn it on to generate a complete identity-risk profile of your AD environment.";
				}
			}else {
				// When the module is unlicensed, this add-on text is chosen regardless of
				// scheduler state or score.
				summaryrecommandationMsg = "The risk assessment module is available through the GRC add-on in the Professional edition. Enabling it allows you to evaluate identity-risk indicators and gain deeper governance insights.";
			}
			// riskScore is stored even when the module is unlicensed, so the mail shows whatever
			// getRiskScore returned.
			summaryDetailsMap.put("riskScore", riskScore);
			summaryDetailsMap.put("summaryrecommandationMsg", summaryrecommandationMsg);
			summaryMap.put("identityRisk", summaryDetailsMap);
			String recommandationMsg = "";
			HashMap detailsMap = new HashMap();
			// License limits arrive as strings and are parsed with Integer.valueOf further down. A
			// non-numeric value throws there and ends collection early.
			String numberOfDomains =  LicenseMgr.getInstance().getLicenseProperty("Domains","NumberOfDomains");
			String numberOfTechnicians =  LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers","NumberOfUsers");
			Long roleId = AuthUtil.getRoleId("Administrator");
			Long defaultAdminAccId = HelpdeskUtil.getAccountId(CommonUtil.ADMIN_LOGIN_ID);
			// Selects accounts holding the Administrator role, joined to their account status
			// rows. A second criterion on the default admin account id is combined with the role
			// criterion by AND.
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
			query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
			query.addSelectColumn(Column.getColumn("AaaAccountStatus", "*"));
			Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0);
			Join join = new Join(Table.getTable("AaaAuthorizedRole"),Table.getTable("AaaAccountStatus"),new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},1);
			Criteria crit1 = new Criteria(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"), defaultAdminAccId, 1);
			query.addJoin(join);
			crit = crit.and(crit1);
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			int configuredHdts = 0;
			// configuredHdts is the number of matched role rows. usedHdt counts the joined status
			// rows whose STATUS is anything other than DEACTIVATED, compared ignoring case.
			configuredHdts = dataObject.size("AaaAuthorizedRole");
            int usedHdt = 0;
            Iterator itr = dataObject.getRows("AaaAccountStatus");
            while (itr.hasNext()) {
            	Row row = (Row) itr.next();
            	if (!(row.getString("STATUS").equalsIgnoreCase("DEACTIVATED"))) {
            		usedHdt++;
            	}
            }
            query = new SelectQueryImpl(Table.getTable("adsmdomainconfiguration"));
			query.addSelectColumn(Column.getColumn("adsmdomainconfiguration", "*"));
			dataObject = CommonUtil.getPersistence().get(query);
			int usedDomains = dataObject.size("adsmdomainconfiguration");
			// A size of -1 is treated as no configured domains, so the domain count in the
			// messages reads 0.
			if (usedDomains == -1) {	
					usedDomains = 0;
				}
            summaryDetailsMap = new HashMap();
            summaryrecommandationMsg = "";
            // Integer division of active technicians by configured ones. For example, 4 of 5 gives
            // 80 (nearing limit), 3 of 5 gives 60 (steady), and 1 of 5 gives 20 (ample). With zero
            // matched role rows the division throws ArithmeticException, and the method returns a
            // map that is still empty.
            int hdtPercent = (usedHdt*100)/configuredHdts;
            if(hdtPercent >= 80)
            {
            	summaryrecommandationMsg = "Technician capacity is nearing its limit. Consider adding more technician licenses to scale delegation smoothly and avoid operational bottlenecks.";
            	// The detailed message embeds the configured domain count, while the short summary
            	// above goes to the mail's bullet list.
            	recommandationMsg = "Technician assignments are nearing full utilization. You\u2019ve configured "+usedDomains+" domains. Consider expanding delegation by assigning additional technicians or refining role boundaries to maintain smooth operations and prevent bottlenecks.";
            }
            else if(hdtPercent < 40)
            {
            	summaryrecommandationMsg = "Your current technician pool provides ample flexibility. You have room to distribute tasks further or on-board additional technicians as your operations expand or responsibilities shift.";
            	recommandationMsg = "Your current technician pool provides ample flexibility, especially across the "+usedDomains+" domains you\u2019ve configured. You can onboard additional technicians or extend role-based delegation whenever needed to support future growth and smoother task distribution.";
            }
            else{
            	summaryrecommandationMsg = " Technician usage is steady, and there\u2019s room to distribute responsibilities more effectively. Assigning additional roles or gradually expanding delegation can help balance workload and maintain responsiveness as the environment grows.";
            	recommandationMsg = "Technician usage is steady, and your setup across "+usedDomains+" domains is well balanced. You have flexibility to assign additional technicians or extend delegation as your operational needs expand.";
            }
            summaryDetailsMap.put("summaryrecommandationMsg", summaryrecommandationMsg);
            summaryMap.put("technicianSummary", summaryDetailsMap);
            // totalNumberOfTech is the licensed technician count. remainingHDTSlots subtracts the
            // configured count from it; for example, 10 licensed and 4 configured leaves 6.
            detailsMap.put("totalNumberOfDomains", Integer.valueOf(numberOfDomains));
            detailsMap.put("totalNumberOfTech", Integer.valueOf(numberOfTechnicians));
            detailsMap.put("configuredHDTS", configuredHdts);
            detailsMap.put("usedDomains", usedDomains);
            detailsMap.put("remainingHDTSlots", Integer.valueOf(numberOfTechnicians)-configuredHdts);
            detailsMap.put("recommandationMsg", recommandationMsg);
            sysInsMap.put("technicianInsightsData", detailsMap);
            // The three summaries are stored under technicianSummary. The mail builder reads them
            // by this key, and its table loop skips this key because it matches no row.
            sysInsMap.put("technicianSummary", summaryMap);
            detailsMap = new HashMap();
            recommandationMsg = "Configure your cloud directories and Google Workspace in ADManager Plus to deliver seamless onboarding, offboarding, and governance across hybrid environments.";
            // Checks whether each of the two cloud apps is configured, looking it up by its app id
            // converted to Integer.
            Boolean isO365Configured = FcIamAppsConfiguration.getInstance().isConfiguredIamApps(Integer.valueOf(FcLayoutConstants.OFFICE_365_APPID.intValue()));
            Boolean isGappsConfigured = FcIamAppsConfiguration.getInstance().isConfiguredIamApps(Integer.valueOf(FcLayoutConstants.GOOGLE_APPS_APPID.intValue()));
            // The directory count and the Licensed label are fixed values and are not read from
            // any setting.
            int configuredDirectoryList = 3;
            detailsMap.put("isModuleLicensed", "Licensed");
            detailsMap.put("configuredDirectoryList", configuredDirectoryList);
            detailsMap.put("isO365Configured", isO365Configured);
            detailsMap.put("isGappsConfigured", isGappsConfigured);
            detailsMap.put("recommandationMsg", recommandationMsg);
            sysInsMap.put("directoryInsightsData", detailsMap);
            Validation validation = Validation.getInstance();
            // The user type string drives the edition-dependent texts below. Only the value R gets
            // the GRC sections and the licensed automation and integration texts.
            String licenseType = validation.getUserType();
            detailsMap = new HashMap();
            recommandationMsg = "";
            boolean isACCAddonLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.ACCESS_CERTIFICATION);
            boolean isACCComplimentary = RiskReportUtil.isRAComplimentary();
            // Lists access certification campaigns together with the admin status of their
            // scheduled task. Every row counts as a configured campaign, and rows whose
            // ADMIN_STATUS parses to 3 also count as in use.
            query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
    		query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "SCHEDULE_ID"));
    		query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
    		query.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
    		query.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
    		query.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
    		RelationalAPI relationalAPI = RelationalAPI.getInstance();
    		connection = relationalAPI.getConnection();
    		dataSet = relationalAPI.executeQuery(query, connection);
    		int configuredAcc = 0;
    		int accInUse = 0;
    		while(dataSet.next())
    		{
    			configuredAcc++;
    			Integer status = Integer.parseInt(dataSet.getAsString("ADMIN_STATUS"));
    			if(status == 3) {
					accInUse++;
    			}	
    		}
    		// Release this connection before the automation query opens another one
    		DBUtil.closeDataSetAndConnection(dataSet, connection);
    		dataSet = null;
    		connection = null;
    		// A last refresh time of 0 keeps the placeholder dash, which later selects the
    		// expansion suggestion. Any other value is formatted with the pattern from
    		// DateTimeUtil.getDateFormat.
    		Long lastRefreshedTime = PrivilegedAssuranceUtil.getLastRefreshedTime(defaultDomain);
			String lastRefreshedTimeStr = "-";
			if (!(lastRefreshedTime.equals(0L))) {
				lastRefreshedTimeStr = DateTimeUtil.getDateFormat(1L)
						.format(new Date(lastRefreshedTime));
			}
			String riskAssesMsg = "";
			String accMsg = "";
			String remMsg = "";
			// Three outcomes. Edition R with neither the add-on nor the complimentary grant gets
			// the add-on text. Edition R with either one gets three bold-headed sections. Any
			// other edition gets the upgrade text.
			if(licenseType.equals("R"))
			{
				if((!(isACCAddonLicensed)) && (!(isACCComplimentary)))
				{
					recommandationMsg = "GRC modules are designed to streamline access reviews, highlight risk indicators, and support audit preparedness across your environment. These tools are available via the GRC add-on if you decide to expand your governance coverage.";
					
				}else {
					riskAssesMsg = "<b>Risk assessment:</b><br><br>";
					if(isRiskEnabled) {
						if(riskScore>30) {
							riskAssesMsg = riskAssesMsg + "The risk assessment highlights areas of increased risk. Addressing the flagged identity-risk indicators will help improve your governance posture and keep compliance requirements on track.";
						}
						else if(riskScore<=30) {
							riskAssesMsg = riskAssesMsg + "Your risk assessment shows a strong security posture. Continuing regular assessments helps maintain compliance readiness and ensures identity risks remain low.";
						}
					}else {
						riskAssesMsg = riskAssesMsg + "Risk Assessment is currently disabled. Enable it to generate an identity-risk profile and access detailed insights that support governance and compliance efforts.";
					}
					// The campaign threshold is five per configured domain. For example, 2 domains
					// gives 10, so 11 campaigns count as effective while 10 do not.
					int accPerDomain = usedDomains * 5;
					accMsg = "<b>Access certification campaigns:</b><br><br>";
					if(configuredAcc>accPerDomain)
					{
						accMsg = accMsg + "Your access certification campaigns are running effectively. Increasing the review frequency or adding team-specific campaigns can further support least-privilege alignment and ongoing compliance readiness.";
					}else {
						accMsg = accMsg + " There\u2019s an opportunity to strengthen your access governance by running periodic certification campaigns. These reviews help validate user permissions and support compliance requirements over time.";
					}
					remMsg = "<b>Risk exposure management:</b><br><br>";
					// The dash placeholder means no refresh time was recorded for the default
					// domain.
					if(lastRefreshedTimeStr.equalsIgnoreCase("-"))
					{
						remMsg = remMsg+" There\u2019s an opportunity to expand exposure monitoring to identify permission gaps and elevated-risk objects. Enabling additional checks can help improve visibility and support your compliance and governance efforts."; 
					}else {
						remMsg = remMsg+"Your exposure monitoring is active and well-maintained.  Continuing to review identified exposure areas will help maintain stronger oversight and support ongoing compliance requirements.";
					}
					recommandationMsg = riskAssesMsg+accMsg+remMsg;
				}
			}else {
				recommandationMsg = "GRC capabilities such as Risk Assessment, Access Certifications, and Risk Exposure Management help support internal audits and compliance requirements. These features are available for the Professional edition and can be enabled through the GRC add-on whenever you choose to expand your governance and compliance coverage.";
			}
			// Either the add-on license or the complimentary grant yields the purchased label.
			detailsMap.put("isModuleLicensed", (isACCAddonLicensed)||(isACCComplimentary)?"Add-on purchased":"Add-on not purchased");
			detailsMap.put("configuredAcc", configuredAcc);
			detailsMap.put("riskAssesMsg", riskAssesMsg);
			detailsMap.put("accMsg", accMsg);
			detailsMap.put("remMsg", remMsg);
			sysInsMap.put("accInsightsData", detailsMap);
			detailsMap = new HashMap();
			recommandationMsg = "";
			// Automation counts as licensed exactly when the user type is R.
			String isAutomationLicensed =  (licenseType.equals("R")) == true ? "true" : "false";
			query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
			query.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
			query.addJoin(new Join("ADSMAutomation", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// Second raw query on a fresh connection. Its DataSet and Connection are left open
			// here and closed by the finally block.
			dataSet = relationalAPI.executeQuery(query, connection);
			int configuredAutomations = 0;
			int automationsInUse = 0;
			while(dataSet.next())
			{
				configuredAutomations++;
				// Same counting as the campaigns: every row is configured, and ADMIN_STATUS 3
				// marks one in use.
				Integer status = Integer.parseInt(dataSet.getAsString("ADMIN_STATUS"));
				if(status == 3)
				{
					automationsInUse++;
				}
			}
			query = new SelectQueryImpl(Table.getTable("ADSMAutomationPolicy"));
			query.addSelectColumn(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"));
			dataObject = CommonUtil.getPersistence().get(query);
			int configuredAutoPolicy = dataObject.size("ADSMAutomationPolicy");
			query = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
			query.addSelectColumn(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"));
			dataObject = CommonUtil.getPersistence().get(query);
			int configuredEDA = dataObject.size("OrchestrationProfile");
			query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
			dataObject = CommonUtil.getPersistence().get(query);
			int configuredOrchTemplates = dataObject.size("ADSIMDataTemplate");
			// Sizes of -1 become 0 so the counts print as zero in the automation message.
			if (configuredOrchTemplates == -1) {
				configuredOrchTemplates = 0;
			}
			if (configuredAutoPolicy == -1) {
				configuredAutoPolicy = 0;
			}
			if (configuredEDA == -1) {
				configuredEDA = 0;
			}
			// Same five-per-domain threshold as the campaigns, applied to scheduled automations.
			// For example, 3 domains gives 15, so 16 automations select the well-utilized text and
			// 15 the room-to-grow text.
			int schedulePerDomain = usedDomains*5;
			if(licenseType.equals("R")==false)
			{
				recommandationMsg = "There\u2019s an opportunity to streamline repetitive operations. By upgrading to the Professional edition, you can automate user lifecycle tasks, trigger event-based actions, and orchestrate complex multi-step processes using the Automation, Event-Driven Automation, and Orchestration features. ";
			}else {
				if(configuredAutomations>schedulePerDomain)
				{
					// In edition R both texts list the policy, event-driven and template counts
					// before the advice, and only the advice differs by threshold.
					recommandationMsg = "<b>Automation policy: </b>" + configuredAutoPolicy + "<br><br><b>Event-driven automation: </b>"+ configuredEDA +"<br><br><b>Orchestration template: </b>" + configuredOrchTemplates + "<br><br>Your automation setup is being utilized well. Consider expanding coverage by refining policies and linking more tasks into orchestration flows to maintain efficient, end-to-end automation.\n Leveraging event-driven triggers more extensively can further reduce delays and strengthen operational consistency.";
				}else {
					recommandationMsg = "<b>Automation policy: </b>" + configuredAutoPolicy + "<br><br><b>Event-driven automation: </b>"+ configuredEDA +"<br><br><b>Orchestration template: </b>" + configuredOrchTemplates + "<br><br>There\u2019s still room to automate more of your routine AD operations. Configuring additional policies and event-based triggers can help eliminate repetitive work and boost response efficiency across user lifecycle tasks.\n Building orchestration templates for multi-step processes will also help centralize and streamline complex workflows.";
				}
			}
			detailsMap.put("isModuleLicensed", (isAutomationLicensed.equalsIgnoreCase("true"))?"Licensed":"Not Licensed");
			detailsMap.put("configuredAutomations", configuredAutomations);
			detailsMap.put("recommandationMsg", recommandationMsg);
			sysInsMap.put("autoInsightsData", detailsMap);
			detailsMap = new HashMap();
			recommandationMsg = "";
			String backUpLicense = "Disabled";
			// The backup label depends only on the isRMPModuleLicensed check.
			if(LicenseMgr.getInstance().isRMPModuleLicensed())
			{
				backUpLicense = "Enabled";
			}
			String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser");
			// A missing license property and the text false both mean zero licensed backup users.
			if(noOfBackupUsers == null || noOfBackupUsers.equalsIgnoreCase("false"))
			{
				noOfBackupUsers = "0";
			}
			int count = com.manageengine.rmp.licensing.LicenseUtil.getEnableUserCount();
			// Equality is tested before the zero case. So 0 enabled against 0 licensed picks the
			// actively-using text, while 50 enabled against 100 licensed falls to the last branch,
			// whose message names both numbers.
			if(count == Integer.valueOf(noOfBackupUsers))
			{
				 recommandationMsg = "You\u2019re actively using the available backup and recovery options. The backup and recovery add-on can further enhance your protection by enabling AD rollback, letting you restore previous object states, reverse unwanted changes, and recover misconfigured or deleted objects with precision.";
			}else if(noOfBackupUsers.equalsIgnoreCase("0"))
			{
				recommandationMsg = "Backup and recovery helps safeguard your directory environments by backing up configurations across Active Directory, Azure AD, and Google Workspace, ensuring you can restore critical settings when needed. These capabilities are available through the backup and recovery add-on and can be enabled at your convenience.";
			}
			else{
				recommandationMsg = "There\u2019s room to strengthen your backup and recovery strategy. You currently have "+ count+" objects, but your backup plan covers "+ noOfBackupUsers+" objects. Extending your backup capacity will allow you to safeguard all objects and enable full AD rollback when needed. ";
			}
			detailsMap.put("isModuleLicensed", backUpLicense);
			detailsMap.put("recommandationMsg", recommandationMsg);
			detailsMap.put("backupActiveusers", noOfBackupUsers);
			sysInsMap.put("backupInsightsData", detailsMap);
			detailsMap = new HashMap();
			recommandationMsg = "";
			String isIntegrationsLicensed = (licenseType.equals("R")) == true ? "true" : "false";
			query = new SelectQueryImpl(Table.getTable("ADSMExternalApps"));
			query.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_ID"));
			query.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMExternalApps", "IS_ENABLED"));
			dataObject = CommonUtil.getPersistence().get(query);
			// configuredInteg counts every external app row, and integInUse counts only the rows
			// whose IS_ENABLED is true.
			int configuredIntegrations = dataObject.size("ADSMExternalApps");
			int integInUse = 0;
			itr = dataObject.getRows("ADSMExternalApps");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				Boolean status = row.getBoolean("IS_ENABLED");
				if(status)
				{
					integInUse ++;
				}
			}
			// Only the wording depends on the edition here; the counts are gathered the same way
			// for every edition.
			if(licenseType.equals("R")==false)
			{
				recommandationMsg = "Expand integrations with HCM, ITSM, and other enterprise apps to unify provisioning workflows and strengthen identity governance across your environment.These integrations are offered in the Professional edition for environments that need broader connectivity.";
			}else {
				recommandationMsg = "Integrate ADManager Plus with your enterprise applications to align user provisioning workflows, streamline onboarding, offboarding, governance capabilities, and maintain consistent identity attributes across systems.";
			}
			detailsMap.put("isModuleLicensed", (isIntegrationsLicensed.equalsIgnoreCase("true"))?"Licensed":"Not Licensed");
			detailsMap.put("configuredInteg", configuredIntegrations);
			detailsMap.put("integInUse", integInUse);
			detailsMap.put("recommandationMsg", recommandationMsg);
			sysInsMap.put("extIntegInsightsData", detailsMap);
			// This return inside the try still runs the finally close. The return after the catch
			// hands back whatever was added before an exception.
			return sysInsMap;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}	
		return sysInsMap;
	}
	/**
	 * Renders the collected data as one HTML mail body: a fixed header, a bulleted summary taken
	 * from the technicianSummary entry, a four-column table, and a fixed footer. If the
	 * technicianSummary entry or one of its three inner maps is missing, the exception is printed
	 * before anything is appended, and an empty string is returned. A failure later on returns
	 * only the parts appended up to that point.
	 */
	public static String getSystemInsightsMailContent(HashMap<String,HashMap> sysInsData) {
		String htmlString = "";
		StringBuilder finalString = new StringBuilder();
		try {
			String headerString = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>ADManager Plus Proactive Recommendations</title></head><body style=\"margin:0; padding:0; background-color:#ecedee; font-family:Arial, Helvetica, sans-serif;\">"
					+ "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ecedee\" style=\"padding-top:30px;\">"
					+ "<tr><td><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" bgcolor=\"#ffffff\""
					+ " style=\"background-color:#ffffff;\"><tr><td height=\"20\"></td></tr>"
					+ "<tr><td align=\"left\" style=\"padding:10px 20px;\"><img src=\"https://assets.vendor.example/images/product-logo.png\""
					+ " alt=\"ManageEngine ADManager Plus\" style=\"display:block; border:0;\"></td></tr>"
					+ "<tr><td style=\"padding:20px; font-size:14px; color:#000000; line-height:22px;\">"
					+ "Dear Administrator,<br><br>"
					+ "As part of ADManager Plus\u2019s automated health check, your environment has been reviewed to identify configuration risks and security gaps. "
					+ "This summary highlights relevant findings and recommended actions to strengthen your security posture.<br><br>"
					+ "<b>Tailored Recommendations:</b><br><br>"
					+ "Your ADManager Plus setup demonstrates solid coverage across most management and reporting areas. However, based on the observed configuration data, "
					+ "we identified a few areas of optimization:<br><br>";
			// The outer technicianSummary entry holds the three summary maps. The inner
			// technicianSummary key holds the technician-slot text.
			HashMap technicianSummary = sysInsData.get("technicianSummary");
			HashMap summaryMap = (HashMap) technicianSummary.get("technicianSummary");
			String recommandationmsg = (String) summaryMap.get("summaryrecommandationMsg");
			String techniciansummaryString ="<ul style=\"padding-left:18px; font-size:14px; line-height:22px;\">"
					+ "<li><b>Technician slots:</b><ul style=\"padding-left:18px;\"><li>"+recommandationmsg+"</li></ul></li>";
			HashMap securityHardeningMap = (HashMap) technicianSummary.get("securityHardening");
			 recommandationmsg = (String) securityHardeningMap.get("summaryrecommandationMsg");
			 // The hardening percentage is shown as a score out of 100. The risk score below
			 // prints with a percent sign, and a null value shows as the text null.
			 Integer securityPercent = (Integer) securityHardeningMap.get("securityHardPercent");
			 String securityHardString = "<li><b>Security hardening score is ["+securityPercent+"/100]:</b><ul style=\"padding-left:18px;\"><li>"
					 +recommandationmsg+"</li></ul></li>";
			 HashMap identityRiskMap = (HashMap) technicianSummary.get("identityRisk");
			 Integer riskScore = (Integer) identityRiskMap.get("riskScore");
			 
			  recommandationmsg = (String) identityRiskMap.get("summaryrecommandationMsg");
			 String riskScoreString = "<li><b>Risk assessment score is ("+riskScore+"%):</b><ul style=\"padding-left:18px;\"><li>"
					 +recommandationmsg+"</li></ul></li></ul><br><br>";
			// Appends happen only after all three summaries are read, so missing summary data
			// never yields a partial header.
			finalString.append(headerString);
			finalString.append(techniciansummaryString);
			finalString.append(securityHardString);
			finalString.append(riskScoreString);
			finalString.append("The following summary outlines your current setup, usage, and untapped potential within ADManager Plus. "
					+ "Review your setup to discover optimization opportunities and recommended actions."
					+ "Please find the attached health check report for your environment.<br><br>");
			String tableHeaderString = "<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"8\" style=\"border-collapse:collapse; font-size:13px;\">"
					+ "<tr style=\"background-color:#f2f2f2; font-weight:bold; text-align:center;\">"
					+ "<td><b>Category</b></td><td><b>Configured</b></td><td><b>Licensed</b></td><td><b>Recommendation</b></td></tr>";
			String tableDataString = "";
			String techString = "";
			String directoryInsString = "";
			String automateString = "";
			String integString = "";
			String grcString = "";
			String backupString = "";
			// HashMap iteration order is unspecified, so each category's row is kept in its own
			// string and joined afterwards in a fixed order.
			for (Map.Entry<String, HashMap> entry : sysInsData.entrySet()) {
				String category = entry.getKey();
				HashMap mapData = entry.getValue();
				if(category.equalsIgnoreCase("technicianInsightsData"))
				{
					// The Configured column shows configured technicians, and the Licensed column
					// shows the licensed technician count.
					techString = "<tr><td>Technicians and roles</td><td align=\"center\">"+(Integer)mapData.get("configuredHDTS")+"</td>"
							+ "<td align=\"center\">"+(Integer)mapData.get("totalNumberOfTech")+"</td>"
									+ "<td>"+(String)mapData.get("recommandationMsg")+"</td></tr>";
				}
				else if(category.equalsIgnoreCase("directoryInsightsData")) {
					// Shows one status per app, stacked with a line break. The Boolean casts unbox
					// the values stored by getSystemInsightsData.
					directoryInsString = "<tr><td><div>Directory Integrations:</div><ul style=\"margin:0; padding-left:18px;\">"
							+ "<li>Microsoft 365</li><li>Google Workspace</li></ul></td><td align=\"center\">"+((Boolean)mapData.get("isO365Configured")?"Configured":"Not Configured")+"<br>"+((Boolean)mapData.get("isGappsConfigured")? "Configured":"Not Configured")+"</td>"
									+ "<td>"+(String)mapData.get("isModuleLicensed")+"</td><td>"+(String)mapData.get("recommandationMsg")+"</td></tr>";
				}
				else if(category.equalsIgnoreCase("autoInsightsData")) {
					automateString = "<tr><td>Automation</td><td align=\"center\">"+(Integer)mapData.get("configuredAutomations")+"</td>"
							+ "<td align=\"center\">"+(String)mapData.get("isModuleLicensed")+"</td>"
									+ "<td>"+(String)mapData.get("recommandationMsg")+"</td></tr>";
				}
				else if(category.equalsIgnoreCase("extIntegInsightsData")) {
					integString = "<tr><td>Application integration</td><td align=\"center\">"+(Integer)mapData.get("configuredInteg")+"</td>"
							+ "<td align=\"center\">"+(String)mapData.get("isModuleLicensed")+"</td>"
									+ "<td>"+(String)mapData.get("recommandationMsg")+"</td></tr>";
				}else if(category.equalsIgnoreCase("accInsightsData")) {
					// The category and license cells span three rows. The first row's count reuses
					// riskScore from the identityRisk summary read above, the second shows the
					// campaign count, and the third has only a dash.
					grcString = "<tr><td rowspan=\"3\"><div>GRC:</div><ul style=\"margin:0; padding-left:18px;\"><li>Risk assessment</li>"
							+ "<li>Access certification campaigns</li><li>Risk exposure management</li></ul></td>"
							+ "<td align=\"center\">"+riskScore+"</td><td align=\"center\" rowspan=\"3\">"+(String)mapData.get("isModuleLicensed")+"</td>"
							+ "<td>"+(String)mapData.get("riskAssesMsg")+"</td></tr>"
							+ "<tr><td align=\"center\">"+(Integer)mapData.get("configuredAcc")+"</td>"
									+ "<td>"+(String)mapData.get("accMsg")+"</td></tr>"
									+ "<tr><td align=\"center\">-</td>"
									+ "<td>"+(String)mapData.get("remMsg")+"</td></tr>";
				}else if(category.equalsIgnoreCase("backupInsightsData")) {
					// The backup row puts the Enabled or Disabled label in the second column and
					// the licensed backup user count in the third.
					backupString = "<tr><td>Backup and recovery</td><td align=\"center\">"+(String)mapData.get("isModuleLicensed")+"</td>"
							+ "<td align=\"center\">"+(String)mapData.get("backupActiveusers")+"</td>"
									+ "<td>"+(String)mapData.get("recommandationMsg")+"</td></tr>";
				}
			}
			// A category absent from the map leaves its string empty, so its row simply does not
			// appear in the table.
			tableDataString = techString+directoryInsString+automateString+integString+grcString+backupString;
			String footerString = "</table><br><br>Implementing these improvements will help your team reduce manual effort, improve compliance, and maximize ROI from ADManager Plus."
					+ "<br><br>If you require assistance understanding these insights, improving your configuration, or enabling more modules, our team is available at "
					+ "<a href=\"mailto:support@vendor.example\" style=\"color:#1155cc;\">support@vendor.example</a> or through "
					+ "<a href=\"https://salesiq.zohopublic.in/signaturesupport.ls?widgetcode=YOUR_WIDGET_CODE\" "
					+ "style=\"color:#000000; font-weight:bold; text-decoration:none;\" "
					+ "target=\"_blank\">Live Chat</a>.<br><br>"
					+ "Best regards,<br><b>ADManager Plus</b><br>"
					+ "<b>*This is an auto-generated email*</b></td></tr>"
					+ "<tr><td style=\"height:4px; background-color:#7a8389;\"></td></tr>"
					+ "<tr><td style=\"background-color:#ecedee; padding:15px; text-align:center; font-size:12px; color:#000;\">"
					+ "\u00a9 ManageEngine ADManager Plus"
					+ "</td></tr></table></td></tr></table></body></html>";

			// The table header is appended only after the loop, so the header, rows and footer are
			// added together.
			finalString.append(tableHeaderString);
			finalString.append(tableDataString);
			finalString.append(footerString);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return finalString.toString();
	}
}
