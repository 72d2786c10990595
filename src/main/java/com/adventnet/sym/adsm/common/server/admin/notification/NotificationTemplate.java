/*
 * Holds one notification template built from a JSON record, optionally overridden for a single
 * use, and turns it back into a JSON object. The format id decides which groups of fields are
 * read: the email group, the SMS group, or both. The same format checks guard the override
 * constructor and the serializer. The module name adds further rules: Automation and Workflow
 * templates may carry three notify-about flags, and Automation and Scheduler templates share one
 * stored flag that two getters read differently. getAllMacros does not use the stored state and
 * scans any message text for %name% tokens.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplate {

	Long templateId;
	String name;
	String description;
	String moduleName;
	Integer templateFormatId;
	JSONObject recipientToTechnicians;
	JSONArray recipientToMacros;
	JSONArray recipientToMailIds;
	JSONObject recipientCcTechnicians;
	JSONArray recipientCcMacros;
	JSONArray recipientCcMailIds;
	JSONArray recipientMobileNos;  
	JSONArray recipientSMSMacros;
	String subject;
	/**
	 * Shared by email and SMS: for a template of both formats, the SMS content read later replaces
	 * the email content.
	 */
	String content;
	String mailPriority;
	String attachmentFormatType; 
	/**
	 * Null unless the module is Automation or Workflow and the source JSON has
	 * SEND_NOTIFICATION_ABOUT; in that case it maps the three IS_NOTIFY_ON_AUTOMATION_* keys to
	 * Boolean values.
	 */
	Hashtable sendNotificationAbout;
	/**
	 * True only for Automation or Scheduler modules whose source JSON sets isSingleNotify to true;
	 * getIsSingleNotify and getIsDisableNotify split it by module.
	 */
	Boolean isSingleNotify;
	String attachmentType;
	
	/**
	 * Leaves every field null, so the format checks and serializer need templateFormatId and
	 * moduleName assigned before they are used.
	 */
	public NotificationTemplate() {}
	
	/**
	 * Copies the record's fields, using an empty string, 0 or an empty JSON container when a key
	 * is absent; only the two attachment fields stay null. Any exception, such as a value failing
	 * its cast, is printed, and the object keeps whatever was assigned before it.
	 */
	public NotificationTemplate(Long templateId, JSONObject jsonObject) {
		
		try{
			this.templateId = templateId;
			this.name = jsonObject.has("MGMT_NOTIFY_TEMPLATE_NAME") ? jsonObject.getString("MGMT_NOTIFY_TEMPLATE_NAME") : "";
			this.description = jsonObject.has("DESCRIPTION") ? jsonObject.getString("DESCRIPTION") : "";
			this.moduleName = jsonObject.has("MODULE_NAME") ? jsonObject.getString("MODULE_NAME") : "";
			// FORMAT_ID must hold an Integer for the cast; when it is absent the id is 0, and the
			// branches below run only if the id equals one of the NotificationConstants ids.
			this.templateFormatId = jsonObject.has("FORMAT_ID") ? (Integer) jsonObject.get("FORMAT_ID") : 0;

			if(this.templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {

				this.recipientToTechnicians = jsonObject.has("loginIds") ? (JSONObject) jsonObject.get("loginIds") : new JSONObject();
				this.recipientCcTechnicians = jsonObject.has("ccLoginIds") ? (JSONObject) jsonObject.get("ccLoginIds") : new JSONObject();
				this.recipientToMacros = jsonObject.has("emailMacros") ? (JSONArray) jsonObject.get("emailMacros") : new JSONArray();
				this.recipientCcMacros = jsonObject.has("ccEmailMacros") ? (JSONArray) jsonObject.get("ccEmailMacros") : new JSONArray();
				this.recipientToMailIds = jsonObject.has("customEmails") ? (JSONArray) jsonObject.get("customEmails") : new JSONArray();
				this.recipientCcMailIds = jsonObject.has("ccCustomEmails") ? (JSONArray) jsonObject.get("ccCustomEmails") : new JSONArray();
				this.subject = jsonObject.has("subject") ? jsonObject.getString("subject") : "";
				this.content =  jsonObject.has("content") ? jsonObject.getString("content") : "";
				// toString lets a numeric priority be stored as text as well.
				this.mailPriority = jsonObject.has("mailPriority") ? jsonObject.get("mailPriority").toString() : "";
				this.attachmentFormatType = jsonObject.has("format") ? jsonObject.getString("format") : null ;
				this.attachmentType =  jsonObject.has("attachmentType") ? jsonObject.getString("attachmentType") : null ;
			} 
			
			if(this.templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
				
				this.recipientMobileNos = jsonObject.has("mobileNos") ? (JSONArray) jsonObject.get("mobileNos") : new JSONArray();
				this.recipientSMSMacros = jsonObject.has("smsMacros") ? (JSONArray) jsonObject.get("smsMacros") : new JSONArray();
				// For BOTH_FORMAT_ID this runs after the email branch, so content ends up as
				// smsContent, or an empty string, and not the email content.
				this.content =  jsonObject.has("smsContent") ? jsonObject.getString("smsContent") : "";
			}
			if (("Automation".equalsIgnoreCase(this.moduleName) || "Workflow".equalsIgnoreCase(this.moduleName)) && jsonObject.has("SEND_NOTIFICATION_ABOUT")) {	
				JSONObject sendNotificationAboutJson = (JSONObject) jsonObject.get("SEND_NOTIFICATION_ABOUT");
				this.sendNotificationAbout = new Hashtable();
				// Each flag must be present and Boolean; a missing key makes JSONObject.get throw,
				// and the outer catch prints the error.
				this.sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED", (Boolean) sendNotificationAboutJson.get("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED"));
				this.sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_FAILURE", (Boolean) sendNotificationAboutJson.get("IS_NOTIFY_ON_AUTOMATION_FAILURE"));
				this.sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_SUCCESS", (Boolean) sendNotificationAboutJson.get("IS_NOTIFY_ON_AUTOMATION_SUCCESS"));
			}
			// moduleName is never null here because a missing key gives an empty string.
			this.isSingleNotify = (this.moduleName.equalsIgnoreCase("Automation") || this.moduleName.equalsIgnoreCase("Scheduler")) && jsonObject.has("isSingleNotify") && jsonObject.getBoolean("isSingleNotify");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds from the stored record first, then lets keys present in modifiedNotificationData
	 * replace the matching fields. Absent keys keep the stored values, and a null map changes
	 * nothing. Only the groups allowed by the format id are touched.
	 */
	public NotificationTemplate(Long templateId, JSONObject jsonObject, JSONObject modifiedNotificationData) {
		
		this(templateId,jsonObject);
		
		try{
			
			if(modifiedNotificationData != null) {
			
				if(this.templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){ 
					this.subject = modifiedNotificationData.has("subject") ? modifiedNotificationData.getString("subject") : this.subject;
					this.content = modifiedNotificationData.has("content") ? modifiedNotificationData.getString("content") : this.content;
					this.recipientToTechnicians = modifiedNotificationData.has("loginIds") ? modifiedNotificationData.getJSONObject("loginIds") : this.recipientToTechnicians;
					this.recipientCcTechnicians =  modifiedNotificationData.has("ccLoginIds") ? modifiedNotificationData.getJSONObject("ccLoginIds") : this.recipientCcTechnicians;
					this.recipientToMacros = modifiedNotificationData.has("emailMacros") ? modifiedNotificationData.getJSONArray("emailMacros") : this.recipientToMacros;
					this.recipientCcMacros =  modifiedNotificationData.has("ccEmailMacros") ? modifiedNotificationData.getJSONArray("ccEmailMacros") : this.recipientCcMacros;
					this.recipientToMailIds = modifiedNotificationData.has("customEmails") ? modifiedNotificationData.getJSONArray("customEmails") : this.recipientToMailIds;
					this.recipientCcMailIds =  modifiedNotificationData.has("ccCustomEmails") ? modifiedNotificationData.getJSONArray("ccCustomEmails") : this.recipientCcMailIds;	
				}
				
				if(this.templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
					// The SMS override also reads the key content, so for a template of both
					// formats one value overrides the shared content field.
					this.content = modifiedNotificationData.has("content") ? modifiedNotificationData.getString("content") : this.content;
					this.recipientMobileNos = modifiedNotificationData.has("mobileNos") ? modifiedNotificationData.getJSONArray("mobileNos") : this.recipientMobileNos; 
					this.recipientSMSMacros = modifiedNotificationData.has("smsMacros") ? modifiedNotificationData.getJSONArray("smsMacros") : this.recipientSMSMacros;
				}
			}
			
		} catch(Exception e) {
				e.printStackTrace();
		}
	}
	
	public Hashtable getSendNotificationAbout() {
		return this.sendNotificationAbout;
	}
	
	public Long getTemplateId(){
		return this.templateId;
	}

	public String getName(){
		return this.name;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getModuleName(){
		return this.moduleName;
	}
	
	public String getSubject(){
		return this.subject;
	}
	
	public String getContent(){
		return this.content;
	}

	/**
	 * The three format checks exclude each other: a template of both formats answers false to
	 * isEmailTemplate and isSMSTemplate and true only to isBothTemplate.
	 */
	public boolean isEmailTemplate() {

		if(this.templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID))
			return true;
		else 
			return false; 
	}
	
	public boolean isSMSTemplate() {

		if(this.templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID))
			return true;
		else 
			return false; 
	}
	
	public boolean isBothTemplate() {

		if(this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID))
			return true;
		else 
			return false; 
	}
	
	public JSONObject getRecipientToTechnicians() {
		return recipientToTechnicians;
	}

	public JSONObject getRecipientCcTechnicians() {
	 	return recipientCcTechnicians;
	}

	public JSONArray getRecipientToMacros() {
		return recipientToMacros;
	}

	public JSONArray getRecipientCcMacros() {
		return recipientCcMacros;
	}

	public JSONArray getRecipientToMailIds() {
		return recipientToMailIds;
	}

	public JSONArray getRecipientCcMailIds() {
		return recipientCcMailIds;
	}
	
	public String getAttachmentFormatType() {
		return this.attachmentFormatType;
	}

	public String getAttachmentType() {
		return this.attachmentType;
	}

	public String getMailPriority() {
		return this.mailPriority;
	}
	
	public JSONArray getRecipientMobileNos() {
		return recipientMobileNos;
	}

	public JSONArray getRecipientSMSMacros() {
		return recipientSMSMacros;
	}

	/**
	 * Returns, in order and with repeats, each name found between a pair of percent signs that is
	 * made only of letters, digits, underscore, dot and hyphen. Example: "Dear %title%%0A%Hi
	 * %mail%" gives title and mail, because 0A is dropped.
	 */
	public ArrayList<String> getAllMacros(String message)
	{
		ArrayList<String> ldapNames = new ArrayList<String>();

		/** Regex to extract all the content between two % **/
		String regex  = "%([a-zA-Z0-9_\\.\\-]+)%";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(message);

		while(matcher.find()) {

			// Any name beginning with 0A is dropped, not just 0A itself, so a macro such as 0Abc
			// is skipped too.
			String ldapName = matcher.group(1);

			/* Restricting macros such as %0A% i.e., for new line */
			if(!ldapName.startsWith("0A") && !ldapName.isEmpty())
				ldapNames.add(ldapName);
		}
		return ldapNames;
	}
		
	/**
	 * Writes the common fields always and each format's fields only for that format; for example,
	 * an SMS-only template has no subject key. org.json drops a key whose value is null, so unset
	 * attachment fields are absent. Errors are printed, and the partly filled object is still
	 * returned.
	 */
	public JSONObject serializeToJsonObject() {
		
		JSONObject json = new JSONObject();
		try {
			
			json.put("templateId", this.templateId);
			String templateName = this.name;
			// Names over 75 characters are cut to 72 plus three dots, 75 in total: an 80-character
			// name becomes its first 72 characters followed by "...".
			if(templateName.length() > 75) {
				templateName = templateName.substring(0,72)+"...";
			}
			
			json.put("name", templateName);
			json.put("description", this.description);
			json.put("content", this.content);
			json.put("moduleName", this.moduleName);
			json.put("templateFormatId", this.templateFormatId);

			json.put("isEmailTemplate", this.isEmailTemplate());
			json.put("isSMSTemplate", this.isSMSTemplate());
			json.put("isBothTemplate", this.isBothTemplate());
			
			json.put("isSingleNotify", this.isSingleNotify);
			
			if(this.templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){ 
	
				json.put("subject", this.subject);
				json.put("recipientToTechnicians", this.recipientToTechnicians);
				json.put("recipientCcTechnicians", this.recipientCcTechnicians);
				json.put("recipientToMacros", this.recipientToMacros);
				json.put("recipientCcMacros", this.recipientCcMacros);
				json.put("recipientToMailIds", this.recipientToMailIds);
				json.put("recipientCcMailIds", this.recipientCcMailIds);
				json.put("attachmentFormatType",this.attachmentFormatType);
				json.put("attachmentType", this.attachmentType);
				json.put("mailPriority",this.mailPriority);
			}
			
			if(this.templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || this.templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
				
				json.put("recipientMobileNos", this.recipientMobileNos);
				json.put("recipientSMSMacros", this.recipientSMSMacros);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Reads the shared flag only for Automation; a Scheduler template gets false here even when
	 * the flag is true.
	 */
	public Boolean getIsSingleNotify(){
		return (this.moduleName!=null && this.moduleName.equalsIgnoreCase("Automation")) && this.isSingleNotify;
	}
	
	/**
	 * Reads the same stored flag, but returns it only for a Scheduler template; Automation
	 * templates get false.
	 */
	public Boolean getIsDisableNotify(){
		return (this.moduleName!=null && this.moduleName.equalsIgnoreCase("Scheduler")) && this.isSingleNotify;
	}
}
