/*
 * Parses a user-selection form component into an AdmpInput and a single DN string, then turns that
 * string into a report Criteria. init or fillMgmtRuleValue load the input and set value.
 * setDomainName supplies the domain that getCriteria uses when it rewrites value before building
 * the criteria.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RFSelectUser - class responsible for handling objects such as select user. Input and output objects will be created in respective formats.
 */
public class RFSelectUser extends Component {

    /**
     * In single form, value is the input's value; in multiple form, it is the value of the option
     * labelled DN_STRING.
     */
    String value = "";
    String domain = "";
    String name = "";

    private AdmpInput admpInput = new AdmpInput();

    public AdmpInput getAdmpInput(){
        return this.admpInput;
    }
    /**
     * 
     * @param fcComponentJsonObject fc user selection in one or multiple format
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
                for(FcOption option: admpInput.getMultipleInput()){
                    // The label comparison ignores case. If several options match, the last one
                    // wins; with none, value keeps its previous content.
                    if ("DN_STRING".equalsIgnoreCase(option.getLabel())) {
                        this.value=option.getValue();
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        try {
            // Unlike RFSelectMember, the serialized input is nested under a "value" key rather
            // than returned directly.
            rfDuplicateAttribSelJsonObject.putOpt("value",admpInput.serializeToJsonObject());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return rfDuplicateAttribSelJsonObject;
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            // Only the first fieldValues element is read, and it is handled exactly as in init;
            // without fieldValues nothing changes.
            if(valueObj.has("fieldValues")){
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                admpInput = new AdmpInput(admpInputJsonObj);
                if(!admpInput.getIsMultiple()){
                    value = admpInput.getValue();
                    name = admpInput.getName();
                }
                else{
                    for(FcOption option: admpInput.getMultipleInput()){
                        if ("DN_STRING".equalsIgnoreCase(option.getLabel())) {
                            this.value=option.getValue();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {

        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        // Returns the stored input itself, not a copy.
        admpInputList.add(this.admpInput);
        return admpInputList;
    }

    public void setDomainName(String domain) {
        this.domain = domain;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        Criteria criteria = null;
        String domainName ="";
        // Except for criteria 2, 8 and 51, value is converted to a distinguished name using the
        // domain. The domain is first mapped through DomainInfoCache when that map has an entry
        // for it, and the result is stored back in value. setDomainName should therefore be called
        // before this method.
        if(matchCriteriaId != 2 && matchCriteriaId != 8 && matchCriteriaId != 51){
            domainName=domain;
            if(DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName) != null)
                domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
            value=CommonUtil.getDistinguishedName(domainName, value);
        }
        // Criteria 4 and 5 ignore value and test the column against "-" and null, joined with OR
        // for 4 and AND for 5.
        if(matchCriteriaId == 4) {
            criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
        }
        else if(matchCriteriaId == 5){
            criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
        }
        else if(matchCriteriaId == 8){
            // Example: value "smith" becomes the pattern "*smith*".
            criteria = new Criteria(column, "*"+value+"*" , 2); // like
        }
        else if(matchCriteriaId == 51){
            criteria = new Criteria(column, "*"+value+"*" , 3); // not like
        }
        else{
            // Remaining criteria, including 1, 2 and 3, compare the column with value using the
            // comparator that ColumnFilterHandler maps the criterion to.
            criteria = new Criteria(column, value, ColumnFilterHandler.getComparator(matchCriteriaId));
        }
        
        return criteria;
    }
}
