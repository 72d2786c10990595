/*
 * Holds one auto-reply field as six strings (auto-reply state, external-message state, internal
 * and external message, start and end date) and moves them between a layout table row, a JSON
 * form, a bulk layout table row, attribute values and values read from the directory. The init
 * overloads load the strings either from the per-field layout table or from JSON. addRow and
 * addRowForBulkMgmt write them back. isUserChangedValue compares this instance with the client
 * copy and may set defaultValueUserInput as a side effect. An empty auto-reply state means the
 * field has no value, in hasEmptyValue, fillFromBulkLayoutTable and the rule display text.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcAutoReply extends Component {

	/**
	 * Every string starts as "", which hasEmptyValue and getRuleFieldListDefaultDisplayValue read
	 * as "no value" until an init or setter replaces it.
	 */
	private String internalMsg = "";
	private String externalMsg = "";
	private String sDateValue = "";
	private String eDateValue = "";
	private String autoReplyState = "";
	private String externalMsgState = "";
	/**
	 * Round-trips through JSON only when the key is present. isUserChangedValue sets it to true
	 * when a non-empty client state differs from this instance's Disabled state. Nothing here
	 * resets it to false.
	 */
	public  boolean defaultValueUserInput = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passes an empty JSON object so the two-argument init takes its database branch.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object means "load from the layout table": it queries for rows whose
		// LAYOUT_FIELD_ID matches this field. Any exception is rethrown unchecked, so a failed
		// load is never taken as an unset field.
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					// Only the first matching row is used; if there is none, the fields stay
					// untouched.
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					this.init(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		} else {
			this.init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Without a preloaded DataObject this falls back to the variant that queries persistence
		// itself.
		if(dataObject == null) {
			this.init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {

				// Same lookup as the two-argument init, but against the rows already in the
				// caller's DataObject, so no query is issued.
				Row r = dataObject.getRow(this.layoutDatatableName, cri);
				if (r != null) {
					this.init(r);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			this.init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getString throws when a key is missing. Keys read before the missing one keep their
			// new values, later ones keep their old values, and the exception is only printed.
			// defaultValueUserInput is the only optional key.
			this.internalMsg = fcComponentJsonObject.getString("internalMsg");
			this.externalMsg = fcComponentJsonObject.getString("externalMsg");
			this.autoReplyState = fcComponentJsonObject.getString("autoReplyState");
			this.externalMsgState = fcComponentJsonObject.getString("externalMsgState");
			this.sDateValue = fcComponentJsonObject.getString("sDateValue");
			this.eDateValue = fcComponentJsonObject.getString("eDateValue");
			
			if(fcComponentJsonObject.has("defaultValueUserInput"))
			{
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the columns as stored, without turning null into "", unlike fillFromBulkLayoutTable.
	 */
	public void init(Row r) {
		
		this.internalMsg = (String)r.get("INTERNAL_MESSAGE");
		this.externalMsg = (String)r.get("EXTERNAL_MESSAGE");
		this.autoReplyState = (String)r.get("AUTO_REPLY_STATE");
		this.externalMsgState = (String)r.get("EXTERNAL_MESSAGE_STATE");
		this.sDateValue = (String)r.get("START_DATE");
		this.eDateValue = (String)r.get("END_DATE");
		
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcAutoReplyJsonObject = new JSONObject();
		try {
			fcAutoReplyJsonObject.put("internalMsg", this.internalMsg);
			fcAutoReplyJsonObject.put("externalMsg", this.externalMsg);
			fcAutoReplyJsonObject.put("autoReplyState", this.autoReplyState);
			fcAutoReplyJsonObject.put("externalMsgState", this.externalMsgState);
			fcAutoReplyJsonObject.put("sDateValue", this.sDateValue);
			fcAutoReplyJsonObject.put("eDateValue", this.eDateValue);
			fcAutoReplyJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcAutoReplyJsonObject;
	}

	@Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
    	// Builds a new row on every call. Only the two messages pass through checkAndSanitizeHTML
    	// and lose their newline characters; states and dates are stored as they are.
    	Row r = new Row(this.layoutDatatableName);
    	r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    	r.set("INTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.internalMsg).replaceAll("\n", ""));
    	r.set("EXTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.externalMsg).replaceAll("\n", ""));
    	r.set("AUTO_REPLY_STATE", this.autoReplyState);
    	r.set("EXTERNAL_MESSAGE_STATE", this.externalMsgState);
    	r.set("START_DATE", this.sDateValue);
    	r.set("END_DATE", this.eDateValue);
    	dataObj.addRow(r);
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField)
    {
     boolean returnValue = false;
     FcAutoReply toClientC = (FcAutoReply)toClientField.getIComponent();
     // Only the exact "<html><body>" and "</body></html>" wrappers are removed, so the message
     // comparison further down ignores differences that are only wrapper markup.
     String  toClientCinternalMsg = toClientC.getInternalMsg().replaceAll("<html><body>", "");
     		 toClientCinternalMsg = toClientCinternalMsg.replaceAll("</body></html>", "");
     String toClientCexternalMsg = toClientC.getExternalMsg().replaceAll("<html><body>", "");
     		toClientCexternalMsg = toClientCexternalMsg.replaceAll("</body></html>", "");

     String  toClientValuestart = toClientC.getStartDateValue();
     String  toClientValueend=toClientC.getEndDateValue();
     String fromClientValuestart = this.getStartDateValue();
     String fromClientValueend = this.getEndDateValue();
     
     //If template checked and user doesn't change the value will return FALSE.
     if(toClientC.getAutoReplystate().equals("") && autoReplyState.equalsIgnoreCase("Disabled")) 
     {
    	 returnValue =  false;
     }
     //If template State and user state are different / (template 'Scheduled') will return TRUE.
     else if(!autoReplyState.equalsIgnoreCase(toClientC.getAutoReplystate()))
     {
    	 returnValue = true;
     } 
     //If template state and user state are same, only the below conditions makes the returnValue true.
     else if(autoReplyState.equalsIgnoreCase("Enabled") || autoReplyState.equalsIgnoreCase("Scheduled"))
     {
    	 String internalMsgTemp = this.internalMsg.replaceAll("<html><body>", "");
    	 		internalMsgTemp = internalMsgTemp.replaceAll("</body></html>", "");
    	 String externalMsgTemp = this.externalMsg.replaceAll("<html><body>", "");
    	 		externalMsgTemp = externalMsgTemp.replaceAll("</body></html>", "");
    	 
    	// Message comparisons ignore case, so a change that is only in letter case counts as
    	// unchanged.
    	if(!internalMsgTemp.equalsIgnoreCase(toClientCinternalMsg))
    	{
    		returnValue = true;
    	}
    	else if(!this.externalMsgState.equals("") && !this.externalMsgState.equalsIgnoreCase(toClientC.getExternalMsgstate())) //means user has changed Settings Option.
    	{
    		returnValue = true;
    	}
    	else if(this.externalMsgState.equalsIgnoreCase("true") && !externalMsgTemp.equalsIgnoreCase(toClientCexternalMsg))
    	{
    		returnValue = true;
    	}
    	else if(autoReplyState.equalsIgnoreCase("Scheduled") && (!toClientValueend.equalsIgnoreCase(fromClientValueend) || !toClientValuestart.equalsIgnoreCase(fromClientValuestart) )) 
    	{
    		
    		returnValue = true;
    	}
     }
     // Runs after the return value is decided and regardless of it, so a call meant only as a
     // comparison can still change defaultValueUserInput.
     if(!toClientC.getAutoReplystate().equals("") && !autoReplyState.equalsIgnoreCase(toClientC.getAutoReplystate()) && autoReplyState.equalsIgnoreCase(("Disabled")))
     {
    	 this.defaultValueUserInput = true;
     }
     return returnValue;
    }
    
    @Override
    public void applyTemplate(FcLayoutField userDataField)
    {
        Long componentId = userDataField.getComponentId();
        // The cast below relies on this check. Any other component id leaves the template values
        // unchanged. defaultValueUserInput is not copied.
        if(componentId.intValue()==161)  //AutoReply component
        {
        	FcAutoReply userC = (FcAutoReply)userDataField.getIComponent();	
        	this.setInternalMsg(userC.getInternalMsg());
        	this.setExternalMsg(userC.getExternalMsg());
        	this.setAutoReplystate(userC.getAutoReplystate());
        	this.setStartDateValue(userC.getStartDateValue());
        	this.setEndDateValue(userC.getEndDateValue());
        	this.setExternalMsgstate(userC.getExternalMsgstate());
        	logg.log(Level.INFO, " Apply Template User field update over the template value "+autoReplyState);
        }
    } 

    @Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field carries the value. An empty attribute list throws
		// IndexOutOfBoundsException.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		Properties autoReplyProp = new Properties();
		autoReplyProp.put("internalMsg", this.getInternalMsg());
		autoReplyProp.put("externalMsg", this.getExternalMsg());
		autoReplyProp.put("autoReplyState", this.getAutoReplystate());
		autoReplyProp.put("externalMsgState", this.getExternalMsgstate());
		autoReplyProp.put("sDateValue", this.getStartDateValue());
		autoReplyProp.put("eDateValue", this.getEndDateValue());
		fcAttribute.setAttributeValue(autoReplyProp);
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// The list order is internal message, external message, state, external state, start, end.
		// This differs from the order setValuesFromAD expects when it reads directory values.
		if (this.hasEmptyValue() == false) {
			ArrayList<String> tempList = new ArrayList<String>();
			tempList.add(this.getInternalMsg());
			tempList.add(this.getExternalMsg());
			tempList.add(this.getAutoReplystate());
			tempList.add(this.getExternalMsgstate());
			tempList.add(this.getStartDateValue());
			tempList.add(this.getEndDateValue());

			fcAttribute.setAttributeValue(tempList);
		} else {
			fcAttribute.setAttributeValue(null);
		}

	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

		// CSV import never fills this component, so callers always see "not filled".
		boolean isFilled = false;
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		fcAttr.getAttribLdapName();
		Properties p = (Properties)fcAttr.getAttribValue();

		// Custom fields and attributes without a bulk layout table name write nothing.
		if (fcLayoutField.getIsCustomField() == false) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				// Reuses the row already present for this object index and type. Otherwise a new
				// row is added first, so the updateRow at the end applies to a row the DataObject
				// already holds.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				// Sanitized and newline-stripped the same way as in addRow, so both tables store
				// messages in the same form.
				row.set("INTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.internalMsg).replaceAll("\n", ""));
				row.set("EXTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.externalMsg).replaceAll("\n", ""));
				row.set("AUTO_REPLY_STATE", this.autoReplyState);
				row.set("EXTERNAL_MESSAGE_STATE", this.externalMsgState);
				row.set("START_DATE", this.sDateValue);
				row.set("END_DATE", this.eDateValue);

				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			// Only the first row of the bulk table is read, and null columns become "" so later
			// string calls cannot hit null.
			if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if (row != null) {
					this.autoReplyState = (row.get("AUTO_REPLY_STATE") == null) ? "" : (String) row.get("AUTO_REPLY_STATE");
					this.externalMsgState = (row.get("EXTERNAL_MESSAGE_STATE") == null) ? "" : (String) row.get("EXTERNAL_MESSAGE_STATE");
					this.internalMsg = (row.get("INTERNAL_MESSAGE") == null) ? "" : (String) row.get("INTERNAL_MESSAGE");
					this.externalMsg = (row.get("EXTERNAL_MESSAGE") == null) ? "" : (String) row.get("EXTERNAL_MESSAGE");
					this.sDateValue = (row.get("START_DATE") == null) ? "" : (String) row.get("START_DATE");
					this.eDateValue = (row.get("END_DATE") == null) ? "" : (String) row.get("END_DATE");
				}

			}
		}
		// Decided by the current state alone, so it can be true even when no row was read, if the
		// state was set earlier.
		if (this.autoReplyState.length() > 0) {
			hasValue = true;
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// Only the state counts. Messages or dates without a state still make the field empty.
		if (this.autoReplyState.length() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Captured before any changes, so the later decision depends on the template's state as it
		// was on entry.
		String templateValue = this.getAutoReplystate();
		this.getInternalMsg();
		this.getExternalMsg();
		this.getExternalMsgstate();
		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);

		// Expects exactly six entries in the order state, external flag, internal message,
		// external message, start date, end date. Any other size, or a missing entry, leaves both
		// the container and this instance unchanged.
		if (valueList != null && valueList.size() == 6) {
			String autoReplyState1 = (String) valueList.get(0);

			// Maps "None", in any case, to "false" and every other value to "true", the same
			// "true" that isUserChangedValue tests.
			String externalState1 = ((String) valueList.get(1)).equalsIgnoreCase("None") ? "false" : "true";
			String internalMsg1 = (String) valueList.get(2);
			String externalMsg1 = (String) valueList.get(3);
			String startDate = (String) valueList.get(4);
			String endDate = (String) valueList.get(5);
			
			
				// The directory values go into a clone stored under the field id, so the container
				// always reflects the directory. This instance takes them only when showADValue is
				// set and the template state was empty.
				FcLayoutField adField = fcLayoutField.clone();
				((FcAutoReply) adField.getIComponent()).setInternalMsg(internalMsg1);
				((FcAutoReply) adField.getIComponent()).setExternalMsg(externalMsg1);
				((FcAutoReply) adField.getIComponent()).setAutoReplystate(autoReplyState1);
				((FcAutoReply) adField.getIComponent()).setExternalMsgstate(externalState1);
				((FcAutoReply) adField.getIComponent()).setStartDateValue(startDate);
				((FcAutoReply) adField.getIComponent()).setEndDateValue(endDate);
				adDataContainer.put(adField.getFieldId(), adField);

				if (showADValue && (templateValue == null || templateValue.equals(""))) {
					this.setInternalMsg(internalMsg1);
					this.setExternalMsg(externalMsg1);
					this.setAutoReplystate(autoReplyState1);
					this.setExternalMsgstate(externalState1);
					this.setStartDateValue(startDate);
					this.setEndDateValue(endDate);
				}
			
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {

	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
			return true;
		
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		 // Returns "-" when no state is set. A Disabled state shows only the state line.
		 String returnStr = "-";
		
		  if(!this.getAutoReplystate().equals(""))
		    {
		    returnStr = " "+rb.getString("admp.mgmt.user_mgmt.mgmtname.auto_reply_state")+" : "+encodeForHtml(this.getAutoReplystate());
		    if(!this.getAutoReplystate().equalsIgnoreCase("Disabled"))
		    {			    
				if(!this.getInternalMsg().isEmpty())
				{
					// Messages go through CommonUtil.checkAndSanitizeHTML instead of
					// encodeForHtml, while the state and date values are escaped with
					// encodeForHtml.
					returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_inside_org_auto_reply")+" : "+CommonUtil.checkAndSanitizeHTML(this.getInternalMsg());
				}
				if(!this.getExternalMsgstate().equals(""))
				{
					// This uses the same label key as the external message line below, so both
					// lines carry the same caption.
					returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_outside_org_auto_reply")+" : "+encodeForHtml(this.getExternalMsgstate());	
				}
				if(!this.getExternalMsg().isEmpty())
				{
					returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_outside_org_auto_reply")+" : "+CommonUtil.checkAndSanitizeHTML(this.getExternalMsg());
				}
				if(!this.getStartDateValue().equals(""))
				{
					returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server_start_time")+" : "+encodeForHtml(this.getStartDateValue());
				}
				if(!this.getEndDateValue().equals(""))
				{
					returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server_end_time")+" : "+encodeForHtml(this.getEndDateValue());
				}
			}
	}
	return returnStr;
		
	}

	/**
	 * Escapes the five HTML-special characters and leaves every other character as it is. For
	 * example, a<b becomes a&lt;b. Null is returned unchanged.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
    
	/**
	 * These accessors store and return references with no checks, so a null passed in reaches the
	 * string calls in isUserChangedValue and hasEmptyValue.
	 */
	public void setInternalMsg(String internalMsg)
    {
    	this.internalMsg = internalMsg;
    }
    
    public String getInternalMsg()
    {
    	return this.internalMsg;
    }
    
    public void setAutoReplystate(String autoReplyState)
    {
    	this.autoReplyState = autoReplyState;
    }
    
    public String getAutoReplystate()
    {
    	return this.autoReplyState;
    }
    public void setExternalMsg(String externalMsg)
    {
    	this.externalMsg = externalMsg;
    }
    
    public String getExternalMsg()
    {
    	return this.externalMsg;
    }
    
    public void setExternalMsgstate(String externalMsgState)
    {
    	this.externalMsgState = externalMsgState;
    }
    
    public String getExternalMsgstate()
    {
    	return this.externalMsgState;
    }
    public String getStartDateValue()
    {
    	return this.sDateValue;
    }
    public String getEndDateValue()
    {
    	return this.eDateValue;
    }
    public void setStartDateValue(String sDateValue)
    {
    	this.sDateValue = sDateValue;
    }
    public void setEndDateValue(String eDateValue)
    {
    	this.eDateValue = eDateValue;
    }
}
