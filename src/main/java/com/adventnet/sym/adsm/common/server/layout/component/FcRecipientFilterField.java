package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcRecipientFilterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcRecipientFilterField
{
  private static String FILTER_INPUT_DETAILS = "FcRecipientFilterInputs";
  private static String FILTER_MULTIPLE_INPUTS = "FcRecipientFilterMulInputs";
  private static String FILTER_FIELD_SINGLE_INPUT_ID = "FILTER_FIELD_SINGLE_INPUT_ID";
  public AdventNetResourceBundle rb = null;
  private Long fieldId = 1L;
  private Long filterFieldId = 1L;
  private int matchCriteriaId = -1;
  private int processingOrder = 1;
  private int processingLevel = 1;
  private String conditionOperator = "or";
  private Long singleInputId = 1L;
  private Boolean isCustomAttribute = false;
  private String customLdapName = "";

  ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

  public FcRecipientFilterField() {
    rb = ResourceBundleMgr.getInstance().getBundle();
  }

  public void init(Row r, FcLayoutField fcLayoutField) {
    try{
      this.filterFieldId = (Long)r.get("FILTER_FIELD_ID");
      this.fieldId = (Long)r.get("FIELD_ID");
      this.matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
      this.processingOrder = (Integer)r.get("PROCESSING_ORDER");
      this.processingLevel = (Integer)r.get("PROCESSING_LEVEL");
      this.conditionOperator = (String)r.get("CONDITION_OPERATOR");
      Criteria c = new Criteria(Column.getColumn(FILTER_INPUT_DETAILS, "FILTER_FIELD_ID"), this.filterFieldId, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get(FILTER_INPUT_DETAILS, c);

      if(!dataObj.isEmpty()) {
        Row row = dataObj.getFirstRow(FILTER_INPUT_DETAILS);
        this.singleInputId = (Long)row.get(FILTER_FIELD_SINGLE_INPUT_ID);
        AdmpInput admpInput = new AdmpInput();
        admpInput.init(row, dataObj, FILTER_MULTIPLE_INPUTS, FILTER_FIELD_SINGLE_INPUT_ID, rb);
        this.admpInputList.add(admpInput);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void init(JSONObject filterFieldObj) {
    try{
      this.filterFieldId = filterFieldObj.getLong("filterFieldId");
      this.fieldId = filterFieldObj.getLong("fieldId");
      this.matchCriteriaId = filterFieldObj.getInt("matchCriteriaId");
      this.processingOrder = filterFieldObj.getInt("processingOrder");
      this.processingLevel = filterFieldObj.getInt("processingLevel");
      this.conditionOperator = filterFieldObj.getString("conditionOperator");
      
      if(filterFieldObj.has("isCustomAttribute")) {
        this.isCustomAttribute = filterFieldObj.getBoolean("isCustomAttribute");
      }
      
      if(filterFieldObj.has("customLdapName")) {
        this.customLdapName = filterFieldObj.getString("customLdapName");
      }

      if (filterFieldObj.has("fieldValues")) {
        admpInputList = new ArrayList<AdmpInput>();
        JSONArray admpInputsArray = filterFieldObj.getJSONArray("fieldValues");
        for(int i=0; i < admpInputsArray.length(); i++) {
          AdmpInput admpInput = new AdmpInput(admpInputsArray.getJSONObject(i));
          admpInputList.add(admpInput);
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public void setConditionOperator(String operator) {
    this.conditionOperator=operator;
  }

  public void setMatchCriteriaId(int criteriaId) {
    this.matchCriteriaId = criteriaId;
  }

  public void setIsCustomAttribute(Boolean isCustomAttribute) {
    this.isCustomAttribute = isCustomAttribute;
  }

  public void setCustomLdapName(String customLdapName) {
    this.customLdapName = customLdapName;
  }

   public Boolean getIsCustomAttribute() {
    return isCustomAttribute;
  }

  public String getCustomLdapName() {
    return customLdapName;
  }

  public JSONObject serializeToJsonObject() {
    JSONObject filterField = new JSONObject();
    try{
      filterField.put("filterFieldId", this.filterFieldId);
      filterField.put("fieldId", this.fieldId);
      filterField.put("matchCriteriaId", this.matchCriteriaId);
      filterField.put("processingOrder", this.processingOrder);
      filterField.put("processingLevel", this.processingLevel);
      filterField.put("conditionOperator", this.conditionOperator);

      filterField.put("isCustomAttribute", this.isCustomAttribute);
      filterField.put("customLdapName", this.customLdapName);

      JSONArray admpInputArray = new JSONArray();
      for (int i = 0 ; i < this.admpInputList.size() ; i++ )
      {
        AdmpInput admpInput = this.admpInputList.get(i);
        JSONObject admpInputJsonObject = admpInput.serializeToJsonObject();
        admpInputArray.put(admpInputJsonObject);
      }
      filterField.put("fieldValues", admpInputArray);
      
    } catch(Exception e) {
      e.printStackTrace();
    }
    return filterField;		
  }

  public void addRow(Row r, DataObject dataObj) throws Exception {
    
    r.set("FIELD_ID", this.fieldId);    
    r.set("MATCH_CRITERIA_ID", this.matchCriteriaId);
    r.set("PROCESSING_ORDER", this.processingOrder);
    r.set("PROCESSING_LEVEL", this.processingLevel);
    r.set("CONDITION_OPERATOR", this.conditionOperator);

    dataObj.addRow(r);
    DataAccess.generateValues(r);
    Long filterFieldId = (Long) r.get("FILTER_FIELD_ID");
    for (int i = 0 ; i < this.admpInputList.size() ; i++ )
    {
      AdmpInput admpInput = this.admpInputList.get(i);
      Row admpInputRow = new Row(FILTER_INPUT_DETAILS);
      admpInputRow.set("FILTER_FIELD_ID", filterFieldId);
      admpInput.addRow(admpInputRow, dataObj, FILTER_MULTIPLE_INPUTS, FILTER_FIELD_SINGLE_INPUT_ID);
    }
  }

  public Hashtable getAttribValue(Hashtable attribValueHash) {
    String value="";
    String attribValue = (String)attribValueHash.get("ATTRIB_VALUE");
    String ldapAttribValue = (String)attribValueHash.get("LDAP_ATTRIB_VALUE");
    String ldapAttribName = getCustomLdapName();
    
    if(fieldId!=-1)
    {
      ArrayList ldapNameList = FcRecipientFilterUtil.getFieldVsLdapNames(fieldId);
      ldapAttribName = (String)ldapNameList.get(0); // not taking the multi attrib value
    }
    if(ldapAttribName.equalsIgnoreCase("co") || ldapAttribName.equalsIgnoreCase("c"))
    {
      ldapAttribName = "countryCode";
    }
    
    String attribCmdLetName;
    if(!isCustomAttribute)
    {
      attribCmdLetName = FcRecipientFilterUtil.getAttributeCmdLetName(ldapAttribName);
    }
    else
    {
      ldapAttribName = ldapAttribName.replaceAll("[^A-Za-z0-9.\\-]", "");
      attribCmdLetName = ldapAttribName;
    }
    
    for (int i = 0 ; i < this.admpInputList.size() ; i++ )
    {
      AdmpInput admpInput = this.admpInputList.get(i);
      boolean isMultiple = admpInput.getIsMultiple();

      if(isMultiple) {
        ArrayList<FcOption> filterMultipleInputList = admpInput.getMultipleInput();
        FcOption fcOption = filterMultipleInputList.get(0); //not taking multiple values
        value = fcOption.getValue();
      }
      else {
        value = admpInput.getValue();
      }
    }

    String negationStr = "";
    Hashtable matchCriteriaHash = FcRecipientFilterUtil.getMatchCriteriaDetails(matchCriteriaId, rb);
    String critCmdLetName= (String)matchCriteriaHash.get("cmdLetName");

    if(attribCmdLetName.equalsIgnoreCase("userAccountControl") && value.equalsIgnoreCase("1")) {
      //value 1 in LDAP means enabled and 2 means disabled.
      //Enabled means not disabled.. so in powershell it has to be the negation of disabled
      matchCriteriaHash.put("isNegation", true); // setting as true as we want to put -not in filter as well as in LDAP.
      value = "2";
    }
    String psValue = escapePsFilterValue(value);
    String ldapValue = escapeLdapFilterValue(value);
    String filterFieldValue = "("+ attribCmdLetName+" "+ critCmdLetName+" '"+psValue+"')";
    String filterFieldLdapValue = "("+ ldapAttribName+"="+ldapValue+")";

    if(critCmdLetName.equalsIgnoreCase("-like")) {
      filterFieldValue = "("+ attribCmdLetName+" "+ critCmdLetName+" '*"+psValue+"*')";
      filterFieldLdapValue = "("+ ldapAttribName+"=*"+ldapValue+"*)";
    }

    if((Boolean)matchCriteriaHash.get("isNegation")) {
      filterFieldValue = "( -not "+filterFieldValue +" )";
      filterFieldLdapValue = "(!"+filterFieldLdapValue+")";
    }

    if(this.processingOrder != 1) {
      String psOperator = this.conditionOperator.equalsIgnoreCase("or") ? "or" : "and";
      filterFieldValue = "("+attribValue+" -"+psOperator+" "+filterFieldValue+")";
      

    if(this.conditionOperator.equalsIgnoreCase("or")) {
      filterFieldLdapValue = "(|"+ldapAttribValue+filterFieldLdapValue+")";
      } else {
      filterFieldLdapValue = "(&"+ldapAttribValue+filterFieldLdapValue+")";
      }
    }
    attribValueHash.put("ATTRIB_VALUE", filterFieldValue);
    attribValueHash.put("LDAP_ATTRIB_VALUE", filterFieldLdapValue);
    return attribValueHash;
  }

  private static String escapePsFilterValue(String input) {
    if(input == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(input.length());
    for(int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      sb.append(ch);
      if(ch == '\'' || ch == '\u2018' || ch == '\u2019' || ch == '\u201A' || ch == '\u201B') {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  private static String escapeLdapFilterValue(String input) {
    if(input == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(input.length());
    for(int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      switch(ch) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\u0000': sb.append("\\00"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  public String getRuleFieldListDisplayValue(String query) {
    String value="", ldapName="";
    if(fieldId != -1) {
      String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
      JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
      ldapName = rb.getString((String)fieldDetailsJsonObj.get("attribDisplayText"));
    } else {
      ldapName = getCustomLdapName();
    }
    for (int i = 0 ; i < this.admpInputList.size() ; i++ ) {
      AdmpInput admpInput = this.admpInputList.get(i);
      boolean isMultiple = admpInput.getIsMultiple();

      if(isMultiple) {
        ArrayList<FcOption> filterMultipleInputList = admpInput.getMultipleInput();
        FcOption fcOption = filterMultipleInputList.get(0); //not taking multiple values
        value = fcOption.getValue();
      }
      else {
        value = admpInput.getValue();
      }
    }
    
    if(this.fieldId == 2037) {
      try {
        DataObject dataObjectForCountryCode = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), value, QueryConstants.EQUAL));
        Row r = dataObjectForCountryCode.getFirstRow("ADSMCountriesList");
        String countryName = (String)r.get("co");
        value = countryName;
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else if(this.fieldId == 2031) {
      value = FcLayoutUtil.getNameFromDN(value);
    } else if(this.fieldId == 2087) {
      if(value.equals("1")) {
        value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
      } else {
        value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
      }
    }
    
    Hashtable matchCriteriaHash = FcRecipientFilterUtil.getMatchCriteriaDetails(matchCriteriaId, rb);
    String matchCriteraName = (String) matchCriteriaHash.get("matchCriteriaName");
    String filterFieldValue = "("+ ldapName + " " + matchCriteraName +" '"+ value +"')";
    if(!query.trim().equals("")) {
      query =	"("+query + " " + this.conditionOperator +" " + filterFieldValue +")";
    } else {
      query = filterFieldValue;
    }
    return query;
  }

  public JSONObject getFieldDetails() {
    JSONObject filterFieldObj = this.serializeToJsonObject();
    try{
      if(fieldId != -1) {
        String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
        JSONObject fieldObj = new JSONObject(fieldDetailsStr);
        filterFieldObj.put("attribDisplayText", fieldObj.getString("attribDisplayText"));
        filterFieldObj.put("defaultComponentId", fieldObj.getLong("defaultComponentId"));
        filterFieldObj.put("isDomainSpecificField", fieldObj.getBoolean("isDomainSpecificField"));
        filterFieldObj.put("domainSpecificDataProviderClassName", fieldObj.getString("domainSpecificDataProviderClassName"));
      } else {
        filterFieldObj.put("attribDisplayText", getCustomLdapName());
        filterFieldObj.put("defaultComponentId", 1);
        filterFieldObj.put("isDomainSpecificField", false);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return filterFieldObj;
  }

  public boolean isUserChangedValue(FcRecipientFilterField filterField) {
    boolean returnValue = false;
    Long fieldId = filterField.getFieldId();
    int matchCriteriaId = filterField.getMatchCriteriaId();
    int processingOrder = filterField.getProcessingOrder();
    int processingLevel = filterField.getProcessingLevel();
    String conditionOperator = filterField.getConditionOperator();

    if(fieldId.equals(this.fieldId) && (matchCriteriaId == this.matchCriteriaId 
      && processingOrder == (this.processingOrder) && processingLevel == (this.processingLevel)
      && conditionOperator.equalsIgnoreCase(this.conditionOperator)))
    {
      ArrayList<AdmpInput> admpInputList = filterField.getAdmpInputList();
      if(admpInputList.size()!=this.admpInputList.size() )
      {
        returnValue = true;
      }
      else
      {
        for(int i=0; i<this.admpInputList.size(); i++)
        {
          AdmpInput admpInput = this.admpInputList.get(i);
          AdmpInput clientAdmpInput = admpInputList.get(i);
          if(!admpInput.isEquals(clientAdmpInput))
          {
            return true;
          }
        }
      }
    }
    else
    {
      returnValue = true;
    }
    return returnValue;
  }

  public Long getFieldId() {
    return this.fieldId;
  }
  public Long getFilterFieldId() {
    return this.filterFieldId;
  }
  public int getMatchCriteriaId() {
    return this.matchCriteriaId;
  }
  public int getProcessingOrder() {
    return this.processingOrder;
  }
    public int getProcessingLevel() {
    return this.processingLevel;
  }
  public String getConditionOperator() {
    return this.conditionOperator;
  }
  public ArrayList<AdmpInput> getAdmpInputList() {
    return this.admpInputList;
  }
  public void setAdmpInputList(ArrayList<AdmpInput> admpInputList)
  {
    this.admpInputList = admpInputList;
  }
}
