/*
 * Holds a group-selection filter parsed from JSON, either as one value and name or as a list of
 * options, and turns it into database criteria and LDAP filter strings. init or fillMgmtRuleValue
 * loads the state, and getAdmpInputList or serializeToJSONObject writes it back out. The
 * getCriteria overloads and getLdapQuery read the option labels and values to build filters. For
 * database criteria, labels are resolved to stored group ids through a cache with a database
 * fallback; for LDAP, they are escaped into equality terms.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.manageengine.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFSelectGroup extends Component 
{

	/**
	 * Set only when the parsed input is single-valued. They stay empty in multiple mode, where
	 * fcOptionList carries the selection instead.
	 */
	String value = "";
	String name = "";
	int andMemberOfCount = 0;
	public AdmpInput getAdmpInput(){
		return admpInput;
	}
	private AdmpInput admpInput = new AdmpInput();
	/**
	 * Filled by init and fillMgmtRuleValue, which append to this list and never clear it. Every
	 * filter builder below reads from it.
	 */
	private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	
	/**
	 * Any parse error is printed and swallowed, so a bad JSON object leaves whatever state was
	 * assigned before the failure.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			admpInput = new AdmpInput(fcComponentJsonObject);
			if(!admpInput.getIsMultiple()){
				 value = admpInput.getValue();
				 name = admpInput.getName();
			 }
			 else{
				 // In multiple mode, each entry must carry value, label and isSelected. A missing
				 // key throws and stops the loop, keeping the options added so far.
				 JSONArray multiInputJSONArray = fcComponentJsonObject.getJSONArray("multipleInput");
				 for (int i =0; i<multiInputJSONArray.length(); i++) {
					JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
					 FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
					 fcOptionList.add(fcOption);
				}
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * If serialization throws, the caller gets the empty object created above instead of an
	 * exception.
	 */
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
		try {
			return admpInput.serializeToJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rfDuplicateAttribSelJsonObject;
	}
	/**
	 * Only the first element of fieldValues is read. Without that key, nothing changes.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		 try{
			 if(valueObj.has("fieldValues")){
				 JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				 JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				 admpInput = new AdmpInput(admpInputJsonObj);
				 if(!admpInput.getIsMultiple()){
					 value = admpInput.getValue();
					 name = admpInput.getName();
				 }
				 else{
					 JSONArray multiInputJSONArray = admpInputJsonObj.getJSONArray("multipleInput");
					 for (int i =0; i<multiInputJSONArray.length(); i++) {
						JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
						 FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
						 fcOptionList.add(fcOption);
					}
				 }
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Rebuilds a single AdmpInput from the current fields rather than returning the stored one, so
	 * name is not carried over.
	 */
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			// A non-empty value marks the result single-valued; otherwise it is marked multiple.
			// Either way, all current options are attached.
			if(value!=null && !value.isEmpty()){
				admpInput.setValue(value);
				admpInput.setIsMultiple(false);
			}
			else{
				admpInput.setIsMultiple(true);
			}
			for(FcOption option : fcOptionList){
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Ids 4 and 5 compare against the literal "-" and null, joined with OR for 4 and AND for 5.
	 * Every other id compares the column with name.
	 */
	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb){
		Criteria criteria = null;
		if(matchCriteriaId == 4){
			criteria = new Criteria(column,"-",ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.or(new Criteria(column, null,ColumnFilterHandler.getComparator(matchCriteriaId)));
		}else if(matchCriteriaId == 5){
			criteria = new Criteria(column,"-",ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.and(new Criteria(column, null,ColumnFilterHandler.getComparator(matchCriteriaId)));
		}else{
			criteria = new Criteria(column, name, ColumnFilterHandler.getComparator(matchCriteriaId));
		}
		return criteria;
	}
	
	/**
	 * Returns null for ids other than 1, 2, 3 and 6, or when a lookup fails.
	 */
	@Override
	public Criteria getCriteria(String columnName,String tableName,int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb){
		Criteria criteria = null;
		Column column = Column.getColumn("ADSMLinkedAttrMemberDetails",columnName);
		// The object type defaults to 1. Group, computer and contact tables map to 2, 3 and 4 and
		// restrict the membership subquery to members of that type.
		Integer objectType = 1;
		if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
			objectType = 2;
		}else if(tableName.equalsIgnoreCase("ADSMComputerGeneralDetails")){
			objectType = 3;
		}else if(tableName.equalsIgnoreCase("ADSMContactGeneralDetails")){
			objectType = 4;
		}
		// Ids other than 2 and 6 match the selected options exactly. Ids 2 and 6 instead match
		// group names using the id's own comparator.
		if(matchCriteriaId != 2 && matchCriteriaId != 6){
			ArrayList<Long> uvhIDs = new ArrayList<Long>();
			ArrayList groupNameList = new ArrayList();
			for(int i =0;i<fcOptionList.size();i++){
				// Labels missing from the cache are collected for one database query. Cached hits
				// go straight into uvhIDs.
				Long uvhID = ObjectUVHCache.getInstance().getGroupUVHFromDN(fcOptionList.get(i).getLabel()); 
				if(uvhID == null){
					groupNameList.add(fcOptionList.get(i).getLabel());
				}else{
					uvhIDs.add(uvhID);
				}
			}
			// Groups missing from the cache are looked up by GUID or DN
			if(!groupNameList.isEmpty()){
				try{
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));	
					// Each unresolved label is tried against both the GUID and the DN column. A
					// failure here is printed, and the cached ids found so far are still used.
					Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"),groupNameList.toArray(),8);
					crit = crit.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),groupNameList.toArray(),8));
					selectQuery.setCriteria(crit);
					DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
					if(!dataObj.isEmpty()){
						Iterator itr = dataObj.getRows("ADSMGroupGeneralDetails");
						while(itr.hasNext()){
							Row r = (Row) itr.next();
							uvhIDs.add((Long)r.get("UNIQUE_ID"));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// uvhIDs is always non-null here, so this branch is always taken, even when the list
			// is empty.
			if(uvhIDs != null){
				// In AND mode, the subquery selects member ids linked to any of the group ids and
				// of the table's object type. Id 1 then compares UNIQUE_ID against it with
				// comparator 8, and id 3 with comparator 9.
				if(processMatchCriteria.equalsIgnoreCase("AND")){
					SelectQuery subquery=new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
					subquery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"));
					Criteria subCrit = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),uvhIDs.toArray(),8);
					subCrit = subCrit.and(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_TYPE_ID"),objectType,0));
					subquery.setCriteria(subCrit);
					DerivedColumn derivedColumn = new DerivedColumn("ADSMLinkedAttrMemberDetails",subquery);
					if(matchCriteriaId == 1){
						criteria = new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),derivedColumn, 8);
					}else if(matchCriteriaId == 3){
						criteria = new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),derivedColumn, 9);
					}
				}else{
					// Outside AND mode, id 1 tests the given column in the link table directly
					// against the group ids. Id 3 still needs the subquery so it can exclude
					// matching members.
					if(matchCriteriaId == 1){
						criteria = new Criteria(column, uvhIDs.toArray(),8);
					}else if(matchCriteriaId == 3){
						SelectQuery subquery=new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
						subquery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"));
						Criteria subCrit = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),uvhIDs.toArray(),8);
						subCrit = subCrit.and(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_TYPE_ID"),objectType,0));
						subquery.setCriteria(subCrit);
						DerivedColumn derivedColumn = new DerivedColumn("ADSMLinkedAttrMemberDetails",subquery);
						criteria = new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),derivedColumn, 9);
					}
				}
			}
		}else{
			ArrayList<Long> uvhIDs = new ArrayList<Long>();
			try {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
				// Only the first option's value is used, escaped and compared with GROUP_NAME.
				// With no options, get(0) throws inside the try, and the method returns null.
				Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), EscapeUtil.getEscapedString(fcOptionList.get(0).getValue()), ColumnFilterHandler.getComparator(matchCriteriaId));
				selectQuery.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObj.isEmpty()){
					Iterator it = dataObj.getRows("ADSMGroupGeneralDetails");
					while(it.hasNext()){
						Row r = (Row) it.next();
						uvhIDs.add((Long)r.get("UNIQUE_ID"));
					}
				}
				// The placeholder 0L keeps the id array non-empty when no group name matches.
				if (uvhIDs.size() == 0) {
					uvhIDs.add(0L);
				}
				if(processMatchCriteria.equalsIgnoreCase("AND")){
					SelectQuery subquery=new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
					subquery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"));
					Criteria subCrit = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),uvhIDs.toArray(),8);
					subCrit = subCrit.and(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_TYPE_ID"),objectType,0));
					subquery.setCriteria(subCrit);
					DerivedColumn derivedColumn = new DerivedColumn("ADSMLinkedAttrMemberDetails",subquery);
					criteria = new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),derivedColumn, 8);
					return criteria;
				}else{
					criteria = new Criteria(column, uvhIDs.toArray(),8);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return criteria;
	}
	/**
	 * Builds a filter string from the option labels. Only ids 1 and 3 produce output; any other id
	 * returns "".
	 */
	@Override
	public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb){
		String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String)attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery ="";
		String dnString= "";
		
		// With no options, dnString is still "", so id 1 yields "(attr=)" and id 3 yields
		// "(!(attr=))".
		if(fcOptionList.isEmpty()){
			switch(matchCriteriaId){
			case 1 :
				ldapQuery = "("+ldapName+"="+dnString+")";
				break;
			case 3 :
				ldapQuery = "(!("+ldapName+"="+dnString+"))";
				break;
			default:
				break;
			}
		}
		if(matchCriteriaId== 1 || matchCriteriaId ==3){
			for(int i=0;i< fcOptionList.size();i++){
				dnString = fcOptionList.get(i).getLabel();
				// The RID is looked up from the raw label before escaping. A non-empty result adds
				// a primaryGroupID alternative for id 1 only.
				String primaryGroupId = SidTableUtil.getRidString(domainList,dnString);
				dnString = StrUtil.ldapEscape(dnString);
				if(matchCriteriaId == 1){
					if(i == 0 ){
						ldapQuery = "("+ldapName+"="+dnString+")";
					}else{
						// Each further label wraps the previous filter in an OR. For example,
						// labels A then B give "(attr=A)", then "(|(attr=A)(attr=B))".
						ldapQuery = "(|"+ldapQuery+"("+ldapName+"="+dnString+"))";
					}
					if(primaryGroupId !=null && !primaryGroupId.equalsIgnoreCase("")){
						// The wrap is applied after each label whose RID is non-empty. With RID r
						// for A, the first step gives "(|(attr=A)(primaryGroupID=r))", which the
						// next label then nests inside its own OR.
						ldapQuery = "(|"+ ldapQuery + "(primaryGroupID="+primaryGroupId+"))";
					}
				}else if(matchCriteriaId == 3){
					if(i== 0){
						ldapQuery = "(!("+ldapName+"="+dnString+"))";
					}else{
						// Id 3 requires the attribute to match none of the labels. For example, A
						// then B give "(&(!(attr=A))(!(attr=B)))".
						ldapQuery = "(&"+ldapQuery+"(!("+ldapName+"="+dnString+")))";
					}
				}

			}
		}
		
		return ldapQuery;
	}
}
