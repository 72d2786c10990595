/*
 * Models a form-layout password field as four options (generate, own, same as user name, blank),
 * each held as an Integer where 0 keeps the option out of play, 1 offers it and 2 marks it chosen.
 * State comes from one of the init overloads, either from a stored layout row or from a JSON
 * object. It goes back out through addRow, updateRow and serializeToJSONObject, whose keys match
 * the JSON loader. applyTemplate, fillValuesFromCSV and fillFromBulkLayoutTable move the 2 among
 * the options while mostly leaving any 0 alone. The display and AD methods map the chosen option
 * onto the field's attribute list, always taking index 1 as the type, index 2 as the password and
 * index 0 as a third attribute.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * layoutDatatableName is inherited from Component and names the table holding this component's
 * per-field settings row.
 */
public class FcPassword extends Component {
	/**
	 * Every option starts at 1, so a component that no loader has filled offers all four options
	 * with none chosen.
	 */
	private Integer generatePassword = 1;
	private Integer ownPassword = 1;
	private Integer sameUserName = 1;
	private Integer blankPassword = 1;

	/**
	 * The row loader turns a null PASSWORD column into an empty string, and hasEmptyValue compares
	 * this field with equals, so it is expected to be non-null.
	 */
	private String passwordString = "";
	/**
	 * -1 means no format; the row loader falls back to -1 when neither format lookup knows the
	 * stored id.
	 */
	private Long formatId = -1L; 
	/**
	 * Filled only by the plain-format lookup, JSON or applyTemplate; addRow and updateRow never
	 * store it.
	 */
	private String formatValue = "";

	/**
	 * The row loader translates these through the resource bundle, while the JSON loader takes
	 * them as given.
	 */
	private String generatePasswordDisplayString = "";
	private String ownPasswordDisplayString = "";
	private String sameUserNameDisplayString = "";
	private String blankPasswordDisplayString = "";

	/**
	 * Only setAuthorizationDetails, the setters and the JSON loader change these flags; they are
	 * serialized to JSON but never written to a row.
	 */
	private boolean isGeneratePasswordAuthorized = true;
	private boolean isOwnPasswordAuthorized = true;
	private boolean isSameUserNameAuthorized = true;
	private boolean isBlankPasswordAuthorized = true;
	
	/**
	 * When true, addRowForBulkMgmt stores the row even when hasEmptyValue reports an empty own
	 * password.
	 */
	private boolean defaultValueUserInput = false;
	
	/**
	 * An empty JSON object forces the two-argument overload onto its database lookup path.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	/**
	 * With a DataObject the settings row is taken from it by layout field id; without one the JSON
	 * or database overload decides. Exceptions are printed and swallowed, leaving the defaults in
	 * place.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)  {
		try {
			if (dataObject != null) {
				// Only this branch calls super.init here, because the overload used in the else
				// branch calls it itself.
				super.init(fcLayoutField);
				
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);

				// getRow can return null when nothing matches; the row loader then returns at once
				// and the defaults stay.
				this.init(dataObject.getRow(layoutDatatableName, cri), fcLayoutField);
			} 
			else {
				this.init(fcLayoutField, fcComponentJsonObject);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty JSON object means "load from the database"; any other object is treated as output
	 * of serializeToJSONObject.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);

		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				// When no settings row exists, the component keeps its defaults: all options at 1,
				// no password and format -1.
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					init(r, fcLayoutField);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else {
			init(fcComponentJsonObject);
		}
	}

	/**
	 * Copies a stored settings row into the fields. A null row is ignored so callers can pass a
	 * failed lookup straight in.
	 */
	private void init(Row r, FcLayoutField fcLayoutField) {
		if (r == null) {
			return;
		}
		
		generatePassword = (Integer) r.get("GENERATE_PASSWORD");
		ownPassword = (Integer) r.get("OWN_PASSWORD");
		sameUserName = (Integer) r.get("SAME_USERNAME");
		blankPassword = (Integer) r.get("BLANK_PASSWORD");
		passwordString = (String) r.get("PASSWORD") != null ? (String) r.get("PASSWORD") : "";
		
		formatId = (Long) r.get("FORMAT_ID");
		// Resolves formatId in two steps. If the plain format lookup finds the id, its
		// FORMAT_VALUE is taken. Otherwise an advanced format keeps the id, read back from its
		// row, and leaves formatValue unchanged. If neither lookup finds the id, formatId becomes
		// -1.
		if (!formatId.equals(-1L)) {
			Row formatRow = FormatUtil.getFormatRow(formatId);			
			if (formatRow != null) {
				this.formatValue = (String) formatRow.get("FORMAT_VALUE");
			} 
			else {
				formatRow = AdvancedFormatUtil.getFormatRow(formatId);
				if (formatRow != null) {
					formatId = (Long) formatRow.get("FORMAT_ID");
				} 
				else {
					formatId = -1L;
				}
			}
		}
		
		// These columns hold resource keys; each is translated with the field's bundle, and a null
		// column gives an empty string.
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		generatePasswordDisplayString = (String) r.get("GENERATE_PWD_DISPLAY_STRING") != null ? rb.getString((String) r.get("GENERATE_PWD_DISPLAY_STRING")) : "";
		ownPasswordDisplayString = (String) r.get("OWN_PWD_DISPLAY_STRING") != null ? rb.getString((String) r.get("OWN_PWD_DISPLAY_STRING")) : "";
		sameUserNameDisplayString = (String) r.get("SAME_USERNAME_DISPLAY_STRING") != null ? rb.getString((String) r.get("SAME_USERNAME_DISPLAY_STRING")) : "";
		blankPasswordDisplayString = (String) r.get("BLANK_PWD_DISPLAY_STRING") != null ? rb.getString((String) r.get("BLANK_PWD_DISPLAY_STRING")) : "";
	}

