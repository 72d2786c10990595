/*
 * Builds a directory filter for a multi-valued text field from JSON input and turns it into an
 * LDAP filter string. init (from component JSON) or fillMgmtRuleValue (from a saved rule's
 * "fieldValues") parses the input into the shared AdmpInput. A single input fills value and name;
 * multiple input fills the FcOption list. getLdapQuery and getAdmpInputList later read that list,
 * and escapeLdapFilterValue neutralises filter metacharacters in each option value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFComputerSelect extends Component {
    
    /**
     * Set only when the parsed input is not multiple; otherwise they keep their previous contents,
     * initially the empty string.
     */
    String value = "";
    
    String name = "";

    int andMemberOfCount = 0;

    public AdmpInput getAdmpInput() {
        return admpInput;
    }

    
    /**
     * Starts as an empty AdmpInput so getAdmpInput and serializeToJSONObject have an object even
     * before init or fillMgmtRuleValue replaces it.
     */
    private AdmpInput admpInput = new AdmpInput();
    
    /**
     * Filled only in multiple-input mode; its order decides the nesting order of the filter that
     * getLdapQuery builds.
     */
    private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

    
    public void init(JSONObject fcComponentJsonObject){ 
       
        try 
        {
            admpInput =  new AdmpInput(fcComponentJsonObject);
            if(!admpInput.getIsMultiple())
            {
                
                value =   admpInput.getValue();
                name = admpInput.getName();

            }
            else
            {
                
                // Each element needs "value", "label" and "isSelected"; a missing key throws, and
                // the catch below keeps any options already added.
                JSONArray multiInputJSONArray = fcComponentJsonObject.getJSONArray("multipleInput");
                for(int i=0;i<multiInputJSONArray.length();i++)
                {
                    JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    fcOptionList.add(fcOption);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){

        // Returned only if serialization throws, so callers get an empty object rather than null.
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        
        try {
           return admpInput.serializeToJsonObject();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rfDuplicateAttribSelJsonObject;
    }
    
    public ArrayList<AdmpInput> getAdmpInputList(){
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
             // This local shadows the field: the returned input carries only the multiple flag and
             // the options, not the parsed name or value.
             AdmpInput admpInput = new AdmpInput();
             ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
             admpInput.setIsMultiple(true);
             for(FcOption option : fcOptionList){
                 
                 // The list is new but holds the same FcOption objects as fcOptionList.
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
    
    public void fillMgmtRuleValue(JSONObject valueObj){
        
        try {
            // Without "fieldValues" the component is left as it was.
            if(valueObj.has("fieldValues"))
            {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Only the first entry of the array is used.
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                admpInput =  new AdmpInput(admpInputJsonObj);
                if(!admpInput.getIsMultiple())
                {
                    value =   admpInput.getValue();
                    name = admpInput.getName();
                }
                else
                {
                    JSONArray multiInputJSONArray = admpInputJsonObj.getJSONArray("multipleInput");
                    for(int i=0;i<multiInputJSONArray.length();i++)
                    {
                        JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
                        FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                        // Options are appended to whatever the list already holds.
                        fcOptionList.add(fcOption);
                    }
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
    public String getLdapQuery(Row attribRow,int matchCriteriaId,ArrayList domainList, AdventNetResourceBundle rb){
        
        String columnName = (String)attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String)attribRow.get("ATTRIB_LDAP_NAME");
        String ldapQuery = "";
        String compValue = "";
        // Criterion 1 ORs "contains" tests and 3 ANDs "does not contain" tests, nesting one level
        // per option. For ldapName cn and options a, b, c, criterion 1 gives
        // (|(|(cn=*a*)(cn=*b*))(cn=*c*)). With no options the result stays "".
        if(matchCriteriaId == 1 || matchCriteriaId == 3){
         for(int i=0;i<fcOptionList.size();i++)
         {
             compValue = escapeLdapFilterValue(fcOptionList.get(i).getValue());
             if(matchCriteriaId == 1)
             {
                if(i==0)
                {
                    ldapQuery = "("+ldapName+"=*"+compValue+"*)";
                }
                else
                {
                    ldapQuery = "(|"+ldapQuery+"("+ldapName+"=*"+compValue+"*))";
                }
             }
             else if(matchCriteriaId == 3)
             {
                 if(i==0)
                 {
                     ldapQuery = "(!("+ldapName+"=*"+compValue+"*))";
                 }
                 else
                 {
                     ldapQuery = "(&"+ldapQuery+"(!("+ldapName+"=*"+compValue+"*)))";
                 }
             }
         }
        }
        else if(matchCriteriaId == 4)
        {
            // 4 and 5 ignore the options and test only whether the attribute is absent or present.
            ldapQuery = "(!("+ldapName+"=*))";
        }
        else if(matchCriteriaId == 5)
        {
            ldapQuery = "("+ldapName+"=*)";
        }
        // Any other criterion id yields the empty string.
        return ldapQuery;
    }

    /**
     * Replaces each of \ * ( ) and NUL with a backslash and its two-digit hex code, so a value is
     * matched literally inside the *...* wildcards. For example, a*b becomes a\2ab. A null value
     * is returned unchanged.
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
