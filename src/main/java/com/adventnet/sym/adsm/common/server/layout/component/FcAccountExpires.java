package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout component for the account-expiry field; every public converter reads or rewrites the
 * three state fields below.
 */
public class FcAccountExpires extends Component {

	/**
	 * Type code for "never expires" chosen on the form; also compared against expiryValue in the
	 * display methods.
	 */
	public static final String NEVER_EXPIRES = "-1";

	/**
	 * Type code meaning no option was chosen; hasEmptyValue returns true only for this value.
	 */
	public static final String DEFAULT_SELECT = "-2";

	/**
	 * Type code for "never expires" that came from CSV or from the NEVER_EXPIRES_VALUES parameter
	 * in getFormatAndTime.
	 */
	public static final String NEVER_EXPIRES_CSV = "0";

	/**
	 * Starts as DEFAULT_SELECT, so a component that was never initialised reports an empty value.
	 */
	private String expiryType = DEFAULT_SELECT;

	/**
	 * Formatted date for "endof", day count for "custom", otherwise whatever the source supplied.
	 */
	private String expiryValue = "";
	
	/**
	 * "-" means no explicit pattern, and every formatter then falls back to "yyyy/MM/dd hh:mm:ss
	 * a".
	 */
	private String dateFormat = "-";
	
	/**
	 * Set by fillValuesFromCSV and fillFromBulkLayoutTable; lets an empty "endof" value survive
	 * into applyTemplate and setAttributesToAD.
	 */
	private Boolean isCSVData = false;
	/**
	 * Options shown to the user; filled by the init methods, serialized by serializeToJSONObject
	 * and searched by getRuleFieldListDisplayValueForRuleResult.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

	/**
	 * An empty JSON object forces the persistence lookup branch of the two-argument init.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	/**
	 * Reads the layout row from the supplied DataObject when one is given, otherwise falls back to
	 * the JSON snapshot or a persistence lookup.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		try {
			if (dataObject != null) {
				super.init(fcLayoutField);
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				// Takes the layoutDatatableName row directly from the supplied DataObject, so that
				// object should hold only this field's row.
				Row r = dataObject.getRow(layoutDatatableName);
				init(r, fcLayoutField);
			} else {
				init(fcLayoutField, fcComponentJsonObject);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validation sees the raw string: a date for "endof", a day count for "custom".
	 */
	public Object getValueForValidation() {
		return expiryValue;
	}

	/**
	 * An empty JSON object means "load from the table by LAYOUT_FIELD_ID"; a non-empty one is a
	 * snapshot from serializeToJSONObject.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			DataObject dataObject;
			try {
				dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				Row r = dataObject.getFirstRow(layoutDatatableName);
				init(r, fcLayoutField);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}

	/**
	 * Inverse of serializeToJSONObject. expiryType, expiryValue and formatType are required, so a
	 * missing key aborts midway and leaves earlier fields already overwritten.
	 */
	public void init(JSONObject fcComponentJsonObject)  {
		try {
			expiryType = fcComponentJsonObject.get("expiryType").toString();
			expiryValue = fcComponentJsonObject.get("expiryValue").toString();
			dateFormat = fcComponentJsonObject.get("formatType").toString();
			if(fcComponentJsonObject.has("isCSVData")) {
				// The cast requires a JSON boolean; a string such as "true" raises
				// ClassCastException, which the catch below swallows.
				isCSVData = (Boolean) fcComponentJsonObject.get("isCSVData");
			}
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For "endof" the stored long is turned back into a date string: hour patterns go through
	 * DateTimeUtil.getSystemTime with a US locale, date-only patterns through
	 * getSystemTimeFromFileTime, the same split that getFormatAndTime uses when it encodes values.
	 */
	private void init(Row row,FcLayoutField fcLayoutField) throws Exception {
		if (row != null) {
			expiryType = (String) row.get("EXPIRY_TYPE");
			dateFormat = (String) row.get("FORMAT_TYPE");
			Long dateVal = ((Long) row.get("EXPIRY_VALUE"));
			// Other types keep the number as text, for example "30"; a null column yields the text
			// "null".
			expiryValue = dateVal + "";
			if(expiryType.equals("endof")) {
				if(dateFormat!=null && !dateFormat.equals("-")) {
					if(dateFormat.contains("HH") || dateFormat.contains("hh")) {
						expiryValue = new SimpleDateFormat(dateFormat,Locale.US).format(new Date(DateTimeUtil.getSystemTime(dateVal)));
					} else {
						expiryValue = new SimpleDateFormat(dateFormat).format(new Date(DateTimeUtil.getSystemTimeFromFileTime(dateVal)));
					}
				} else {
					expiryValue = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US).format(new Date(DateTimeUtil.getSystemTime(dateVal)));
				}
			}
		}
		// The "select" option comes first and is marked selected only when nothing was chosen; the
		// table rows follow in iteration order.
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		FcOption optionObject=null;
		if (expiryType.equals(DEFAULT_SELECT)) {
			optionObject = new FcOption(DEFAULT_SELECT, rb.getString("admp.mgmt.fc_layout_common.text_select_option"), true);
		} else {
			optionObject = new FcOption(DEFAULT_SELECT, rb.getString("admp.mgmt.fc_layout_common.text_select_option"), false);
		}
		fcOptionList.add(optionObject);

		// Null criteria loads every row of ADSMAccountExpiresValues; LABEL holds a resource key
		// that rb resolves.
		DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMAccountExpiresValues",(Criteria)null);
		if (!dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("ADSMAccountExpiresValues");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String value = (String) r.get("VALUE");
				String label = (String) r.get("LABEL");
				// Skipped so that the DEFAULT_SELECT option already added above is not listed
				// twice.
				if(value.equals(DEFAULT_SELECT)) {
					continue;
				}
				optionObject=null;
				if (value.equals(expiryType)) {
					optionObject = new FcOption(value, rb.getString(label), true);
				} else {
					optionObject = new FcOption(value, rb.getString(label), false);
				}
				fcOptionList.add(optionObject);
			}
		}
	}