	/**
	 * Reads the keys that serializeToJSONObject writes. Every key but defaultValueUserInput is
	 * required. A missing key throws JSONException, which is printed and stops parsing there. For
	 * example, without formatId the format and display strings keep their earlier values.
	 */
	public void init(JSONObject fcComponentJsonObject) {
		try {
			generatePassword = fcComponentJsonObject.getInt("generatePassword");
			ownPassword = fcComponentJsonObject.getInt("ownPassword");
			sameUserName = fcComponentJsonObject.getInt("sameUserName");
			blankPassword = fcComponentJsonObject.getInt("blankPassword");
			isGeneratePasswordAuthorized = fcComponentJsonObject.getBoolean("isGeneratePasswordAuthorized");
			isOwnPasswordAuthorized = fcComponentJsonObject.getBoolean("isOwnPasswordAuthorized");
			isSameUserNameAuthorized = fcComponentJsonObject.getBoolean("isSameUserNameAuthorized");
			isBlankPasswordAuthorized = fcComponentJsonObject.getBoolean("isBlankPasswordAuthorized");
			
			// The password text is read only when own password is not excluded; otherwise
			// passwordString keeps its previous value.
			if (!ownPassword.equals(0)) {
				passwordString = fcComponentJsonObject.getString("passwordString");
			}
			
			formatId    = fcComponentJsonObject.getLong("formatId");
			formatValue = fcComponentJsonObject.getString("formatValue");

			generatePasswordDisplayString = fcComponentJsonObject.getString("generatePasswordDisplayString");
			ownPasswordDisplayString = fcComponentJsonObject.getString("ownPasswordDisplayString");
			sameUserNameDisplayString = fcComponentJsonObject.getString("sameUserNameDisplayString");
			blankPasswordDisplayString = fcComponentJsonObject.getString("blankPasswordDisplayString");
			
			// This key is optional; without it defaultValueUserInput keeps its current value.
			if (fcComponentJsonObject.has("defaultValueUserInput")) {
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh settings row keyed by the field row's LAYOUT_FIELD_ID and adds it to dataObj.
	 * The authorization flags and formatValue are not part of it.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj)	throws DataAccessException {
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("GENERATE_PASSWORD", generatePassword);
		r.set("OWN_PASSWORD", ownPassword);
		r.set("SAME_USERNAME", sameUserName);
		r.set("BLANK_PASSWORD", blankPassword);
		r.set("PASSWORD", passwordString);
		
		r.set("FORMAT_ID", formatId);
		
		r.set("GENERATE_PWD_DISPLAY_STRING", generatePasswordDisplayString);
		r.set("OWN_PWD_DISPLAY_STRING", ownPasswordDisplayString);
		r.set("SAME_USERNAME_DISPLAY_STRING", sameUserNameDisplayString);
		r.set("BLANK_PWD_DISPLAY_STRING", blankPasswordDisplayString);

		dataObj.addRow(r);
	}

	/**
	 * Resolves the field's LAYOUT_FIELD_ID through FcLayoutFields by field id, then overwrites
	 * that settings row in dataObj. If the field row is missing, it records FIELD_UNAVAILABILITY
	 * in errorHandler under the field id and returns false. A missing settings row, or any
	 * exception, also returns false, but without an entry.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)	throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);

		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}

			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);

			Row r = dataObj.getRow(layoutDatatableName, cri);

			if (r == null) {
				return false;
			}

			r.set("GENERATE_PASSWORD", generatePassword);
			r.set("OWN_PASSWORD", ownPassword);
			r.set("SAME_USERNAME", sameUserName);
			r.set("BLANK_PASSWORD", blankPassword);
			r.set("PASSWORD", passwordString);

			r.set("FORMAT_ID", formatId);
			
			r.set("GENERATE_PWD_DISPLAY_STRING", generatePasswordDisplayString);
			r.set("OWN_PWD_DISPLAY_STRING", ownPasswordDisplayString);
			r.set("SAME_USERNAME_DISPLAY_STRING", sameUserNameDisplayString);
			r.set("BLANK_PWD_DISPLAY_STRING", blankPasswordDisplayString);
			dataObj.updateRow(r);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Here this component is the template and userDataField carries the user's choice. Each option
	 * the template did not exclude keeps the user's 2, and anything else becomes 1; options at 0
	 * stay 0. Example: template (1,2,1,0) and user (2,1,1,1) give (2,1,1,0). The setDefault call
	 * then leaves this as it is, because generate is already 2.
	 */
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();

		// Runs only for a component id of 32, whose component is then cast to FcPassword; any
		// other id leaves the template untouched.
		if (componentId.intValue() == 32) {
			FcPassword fcPassword = (FcPassword) userDataField.getIComponent();

			// storing previous data from template
			JSONObject templateDataJsonBeforeApplying = this.serializeToJSONObject();

			if (this.generatePassword != 0) {
				this.generatePassword  = fcPassword.getGeneratePassword() == 2 ? 2 : 1;
			}

			if (this.ownPassword != 0) {
				this.ownPassword = fcPassword.getOwnPassword() == 2 ? 2 : 1;
			}

			if (this.sameUserName != 0) {
				this.sameUserName = fcPassword.getSameUserName() == 2 ? 2 : 1;
			}

			if (this.blankPassword != 0) {
				this.blankPassword = fcPassword.getBlankPassword() == 2 ? 2 : 1;
			}

			// After this call at least one option is 2 unless the template excluded all four.
			setDefault(templateDataJsonBeforeApplying);

			// The password text and format come from the user only when the user chose own or
			// generated password; otherwise the template's values remain.
			if (fcPassword.getOwnPassword() == 2 || fcPassword.getGeneratePassword() == 2) {
				this.passwordString = fcPassword.getPasswordString();
				this.formatId = fcPassword.getRandomPwdFormatId();
				this.formatValue = fcPassword.getRandomPwdFormatValue();
			}
			
			// The display strings are always taken from the user's component, whatever was chosen.
			this.generatePasswordDisplayString = fcPassword.getGeneratePasswordDisplayString();
			this.ownPasswordDisplayString = fcPassword.getOwnPasswordDisplayString();
			this.sameUserNameDisplayString = fcPassword.getSameUserNameDisplayString();
			this.blankPasswordDisplayString = fcPassword.getBlankPasswordDisplayString();
		}
	}
	
	/**
	 * Reports a change when any option state differs from the client's component. The password
	 * text counts as a change only while this component has own password chosen and the texts
	 * differ.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		
		FcPassword toClientC = (FcPassword) toClientField.getIComponent();
		
		Integer generatePassword = toClientC.getGeneratePassword();
		Integer ownPassword = toClientC.getOwnPassword();
		Integer sameUserName = toClientC.getSameUserName();
		Integer blankPassword = toClientC.getBlankPassword();
		
		String passwordString = toClientC.getPasswordString();
		
		//Checking whether state has been modified
		if( generatePassword.compareTo(this.generatePassword) != 0 || ownPassword.compareTo(this.ownPassword) != 0 || sameUserName.compareTo(this.sameUserName) != 0 || 
				blankPassword.compareTo(this.blankPassword) != 0 || (this.ownPassword == 2 && !passwordString.equals(this.passwordString)))
		{
			returnValue = true;
		}
		
		//Checking for change in default value
		if(toClientC.getOwnPassword() != 2 && this.ownPassword == 2) {
			defaultValueUserInput = true;
		}
		

		return returnValue;
	}

	/**
	 * A field counts as customized as soon as any option is excluded with 0.
	 */
	public boolean isCustomizedField() {
		boolean isCustomized = false;

		if (generatePassword == 0 || ownPassword == 0 || sameUserName == 0
				|| blankPassword == 0) {
			isCustomized = true;
		}
		return isCustomized;
	}
	
	/**
	 * Writes every field under the keys the JSON loader reads, including passwordString and the
	 * authorization flags. A JSONException is printed and the partly filled object is still
	 * returned.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcPasswordJsonObject = new JSONObject();

		try {
			fcPasswordJsonObject.put("generatePassword", generatePassword);
			fcPasswordJsonObject.put("ownPassword", ownPassword);
			fcPasswordJsonObject.put("sameUserName", sameUserName);
			fcPasswordJsonObject.put("blankPassword", blankPassword);
			fcPasswordJsonObject.put("isGeneratePasswordAuthorized", isGeneratePasswordAuthorized);
			fcPasswordJsonObject.put("isOwnPasswordAuthorized", isOwnPasswordAuthorized);
			fcPasswordJsonObject.put("isSameUserNameAuthorized", isSameUserNameAuthorized);
			fcPasswordJsonObject.put("isBlankPasswordAuthorized", isBlankPasswordAuthorized);
			
			fcPasswordJsonObject.put("passwordString", passwordString);
			
			fcPasswordJsonObject.put("formatId", formatId);
			fcPasswordJsonObject.put("formatValue", formatValue);

			fcPasswordJsonObject.put("generatePasswordDisplayString", generatePasswordDisplayString);
			fcPasswordJsonObject.put("ownPasswordDisplayString", ownPasswordDisplayString);
			fcPasswordJsonObject.put("sameUserNameDisplayString", sameUserNameDisplayString);
			fcPasswordJsonObject.put("blankPasswordDisplayString", blankPasswordDisplayString);

			fcPasswordJsonObject.put("defaultValueUserInput", defaultValueUserInput);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcPasswordJsonObject;
	}

	/**
	 * Reads authObject, domainName, templateCategoryId and PASSWORD from the map. The PASSWORD
	 * grant always sets the field's own authorization.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try {
			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			String domainName = (String) authorizationDetails.get("domainName");
			boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(authorizationDetails.getLong("templateCategoryId"));

			boolean passwordAuthorized = authorizationDetails.getBoolean("PASSWORD");
			fcLayoutField.setIsAuthorized(passwordAuthorized);

			// If PASSWORD is granted and the category is a modify-object category, each option is
			// checked against its own action id and the field becomes component-level authorized.
			// If PASSWORD is denied, all four flags turn false. If PASSWORD is granted in any
			// other category, the flags keep their earlier values.
			if (isModifyObjectCategory && passwordAuthorized) {
				isGeneratePasswordAuthorized = HelpdeskUtil.isAuthorized(authObject, domainName, FcExecuteActionConstants.GEN_PWD_ACTIONID);
				isOwnPasswordAuthorized = HelpdeskUtil.isAuthorized(authObject, domainName,	FcExecuteActionConstants.TYPE_PWD_ACTIONID);
				isSameUserNameAuthorized = HelpdeskUtil.isAuthorized(authObject, domainName, FcExecuteActionConstants.LOGONNAME_PWD_ACTIONID);
				isBlankPasswordAuthorized = HelpdeskUtil.isAuthorized(authObject, domainName, FcExecuteActionConstants.BLANK_PWD_ACTIONID);

				fcLayoutField.setIsComponentLevelAuthorized(true);
			} 
			else if (!passwordAuthorized) {
				isGeneratePasswordAuthorized = false;
				isOwnPasswordAuthorized = false;
				isSameUserNameAuthorized = false;
				isBlankPasswordAuthorized = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bulk editing is allowed exactly when the field itself is authorized; columnName plays no
	 * part.
	 */
	public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String columnName) {
		return fcLayoutField.getIsAuthorized();
	}
	
