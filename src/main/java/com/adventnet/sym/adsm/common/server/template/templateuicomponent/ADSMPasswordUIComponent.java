/*
 * Password UI component that adds a password-policy delegation flag to its JSON and makes sure one
 * stored password option is marked selected. setValue lets the parent fill the JSON string value,
 * then uses getIsSelectedvalueType to look for a selected entry and marks the last key when none
 * is found. The option set is static, so all instances share it.
 */
package com.adventnet.sym.adsm.common.server.template.templateuicomponent;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.templates.templateuicomponent.PasswordUIComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class ADSMPasswordUIComponent extends PasswordUIComponent {
	
	public Boolean isPPEDelegated = false;

	@Override
	public JSONObject toJSON() {
		JSONObject jsonObj = super.toJSON();
		jsonObj.put("isPPEDelegated", this.isPPEDelegated);
		return jsonObj;
	}
	
	@Override
	public void setValue(DataObject dobj) {
		super.setValue(dobj);
		JSONObject pJson = new JSONObject(this.value);
		String isSelectedOptionKey = this.getIsSelectedvalueType();
		// No option is marked as selected: select the last one
		if(!pJson.isEmpty() && !pJson.has(isSelectedOptionKey)){
			// The isEmpty check guarantees at least one key, so size - 1 is a valid index. Which
			// key counts as last follows the JSONObject's keySet iteration order.
			isSelectedOptionKey = new ArrayList<String>(pJson.keySet()).get(pJson.keySet().size() - 1);
			JSONObject pJsonObj = (JSONObject) pJson.get(isSelectedOptionKey);
			pJsonObj.put("isSelected", true);
			pJson.put(isSelectedOptionKey, pJsonObj);
			this.value = pJson.toString();
		}
	}
	
	
	static protected HashSet supportedPasswordOptions;
	static
	{
		
		supportedPasswordOptions = new HashSet()
		{{
			add("randomPassword");
			add("ownPasswordPlain");
			add("sameAsUserLogon");
			add("blankPassword");
		}};
	}
	
	public HashSet getSupportedPasswordOptions() {
		return supportedPasswordOptions;
	}
	
	public String getIsSelectedvalueType(){
		String isSelectedKey = "";
		JSONObject pJson = new JSONObject(this.value);
		Iterator<String> keys = pJson.keys();
		// When several entries are marked selected, the last one iterated wins. Each entry must be
		// a JSONObject and each isSelected value a Boolean, or the casts throw.
		while(keys.hasNext()){
			String key = keys.next(); 
			JSONObject pJsonObj = (JSONObject) pJson.get(key);
			Boolean isSelected = false;
			if(pJsonObj.has("isSelected")){
				isSelected = (Boolean) pJsonObj.get("isSelected"); 
			}
			if(isSelected){
				isSelectedKey = key;
			}
			
		}
		return isSelectedKey;
	}

}
