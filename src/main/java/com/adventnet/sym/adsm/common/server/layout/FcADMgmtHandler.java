/*
 * Maps form fields of one template category to their directory attributes and moves values between
 * form data and LDAP-name property sets. `initDataObjForFieldsToAttributes` queries the field,
 * attribute and extended-attribute tables for `templateCategoryId` and caches two maps. These are
 * field id to attribute rows, and attribute id to extended LDAP name. `updateFieldsAttributes`
 * attaches fresh `FcAttributes` lists to each field from those maps.
 * `updateFieldValuesToAttributes` then lets fields set their outgoing values, and
 * `getLdapVsValues` flattens them into LDAP name/value properties. `templateCategoryId` must be
 * set before the cache is built.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class FcADMgmtHandler extends FcMgmtHandler {

	public JSONObject subTabRestrictedFieldsObj = new JSONObject();
	/**
	 * Field id to the `ATTRIB_TABLE` rows joined to that field. It is built by
	 * `initDataObjForFieldsToAttributes` and read by `updateFieldsAttributes`.
	 */
	Hashtable<Long,ArrayList<Row>>  fieldIdToAttribRows = null;
	/**
	 * Attribute id (Integer) to a non-empty `ATTRIB_LDAP_NAME` from ADSMExtendedAttributeDetails.
	 * It is used to override an attribute's LDAP name.
	 */
	Hashtable attribIdToExtendedAttributes = null;

	public FcADMgmtHandler() {
	}

	@Override
	public synchronized void initDataObjForFieldsToAttributes() {
		try {

			// The query is filtered on `templateCategoryId`, so the cache only ever reflects the
			// category set at the moment of the call.
			Criteria c = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("FcTemplateCategoryToFields", "FcFieldToAttributes", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
			query.addJoin(new Join("FcFieldToAttributes", ATTRIB_TABLE, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
			query.addJoin(new Join(ATTRIB_TABLE, "ADSMExtendedAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));

			// Sorting by `ATTRIB_ID` ascending makes each field's row list come out in
			// attribute-id order.
			query.addSortColumn(new SortColumn(Column.getColumn("FcFieldToAttributes", "ATTRIB_ID"), true));

			query.setCriteria(c);
			// Replaces the shared data object that `getAttributeDetails` and
			// `updateFieldsAttributes1` also search.
			fieldsToAttribDataObj = CommonUtil.getPersistence().get(query);
			fieldIdToAttribRows = new Hashtable<>();
			Row r = null,  rr = null;
			Iterator itr = fieldsToAttribDataObj.getRows("FcFieldToAttributes");
			while(itr.hasNext()){
				r = (Row) itr.next();
				Long fieldId = (Long) r.get("FIELD_ID");
				Integer i = (Integer) r.get("ATTRIB_ID");
				// If an attribute belongs to two fields, both lists receive the same row object.
				rr = fieldsToAttribDataObj.getRow(ATTRIB_TABLE, new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), i, 0));
				ArrayList<Row> rowList = fieldIdToAttribRows.get(fieldId);
				if(rowList == null){
					rowList = new ArrayList<>();
					fieldIdToAttribRows.put(fieldId,rowList);
				}
				rowList.add(rr);
			}

			attribIdToExtendedAttributes = new Hashtable<>();
			itr = fieldsToAttribDataObj.getRows("ADSMExtendedAttributeDetails");
			while(itr.hasNext()){
				Row extendedAttributesRow1 = (Row) itr.next();
				String ldapName = (String)extendedAttributesRow1.get("ATTRIB_LDAP_NAME");
				Integer attribId = (Integer)extendedAttributesRow1.get("ATTRIB_ID");
				// Empty or null names are skipped, so the name from `ATTRIB_TABLE` is kept for
				// those attributes.
				if(ldapName != null && !ldapName.equals("")){
					attribIdToExtendedAttributes.put(attribId,ldapName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public FcAttributes getAttributeDetails(String columnName, String value) {
		FcAttributes fcAttributes = null;
		try {
			// Photo values are normalized to "userPhoto" so they match the single stored attribute
			// entry.
			if(CommonUtil.isUserPhoto(value)) {
				value = "userPhoto";
			}
			String tableName = ATTRIB_TABLE;
			// userAccountControl is matched against the extended attribute table
			if(columnName.equalsIgnoreCase("ATTRIB_LDAP_NAME") && value.equalsIgnoreCase("userAccountControl")){
				tableName = "ADSMExtendedAttributeDetails";
			}
			// Always returns an `ATTRIB_TABLE` row. `tableName` only changes which table's column
			// the criteria tests. Returns null when no row matches or the lookup fails.
			Row row = fieldsToAttribDataObj.getRow(ATTRIB_TABLE, new Criteria(Column.getColumn(tableName, columnName), value, 0));
			if (row != null) {
				fcAttributes = new FcAttributes();
				fcAttributes.init(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fcAttributes;
	}
    @Override
    public void updateFieldsAttributes(FcFormDataContainer fromClientData)
    {
    	// Same as the full overload, with no archive table suffix.
    	this.updateFieldsAttributes(fromClientData ,false , null);
    }
    @Override
    public void updateFieldsAttributes(FcFormDataContainer fromClientData,boolean fetchArchiveData,Long archiveTime)
    {

            Enumeration<FcLayoutField> e = fromClientData.elements();
            while(e.hasMoreElements()) {
                    FcLayoutField field = e.nextElement();
                    this.updateFieldsAttributes(field,fetchArchiveData,archiveTime);
            }
    }
    @Override
    public void updateFieldsAttributes(FcLayoutField field)
    {
    	this.updateFieldsAttributes(field,false,null);
    }
    @Override
    public void updateFieldsAttributes(FcLayoutField field,boolean fetchArchiveData,Long archiveTime)
    {

            try { 
                    Long fieldId =field.getFieldId();
                    if(field.getComponentId().intValue() == 16){//it is a customattribute
                            FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) field.getIComponent();
                            // For a custom attribute, the attribute rows are looked up under the
                            // exact field id rather than the layout field id.
                            fieldId = additionalCustomAttr.getExactFieldId();
                    }
                    ArrayList<FcAttributes> fcAttributesList = new ArrayList<>();

                    ArrayList<Row> rowList =  fieldIdToAttribRows.get(fieldId);
                    // A cache miss rebuilds the whole cache for the current category. If the field
                    // is still unknown afterwards, its attribute list is left unchanged.
                    if(rowList == null){
                            initDataObjForFieldsToAttributes();
                            rowList =  fieldIdToAttribRows.get(fieldId);
                    }

                    if(rowList != null){
                            // New `FcAttributes` objects are built on every call. The LDAP name
                            // and table suffix set below therefore affect only this field's list,
                            // never the cached rows.
                            ArrayList<Row> tempRowList = new ArrayList<Row>(rowList);

                            for(Row rr : tempRowList){
                                    FcAttributes fcAttributes=new FcAttributes();
                                    fcAttributes.init(rr);
                                    // The extended-attribute LDAP name, when present, replaces the
                                    // one read from `ATTRIB_TABLE`.
                                    String ldapName = (String) attribIdToExtendedAttributes.get(rr.get("ATTRIB_ID"));
                                    if(ldapName !=null && !ldapName.equals("")){
                                            fcAttributes.setAttribLdapName(ldapName);
                                    }
                                    if(fetchArchiveData){
                                    	String tableName = fcAttributes.getBulkLayoutTableName();
                                        if(tableName != null && !tableName.equals("")){
                                    		// Points at an archive table. For example, table "X"
                                    		// with archiveTime 1700 becomes "X_1700". Empty or
                                    		// null names are left as they are.
                                    		fcAttributes.setBulkLayoutTableName(tableName+"_"+archiveTime);
                                    	}
                                    }
                                    fcAttributesList.add(fcAttributes);
                            }
                            field.setFcAttributeList(fcAttributesList);
                    }
            } catch (Exception ex) {
                    ex.printStackTrace();
            }
    }


    /**
     * Searches `fieldsToAttribDataObj` directly for each field instead of using the cached maps,
     * and never triggers a reload. An extended row whose LDAP name is null sets "".
     */
    public void updateFieldsAttributes1(FcFormDataContainer fromClientData)
    {
            try { 
                    Enumeration<FcLayoutField> e = fromClientData.elements();
                    while(e.hasMoreElements()) {
                            FcLayoutField field = e.nextElement();
                            Long fieldId =field.getFieldId();
                            if(field.getComponentId().intValue() == 16){//it is a customattribute
                                    FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) field.getIComponent();
                                    fieldId = additionalCustomAttr.getExactFieldId();
                            }

                            ArrayList<FcAttributes> fcAttributesList = new ArrayList<>();

                            Iterator itr = fieldsToAttribDataObj.getRows("FcFieldToAttributes",new Criteria(Column.getColumn("FcFieldToAttributes","FIELD_ID"), fieldId, 0));
                            while(itr.hasNext()) {
                                    FcAttributes fcAttributes=new FcAttributes();
                                    Row r = (Row)itr.next();
                                    Integer i = (Integer)r.get("ATTRIB_ID");

                                    Row rr = fieldsToAttribDataObj.getRow(ATTRIB_TABLE, new Criteria(Column.getColumn(ATTRIB_TABLE,"ATTRIB_ID"),i, 0));
                                    fcAttributes.init(rr);
                                    Row extendedAttributesRow = fieldsToAttribDataObj.getRow("ADSMExtendedAttributeDetails", new Criteria(Column.getColumn(ATTRIB_TABLE,"ATTRIB_ID"),i, 0));
                                    if(extendedAttributesRow != null){
                                            String ldapName = (extendedAttributesRow.get("ATTRIB_LDAP_NAME") == null) ?"":(String)extendedAttributesRow.get("ATTRIB_LDAP_NAME");
                                            fcAttributes.setAttribLdapName(ldapName);
                                    }
                                    fcAttributesList.add(fcAttributes);
                            }
                            field.setFcAttributeList(fcAttributesList);
                    }
            } catch (Exception ex) {
                    ex.printStackTrace();
            }
    }

    @Override
    public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData)
    {
    	this.updateFieldValuesToAttributes(fromClientData, null);
    }
    @Override
    public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData,Properties ConfigProps)
    {
            try { 
                    Enumeration<FcLayoutField> e = fromClientData.elements(); 
                    // Looked up once per call, because every field in the container belongs to the
                    // same category.
                    boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
                    while(e.hasMoreElements()) {
                            FcLayoutField field = e.nextElement();
                            field.setAttributesToSentToAD(isModification,ConfigProps);
                            // Removal only happens when `ConfigProps` is given. A field whose
                            // attribute values are all null is dropped, and so is a field with an
                            // empty attribute list, because the flag then stays true.
                            if(ConfigProps != null){
                            	boolean isAllAttributesEmpty = true;
                            	for(FcAttributes fcAttribute: field.getFcAttributeList()) {
                            		isAllAttributesEmpty  = isAllAttributesEmpty && fcAttribute.getAttribValue() == null;
								}
                            	if(isAllAttributesEmpty) {
									fromClientData.remove(field);
								}
							}
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
  
    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
    	Properties ldapVsValue = new Properties() ;
		try {
			Enumeration<FcLayoutField> e = fromClientData.elements();
			while(e.hasMoreElements()) {
				FcLayoutField field = e.nextElement();
				ArrayList<FcAttributes> fcAttributesListt = field.getFcAttributeList();
				if(fcAttributesListt == null || fcAttributesListt.size() ==0){
					continue;
				}
				for(FcAttributes fcAttribute: field.getFcAttributeList()) {
					String attribValue = "";
					Object obj = fcAttribute.getAttribValue();
					// Only Integer, Long, String and Boolean values are stringified. Null or any
					// other type is stored as "", so the LDAP name is still present.
					if(obj != null && (obj instanceof Integer || obj instanceof Long || obj instanceof String || obj instanceof Boolean))
						attribValue = fcAttribute.getAttribValue().toString();
					// If two fields share an LDAP name, the field enumerated later overwrites the
					// earlier value.
					ldapVsValue.setProperty(fcAttribute.getAttribLdapName(), attribValue);
				}
			}
			// The collected map is passed to `FcLayoutUtil.fillMappedIAMAttributes` before it is
			// returned.
			FcLayoutUtil.fillMappedIAMAttributes(ldapVsValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
    
    @Override
    public Properties getLdapVsValuesFromAD(Properties singleValue, Properties ldapVsValue) {
    	// Copies values from `singleValue` into the given `ldapVsValue` and returns that same
    	// object.
    	try {
    	if(singleValue != null) {
			Set keys = singleValue.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				// memberOfScope and m365UserValue are never copied.
				if(key.equalsIgnoreCase("memberOfScope") || key.equalsIgnoreCase("m365UserValue")) {
					continue;
				}
				Object obj = singleValue.get(key);
				if((obj instanceof Integer) || (obj instanceof Long) || (obj instanceof String) || (obj instanceof Boolean)){
					String valueList = obj.toString();
					if(valueList != null){
						ldapVsValue.setProperty(key,valueList);
					} 
				}
				else {
					// For a multi-valued entry only the first element is copied, and a list whose
					// first element is a Properties is skipped. An empty list is skipped.
					ArrayList valueList1 = (ArrayList) singleValue.get(key);
					if(valueList1 != null && !valueList1.isEmpty()){
						 
						Object obj1 = valueList1.get(0);
						if(obj1 instanceof Properties)
						{
							continue;
						}
						ldapVsValue.setProperty(key,(String) valueList1.get(0));
					}
				}
			}
		}
    	}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}

	/**
	 * Does not reload the cached maps. They keep the previous category's data until
	 * `initDataObjForFieldsToAttributes` runs again.
	 */
	public void setTemplateCategoryId(Long bumTemplateCategoryId) {
		this.templateCategoryId = bumTemplateCategoryId;
	}
	
}