	/**
	 * A null configProps skips the step that removes deselected CSV columns.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	/**
	 * Fills the field's attributes with the values to send to AD. The type attribute gets a token
	 * for the chosen option, the password attribute gets the text, and index 0 gets a marker on
	 * modification.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);
		
		String pwdLdapName = null;
		String pwdLastSetLdapName = null;
		
		// For a new object whose own password is chosen but empty, all three attributes are
		// cleared.
		if (!isModification && hasEmptyValue()) {
			fcPwdTypeAttribute.setAttributeValue(null);
			fcPwdAttribute.setAttributeValue(null);			
			fcPwdLastAttribute.setAttributeValue(null);
		} 
		else {
			// A field enabled for bulk modification gets no type. Otherwise the first 2 in the
			// order generate, own, same, blank picks the token. If no option is 2, the type
			// attribute keeps whatever value it already had.
			if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
				fcPwdTypeAttribute.setAttributeValue(null);
			} 
			else if(generatePassword == 2) {
				fcPwdTypeAttribute.setAttributeValue("generatePwd");
			} 
			else if(ownPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue("ownPwd");
			} 
			else if(sameUserName == 2) {
				fcPwdTypeAttribute.setAttributeValue("sameUserNamePwd");
			} 
			else if(blankPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue("blankPwd");
			}
			
			// On this path the password attribute always receives passwordString, whichever option
			// is chosen.
			fcPwdAttribute.setAttributeValue(getPasswordString());
			
			// Index 0 gets "mustchangepassword" only when an existing object is modified.
			if (isModification) {
				fcPwdLastAttribute.setAttributeValue("mustchangepassword");
			} 
			else {
				fcPwdLastAttribute.setAttributeValue(null);
			}
		}
		
		//Removing the deselected fields from the template before applying to AD
		if (configProps != null) {
			pwdLdapName = fcPwdAttribute.getAttribLdapName();
			pwdLastSetLdapName = fcPwdLastAttribute.getAttribLdapName();
			// When configProps is given, both lists are expected in it; the casts assume they hold
			// LDAP names.
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
					
			// If the password column was in the CSV but not selected, the type and password are
			// cleared. Index 0 is cleared as well, unless its own column is in the CSV, in which
			// case the next check decides.
			if(csvLdapNames.contains(pwdLdapName) && !selectedLdapNames.contains(pwdLdapName)) {
				fcPwdTypeAttribute.setAttributeValue(null);
				fcPwdAttribute.setAttributeValue(null);
				
				if(!csvLdapNames.contains(pwdLastSetLdapName)) {
					fcPwdLastAttribute.setAttributeValue(null);
				}
			}
			if(csvLdapNames.contains(pwdLastSetLdapName) && !selectedLdapNames.contains(pwdLastSetLdapName)) {
				fcPwdLastAttribute.setAttributeValue(null);
			}
		}
	}

	/**
	 * Produces readable values for a bulk listing. The password appears only for own password, or
	 * for generated password when forAudit is set. Index 0 is always cleared.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();

		boolean forAudit = false;
		
		if ( prop != null ) {
			// forAudit is false when prop is null or has no forAudit entry.
			forAudit = prop.get("forAudit") != null ? (Boolean) prop.get("forAudit") : false;
		}
		
		// hasEmptyValue is true only for an own password with empty text, and then all three
		// attributes are cleared.
		if (!hasEmptyValue()) {
			fcPwdAttribute.setAttributeValue(null);
			
			if (generatePassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_random_password"));

				if (forAudit) {
					fcPwdAttribute.setAttributeValue(getPasswordString());
				}
			}
			else if (ownPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(null);

				fcPwdAttribute.setAttributeValue(getPasswordString());
			}
			else if (sameUserName == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_same_as_logon_name"));
			}
			else if(blankPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));
			}
			
			fcPwdLastAttribute.setAttributeValue(null);
		} 
		else {
			fcPwdTypeAttribute.setAttributeValue(null);
			
			fcPwdAttribute.setAttributeValue(null);
			
			fcPwdLastAttribute.setAttributeValue(null);
		}
	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
	}

	/**
	 * Produces audit values. When the field is not in the template, everything is cleared unless
	 * own password is chosen. Otherwise the type is shown as text and the password is masked. In
	 * the non-empty branch index 0 is left as it was.
	 */
	public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		
		if ( !fcLayoutField.getIsAvailableInTemplate() && ownPassword != 2 ) {
			fcPwdTypeAttribute.setAttributeValue(null);
			
			fcPwdAttribute.setAttributeValue(null);
			
			fcPwdLastAttribute.setAttributeValue(null);
		}
		else if ( !hasEmptyValue() ) {
			if (generatePassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_random_password"));
			}
			else if (ownPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(null);
			}
			else if (sameUserName == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_same_as_logon_name"));
			}
			else if (blankPassword == 2) {
				fcPwdTypeAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));
			}
			
			// The regex dot replaces each character with an asterisk, so the mask keeps the
			// password's length; for example "abc1" becomes "****".
			fcPwdAttribute.setAttributeValue(getPasswordString().replaceAll(".", "*"));
		}
		else {
			fcPwdTypeAttribute.setAttributeValue(null);
			
			fcPwdAttribute.setAttributeValue(null);
			
			fcPwdLastAttribute.setAttributeValue(null);
		}
	}

	/**
	 * Scans the CSV headers for the password attribute's LDAP name, ignoring case. On a match the
	 * value becomes the password and own password is set to 2, even if it was 0, while every other
	 * option not at 0 drops to 1. Both the password and type LDAP names are added to
	 * filledheaders. With a repeated header the last value wins and the names are added again.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
	{
		boolean isFilled = false;
		String headerLdapName = "";
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);

		for (int i = 0; i < headerVector.size(); i++)
		{
			headerLdapName = headerVector.get(i).toString();

			if(fcPwdAttribute.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				if (generatePassword != 0) {
					generatePassword = 1;
				}
				
				if (sameUserName != 0) {
					sameUserName = 1;
				}
				
				if (blankPassword != 0) {
					blankPassword = 1;
				}
				
				// valueVector is read at the header's index, so the two vectors are expected to
				// line up position by position.
				passwordString = valueVector.get(i).toString();
				ownPassword = 2;
				
				filledheaders.add(headerLdapName);
				filledheaders.add(fcPwdTypeAttribute.getAttribLdapName());
				isFilled = true;
			}
		}

		return isFilled;
	}

	/**
	 * Stores the choice in the per-object row of the password attribute's bulk table, creating and
	 * adding that row keyed by objectIndexId and objectIndexType when absent. Nothing is written
	 * for custom fields or when no bulk table is named. Nothing is written either when the own
	 * password is empty, unless defaultValueUserInput is set.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);
		
		if(!fcLayoutField.getIsCustomField() && (!hasEmptyValue() || defaultValueUserInput))
		{
			String bulkLayoutTableName = fcPwdAttribute.getBulkLayoutTableName();

			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);

				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}

				// The type column gets a token chosen in the order generate, same, blank, own, and
				// own clears it. fillFromBulkLayoutTable reads these same tokens, which differ
				// from the ones getPasswordType returns.
				if(generatePassword == 2)
				{
					row.set(fcPwdTypeAttribute.getAttribColumnName(), "generatePassword");
					row.set(fcPwdAttribute.getAttribColumnName(), this.passwordString);
				}
				else if(sameUserName == 2)
				{
					row.set(fcPwdTypeAttribute.getAttribColumnName(), "sameUserName");
				}
				else if(blankPassword == 2)
				{
					row.set(fcPwdTypeAttribute.getAttribColumnName(), "blankPassword");
				}
				else if(ownPassword == 2)
				{
					row.set(fcPwdTypeAttribute.getAttribColumnName(), null);
				}

				// Example: own 0 with blank chosen leaves the password column untouched, while own
				// 0 with same-user-name chosen writes the text. Generate has already written the
				// text above.
				if(ownPassword == 2 || ownPassword == 1 || (ownPassword == 0 && sameUserName == 2))
				{
					row.set(fcPwdAttribute.getAttribColumnName(), this.passwordString);
				}

				// Called for an existing row and for a just-added row alike; both go through
				// dataObj.updateRow.
				dataObj.updateRow(row);
			}
		}
	}

	/**
	 * Reverses addRowForBulkMgmt, using the first row of the bulk table in dataObj. It returns
	 * true only when the type or password column holds a value.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcPwdTypeAttribute = fcAttributesList.get(1);
		FcAttributes fcPwdAttribute = fcAttributesList.get(2);
		FcAttributes fcPwdLastAttribute = fcAttributesList.get(0);

		String bulkLayoutTableName = fcPwdAttribute.getBulkLayoutTableName();

		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
		{
			if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
			{
				Row row = dataObj.getFirstRow(bulkLayoutTableName);

				if (row != null)
				{
					// When both columns are null, own password is set to 2 without changing the
					// other options, and the method returns false.
					if (row.get(fcPwdTypeAttribute.getAttribColumnName()) == null && row.get(fcPwdAttribute.getAttribColumnName()) == null)
					{
						if (row.get(fcPwdTypeAttribute.getAttribColumnName()) == null && row.get(fcPwdAttribute.getAttribColumnName()) == null)
						{
							ownPassword = 2;
						}
					}
					else
					{
						hasValue = true;

						// With a type token present, each option not at 0 becomes 2 if the token
						// matches it and 1 otherwise, and own password drops to 1 unless it is 0.
						// For example, "sameUserName" on (1,1,1,1) gives (1,1,2,1).
						if(row.get(fcPwdTypeAttribute.getAttribColumnName()) != null)
						{
							String pwdType = (String)row.get(fcPwdTypeAttribute.getAttribColumnName());

							if(generatePassword != 0)
							{
								if("generatePassword".equals(pwdType))
								{
									generatePassword = 2;
								}
								else
								{
									generatePassword = 1;
								}
							}

							if(sameUserName != 0)
							{
								if("sameUserName".equals(pwdType))
								{
									sameUserName = 2;
								}
								else
								{
									sameUserName = 1;
								}
							}

							if(blankPassword != 0)
							{
								if("blankPassword".equals(pwdType))
								{
									blankPassword = 2;
								}
								else
								{
									blankPassword = 1;
								}
							}

							if(ownPassword != 0)
							{
								ownPassword = 1;
							}
						}
						else
						{
							// With no type token but a password present, own password is chosen
							// and the others drop to 1. This happens only when own password is not
							// excluded; if it is, the option states stay unchanged.
							if (ownPassword != 0) { 
								ownPassword = 2;

								if (blankPassword != 0)
								{
									blankPassword = 1;
								}

								if (sameUserName != 0)
								{
									sameUserName = 1;
								}

								if (generatePassword != 0)
								{
									generatePassword = 1;
								}
							}
						}

						// The stored password is copied whenever its column is non-null, whatever
						// the type.
						if(row.get(fcPwdAttribute.getAttribColumnName()) != null)
						{
							this.passwordString = (String) row.get(fcPwdAttribute.getAttribColumnName());
						}
					}		
				}
			}
		}
		return hasValue;
	}
	
	/**
	 * Only an own password with empty text counts as empty; the generate, same and blank choices
	 * never do.
	 */
	public boolean hasEmptyValue() {
		if (ownPassword == 2 && passwordString.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Passing no field selects the unmasked, HTML-escaped password text in the overload below.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return getRuleFieldListDisplayValue(null, rb, canAddHelpTxt);
	}

	/**
	 * Builds the text for a rule listing: resource text for generate, same or blank; for own
	 * password, eight asterisks when a field is given, otherwise the HTML-escaped text. When no
	 * option is 2 the result is an empty string.
	 */
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = "";

		if (generatePassword == 2) {
			returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_random_password");

		} 
		else if (ownPassword == 2) {
			//Hide password from rule list
			if(fcLayoutField != null){
				returnValue = "********";
			}
			else {
				returnValue = EscapeUtil.htmlEscape(passwordString);
			}
		} 
		else if (sameUserName == 2) {
			returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_same_as_logon_name");

		} 
		else if (blankPassword == 2) {
			returnValue = rb.getString("admp.mgmt.fc_layout_common.text_blank_password");
		}

		return returnValue;
	}

	/**
	 * There is never a default text for this component in rule lists.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return "";
	}

	public Integer getGeneratePassword() {
		return generatePassword;
	}

	public Integer getSameUserName() {
		return sameUserName;
	}

	public Integer getBlankPassword() {
		return blankPassword;
	}

	public Integer getOwnPassword() {
		return ownPassword;
	}

	public String getPasswordString() {
		return passwordString;
	}

	/**
	 * Returns formatId and formatValue under random-password names; applyTemplate copies the
	 * user's format through these.
	 */
	public Long getRandomPwdFormatId() {
		return formatId;
	}

	public String getRandomPwdFormatValue() {
		return formatValue;
	}

	public String getGeneratePasswordDisplayString() {
		return generatePasswordDisplayString;
	}

	public String getOwnPasswordDisplayString() {
		return ownPasswordDisplayString;
	}

	public String getSameUserNameDisplayString() {
		return sameUserNameDisplayString;
	}
	
	public String getBlankPasswordDisplayString() {
		return blankPasswordDisplayString;
	}

	/**
	 * These setters store the value as given, without range checks or changes to the other
	 * options. Two options can therefore both be 2, and the ordered checks elsewhere then take the
	 * first one.
	 */
	public void setGeneratePassword(Integer userValue) {
		this.generatePassword = userValue;
	}

	public void setSameUserName(Integer userValue) {
		this.sameUserName = userValue;
	}

	public void setBlankPassword(Integer userValue) {
		this.blankPassword = userValue;
	}

	public void setOwnPassword(Integer userValue) {
		this.ownPassword = userValue;
	}

	public void setPasswordString(String userValue) {
		this.passwordString = userValue;
	}

	/**
	 * These only replace the flags that setAuthorizationDetails computes; nothing else reads them
	 * here besides serialization.
	 */
	public void setIsGeneratePasswordAuthorized(boolean isGeneratePasswordAuthorized) {
		this.isGeneratePasswordAuthorized = isGeneratePasswordAuthorized;
	}
	public void setIsOwnPasswordAuthorized(boolean isOwnPasswordAuthorized) {
		this.isOwnPasswordAuthorized = isOwnPasswordAuthorized;
	}
	public void setIsSameUserNameAuthorized(boolean isSameUserNameAuthorized) {
		this.isSameUserNameAuthorized = isSameUserNameAuthorized;
	}
	public void setIsBlankPasswordAuthorized(boolean isBlankPasswordAuthorized) {
		this.isBlankPasswordAuthorized = isBlankPasswordAuthorized;
	}

	public boolean getIsGeneratePasswordAuthorized() {
		return this.isGeneratePasswordAuthorized;
	}
	public boolean getIsOwnPasswordAuthorized() {
		return this.isOwnPasswordAuthorized;
	}
	public boolean getIsSameUserNameAuthorized() {
		return this.isSameUserNameAuthorized;
	}
	public boolean getIsBlankPasswordAuthorized() {
		return this.isBlankPasswordAuthorized;
	}

	/**
	 * Returns the same token setAttributesToAD sends as the type, using the same order of
	 * precedence, or an empty string when no option is 2.
	 */
	public String getPasswordType() {
		String pwdType = "";

		if (generatePassword == 2) {
			pwdType = "generatePwd";
		}
		else if (ownPassword == 2) {
			pwdType = "ownPwd";
		}
		else if (sameUserName == 2) {
			pwdType = "sameUserNamePwd";
		}
		else if (blankPassword == 2) {
			pwdType = "blankPwd";
		}
		return pwdType;
	}

	/**
	 * True only when own password is the single option left in play and is chosen, that is
	 * (0,2,0,0).
	 */
	public boolean isResetPwdOnlyVisibly() {
		if(generatePassword == 0 && ownPassword == 2 && sameUserName == 0 && blankPassword == 0 ) {
			return true;
		}				
		return false;
	}

	/* Makes sure one password option is selected, falling back to the
	 * template's earlier selection and then to the first enabled option.
	 * */
	private void setDefault(JSONObject templateDataJsonBeforeApplying) {
		// The current states are copied into an array only to check whether any option is already
		// 2.
		int[] ar = { generatePassword, ownPassword, sameUserName,
				blankPassword };
		boolean selected = false;
		
		//checking if user choice value has been set
		for (int val : ar) {
			if (val == 2) {
				selected = true;
			}
		}
		
		//if not found then attempting to use default from the template before applying
		if (!selected) {
			// The snapshot is tried in the order generate, own, same, blank. Example: template
			// (2,1,1,1) applied to a user's (1,1,1,1) leaves all at 1, so generate goes back to 2.
			// A missing key throws; the exception is printed and the final fallback runs.
			try {
				if (templateDataJsonBeforeApplying.getInt("generatePassword") == 2) {
					generatePassword = 2;
					selected = true;
				} else if (templateDataJsonBeforeApplying.getInt("ownPassword") == 2) {
					ownPassword = 2;
					selected = true;
				} else if (templateDataJsonBeforeApplying.getInt("sameUserName") == 2) {
					sameUserName = 2;
					selected = true;
				} else if (templateDataJsonBeforeApplying.getInt("blankPassword") == 2) {
					blankPassword = 2;
					selected = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//still not found then default selecting high priority value because only one value should be selected
		if (!selected) {
			// The last fallback prefers own password, then generate, same and blank, choosing the
			// first not at 0. If all four are 0, nothing is chosen.
			if (ownPassword != 0) {
				ownPassword = 2;
			} else if (generatePassword != 0) {
				generatePassword = 2;
			} else if (sameUserName != 0) {
				sameUserName = 2;
			} else if (blankPassword != 0) {
				blankPassword = 2;
			}
		}
	}
}
