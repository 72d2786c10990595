/*
 * Builds the option list for a drop-down template field, choosing the source by paramName. TITLE,
 * DEPARTMENT, OFFICE and COMPANY get org-attribute values from FcOrgAttribute. The naming-format
 * names get formats from FcFormatClientUtil for the template category, and Domain gets UPN
 * suffixes for the chosen domain. A null or other paramName falls back to the parent's options.
 * init runs the parent's init before reading the inherited paramName, and the naming-format and
 * domain builders also set the inherited value field as the preselection, so getSelectFields has a
 * side effect.
 */
package com.adventnet.sym.adsm.common.webclient.template.templateuicomponent;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.template.ADSMLayoutDataProvider;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcFormatClientUtil;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.templateuicomponent.DropDownUIComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPSelectComponent extends DropDownUIComponent {

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        // isEditDisabled() reads paramName with equalsIgnoreCase, so it is asked only when
        // super.init has set a paramName.
        if (this.paramName != null && isEditDisabled()) {
            // When the admin setting for this field is on, rendering switches to the ads-drop-down
            // Ember component; otherwise the emberComponent left by the parent's init stays.
            this.emberComponent = "ads-template.ads-template-ui-component.ads-drop-down";
        }
    }

    @Override
    protected JSONArray getSelectFields(DataObject dataObject) throws Exception {
        // A switch on a null String throws NullPointerException, so a null paramName goes straight
        // to the parent.
        if (this.paramName == null) {
            return super.getSelectFields(dataObject);
        }
        // Matching here is case-sensitive, so 'Title' falls to default, unlike the
        // equalsIgnoreCase checks in isEditDisabled.
        switch (this.paramName) {
        case "TITLE":
        case "DEPARTMENT":
        case "OFFICE":
        case "COMPANY":
            return getOrgAttributes();
        case "DisplayName":
        case "FullName":
        case "LogonName":
        case "NamingFormat":
            return getNamingFormats();
        case "Domain":
            return getDomainList();
        default:
            return super.getSelectFields(dataObject);
        }
    }

    /**
     * Pairs the category's displayList and valueList by index into {text, value} options, so
     * valueList must be at least as long as displayList.
     */
    private JSONArray getNamingFormats() {
        HashMap uiComponentProperties = this.uiComponentProperties;
        // if category id available on uiComponentProperties then set the
        // respective category id otherwise set default category id
        Long TemplateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
        if (uiComponentProperties.containsKey("TEMPLATE_CAT_ID")) {
            // TEMPLATE_CAT_ID must be a numeric String; another type fails the cast and non-digits
            // throw NumberFormatException.
            TemplateCategoryId = Long.valueOf((String) uiComponentProperties.get("TEMPLATE_CAT_ID"));
        }
        Hashtable<String, ArrayList> htbl = FcFormatClientUtil.getNamingFormats(TemplateCategoryId, rb);
        ArrayList formatDisplayList = htbl.get("displayList");
        ArrayList formatValueList = htbl.get("valueList");

        JSONArray optionList = new JSONArray();
        JSONObject option = new JSONObject();

        option.put("text", rb.getString("admp.common.text.select_format"));
        option.put("value", "");
        // The empty-valued 'select format' placeholder leads the list only when the template has
        // no AD_E_MAIL component.
        if (canDefaultValueAddInNamingFormatList()) {
            optionList.put(option);
        }

        for (int i = 0; i < formatDisplayList.size(); i++) {
            option = new JSONObject();
            option.put("text", formatDisplayList.get(i));
            option.put("value", formatValueList.get(i));
            optionList.put(option);
        }
        // Without the placeholder, the first format, if there is one, becomes the preselected value.
        if (!canDefaultValueAddInNamingFormatList() && !optionList.isEmpty()) {
            this.value = ((JSONObject)optionList.get(0)).get("value").toString();
        }
        return optionList;
    }

    /**
     * The domain comes from the layout data provider, or from the auth object's default when that
     * is null or empty. That name both scopes the UPN_SUFFIX lookup and becomes the preselected
     * value. Each option's value goes to CLIENT_VALUE and its label to SERVER_VALUE.
     */
    private JSONArray getDomainList() {
        ADSMLayoutDataProvider layoutDataProvider = (ADSMLayoutDataProvider) this.layoutDataProvider;
        ADMPAuthObject authObject = layoutDataProvider.getAuthObject();
        String selectedDomainName = layoutDataProvider.getDomainName();
        String defaultDomainName = authObject.getDefaultDomainName();

        JSONArray valueArray = new JSONArray();
        selectedDomainName = selectedDomainName != null && !selectedDomainName.isEmpty() ? selectedDomainName : defaultDomainName;
        ArrayList<FcOption> fcOptionList = FcOrgAttribute.getOrgAttributes("UPN_SUFFIX", rb, selectedDomainName);

        for (int j = 0; j < fcOptionList.size(); j++) {
            FcOption fcOption = fcOptionList.get(j);
            JSONObject orgAttrObj = new JSONObject();
            orgAttrObj.put("CLIENT_VALUE", fcOption.getValue());
            orgAttrObj.put("SERVER_VALUE", fcOption.getLabel());
            valueArray.put(orgAttrObj);
        }
        this.value = selectedDomainName;
        return valueArray;
    }

    private JSONArray getOrgAttributes() {
        // The attributeList entries are plain strings, each used as both the shown and the
        // submitted value.
        JSONObject attrInfo = FcOrgAttribute.getOrgAttributes(this.paramName, rb, -1, 0);
        JSONArray attrList = (JSONArray) attrInfo.get("attributeList");

        JSONArray valueArray = new JSONArray();
        JSONObject orgAttrObj = new JSONObject();
        // With the admin setting on, an empty-valued 'select option' entry comes first. For
        // example, OFFICE with OFFICES_COMBO on gives [placeholder, office1, office2, ...].
        if (isEditDisabled()) {
            orgAttrObj.put("CLIENT_VALUE", rb.getString("admp.common.text.select_option"));
            orgAttrObj.put("SERVER_VALUE", "");
            valueArray.put(orgAttrObj);
        }

        for (int i = 0; i < attrList.length(); i++) {
            String value = attrList.getString(i);
            orgAttrObj = new JSONObject();
            orgAttrObj.put("CLIENT_VALUE", value);
            orgAttrObj.put("SERVER_VALUE", value);
            valueArray.put(orgAttrObj);
        }
        return valueArray;
    }

    /**
     * Scans every component in the template container, and any component named AD_E_MAIL (any
     * case) turns the placeholder off. The loop never stops early, so the component's position
     * doesn't matter.
     */
    private boolean canDefaultValueAddInNamingFormatList() {
        boolean canDefaultValueAddInNamingFormatList = true;
        for (TemplateComponent component : this.layoutDataProvider.getTemplateComponentContainer().values()) {
            String componantName = component.getComponentName();
            if (componantName.equalsIgnoreCase("AD_E_MAIL")) {
                canDefaultValueAddInNamingFormatList = false;
            }
        }
        return canDefaultValueAddInNamingFormatList;
    }

    protected boolean isEditDisabled() {
        // The admin key is paramName plus _COMBO, with OFFICE renamed to OFFICES and DEPARTMENT to
        // DEPT. For example, 'department' gives DEPT_COMBO and 'TITLE' gives TITLE_COMBO;
        // paramName must be non-null.
        String refParamName = (paramName.equalsIgnoreCase("OFFICE") ? "OFFICES" : paramName.equalsIgnoreCase("DEPARTMENT") ? "DEPT" : paramName) + "_COMBO";
        return AdminUtil.getRefValue(refParamName);
    }
}