	/**
	 * Keys match those read by init(JSONObject), so the output can be fed straight back in.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcAccountExpiresJsonObject = new JSONObject();
		try {
			fcAccountExpiresJsonObject.put("expiryType", expiryType);
			fcAccountExpiresJsonObject.put("expiryValue", expiryValue);
			fcAccountExpiresJsonObject.put("formatType", dateFormat);
			fcAccountExpiresJsonObject.put("isCSVData", isCSVData);
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcAccountExpiresJsonObject.put("FcOption", fcOptionArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcAccountExpiresJsonObject;
	}

	/**
	 * EXPIRY_VALUE is always a long: the AD long for "endof", the day count for "custom", and 0
	 * for every other type, which leaves the meaning in EXPIRY_TYPE.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("EXPIRY_TYPE", expiryType);
		Long dateVal=0L;
		// If the date cannot be converted, the method returns before addRow, so no row is written
		// for this field.
		if(expiryType.equals("endof")) {
			try {
				dateVal=FcLayoutUtil.getADLongValueForDate(expiryValue, dateFormat);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else if(expiryType.equals("custom")){
			dateVal = Long.valueOf(expiryValue);
		}
		r.set("EXPIRY_VALUE", dateVal);
		r.set("FORMAT_TYPE", dateFormat);
		dataObj.addRow(r);
	}

	/**
	 * Same value conversion as addRow, but every failure, including a bad date or day count, is
	 * caught and reported as false.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,
			Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)
			throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// Only a missing field row is recorded in errorHandler (keyed by field id); a missing
			// layout row below returns false silently.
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
			r.set("EXPIRY_TYPE", expiryType);
			Long dateVal=0L;
			if(expiryType.equals("endof")) {
				dateVal=FcLayoutUtil.getADLongValueForDate(expiryValue, dateFormat);
			} else if(expiryType.equals("custom")){
				dateVal = Long.valueOf(expiryValue);
			}
			r.set("EXPIRY_VALUE", dateVal);
			r.set("FORMAT_TYPE", dateFormat);
			dataObj.updateRow(r);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Compares this component (the submitted value) with the one that was sent to the client. When
	 * the types differ, the side holding a day count is turned into a date string so it can be
	 * compared with an "endof" date. Example: sent "endof" with a date, submitted "custom" "10"
	 * gives today plus 10 days at 23:59:59, reported as unchanged only if that string equals the
	 * sent date.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcAccountExpires toClientC= (FcAccountExpires) toClientField.getIComponent();
		String toClientType=toClientC.getExpiryType();
		String fromClientType=getExpiryType();		
		String toClientVal = toClientC.getExpiryValue();
		String fromClientVal = getExpiryValue();		
		// With equal types other than DEFAULT_SELECT, only the values are compared,
		// case-insensitively.
		if (toClientType.equals(fromClientType) && (!toClientType.equals(DEFAULT_SELECT))) {
			if (!toClientVal.equalsIgnoreCase(fromClientVal)) {
				returnValue = true;
			}
		} else {// From Client type is different from to client type

			if (!toClientType.equals(DEFAULT_SELECT)) {
				
				if("endof".equals(toClientC.expiryType)){
					if("custom".equals(fromClientType)){
						if(dateFormat!=null && !dateFormat.equals("-")) {
							fromClientVal = new SimpleDateFormat(toClientC.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(fromClientVal)));
						}else {
							fromClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(fromClientVal)));
						}
						if(!fromClientVal.equalsIgnoreCase(toClientVal)){
							returnValue=true;
						}
					}else if("endof".equals(fromClientType)){
						if(!fromClientVal.equalsIgnoreCase(toClientVal)){
							returnValue=true;
						}
					}else if(fromClientType.matches("\\d+")){
						if(dateFormat!=null && !dateFormat.equals("-")) {
							fromClientVal = new SimpleDateFormat(toClientC.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(fromClientType)));
						}else {
							fromClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(fromClientType)));
						}
						if(!fromClientVal.equalsIgnoreCase(toClientVal)){
							returnValue=true;
						}
					}else{
						// The types always differ in this branch, so this condition is always
						// true.
						if(!fromClientVal.equalsIgnoreCase(toClientVal) || !toClientType.equals(fromClientType)){
							returnValue=true;
						}						
					}

				}else if("custom".equals(toClientC.expiryType)){
					if(toClientC.dateFormat!=null && !toClientC.dateFormat.equals("-")) {
						toClientVal = new SimpleDateFormat(dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryValue())));
					}else {
						toClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryValue())));
					}
					if(!fromClientVal.equalsIgnoreCase(toClientVal)){
						returnValue=true;
					}
				}else if(toClientC.expiryType.matches("\\d+")){
					if(toClientC.dateFormat!=null && !toClientC.dateFormat.equals("-")) {
						toClientVal = new SimpleDateFormat(dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryType())));
					}else {
						toClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryType())));
					}
					if(!fromClientVal.equalsIgnoreCase(toClientVal)){
						returnValue=true;
					}
				}else if(NEVER_EXPIRES.equals(toClientC.expiryType)){
					if (!toClientType.equals(fromClientType)) {
						returnValue = true;
					}
				}
			} else {// to client type is -2
				// When nothing was selected on the sent form, any chosen type counts as a change.
				if(!fromClientType.equals(toClientType)){
					returnValue=true;
				}				
			}
		}
		// Side effect on this component: a submitted "-1" becomes "0" unless "-1" was also sent,
		// which changes how setAttributesToAD and addRowForBulkMgmt treat it later.
		if(!toClientC.getExpiryType().equals(NEVER_EXPIRES) &&  expiryType.equals(NEVER_EXPIRES)) {
			expiryType = NEVER_EXPIRES_CSV;
		}
		// Runs after the rewrite above, so it only affects a submitted DEFAULT_SELECT; it becomes
		// "-1" unless DEFAULT_SELECT was also sent.
		if(!toClientC.getExpiryType().equals(DEFAULT_SELECT) && expiryType.equals(DEFAULT_SELECT)) {
			expiryType = NEVER_EXPIRES;
		}
		return returnValue;
	}

	/**
	 * Copies the user's choice onto this template component and resolves relative choices into
	 * absolute "endof" dates formatted with this component's dateFormat.
	 */
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Fields with any other component id are left untouched.
		if (componentId.intValue() == 20) {
			FcAccountExpires userC = (FcAccountExpires) userDataField.getIComponent();
			this.expiryType = userC.getExpiryType();
			if (NEVER_EXPIRES.equals(this.expiryType) || NEVER_EXPIRES_CSV.equals(this.expiryType)) {
				// Never expires, from the form or from CSV
				this.expiryValue = userC.getExpiryValue();
			} else if (DEFAULT_SELECT.equals(this.expiryType)) {
				this.expiryValue = userC.getExpiryValue();
				this.expiryType = NEVER_EXPIRES;
			} else if ("endof".equals(this.expiryType)) {
				// A CSV column selected for import but left blank becomes the string form of
				// getADLongValueForDate("").
				if(userC.isCSVData && userC.expiryValue.isEmpty()) {
					// only update the field if it is selected for importing from CSV
					// without values
					try {
						this.expiryValue=FcLayoutUtil.getADLongValueForDate("").toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(userC.isCSVData) {
						this.expiryValue = userC.getExpiryValue();
				}else {
					this.expiryValue = changeToNewFormat(userC.getExpiryValue(), userC.getFormatType(), this.dateFormat);
				}
			} else if("custom".equals(this.expiryType)){

				// Example: "custom" with "7" gives today plus 7 days at 23:59:59, and the type
				// becomes "endof".
				int noOfDays=Integer.valueOf(userC.getExpiryValue());
				this.expiryValue = getDateForCustomOption(noOfDays);
				this.expiryType="endof";
			}else{
				// Any remaining type is read as a preset day count; a non-numeric type throws
				// NumberFormatException.
				int noOfDays=Integer.valueOf(userC.getExpiryType());
				this.expiryValue = getDateForCustomOption(noOfDays);//Addition of no of days to the current date
				this.expiryType="endof";
			}
			logg.log(Level.INFO, " Account Expires -- Apply Template User field update over the template value " + this.expiryType);
		}
	}

	/**
	 * Resolves day-count choices into an "endof" date in place, without copying from a user field.
	 */
	public void updateRuleValuesForExecution() {
		if (NEVER_EXPIRES.equals(this.expiryType) || NEVER_EXPIRES_CSV.equals(this.expiryType) || "endof".equals(this.expiryType)) {
			logg.log(Level.FINE, "Account Expires - dont change the value");
		} else {
			// DEFAULT_SELECT also reaches this branch; -2 lies outside 1..36500, so the date
			// resolves to the current moment.
			int noOfDays =0;
			if("custom".equals(this.expiryType)){
				noOfDays=Integer.valueOf(getExpiryValue());
			}else{
				noOfDays=Integer.valueOf(getExpiryType());
			}
			this.expiryValue = getDateForCustomOption(noOfDays);
			this.expiryType="endof";
		}
	}
	/**
	 * Same as the three-argument form with no CSV configuration.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		this.setAttributesToAD(fcLayoutField, isModification, null);
	}
	/**
	 * Writes the value of the field's first attribute; the order of checks decides which rule
	 * wins.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Only on creation: nothing selected, or CSV "never expires", sends null; on modification
		// "0" falls through to the never-expires branch and sends "".
		if(!isModification && (hasEmptyValue() ||expiryType.equals("0"))){
			fcAttribute.setAttributeValue(null);
		}else if(fcLayoutField.getIsEnabledForBulkModification() == 1){
			fcAttribute.setAttributeValue(null);
		}else if(NEVER_EXPIRES.equals(this.expiryType) || NEVER_EXPIRES_CSV.equals(this.expiryType) || DEFAULT_SELECT.equals(this.expiryType)){
			try {
				if(isCSVData && expiryValue.isEmpty()) {
					// empty value imported from CSV: use the AD value for an empty date
					fcAttribute.setAttributeValue(FcLayoutUtil.getADLongValueForDate("").toString());
				} else {
					fcAttribute.setAttributeValue("");
				}
			} catch (Exception e) {
			}
		} else if("custom".equals(expiryType)) {
			// The local SimpleDateFormat hides the dateFormat field inside this branch.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
			try {
				// A "custom" value may already be a date in the fallback pattern and is passed on
				// as is; otherwise the ParseException path treats it as a day count, so "30"
				// becomes today plus 30 days.
				dateFormat.parse(expiryValue);
				fcAttribute.setAttributeValue(expiryValue);
			} catch (ParseException e) {
				fcAttribute.setAttributeValue(getDateForCustomOption(Integer.parseInt(expiryValue)));
			}
		} else if("endof".equals(expiryType)){
			fcAttribute.setAttributeValue(expiryValue);
		} else {
			fcAttribute.setAttributeValue(getDateForCustomOption(Integer.parseInt(expiryType)));
		}
		// When configProps is given, both lists must be present; a field present in the CSV but
		// not selected in the configuration is passed to dontUpdateAttributeInAD after its value
		// is set.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)){ //Checking if this field is selected in csv
				if(!selectedLdapNames.contains(ldapName)){ //checking if this field is selected in configuration tab
					dontUpdateAttributeInAD(fcAttribute);
				}
			}
		}
	}
	/**
	 * Display value for bulk screens: a user field with a null attribute value shows the localized
	 * "never expires" text, otherwise its value is copied.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		if ( userLayoutField != null){
			ArrayList<FcAttributes> userDataFcAttributesList = userLayoutField.getFcAttributeList();
			FcAttributes userDataFcAttribute = userDataFcAttributesList.get(0);
			if(userDataFcAttribute.getAttribValue()==null){
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
			}else {
				fcAttribute.setAttributeValue(userDataFcAttribute.getAttribValue());
			}
		} else {
			// DEFAULT_SELECT shows nothing (null); an expiryValue of "-1" shows the "never
			// expires" text, any other value is shown raw.
			if(!hasEmptyValue()){
				if(expiryValue.equals("-1")){
					fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
				}else{
					fcAttribute.setAttributeValue(expiryValue);
				}
			} else {
				fcAttribute.setAttributeValue(null);
			}
		}
	}

	/**
	 * Same as the branch without a user field, except that DEFAULT_SELECT leaves the attribute
	 * untouched instead of setting null.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		if (!hasEmptyValue()) {
			if (expiryValue.equals("-1")) {
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
			} else {
				fcAttribute.setAttributeValue(expiryValue);
			}
		}
	}

	/**
	 * Finds the CSV column whose header equals the attribute's LDAP name, ignoring case, and
	 * classifies the cell with getFormatAndTime.
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;    	
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();        
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			// If several headers match, the last one wins, and each match is added to
			// filledheaders.
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = valueVector.get(i).toString();
				JSONObject formatAndVal= getFormatAndTime(value, dateFormat);
				expiryType=(String)formatAndVal.get("expiryType");
				expiryValue=(String)formatAndVal.get("expiryValue");
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		// Set even when no column matched.
		isCSVData=true; //allows to enter "" value for End Of/Date field
		return isFilled;
	}
	/**
	 * "-" makes getFormatAndTime try its fixed list of patterns instead of one given pattern.
	 */
	public static JSONObject getFormatAndTime(String value)throws ParseException{
		return getFormatAndTime(value,"-");
	}
	/**
	 * Classifies a raw value into expiryType and expiryValue, adding "format" to the result only
	 * when a date pattern matched.
	 */
	public static JSONObject getFormatAndTime(String value, String formatType)throws ParseException{
		JSONObject formatandTime=new JSONObject();
		Long longVal=-2L;
		boolean timeFormat=false;
		String expiryType="",expiryValue= "";
		String format = null;
		try {
			if (value != null) {
				// With an explicit pattern, the value may use it as given or with '/' replaced by
				// '-'; if the dash form matches, it becomes the format used for parsing.
				if(formatType!=null && !formatType.equals("-")){
					String regex = DateTimeUtil.regexConstructor(formatType);
					String regex1 = DateTimeUtil.regexConstructor(formatType.replaceAll("/", "-"));
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);
					if (matcher.matches() || matcher1.matches()) {
						if(matcher1.matches()){
							formatType= formatType.replaceAll("/","-");
						}
						format = formatType;
					}
				}else{
					// Without a pattern, five fixed patterns are tried in this order and the first
					// match is used.
					String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);// MM-dd-yyyy
					String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$";
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);// yyyy/MM/dd
					String regex2 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern2 = Pattern.compile(regex2);
					Matcher matcher2 = pattern2.matcher(value);// yyyy-MM-dd HH:mm:ss
					String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern3 = Pattern.compile(regex3);
					Matcher matcher3 = pattern3.matcher(value);// yyyy/MM/dd HH:mm:ss
					String regex4 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
					Pattern pattern4 = Pattern.compile(regex4);
					Matcher matcher4 = pattern4.matcher(value);// yyyy/MM/dd hh:mm:ss a
					if (matcher.matches()){
						format = "MM-dd-yyyy";
					} else if (matcher1.matches()) {
						format = "yyyy/MM/dd";
					} else if (matcher2.matches()) {
						format = "yyyy-MM-dd HH:mm:ss";
					} else if (matcher3.matches()) {
						format = "yyyy/MM/dd HH:mm:ss";
					} else if (matcher4.matches()) {
						format = "yyyy/MM/dd hh:mm:ss a";
					}
				}
				// Taken from formatType, not from the matched format, so with "-" it is always
				// false even for values matched with a time pattern.
				timeFormat = formatType.contains("HH") || formatType.contains("hh");
				// Parsed with a US locale so that AM and PM markers are read the same on every
				// host.
				if(format!=null) {
					DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
					Date date = dateFormat.parse(value);
					if (timeFormat) {
						longVal = DateTimeUtil.getFileTime(date.getTime());
					} else {
						longVal=DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
					}
					formatandTime.put("format",format);
				} else if(!value.equals("0") && !value.equals(DEFAULT_SELECT)){
					longVal=Long.valueOf(value);
				}
			}
		} catch (Exception e) {
			// Any parse or number failure only marks the type "endof"; the steps below still run
			// with longVal as it stood.
			expiryType="endof";
		}
		// Without a parsed number, longVal stays -2.
		long systemTime=DateTimeUtil.getSystemTimeFromFileTime(longVal);
		if(timeFormat) {
			systemTime=DateTimeUtil.getSystemTime(longVal);
		}
		// Dates found without a matched pattern are printed as MM-dd-yyyy.
		if(format==null) {
			format="MM-dd-yyyy";
		}
		// A positive time is a real date, reformatted in the matched pattern and typed "endof".
		if (systemTime > 0) {
			expiryValue = new SimpleDateFormat(format, Locale.US).format(new Date(systemTime));
			expiryType="endof";
		} else {
			// Otherwise longVal is read as a day count: 30 gives today plus 30 days at 23:59:59.
			long time=getDateForCustomOptionValue(longVal.intValue());
			// Counts outside 1..36500 yield the current time, which never passes this test, so
			// "-2" or "0" falls to the else branch.
			if (time > System.currentTimeMillis() + 10) {
				expiryValue = new SimpleDateFormat(format, Locale.US).format(new Date(time));
				expiryType="endof";
			} else {
				expiryValue = value;
				// The parameter must hold a JSON array; a value found in it becomes type "0", any
				// other value stays "endof" with the raw text.
				String supportedNeverExpiresString = ADSMPersUtil.getSyMParameter("NEVER_EXPIRES_VALUES");
				JSONArray supportedNeverExpiresarray = new JSONArray(supportedNeverExpiresString);
				List<Object> list = supportedNeverExpiresarray.toList();
				if(list.contains(value)) {
					expiryType =  "0";
				}else {
				expiryType =  "endof";
				}
			}
		}
		formatandTime.put("expiryType", expiryType);
		formatandTime.put("expiryValue", expiryValue);
		return formatandTime;
	}

	/**
	 * Writes this field's value into the bulk-management row keyed by OBJECT_INDEX_ID and
	 * OBJECT_INDEX_TYPE, creating the row when missing; custom fields and attributes without a
	 * bulk table are skipped.
	 */
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(!fcLayoutField.getIsCustomField()){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName!=null && !(bulkLayoutTableName.equals(""))){
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				// For user data, "0" is stored as "0", while "-1" and DEFAULT_SELECT leave the
				// column as it was.
				if(objectIndexType.intValue()==FcExecuteActionConstants.userDataId){
					if(expiryType.equals(NEVER_EXPIRES_CSV)) {
						row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES_CSV);
					}else if(!(expiryType.equals(NEVER_EXPIRES) || expiryType.equals(DEFAULT_SELECT))) {
						// Looks up the template's FORMAT_TYPE through the LAYOUT_ID recorded for
						// this object in FcBulkObjectIndexDetails.
						try {
							Iterator it = dataObj.getRows("FcBulkObjectIndexDetails");
							while(it.hasNext()) {
								Row r = (Row)it.next();
								Long id = (Long) r.get("OBJECT_INDEX_ID");
								if(id.equals(objectIndexId)) {
									Long layoutId = (Long) r.get("LAYOUT_ID");
									String formatType=FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE", "FcAccountExpiresVals", layoutId, null);
									if(formatType==null || formatType.isEmpty()) {
										formatType = "-";
									}
									// Overwrites this component's dateFormat, which later calls on
									// this instance will use.
									dateFormat = formatType;
								}	
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						// Values that match the pattern are stored as value&pattern, for example
						// "31-12-2099&dd-MM-yyyy", so fillFromBulkLayoutTable can reformat them
						// later.
						if(expiryValue.isEmpty() || dateFormat.equals("-")) {
							row.set(fcAttr.getAttribColumnName(), expiryValue);
						}else if(isDateInValidFormat(expiryValue, dateFormat)){
							row.set(fcAttr.getAttribColumnName(), expiryValue + "&" + dateFormat);
						}else {
							row.set(fcAttr.getAttribColumnName(), expiryValue);
						}
					}
				}else{
					// For other object types, "-1" and "0" are stored as their codes and
					// DEFAULT_SELECT stores nothing.
					if (hasEmptyValue() || (expiryType.equals(NEVER_EXPIRES_CSV)) || (expiryType.equals(NEVER_EXPIRES))) {
						if (expiryType.equals(NEVER_EXPIRES)) {
							row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES);
						} else if (expiryType.equals(NEVER_EXPIRES_CSV)) {
							row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES_CSV);
						}
					} else {
						// Day-count choices are stored as resolved dates; only "endof" values
						// carry the &pattern suffix.
						if( "custom".equals(expiryType)){
							row.set(fcAttr.getAttribColumnName(), getDateForCustomOption(Integer.parseInt(expiryValue)));
						} else if( !"endof".equals(expiryType)) {
							row.set(fcAttr.getAttribColumnName(), getDateForCustomOption(Integer.parseInt(expiryType)));
						} else if(expiryValue.isEmpty() || dateFormat.equals("-")) {
							row.set(fcAttr.getAttribColumnName(), expiryValue);
						}	else {
							row.set(fcAttr.getAttribColumnName(), expiryValue +"&"+ dateFormat);
						}
					}
				}
				// Runs for new rows too, after they were added above.
				dataObj.updateRow(row);
			}
		}
	}

	/**
	 * Restores the state from the first row of the bulk table and returns whether a value was
	 * found.
	 */
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Nothing is read when the attribute has no bulk table or the DataObject lacks it.
		if(bulkLayoutTableName!=null && !(bulkLayoutTableName.equals(""))){
			if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row!=null){
					// An empty string stored in the column marks a blank CSV import for the date:
					// it keeps "endof" with an empty value and counts as a value.
					if(row.get(fcAttr.getAttribColumnName()) != null && row.get(fcAttr.getAttribColumnName()).equals("")) {
						isCSVData=true; //allows to set "" value for End Of/Date field
						hasValue = true;
						expiryType="endof";
						expiryValue="";
					}
					Long objectIndexId = (Long)row.get("OBJECT_INDEX_ID");
					// The template's FORMAT_TYPE is found by object index id and replaces
					// dateFormat, with "-" when unset.
					String formatType=FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE", "FcAccountExpiresVals", null, objectIndexId);
					if(formatType==null || formatType.isEmpty()) {
						formatType = "-";
					}
					dateFormat = formatType;
					String accountExpiryValue = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName());
					// Splits the value&pattern form written by addRowForBulkMgmt and reformats the
					// date from its stored pattern into the current dateFormat.
					if(accountExpiryValue.contains("&")) {
						String[] expiryValues = accountExpiryValue.split("&");
						accountExpiryValue = accountExpiryValue.replace("&", "");
						// A string with no text after "&" splits into one piece, and the whole
						// string is kept.
						if(expiryValues.length>1) {
							String dateValues = expiryValues[0];
							String valueFormat = expiryValues[1];
							expiryValue = changeToNewFormat(dateValues, valueFormat, dateFormat);
						}else {
							expiryValue = accountExpiryValue;
						}
					}else if(!accountExpiryValue.equalsIgnoreCase("")){
						expiryValue = accountExpiryValue;
					}
					// Any real value makes the type "endof"; empty or never-expires values become
					// "-1", unless nothing was selected or the value is a blank CSV import.
					if (!expiryValue.equals("") && !expiryValue.equals(NEVER_EXPIRES_CSV) && !expiryValue.equals(NEVER_EXPIRES)) {
						expiryType= "endof";
					}else if ((!expiryType.equalsIgnoreCase(DEFAULT_SELECT) && !isCSVData) || NEVER_EXPIRES.equals(expiryValue)) {
						expiryType = NEVER_EXPIRES;
					}
					// A value counts only if it is non-empty and the column was not null.
					if (!(expiryValue.equals("")) && (row.get(fcAttr.getAttribColumnName()) != null)) {
						hasValue = true;
					}
				}
			}
		}
		return hasValue;
	}

	/**
	 * Only DEFAULT_SELECT counts as empty; "-1", "0" and an empty "endof" do not.
	 */
	public boolean hasEmptyValue() {
		if (expiryType.equals(DEFAULT_SELECT)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns the AD value of the first attribute into a display clone put in adDataContainer under
	 * the field id, and adopts it here only if showADValue is set and the template left the type
	 * null or DEFAULT_SELECT.
	 */
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		String ldapName = fcAttributesList.get(0).getAttribLdapName();
		String templateValue=this.expiryType;
		String dateStrinInAD="";
		// No entry for the LDAP name leaves everything unchanged; only the first value is used.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if (valueList != null) {
			String adValue = (String) valueList.get(0);
			// "0" and Long.MAX_VALUE are treated as never expires; any other value must parse as a
			// long or NumberFormatException propagates.
			if (!(adValue.equals("0") || (adValue.equals("9223372036854775807")))) {
				if(dateFormat!=null && !dateFormat.equals("-")) {
					if(dateFormat.contains("HH") || dateFormat.contains("hh")) {
						if(dateFormat.contains("a") || dateFormat.contains("A")) {
							dateStrinInAD = new SimpleDateFormat(dateFormat,Locale.US).format(new Date(DateTimeUtil.getSystemTime((Long.valueOf(adValue)))));	
						}else {
							dateStrinInAD = new SimpleDateFormat(dateFormat).format(new Date(DateTimeUtil.getSystemTime((Long.valueOf(adValue)))));
						}
					}else {
						dateStrinInAD = new SimpleDateFormat(dateFormat).format(new Date(DateTimeUtil.getSystemTimeFromFileTime((Long.valueOf(adValue)))));
					}
				}else {
					dateStrinInAD = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US).format(new Date(DateTimeUtil.getSystemTime((Long.valueOf(adValue)))));
				}
				// A US locale is forced only for hour patterns containing an AM/PM letter;
				// date-only patterns use the default locale.
				FcLayoutField adField = fcLayoutField.clone();
				((FcAccountExpires) adField.getIComponent()).setExpiryType("endof");
				((FcAccountExpires) adField.getIComponent()).setExpiryValue(dateStrinInAD);
				adDataContainer.put(adField.getFieldId(), adField);
				if(showADValue && (templateValue==null || templateValue.equals(DEFAULT_SELECT))){
					this.expiryType = "endof";
					this.expiryValue = dateStrinInAD;
				}
			} else if (adValue.equals("9223372036854775807") || adValue.equals("0")) {
				// The clone shows never expires with value "0".
				FcLayoutField adField = fcLayoutField.clone();
				((FcAccountExpires) adField.getIComponent()).setExpiryType(NEVER_EXPIRES);
				((FcAccountExpires) adField.getIComponent()).setExpiryValue("0");
				adDataContainer.put(adField.getFieldId(), adField);
				if(showADValue && (templateValue==null || templateValue.equals(DEFAULT_SELECT))){
					this.expiryType = NEVER_EXPIRES;
					this.expiryValue = "0";
				}
			}
		}
	}

	/**
	 * Takes only the first fieldValues entry and ignores multi-valued input; its name becomes
	 * expiryType as given.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if (!admpInput.getIsMultiple()) {
					this.expiryType = admpInput.getName();
					String format = "-";
					String value = admpInput.getValue().trim();
					// For "endOf" in any case, the date pattern is detected first, so the value
					// can be converted from it into this component's dateFormat.
					if(this.expiryType.equalsIgnoreCase("endOf")){
						JSONObject formatAndTime=getFormatAndTime(value);
						if(formatAndTime.has("format")) {
							format=(String)formatAndTime.get("format");
						}
						if(format!=null &&formatAndTime.has("expiryValue")) {
							value=(String)formatAndTime.get("expiryValue");
						}
					}
					// Values without a detected pattern use "-", which changeToNewFormat converts
					// only when they are in the fallback pattern.
					this.expiryValue=changeToNewFormat(value, format, this.dateFormat);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This component supplies no rule inputs.
	 */
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		return new ArrayList<AdmpInput>();
	}

	/**
	 * Condition matching is always false for this field.
	 */
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		/**
		 * Method not implemented for Account Expiration
		 * */
		return false;
	}

	/**
	 * Never-expires types show the localized text, dated types show HTML-escaped values, and
	 * preset day types show the raw type such as "30".
	 */
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		if ((this.expiryType.equals(NEVER_EXPIRES)) || (this.expiryType.equals(NEVER_EXPIRES_CSV))) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else if (this.expiryType.equals("endof") || this.expiryType.equals("custom")) {
			return EscapeUtil.escSplCharsAsHTML(this.expiryValue);
		}
		return this.expiryType;
	}

	/**
	 * Like the method above, but preset day counts get the localized "days" suffix, for example
	 * "30" followed by that text.
	 */
	@Override
	public String getRuleFieldListDisplayValueForRuleResult(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String encodedExpiryVal = ADMPEncoder.encodeHTML(this.expiryValue);
		if ((this.expiryType.equals(NEVER_EXPIRES)) || (this.expiryType.equals(NEVER_EXPIRES_CSV))) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else if (this.expiryType.equals("endof")) {
			return encodedExpiryVal;
		} else if(NumberUtils.isNumber(this.expiryType)) {
			// "-1" and "0" were handled above, so this path covers other counts, including
			// DEFAULT_SELECT.
			int number = Integer.valueOf(this.expiryType);
			if(number > 0) {
				return this.expiryType + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");	
			} else {

				// Shows the label of the option whose value matches; with no match the last
				// option's label is returned, and with an empty list the label of a new FcOption.
				int length = fcOptionList.size();
				FcOption option = new FcOption();
				for(int i = 0; i < length; i++) {
					option = fcOptionList.get(i);
					if(option.getValue().equalsIgnoreCase(expiryType)) {
						break;
					}
				}
				return option.getLabel();
			}
		} else if (this.expiryType.equals("custom")) {

			// Shows the day count followed by the localized "days" text.
			return encodedExpiryVal + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");

		}
		return encodedExpiryVal + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return rb.getString("admp.mgmt.fc_layout.component_text.never_expires");
	}

	public void setExpiryType(String expiryType) {
		this.expiryType = expiryType;
	}

	public String getExpiryType() {
		return this.expiryType;
	}

	public void setExpiryValue(String expiryValue) {
		this.expiryValue = expiryValue;
	}

	public String getExpiryValue() {
		return this.expiryValue;
	}
	public String getFormatType() {
		return this.dateFormat;
	}

	/**
	 * Null is ignored; otherwise the given list itself becomes the option list.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if(userValue != null){
			this.fcOptionList = userValue;
		}
	}

	public ArrayList<FcOption> getFcOptionList() {
		return this.fcOptionList;
	}

	/**
	 * Formats the end-of-day date n days ahead with dateFormat, or with the fallback pattern when
	 * it is "-".
	 */
	public String getDateForCustomOption(int noOfDays){
		if(dateFormat!=null && !dateFormat.equals("-")) {
			return new SimpleDateFormat(dateFormat, Locale.US).format(getDateForCustomOptionValue(noOfDays));
		} else {
			return new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US).format(getDateForCustomOptionValue(noOfDays));
		}
	}

	/**
	 * Returns epoch milliseconds for today plus noOfDays at 23:59:59, keeping the current
	 * millisecond field.
	 */
	public static long getDateForCustomOptionValue(int noOfDays){
		// Counts outside 1..36500 return the current time, which getFormatAndTime relies on to
		// tell day counts from real dates.
		if (noOfDays > 0 && noOfDays <= 36500) {
			Calendar calendar = Calendar.getInstance();
			// Calendar is lenient by default, so a day past the month's end rolls over: the 28th
			// plus 5 in a 30-day month gives the 3rd of the next month.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + noOfDays);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			return calendar.getTime().getTime();
		} 
		// Callers that format this result get the current moment, not a date in the future.
		return System.currentTimeMillis();
	}

	/**
	 * Turns a CSV rule cell into a rule field value with name, value, an empty multipleInput array
	 * and isMultiple "false".
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();
		String value = inputValue.trim();
		String format=null,name="";
		// lineNo must be stored as an Integer, and rb must be present for the error messages.
		int lineNo= (int) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		JSONObject formatAndTime=getFormatAndTime(value);
		if(formatAndTime.has("format")) {
			format=(String)formatAndTime.get("format");
		}
		// A recognized date becomes "endof" with the value reformatted in its detected pattern.
		if(format!=null) {
			name="endof";
			value=(String)formatAndTime.get("expiryValue");
		} else if(value.equals("0") || value.equals("-1")) {
			// Both "0" and "-1" map to "-1".
			name="-1";
			value="-1";
		} else {
			// Preset day options keep their count as the name and take today's date as a
			// yyyy-MM-dd value.
			ArrayList<String> defaultValues = getDefaultDaysList();
			if (defaultValues.contains(value)) {
					name=value;
					value=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}else {
				// Anything else is a custom day count; since "0" and "-1" were taken above,
				// accepted values are 1 to 36500.
				name="custom";
				try {
					// Above 36500 and below -1 raise different localized messages; non-integers
					// reuse the invalid-value message.
					if(Integer.parseInt(value)>36500) {
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_limit_exceeds"),lineNo));
					}else if(Integer.parseInt(value)<-1) {
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_invalid_value"),value,lineNo));
					}
				}catch(NumberFormatException ne) {
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_invalid_value"),value,lineNo));
				}
			}
		}
		fieldValuesObj.put("name", name);
		fieldValuesObj.put("value", value);
		fieldValuesObj.put("multipleInput", new JSONArray());
		fieldValuesObj.put("isMultiple", "false");
		return fieldValuesObj;
	}

	/**
	 * Reads every row of ADSMAccountExpiresValues, uncached, and drops only "endOf" and "custom"
	 * in any case.
	 */
	public static ArrayList<String> getDefaultDaysList() throws DataAccessException {
		ArrayList<String> defaultValues = new ArrayList<String>();

		DataObject defaultValuesDataObj = CommonUtil.getPersistence().get("ADSMAccountExpiresValues", (Criteria) null);
		Iterator it = defaultValuesDataObj.getRows("ADSMAccountExpiresValues");
		while (it.hasNext()) {
			Row r = (Row) it.next();
			String defaultValue = (String) r.get("VALUE");
			if (!defaultValue.equalsIgnoreCase("endOf") && !defaultValue.equalsIgnoreCase("custom")) {
				defaultValues.add(defaultValue);
			}
		}
		return defaultValues;
	}
	
	/**
	 * Exports the first entry: its value for "custom" and "endof", otherwise its name, such as a
	 * preset day count.
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		String value = (String) fieldValueJson.get("value");
		String name = (String) fieldValueJson.get("name");
		// The one-argument URLDecoder.decode uses the platform default encoding.
		if (name.equalsIgnoreCase("custom") || name.equalsIgnoreCase("endof")) {
			fieldProp.put("value", URLDecoder.decode(value));
		} else {
			 fieldProp.put("value", URLDecoder.decode(name));
		}
		return fieldProp;
	}
	
	/**
	 * Utility method for changing Date from user input format (Non-Manual Input) to ADSM format
	 * @param userValue User Input date value 
	 * @param oldFormat Date Format of User Input data
	 * @param newFormat ADSM Date Format
	 * */
	public static String changeToNewFormat(String userValue, String oldFormat, String newFormat) {
		// Returns the input unchanged when the patterns are equal, when the value does not match
		// its old pattern, or when parsing fails.
		String resValue = "";
		try {
			if(oldFormat.equals(newFormat)) {
				return userValue;
			}else if(!oldFormat.equals("-")){
				// The old pattern is parsed with the default locale, and the result is formatted
				// with a US locale.
				SimpleDateFormat oldFormatter = new SimpleDateFormat(oldFormat);
				if(!isDateInValidFormat(userValue, oldFormat)) {
					return userValue;
				}else {
				Date date = oldFormatter.parse(userValue);
				if(!newFormat.equals("-")) {
					SimpleDateFormat newFormatter = new SimpleDateFormat(newFormat,Locale.US);
					resValue = newFormatter.format(date);
				}else {
					SimpleDateFormat newFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US);
					resValue = newFormatter.format(date);
				}}
			}else {
				// With no old pattern, only values in the fallback pattern "yyyy/MM/dd hh:mm:ss a"
				// are converted; anything else is returned unchanged.
				if(!newFormat.equals("-")) {
					String regex = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(userValue);// yyyy/MM/dd hh:mm:ss a
					if (matcher.matches()){
						SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US);
						Date date = oldFormatter.parse(userValue);
						SimpleDateFormat newFormatter = new SimpleDateFormat(newFormat,Locale.US);
						resValue = newFormatter.format(date);
					} else {
						resValue = userValue;
					}
				}else {
					resValue = userValue;
				}
			}
		}catch(Exception e) {
			// Logged at FINE only; the caller receives the original value.
			logg.log(Level.FINE, "Invalid format while parsing date");
			return userValue;
		}
		return resValue;
	}
	
	/**
	 * True only when the whole string matches the regex that DateTimeUtil.regexConstructor builds
	 * for the pattern.
	 */
	public static Boolean isDateInValidFormat(String dateValue, String format) {
		String regex = DateTimeUtil.regexConstructor(format);
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(dateValue);
		boolean matched = false;
		if(matcher.matches()) {
			matched = true;
		}
		return matched;
	}

}
