/*
 * A component holding an option list for an automation action. init fills the list from component
 * JSON, and fillMgmtRuleValue fills it from a saved rule's first AdmpInput. For "orchestration"
 * and "webhook" inputs, fillMgmtRuleValue rewrites the first option's label from the current
 * template or webhook name, or marks it when that name is gone. serializeToJSONObject writes the
 * list back as a "value" array, and getGroupList hands out the same list.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrchestrationManagementComponent extends Component {
    private String value;
    private String actionType;
    private ArrayList<FcOption> updateValue;

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public OrchestrationManagementComponent() {
        this.value = "";
        this.actionType = "";
        this.updateValue = new ArrayList<FcOption>();
    }

    @Override
    public void init(final JSONObject fcComponentJsonObject) {
        try {
            // "value" may be a JSON array of option objects. Otherwise a stored list is taken as
            // the option list as it is, and any other value leaves the list unchanged.
            if (fcComponentJsonObject.optJSONArray("value") != null) {
                // A new list replaces the old one rather than being appended to.
                this.updateValue = new ArrayList<FcOption>();
                final JSONArray fcOptionArray = fcComponentJsonObject.getJSONArray("value");
                for (int i = 0; i < fcOptionArray.length(); ++i) {
                    final FcOption fcOption = new FcOption(fcOptionArray.getJSONObject(i));
                    this.updateValue.add(fcOption);
                }
            } else if (fcComponentJsonObject.opt("value") instanceof ArrayList) {
                this.updateValue = (ArrayList<FcOption>) fcComponentJsonObject.get("value");
            }
        } catch (final JSONException e) {
            // A failure part way through leaves the options parsed so far, since the new list was
            // assigned before the loop.
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // The output holds only the "value" key; an empty list gives "value": [].
        final JSONObject fcSingleLineJsonObject = new JSONObject();
        try {
            final JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < this.updateValue.size(); ++i) {
                final FcOption fcOption = this.updateValue.get(i);
                final JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcSingleLineJsonObject.put("value", fcOptionArray);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return fcSingleLineJsonObject;
    }

    @Override
    public void fillMgmtRuleValue(final JSONObject valueObj) {
        try {
            // Without "fieldValues" nothing changes. Only the first element of that array is read.
            if (valueObj.has("fieldValues")) {
                final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                final JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                final AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                this.actionType = admpInput.getName();
                // A non-multiple input clears the options.
                if (!admpInput.getIsMultiple()) {
                    this.updateValue = new ArrayList<FcOption>();
                } else {
                    logg.log(Level.FINE, " setted " + admpInput.getMultipleInput());
                    if (admpInput.getName().equalsIgnoreCase("orchestration")) {
                        // The first option's value is parsed as a long template id. A non-numeric
                        // value or an empty option list throws here, and the broad catch below
                        // leaves updateValue unchanged.
                        final IMDataTemplate OrchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
                        if (OrchestrationTemplate.getTemplateName()!=null) {
                            final ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                            fcOption.get(0).setLabel(OrchestrationTemplate.getTemplateName());
                            admpInput.setMultipleInput(fcOption);
                        }
                        else {
                            final ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                            // With no template name, a message key stands in as the label so the
                            // UI can show that the template was deleted.
                            fcOption.get(0).setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
                            admpInput.setMultipleInput(fcOption);
                        }
                    }
                    else if (admpInput.getName().equalsIgnoreCase("webhook")) {
                        final String webhookName=OrchestrationAdminAuditHandler.getWebhookName(admpInput.getMultipleInput().get(0).getValue().toString());
                        // An empty webhook name means no webhook was found. The label is then left
                        // as it was, and the value becomes "0".
                        if(!webhookName.equals("")){
                            final ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                            fcOption.get(0).setLabel(webhookName);
                            admpInput.setMultipleInput(fcOption);
                        }
                        else{
                            final ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                            fcOption.get(0).setValue("0");
                            admpInput.setMultipleInput(fcOption);
                        }
                    }
                    // For any other input name, the options are taken without relabeling.
                    this.updateValue = admpInput.getMultipleInput();
                }
            }
        } catch (final Exception e) {
            // Any exception leaves updateValue as it was, though actionType may already hold the
            // new name.
            e.printStackTrace();
        }
    }

    public ArrayList<FcOption> getGroupList() {
        // This returns the live list, so callers that change it change this component's state.
        return this.updateValue;
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Each call returns a new empty list.
        return new ArrayList<AdmpInput>();
    }
}
