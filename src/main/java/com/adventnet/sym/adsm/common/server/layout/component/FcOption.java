/*
 * Models one selectable choice with a value, a display label, a selection flag and free-form
 * extraProperties, and converts it to and from JSON. serializeToJSONObject writes the four keys
 * that the JSONObject constructor and clone read back, so the key names must stay in step. Options
 * built without an explicit flag start out selected.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FcOption {
	
	private String value="";
	private String label="";
	/**
	 * Defaults to true, so the constructors that take no flag produce a selected option.
	 */
	private boolean isSelected=true;
	/**
	 * Stays null after the no-argument constructor unless setExtraProperties is called with a
	 * non-null object.
	 */
	private JSONObject extraProperties;
		
	public FcOption() {
		
	}
	
	public FcOption(String v, String l) {
		this.value=v;
		this.label=l;
		this.extraProperties = new JSONObject();
	}
	
	public FcOption(String v, String l,JSONObject extraProperties) {
		this.value=v;
		this.label=l;
		this.extraProperties = extraProperties;
	}
	
	public FcOption(String v, String l, boolean is) {
		this.value=v;
		this.label=l;
		this.isSelected=is;
		this.extraProperties = new JSONObject();
	}
	
	public FcOption(String v, String l, boolean is,JSONObject extraProperties) {
		this.value=v;
		this.label=l;
		this.isSelected=is;
		this.extraProperties = extraProperties;
	}
	
	public FcOption(JSONObject jsonObject)
	{
		try {
			this.value = jsonObject.get("value").toString();
			this.label = jsonObject.get("label").toString();
			// optBoolean yields false when isSelected is missing, unlike the field default of
			// true; extraProperties may arrive as a nested object or as a JSON string to parse.
			this.isSelected = jsonObject.optBoolean("isSelected");
			if(jsonObject.has("extraProperties")) {
				Object extraPropertiesObj = jsonObject.get("extraProperties");
				if(extraPropertiesObj instanceof JSONObject){
					this.extraProperties = (JSONObject) extraPropertiesObj;
				}else {
					this.extraProperties = new JSONObject((String) extraPropertiesObj);
				}
			}else {
				this.extraProperties = new JSONObject();
			}
		} catch (JSONException e) {
			// A missing value or label key ends up here, leaving the later fields at their
			// defaults.
			e.printStackTrace();
		} 
	}

	@Override
	public FcOption clone() {
		
		FcOption toReturnOption =null;
		try {
			// Copies through the JSON form; any JSONException while copying is printed and null is
			// returned.
			JSONObject tempJson = serializeToJSONObject();
			toReturnOption = new FcOption(tempJson.get("value").toString(),
					tempJson.get("label").toString(),
					tempJson.getBoolean("isSelected"),
					tempJson.optJSONObject("extraProperties"));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return toReturnOption;
	}
	
	
	public JSONObject serializeToJSONObject() {
		JSONObject fcOptionJsonObject = new JSONObject();
		
		try {
			fcOptionJsonObject.put("value", value);
			fcOptionJsonObject.put("label", label);
			fcOptionJsonObject.put("isSelected", isSelected);
			fcOptionJsonObject.put("extraProperties", extraProperties);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		
		
		return fcOptionJsonObject;
	}

	public boolean isEquals(FcOption fcOption)
	{
		String label = fcOption.getLabel();
		String value = fcOption.getValue();
		boolean isSelected = fcOption.getIsSelected();	
		JSONObject extraProperties = fcOption.getExtraProperties();
		
		return label.equalsIgnoreCase(this.label)&&value.equalsIgnoreCase(this.value) && isSelected == this.isSelected && (extraProperties == null ? this.extraProperties == null : extraProperties.similar(this.extraProperties));
	}
	
	public void setValue(String userValue)
	{
		// Null arguments are ignored, so value and label keep their non-null defaults for the
		// equals and string calls made on them.
		if(userValue!=null) {
			value = userValue;
		}
	}
	
	public void setLabel(String userValue)
	{
		if(userValue!=null) {
		label = userValue;
		}
	}
	
	public void setExtraProperties(JSONObject extraProperties)
	{
		if(extraProperties!=null) {
			this.extraProperties = extraProperties;
		}
	}
	
	public void setIsSelected(boolean userValue)
	{
		isSelected = userValue;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public boolean getIsSelected()
	{
		return isSelected;
	}

	public JSONObject getExtraProperties() {
		return extraProperties;
	}	
	
	/*
	 * Returns true if OUList contains current value else false 
	 */	
	public boolean isValueExistsInOUList(ArrayList ouList){
		
		String value = this.getValue();
		boolean isExists = false;
		
		if(ouList != null){
			for (int i=0; i<ouList.size(); i++ ){
				String ouListDN = (String) ouList.get(i);
				// Case-insensitive suffix match of the value against each entry, e.g. value
				// "CN=a,OU=x,DC=y" matches entry "ou=x,dc=y"; a null or empty list gives false.
				if (value.toLowerCase().endsWith(ouListDN.toLowerCase())){
					isExists = true;
					break;
				}
				else{
					isExists =false;
				}
			}
		}
		return isExists;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FcOption fcOption = (FcOption) o;
		// All four fields must match exactly, the same fields hashCode combines.
		return isSelected == fcOption.isSelected && value.equals(fcOption.value) && label.equals(fcOption.label) && Objects.equals(extraProperties, fcOption.extraProperties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, label, isSelected, extraProperties);
	}
}
