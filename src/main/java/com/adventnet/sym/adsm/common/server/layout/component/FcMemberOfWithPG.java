/*
 * Holds an object's group memberships plus one primary group as a list of FcOption entries, where
 * each value is a group DN and the selected flag marks the primary. The inherited groupTypeObj and
 * guidObj maps carry the group type and GUID per DN, and every path that adds or removes options
 * updates them alongside the list. Values arrive from serialized JSON through the init overloads,
 * from directory values, from CSV rows, from bulk-management tables and from rule JSON. They leave
 * as memberOf and primaryGroupID attribute values, staging rows, rule inputs or HTML text.
 * setAuthorizationDetails prunes groups the operator may not use and sets the permission flags
 * that gate CSV and bulk editing, while templateCategoryId picks the default group used when a
 * primary must be restored.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each FcOption in the list holds a group DN as its value and a display label, and the selected
 * flag marks the primary group. Where several are flagged, the methods that write attribute
 * values, rule inputs or display text keep the last selected one, while getPGFcOption returns the
 * first.
 */
public class FcMemberOfWithPG extends FcMemberOf {

    /**
     * Category of the template the field belongs to. It is restored from JSON or derived from the
     * layout tab row, and passed to FcLayoutUtil.getDefaultGroupOption whenever the default group
     * is needed. It stays null when neither source supplies it.
     */
    protected Long templateCategoryId = null;
    /**
     * The permission flags start out true and are only narrowed: setAuthorizationDetails copies
     * them from the authorization JSON, and the setAddRemBtn overrides can clear the primary-group
     * flag. isAuthorizedforCSV and canEditInBulkMgmtUI read them back.
     */
    private boolean isMemberOfAuthorized = true;
    private boolean isSetPGAuthorized = true;
    /**
     * Unlike the two flags above it, this one is neither read by the init overloads nor written by
     * serializeToJSONObject, so a component rebuilt from JSON starts with it true again.
     */
    private boolean isRemoveMemberOfAuthorized = true;
    /**
     * Written by getRuleFieldListDistinguishedNameValue with the DN of the selected option; starts
     * empty.
     */
    protected String primaryGroupDN = "";

    /**
     * Delegates with an empty JSON object. The state-restoring branch of the two-argument overload
     * is therefore skipped, and only the parent initialisation runs.
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        this.init(fcLayoutField, new JSONObject());
    }

    /**
     * Restores the state that serializeToJSONObject writes. The keys are read in order inside one
     * try block, so a missing required key throws a JSONException that stops the remaining reads.
     * Fields read before it keep the new values, the rest keep their defaults, and the stack trace
     * is printed. templateCategoryId is not read in this overload.
     */
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
        if (fcComponentJsonObject.length() > 0) {
            try {
                // The JSONObject-only overload runs before the keys of this class are read.
                this.init(fcComponentJsonObject);
                this.isMemberOfAuthorized = fcComponentJsonObject.getBoolean("isMemberOfAuthorized");
                this.isSetPGAuthorized = fcComponentJsonObject.getBoolean("isSetPGAuthorized");
                // Both maps travel as JSON text and are parsed into fresh objects, so any map left
                // by the parent initialisation is replaced.
                this.guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
                this.showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
                this.showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");
                this.groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
                // userModifiedInUI is optional; when it is absent, the value left by earlier
                // initialisation stays.
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same restoration as the two-argument overload, with an extra optional templateCategoryId
     * key. When the JSON is empty, the category is instead derived from the layout rows in the
     * data object.
     */
    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(dataObject, fcLayoutField, fcComponentJsonObject);
        if (fcComponentJsonObject.length() > 0) {
            try {
                if (fcComponentJsonObject.has("templateCategoryId")) {
                    this.templateCategoryId = fcComponentJsonObject.getLong("templateCategoryId");
                }
                this.isMemberOfAuthorized = fcComponentJsonObject.getBoolean("isMemberOfAuthorized");
                this.isSetPGAuthorized = fcComponentJsonObject.getBoolean("isSetPGAuthorized");
                this.guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
                this.showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
                this.showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");
                this.groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            this.setTemplateCategoryId(dataObject);
        }
    }

    /**
     * Takes the FcLayoutTab row's LAYOUT_ID and asks FcLayoutViewHandler for the category of that
     * layout. A null or empty data object, a missing row or any exception leaves
     * templateCategoryId unchanged.
     */
    private void setTemplateCategoryId(DataObject dataObj) {
        if (dataObj == null || dataObj.isEmpty()) {
            return;
        }
        try {
            Row row = dataObj.getRow("FcLayoutTab");
            if (row != null) {
                Long layoutId = (Long)row.get("LAYOUT_ID");
                this.templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds this class's state to the parent's JSON under the same keys the init overloads read, so
     * serializing and then calling init restores the flags, maps and button states. appendValue is
     * written as well, but the overloads in this class do not read it back.
     */
    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject serializedJSONObject = super.serializeToJSONObject();
        try {
            serializedJSONObject.put("templateCategoryId", this.templateCategoryId);
            serializedJSONObject.put("isMemberOfAuthorized", this.isMemberOfAuthorized);
            serializedJSONObject.put("isSetPGAuthorized", this.isSetPGAuthorized);
            serializedJSONObject.put("guidJSON", this.guidObj.toString());
            serializedJSONObject.put("GroupTypeJSON", this.groupTypeObj.toString());
            serializedJSONObject.put("showAddBtn", this.showAddBtn);
            serializedJSONObject.put("showRemBtn", this.showRemBtn);
            serializedJSONObject.put("appendValue", this.getAppendValue());
            serializedJSONObject.put("userModifiedInUI", this.userModifiedInUI);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serializedJSONObject;
    }

    /**
     * Merges a user-supplied field into this template field, but only when that field's component
     * id is 42; any other id leaves this component untouched. The user's option list and maps
     * replace the template's, while the template's primary group is kept. It is marked in the
     * user's list if present there, otherwise its option is appended. Example: template primary A
     * with user list [B, C] and nothing selected gives [B, C, A selected]; user list [A, C] gives
     * [A selected, C].
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        if (componentId.intValue() == 42) {
            boolean isPGAvailable = false;
            FcMemberOfWithPG userC = (FcMemberOfWithPG)userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            // Any selected option means the user already chose a primary group; the loop only
            // needs to know whether one exists, so it does not stop early.
            for (FcOption fcOption : userValue) {
                if (fcOption.getIsSelected()) {
                    isPGAvailable = true;
                }
            }
            FcOption pgFcOption = null;
            // The template's primary is looked up only when the user chose none. It is the first
            // selected option of this component's list, or null when there is none.
            if (!isPGAvailable) {
                pgFcOption = this.getPGFcOption();
                if (pgFcOption != null) {
                    for (FcOption fcOption : userValue) {
                        // DNs are matched ignoring case, and the first match becomes the primary.
                        if (fcOption.getValue().equalsIgnoreCase(pgFcOption.getValue())) {
                            fcOption.setIsSelected(true);
                            isPGAvailable = true;
                            break;
                        }
                    }
                }
            }
            logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
            // From here on, the template's maps, unauthorized groups, out-of-scope groups and
            // option list all come from the user component; only the primary group may still be
            // added.
            this.guidObj = userC.getGuidObj();
            this.groupTypeObj = userC.getGroupTypeObj();
            this.unauthorizedGroups = userC.getUnAuthorisedGroups();
            this.setFcOptionList(userValue);
            this.outOfScopeGroups = userC.getOutOfScopeGroups();
            // There is still no primary after the match attempt, so the template's primary option
            // is appended and its group type and GUID are fetched, keeping the maps in step with
            // the list. Lookup failures are ignored and leave those map entries absent.
            if (!isPGAvailable && pgFcOption != null) {
                this.getFcOptionList().add(pgFcOption);
                try {
                    this.groupTypeObj.put(pgFcOption.getValue(), GroupHandler.getGroupType(pgFcOption.getValue()));
                    this.guidObj.put(pgFcOption.getValue(), GroupHandler.getGUID(pgFcOption.getValue()));
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Returns the first selected option, or null when the list is empty or nothing is selected.
     * applyTemplate uses it to find the template's primary group.
     */
    public FcOption getPGFcOption() {
        ArrayList<FcOption> fcOptionList = this.getFcOptionList();
        for (FcOption fcOption : fcOptionList) {
            if (fcOption.getIsSelected()) {
                return fcOption;
            }
        }
        return null;
    }

    /**
     * Compares this component's list with toClientField's list through isEquals, which ignores the
     * order of non-primary groups but requires the same primary; true means they differ. Both
     * lists lose their appendValue entry as a side effect of isEquals.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        FcMemberOfWithPG toClientC = (FcMemberOfWithPG)toClientField.getIComponent();
        ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
        ArrayList<FcOption> fromClientValue = this.getFcOptionList();
        if (!this.isEquals(fromClientValue, toClientValue)) {
            returnValue = true;
        }
        return returnValue;
    }//end of method isUserChangedValue

    /**
     * Delegates without a shared cache. The three-argument overload then passes no adFieldValue,
     * so no existing primary group is protected from pruning.
     */
    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
        this.setAuthorizationDetails(fcLayoutField, authorizationDetails, null);
    }

    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails) {
        this.setAuthorizationDetails(fcLayoutField, authorizationDetails, cachedDetails, null);
    }

    /**
     * Applies the operator's permissions to this field: reads the permission flags, sets the add
     * and remove buttons, removes groups the operator may not use, and restores a primary group
     * when pruning took it away. cachedDetails can be shared between calls; it is keyed by
     * lower-case DN with the group Properties as value, plus a DefaultOption entry, so each group
     * is looked up once. Any exception is printed and can leave the list partly processed.
     */
    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails, FcLayoutField adFieldValue) {
        try {
            fcLayoutField.setIsComponentLevelAuthorized(true);
            String scope = this.getScope(fcLayoutField);
            // Each flag changes only when its key is present, so absent keys keep the earlier
            // value.
            if (authorizationDetails.has("MEMBER_OF")) {
                this.isMemberOfAuthorized = authorizationDetails.getBoolean("MEMBER_OF");
            }
            if (authorizationDetails.has("PRIMARY_GROUP_ID")) {
                this.isSetPGAuthorized = authorizationDetails.getBoolean("PRIMARY_GROUP_ID");
            }
            if (authorizationDetails.has("REMOVE_MEMBER_OF")) {
                this.isRemoveMemberOfAuthorized = authorizationDetails.getBoolean("REMOVE_MEMBER_OF");
            }
            ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
            String domainName = (String) authorizationDetails.get("domainName");
            // Domain-specific actions are preferred; the login-wide action list is the fallback
            // when the domain has none.
            HashSet<Long> actionList = authObject.getActionList(domainName);
            if(actionList == null) {
                actionList = authObject.getActionList();
            }
            // With OU-based delegation switched on and an OU given, button and primary-group
            // permissions are checked against that OU. Otherwise they are checked against the
            // action id set for the template category.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && authorizationDetails.has("ouDN")) {
                this.setAddRemBtn(authorizationDetails);
            } else {
                this.setAddRemBtn(actionList, authorizationDetails.getLong("templateCategoryId"));
            }
            Long loginId = authObject.getLoginId();
            ArrayList<FcOption> fcOptionList = this.getFcOptionList();
            ArrayList<String> groupList = new ArrayList<>();
            if (cachedDetails == null) {
                cachedDetails = new Hashtable();
            }
            // Only DNs not already cached go to the lookup, which keeps repeated calls with one
            // cache cheap.
            for (FcOption fcOption : fcOptionList) {
                String dN = fcOption.getValue();
                if (!cachedDetails.containsKey(dN.toLowerCase())) {
                    groupList.add(fcOption.getValue());
                }
            }
            boolean skipOUandGrpRestriction = false;
            // A field default value equal to skipOUandGrpRestriction, in any case, bypasses the
            // scope and action checks, so every listed group goes through the unrestricted lookup.
            if (fcLayoutField.getDefaultValue() != null && fcLayoutField.getDefaultValue().equalsIgnoreCase("skipOUandGrpRestriction")) {
                skipOUandGrpRestriction = true;
            }
            Hashtable groupProps = new Hashtable();
            // When every DN is already cached, groupProps stays empty and the pruning below
            // decides purely from the cache.
            if (!groupList.isEmpty()) {
                if (!skipOUandGrpRestriction) {
                    groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupList,  fcLayoutField.getActionId(), authObject, scope);
                } else {
                    groupProps = GroupHandler.getUnrestrictedGroupList(groupList);
                }
            }
            FcOption defaultFcOption = null;
            // The default group is fetched once per cache using the admin login id, not the
            // operator's, and then reused. The same FcOption instance is handed out to every later
            // call that shares the cache.
            if(cachedDetails.containsKey("DefaultOption")) {
                defaultFcOption = (FcOption)cachedDetails.get("DefaultOption");
            } else {
                defaultFcOption = FcLayoutUtil.getDefaultGroupOption(this.templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID);
                cachedDetails.put("DefaultOption", defaultFcOption);
            }
            String ADPrimaryGroupDN = "";
            // When adFieldValue is given, its selected DN is remembered so that this primary group
            // survives pruning even if the lookup did not return it.
            if (adFieldValue != null) {
                FcConfigMemberOfWithPG adPrimaryMemOf = (FcConfigMemberOfWithPG) adFieldValue.getIComponent();
                FcOption adValue = adPrimaryMemOf.getPGFcOption();
                String groupDN = adValue.getValue();
                if (groupDN != null && !groupDN.isEmpty()) {
                    ADPrimaryGroupDN = groupDN;
                }
            }
            String rm = "";
            boolean isPGRemoved = false;
            // A DN that is neither returned by the lookup nor cached is removed. A selected one is
            // kept only if it equals the remembered primary; otherwise its removal sets
            // isPGRemoved. Authorized DNs are cached under their lower-case form. Example: list [A
            // selected, B], lookup returns only B, remembered primary C: A is removed with
            // isPGRemoved true, and B is cached.
            for (int count = 0; count < fcOptionList.size(); count++) {
                FcOption fcOption = fcOptionList.get(count);
                String dn = fcOption.getValue().toLowerCase();
                if ((groupProps.get(dn) == null) && !cachedDetails.containsKey(dn)) {
                    if (fcOption.getIsSelected()) {
                        if (dn.equalsIgnoreCase(ADPrimaryGroupDN)) {
                            continue;
                        } else {
                            isPGRemoved = true;
                        }
                    }
                    // Removing shifts later elements left, so the index steps back to revisit the
                    // same slot. Removing index 0 of [X, Y] sets count to -1, and the loop
                    // increment brings it to 0, which is now Y.
                    fcOptionList.remove(count);
                    count--;
                    rm = rm + "," + dn;
                } else if (groupProps.get(dn) != null && !cachedDetails.containsKey(dn)) {
                    cachedDetails.put(dn, groupProps.get(dn));
                }
            }
            // For modification templates an emptied list stays empty; other categories fall back
            // to the default group.
            boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(authorizationDetails.getLong("templateCategoryId"));
            // For an empty list, the default group is added with whatever selected flag it
            // carries. Its type and GUID come from the cached Properties when the default DN is a
            // cache key, and are fetched otherwise.
            if (fcOptionList.size() == 0 && !isModifyObject) {
                fcOptionList.add(defaultFcOption);
                String defaultDN = defaultFcOption.getValue();
                if (cachedDetails.containsKey(defaultDN)) {
                    Properties prop = (Properties) cachedDetails.get(defaultDN);
                    groupTypeObj.put(defaultDN, (String) prop.get("GROUPTYPE"));
                    guidObj.put(defaultDN, (String) prop.get("OBJECT_GUID"));
                } else {
                    groupTypeObj.put(defaultDN, GroupHandler.getGroupType(defaultDN));
                    guidObj.put(defaultDN, GroupHandler.getGUID(defaultDN));
                }
            } else if (isPGRemoved) {
                boolean isPGSet = false;
                for (FcOption fcOption : fcOptionList) {
                    if (fcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())) {
                        fcOption.setIsSelected(true);
                        isPGSet = true;
                    }
                }
                if (!isPGSet) {
                    defaultFcOption.setIsSelected(true);
                    fcOptionList.add(defaultFcOption);
                    String defaultDN = defaultFcOption.getValue();
                    if (cachedDetails.containsKey(defaultDN)) {
                        Properties prop = (Properties) cachedDetails.get(defaultDN);
                        groupTypeObj.put(defaultDN, (String) prop.get("GROUPTYPE"));
                        guidObj.put(defaultDN, (String) prop.get("OBJECT_GUID"));
                    } else {
                        groupTypeObj.put(defaultDN, GroupHandler.getGroupType(defaultDN));
                        guidObj.put(defaultDN, GroupHandler.getGUID(defaultDN));

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two option lists as sets of DNs with one primary. It first removes the first
     * appendValue entry from each list, which changes the caller's lists. In ar1 the selected DN
     * (the last one if several) is the primary, and the other DNs go into ar1Clone. Each ar2 entry
     * outside ar1Clone must be selected and equal that primary; each entry inside must be
     * unselected and is crossed off. The lists are equal only if their sizes match and ar1Clone
     * ends up empty. DN matching here is case-sensitive.
     */
    @Override
    public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {
        ArrayList<FcOption> currentAr = ar1;
        Boolean isEquals = Boolean.TRUE;
        ArrayList<String> ar1Clone = new ArrayList<>();
        String IsSelectedValue = "";
        // If ar1 has no selected entry, the primary stays empty, so any ar2 entry that is not
        // among ar1's other DNs makes the lists unequal.
        for (int i = 0; i < currentAr.size(); i++) {
            FcOption dbValueObj = currentAr.get(i);
            if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
                ar1.remove(dbValueObj);
                break;
            }
        }
        for (int i = 0; i < currentAr.size(); i++) {
            FcOption dbValueObj = currentAr.get(i);
            if (dbValueObj.getIsSelected()) {
                IsSelectedValue = dbValueObj.getValue();
            } else {
                ar1Clone.add(dbValueObj.getValue());
            }
        }
        currentAr = ar2;
        for (int i = 0; i < currentAr.size(); i++) {
            FcOption dbValueObj = currentAr.get(i);
            if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
                ar2.remove(dbValueObj);
                break;
            }
        }
        // Example: ar1 [A selected, B] and ar2 [B, A selected]. ar1Clone is [B]; B is unselected
        // and crossed off, A is selected and equals the primary, the sizes match and ar1Clone is
        // empty, so the result is true. With ar2 [A, B selected], B is in ar1Clone but selected,
        // so the result is false.
        for (int i = 0; i < currentAr.size(); i++) {
            FcOption dbValueObj = currentAr.get(i);
            if (!ar1Clone.contains(dbValueObj.getValue())) {
                if (dbValueObj.getIsSelected() && dbValueObj.getValue().equals(IsSelectedValue)) {

                } else {
                    isEquals = Boolean.FALSE;
                    break;
                }
            } else {
                if (dbValueObj.getIsSelected() && !dbValueObj.getValue().equals(IsSelectedValue)) {
                    isEquals = Boolean.FALSE;
                    break;
                }
                ar1Clone.remove(dbValueObj.getValue());
            }
        }
        // Sizes are compared after the appendValue entries were removed from both lists.
        if(ar1.size() != ar2.size()) {
            return false;
        }
        if (!isEquals) {
            return isEquals;
        }
        if (ar1Clone.size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps a CSV column's LDAP name to a permission flag: memberOf to isMemberOfAuthorized,
     * primaryGroupID to isSetPGAuthorized and removeMemberOf to isRemoveMemberOfAuthorized, but
     * only when the field actually carries that attribute. Any other name, a missing attribute or
     * an exception gives false.
     */
    @Override
    public boolean isAuthorizedforCSV(FcLayoutField fcLayoutField, String ldapName) {
        try {
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes memberOfAttr = null;
            FcAttributes primaryGroupAttr = null;
            FcAttributes removeMemOfAttr = null;
            for (FcAttributes fcAttributes : fcAttributesList) {
                if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                    memberOfAttr = fcAttributes;
                } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                    primaryGroupAttr = fcAttributes;
                } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("removeMemberOf")) {
                    removeMemOfAttr = fcAttributes;
                }
            }
            if (memberOfAttr != null && memberOfAttr.getAttribLdapName().equalsIgnoreCase(ldapName)) {
                return this.isMemberOfAuthorized;
            } else if (primaryGroupAttr != null && primaryGroupAttr.getAttribLdapName().equalsIgnoreCase(ldapName)) {
                return this.isSetPGAuthorized;
            } else if (removeMemOfAttr != null && removeMemOfAttr.getAttribLdapName().equalsIgnoreCase(ldapName)) {
                return this.isRemoveMemberOfAuthorized;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The bulk-management columns MEMBER_OF and PRIMARY_GROUP_ID follow the matching flags; every
     * other column name is reported as not editable.
     */
    @Override
    public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String columnName) {
        if ("MEMBER_OF".equals(columnName)) {
            return this.isMemberOfAuthorized;
        } else if ("PRIMARY_GROUP_ID".equals(columnName)) {
            return this.isSetPGAuthorized;
        }
        return false;
    }

    /**
     * Writes the option list into the field's memberOf and primaryGroupID attributes. The field
     * must carry both attributes, otherwise nothing is written.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes memberOfAttr = null;
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttributes : fcAttributesList) {
            if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                memberOfAttr = fcAttributes;
            } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttributes;
            }
        }
        if (memberOfAttr == null || primaryGroupAttr == null) {
            return;
        }
        // On creation, an empty list clears both attributes. On modification, an empty list still
        // takes the else branch, so memberOf becomes an empty list while primaryGroupID keeps its
        // earlier value.
        if (!isModification && this.hasEmptyValue()) {
            memberOfAttr.setAttributeValue(null);
            primaryGroupAttr.setAttributeValue(null);
        } else {
            // memberOf receives every DN, including the primary. primaryGroupID receives the
            // selected DN, the last one if several are selected, and is not touched when none is
            // selected.
            ArrayList<String> tempList = new ArrayList<>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                if (option.getIsSelected()) {
                    primaryGroupAttr.setAttributeValue(option.getValue());
                }
                tempList.add(option.getValue());
            }
            memberOfAttr.setAttributeValue(tempList);
        }
    }

    /**
     * Fills attribute values for the bulk display grid. When the list holds only the default group
     * (taken from the defaultGroupOption entry of dpValues) or either attribute is missing, only
     * the first option is shown. Otherwise every DN goes to memberOf and the selected one to
     * primaryGroupID.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes memberOfAttr = null;
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttributes : fcAttributesList) {
            if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                memberOfAttr = fcAttributes;
            } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttributes;
            }
        }
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null && memberOfAttr != null) {
            ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
            if (csvLdapNames.contains(memberOfAttr.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        // hasDefaultGroupOnly runs first and reads dpValues only when the list has exactly one
        // entry. The attribute checks inside the branch keep a missing attribute from being
        // written.
        if (this.hasDefaultGroupOnly((Hashtable) prop.get("dpValues")) || (memberOfAttr == null || primaryGroupAttr == null)) {
            // With both attributes present and a non-empty list, the first option is written as
            // both the only member and the primary, whatever its selected flag. With both present
            // and an empty list, both are cleared. With an attribute missing, nothing is written.
            if (!this.hasEmptyValue() && memberOfAttr != null && primaryGroupAttr != null) {
                FcOption option = fcOptionList.get(0);
                ArrayList<String> tempList = new ArrayList();
                tempList.add(option.getValue());
                memberOfAttr.setAttributeValue(tempList);
                primaryGroupAttr.setAttributeValue(option.getValue());
            } else if (memberOfAttr != null && primaryGroupAttr != null) {
                memberOfAttr.setAttributeValue(null);
                primaryGroupAttr.setAttributeValue(null);
            }
        } else {
            ArrayList<String> tempList = new ArrayList<>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                if (option.getIsSelected()) {
                    primaryGroupAttr.setAttributeValue(option.getValue());
                }
                tempList.add(option.getValue());
            }
            memberOfAttr.setAttributeValue(tempList);
        }
    }

    /**
     * Works like setAttributesToAD but for audit display: each attribute is written only if the
     * field carries it, so a field with just memberOf still shows its members. An empty list
     * clears the attributes only when both exist.
     */
    @Override
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties dpValues) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes memberOfAttr = null;
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttributes : fcAttributesList) {
            if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                memberOfAttr = fcAttributes;
            } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttributes;
            }
        }
        int fcOptionListSize = fcOptionList.size();
        if (fcOptionListSize > 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionListSize; i++) {
                FcOption option = fcOptionList.get(i);
                if (option.getIsSelected()) {
                    if (primaryGroupAttr != null) {
                        primaryGroupAttr.setAttributeValue(option.getValue());
                    }
                }
                tempList.add(option.getValue());
            }
            if (memberOfAttr != null) {
                memberOfAttr.setAttributeValue(tempList);
            }
        } else if (memberOfAttr != null && primaryGroupAttr != null) {
            memberOfAttr.setAttributeValue(null);
            primaryGroupAttr.setAttributeValue(null);
        }
    }

    /**
     * Fills the component from one CSV row, where headerVector holds LDAP names and valueVector
     * the cells at the same positions. The memberOf column is handled in a first pass so that the
     * primaryGroupID pass can select inside the freshly built list. Returns true when either
     * column had a non-blank cell, and each such header is appended to filledheaders. Exceptions
     * are printed, and the result reached so far is returned.
     */
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        String scope = this.getScope(fcLayoutField);
        FcAttributes memberOfAttr = null;
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttributes : fcAttributesList) {
            if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                memberOfAttr = fcAttributes;
            } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttributes;
            }
        }
        // isModification chooses between the attribute's modify id and action id when the primary
        // group is resolved.
        boolean isModification = prop.get("isModification") != null ? (Boolean)prop.get("isModification") : false;
        boolean isMemberOfPresent = false;
        try {
            for (int i = 0; i < headerVector.size(); i++) {
                String headerLdapName = headerVector.get(i).toString();
                if (memberOfAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                    String value = valueVector.get(i).toString();
                    // A blank memberOf cell leaves the list as it was and does not count as
                    // filled.
                    if (value != null && !value.trim().equals("")) {
                        isMemberOfPresent = true;
                        // The cell is split into DNs, which are trimmed, escaped for the
                        // attribute's column and resolved in one query within the field's scope;
                        // no login id is passed to that query.
                        String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                        ArrayList list = new ArrayList<String>();
                        for(String string : multiValuesArray) {
                            list.add(string.trim());
                        }
                        ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, memberOfAttr.getAttribColumnName());
                        String[] columns = {"OBJECT_GUID", "DISTINGUISHED_NAME", "GROUP_NAME", "GROUP_SCOPE", "GROUP_TYPE", "GROUPTYPE"};
                        Hashtable groupProps = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"), null, escapedList, scope, columns);
                        ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                        for (String dnString : escapedList) {
                            String displayName = null;
                            String groupType = "";
                            String objectGUID = "";
                            // The lookup table is keyed by lower-case DN. A group found there
                            // supplies GUID, group type and name; a group not found keeps empty
                            // GUID and type strings and takes its name from the ADSMMailBoxObjects
                            // table. Every DN is added unselected, so only the second pass sets
                            // the primary.
                            Properties groupProperty = (Properties)groupProps.get(dnString.toLowerCase());
                            if(groupProperty != null) {
                                objectGUID = groupProperty.getProperty("OBJECT_GUID");
                                groupType = String.valueOf(groupProperty.get("GROUPTYPE"));
                                displayName = groupProperty.getProperty("GROUP_NAME");
                            }
                            if (displayName == null || displayName.trim().length() == 0) {
                                displayName = FcLayoutUtil.getGroupDisplayName("ADSMMailBoxObjects", "NAME", dnString);
                            }
                            if (displayName != null && displayName.trim().length() == 0) {

                            }
                            this.guidObj.put(dnString,objectGUID);
                            this.groupTypeObj.put(dnString,groupType);
                            FcOption fcOption = new FcOption(dnString, displayName, false);
                            fcOptionList.add(fcOption);
                        }
                        // The whole list is replaced, dropping earlier values, and
                        // userModifiedInUI is reset to false.
                        this.setFcOptionList(fcOptionList);
                        isFilled = true;
                        this.userModifiedInUI = false;
                        filledheaders.add(headerLdapName);
                    }
                }
            }
            // Second pass: the primaryGroupID cell holds a relative identifier (RID), which is
            // matched against the domain's groups keyed by RID.
            for (int i = 0; i < headerVector.size(); i++) {
                String headerLdapName = headerVector.get(i).toString();
                if (primaryGroupAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                    String primaryGroupRID = valueVector.get(i).toString();
                    if (primaryGroupRID != null && !primaryGroupRID.trim().equals("")) {
                        DomainUtil.getDefaultNamingContext((String) prop.get("domainName"));
                        String[] columns = {"DISTINGUISHED_NAME", "GROUP_NAME", "SID_STRING"};
                        // A missing action id is treated as 0 before the lookup.
                        Long actionId = isModification ? primaryGroupAttr.getModifyId() : primaryGroupAttr.getActionId();
                        if (actionId == null) {
                            actionId = 0l;
                        }
                        boolean isWorkflowMode = false;
                        boolean isExcludeChildOU = false;
                        Long loginId = (Long) prop.get("loginId");
                        String domainName =  (String)prop.get("domainName");
                        // In workflow mode, the requester's exclude-child-OU setting is passed on
                        // to the group query.
                        if (prop.get("isWorkFlowMode") != null) {
                            isWorkflowMode = ((Boolean) prop.get("isWorkFlowMode"));
                            if (isWorkflowMode) {
                                isExcludeChildOU = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                            }
                        }
                        ADMPAuthObject authObject = prop.get("authObject") != null ? (ADMPAuthObject) prop.get("authObject") : null ;
                        Hashtable groupProps = GroupHandler.getGroupsProperties(domainName, loginId, null, "RID", "domain", columns, null, actionId, authObject, isWorkflowMode, isExcludeChildOU);
                        // When the RID resolves, its DN becomes the only selected option. If that
                        // DN is not in the list yet, a selected option is created and its type and
                        // GUID are fetched. It is appended when the first pass filled memberOf,
                        // and otherwise replaces the list. Example: memberOf [A, B] with a RID
                        // resolving to C gives [A, B, C selected]; no memberOf cell gives [C
                        // selected]; a RID resolving to A gives [A selected, B].
                        if (groupProps.get(primaryGroupRID) != null) {
                            Properties pgGroupProp = (Properties) groupProps.get(primaryGroupRID);
                            String primaryGroupDN = (String) pgGroupProp.get("DISTINGUISHED_NAME");
                            String primaryGroupDisplayName = (String) pgGroupProp.get("GROUP_NAME");
                            boolean isPGAvailable = false;
                            for (FcOption fcOption : this.getFcOptionList()) {
                                if (primaryGroupDN.equalsIgnoreCase(fcOption.getValue())) {
                                    isPGAvailable = true;
                                    fcOption.setIsSelected(true);
                                } else {
                                    fcOption.setIsSelected(false);
                                }
                            }

                            if (!isPGAvailable) {
                                FcOption fcOption = new FcOption(primaryGroupDN, primaryGroupDisplayName, true);
                                this.groupTypeObj.put(primaryGroupDN, GroupHandler.getGroupType(primaryGroupDN));
                                this.guidObj.put(primaryGroupDN, GroupHandler.getGUID(primaryGroupDN));
                                if (isMemberOfPresent) {
                                    this.getFcOptionList().add(fcOption);
                                } else {
                                    ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                                    fcOptionList.add(fcOption);
                                    this.setFcOptionList(fcOptionList);
                                }
                            }
                        }
                        // A non-blank cell counts as filled even when the RID does not resolve; in
                        // that case the list is unchanged.
                        isFilled = true;
                        this.userModifiedInUI = false;
                        filledheaders.add(headerLdapName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFilled;
    }

    /**
     * Writes the component into the bulk-management staging tables of dataObj for one object,
     * identified by objectIndexId and objectIndexType. Custom fields and fields without a memberOf
     * attribute write nothing. The memberOf table gets one row per DN and the primary-group table
     * one row per object. Modification templates edited in the UI also get a marker row and
     * removal rows for dropped groups.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes memberOfAttr = null;
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttributes : fcAttributesList) {
            if (fcAttributes.getAttribLdapName().equalsIgnoreCase("memberOf")) {
                memberOfAttr = fcAttributes;
            } else if (fcAttributes.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttributes;
            }
        }
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        if (!fcLayoutField.getIsCustomField() && memberOfAttr != null) {
            String bulkLayoutTableName = memberOfAttr.getBulkLayoutTableName();
            Set<String> currMemOf = new HashSet<>();
            if (!this.hasEmptyValue()) {
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                    // For user and directory data rows, this object's earlier group rows are
                    // deleted first, except rows flagged as removals, so rewriting does not
                    // duplicate groups.
                    if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
                        Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
                        cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
                        cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "REMOVE_SELECTED_GROUP"), "false", 0));
                        dataObj.deleteRows(bulkLayoutTableName, cri);
                    }
                    for(FcOption fcOption:this.getFcOptionList()) {
                        currMemOf.add(fcOption.getValue());
                        Row row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID",objectIndexId);
                        row.set("OBJECT_INDEX_TYPE",objectIndexType);
                        row.set(memberOfAttr.getAttribColumnName(), fcOption.getValue());
                        // Type and GUID come from the maps. If the DN has no entry, the exception
                        // is swallowed, any column not yet set stays unset, and the row is still
                        // added. getInt needs a type value that converts to an int.
                        try {
                            row.set("GROUPTYPE", groupTypeObj.getInt(fcOption.getValue()));
                            row.set("OBJECT_GUID", guidObj.getString(fcOption.getValue()));
                        } catch(Exception ex) {

                        }

                        dataObj.addRow(row);
                    }
                }
                // The primary-group table reuses this object's existing row when there is one, so
                // repeated calls update it rather than add another. The column receives the
                // selected DN, or an empty string when nothing is selected.
                if(primaryGroupAttr != null) {
                    String pgGroupbulkLayoutTableName = primaryGroupAttr.getBulkLayoutTableName();
                    if (pgGroupbulkLayoutTableName != null && !pgGroupbulkLayoutTableName.equals("")) {
                        Row row = FcLayoutUtil.getObjectIndexRow(dataObj, pgGroupbulkLayoutTableName, objectIndexId, objectIndexType);
                        if(row == null) {
                            row = new Row(pgGroupbulkLayoutTableName);
                            row.set("OBJECT_INDEX_ID",objectIndexId);
                            row.set("OBJECT_INDEX_TYPE",objectIndexType);
                            dataObj.addRow(row);
                        }
                        String pgDNStr = "";
                        for(FcOption fcOption:this.getFcOptionList()) {
                            if(fcOption.getIsSelected()) {
                                pgDNStr = fcOption.getValue();
                                break;
                            }
                        }
                        row.set(primaryGroupAttr.getAttribColumnName(), pgDNStr);
                        dataObj.updateRow(row);
                    }
                }
            }
            // For user rows of a modification template edited in the UI, a row holding # in the DN
            // column is added. Then one removal row is added per DN that groupTypeObj knows but
            // the current list lacks; for example, map keys A, B, C with list [A] give removal
            // rows for B and C. currMemOf is filled only for a non-empty list with a table name;
            // otherwise every known DN gets a removal row.
            if(isModification && objectIndexType.intValue() == FcExecuteActionConstants.userDataId && userModifiedInUI) {
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID",objectIndexId);
                    row.set("OBJECT_INDEX_TYPE",objectIndexType);
                    row.set(memberOfAttr.getAttribColumnName(), "#");
                    dataObj.addRow(row);
                }
                // copy so that removing current groups does not alter the group type map
                Set<String> oldMemOf = new HashSet<>(this.groupTypeObj.keySet());
                oldMemOf.removeAll(currMemOf);
                for (String dnStr: oldMemOf) {
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID",objectIndexId);
                    row.set("OBJECT_INDEX_TYPE",objectIndexType);
                    row.set(memberOfAttr.getAttribColumnName(), dnStr);
                    row.set("REMOVE_SELECTED_GROUP",true);
                    dataObj.addRow(row);
                }
            }
        }
    }

    /**
     * The parent fills the member list from the bulk tables, and this override then restores the
     * primary from the first row of the primary-group table. A non-null column marks the field as
     * having a value. The matching option becomes the only selected one. If none matches but the
     * DN is a key of unauthorizedGroups, a selected option with the stored label is appended and
     * that key is removed from unauthorizedGroups.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = super.fillFromBulkLayoutTable(fcLayoutField, dataObj, templateCategoryId, prop);
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes primaryGroupAttr = null;
        for (FcAttributes fcAttr : fcAttributesList) {
            if(fcAttr.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) {
                primaryGroupAttr = fcAttr;
            }
        }
        if(primaryGroupAttr != null) {
            String pgGroupbulkLayoutTableName = primaryGroupAttr.getBulkLayoutTableName();
            if (pgGroupbulkLayoutTableName != null && !pgGroupbulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(pgGroupbulkLayoutTableName)) {
                Row row = dataObj.getFirstRow(pgGroupbulkLayoutTableName);
                boolean isPgSet = false;
                if(row != null) {
                    if(row.get(primaryGroupAttr.getAttribColumnName()) != null) {
                        hasValue = true;
                    }
                    // A null column is read as an empty string before the options are matched
                    // against it.
                    String pgDNStr = (((row.get(primaryGroupAttr.getAttribColumnName()) == null)? "": (String)row.get(primaryGroupAttr.getAttribColumnName())));
                    for (FcOption fcOption:this.getFcOptionList()) {
                        if(fcOption.getValue().equalsIgnoreCase(pgDNStr)) {
                            fcOption.setIsSelected(true);
                            isPgSet = true;
                        } else {
                            fcOption.setIsSelected(false);
                        }
                    }
                    try {
                        if(!isPgSet && this.unauthorizedGroups.has(pgDNStr)) {
                            String label = this.unauthorizedGroups.getString(pgDNStr);
                            FcOption fcOpt = new FcOption(pgDNStr, label, true);
                            this.fcOptionList.add(fcOpt);
                            this.unauthorizedGroups.remove(pgDNStr);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return hasValue;
    }

    /**
     * Only an empty list counts as empty; a list holding just an appendValue entry is non-empty.
     */
    @Override
    public boolean hasEmptyValue() {
        if (fcOptionList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the object's current groups from valuesList, which is keyed by memberOf and
     * primaryGroupID, into a clone of the field stored in adDataContainer. When showADValue is
     * set, it also merges them with this component's values. Nothing happens when no
     * primaryGroupID value is present. The primary group, resolved from its RID against the
     * login's groups under the domain's default naming context, comes first and is selected.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        String scope = this.getScope(fcLayoutField);
        String ldapName = "memberOf";
        String primaryGroupldapName = "primaryGroupID";
        boolean isCopiedObject = false;
        Boolean isWorkFlowMode = false;
        Boolean isExclChildOU = false;
        if (prop.get("isCopyExecuteFlow") != null) {
            isCopiedObject = ((Boolean) prop.get("isCopyExecuteFlow"));
        }
        if (prop.get("isWorkflowMode") != null) {
            isWorkFlowMode = ((Boolean) prop.get("isWorkflowMode"));
            if (isWorkFlowMode) {
                isExclChildOU = WFRequesterUtil.isExcludeChildOu((String) prop.get("domainName"), (Long) prop.get("loginId"));
            }
        }

        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        ArrayList valueList2 = (ArrayList) valuesList.get(primaryGroupldapName);
        if (valueList2 != null) {
            String defaultNamingContext = DomainUtil.getDefaultNamingContext((String) prop.get("domainName"));
            ArrayList groupList = UserMgmtUtil.getGroupList((Long) prop.get("loginId"), defaultNamingContext);
            ArrayList<FcOption> adList = new ArrayList<FcOption>();
            ArrayList adDNList = new ArrayList();
            if (valueList != null) {
                // The list is cloned so that DNs can be crossed off without changing the list
                // inside valuesList.
                adDNList = (ArrayList) valueList.clone();
            }
            FcOption fcOption = null;
            String primaryGroupRID = null;
            // Only the first primaryGroupID value is used.
            primaryGroupRID = (String) valueList2.get(0);
            Properties primaryGroupProps = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList, defaultNamingContext);
            if (primaryGroupProps != null) {
                FcOption primaryGroupOption = new FcOption((String) primaryGroupProps.get("Distinguished_Name"), (String) primaryGroupProps.get("Display_Name"), true);
                try {
                    this.groupTypeObj.put((String) primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGroupType((String) primaryGroupProps.get("Distinguished_Name")));
                    this.guidObj.put((String) primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGUID((String) primaryGroupProps.get("Distinguished_Name")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The primary DN is crossed off so the membership pass below does not add it a
                // second time.
                if (adDNList.contains((String) primaryGroupProps.get("Distinguished_Name"))) {
                    adDNList.remove((String) primaryGroupProps.get("Distinguished_Name"));
                }
                adList.add(primaryGroupOption);
            } else if (primaryGroupProps == null && isCopiedObject) {
                FcOption defaultGrp = FcLayoutUtil.getDefaultGroupOption((Long) prop.get("templateCategoryId"), (String) prop.get("domainName"), CommonUtil.ADMIN_LOGIN_ID);
                adList.add(defaultGrp);
            }

            String[] columns = {"OBJECT_GUID", "DISTINGUISHED_NAME", "GROUP_NAME", "GROUP_TYPE", "GROUP_SCOPE", "GROUPTYPE"};
            if (valueList != null) {
                // Group details can be passed in prop as groupDetailsTable, and a query for the
                // remaining DNs is made only when that table is absent or empty. Groups in the
                // table that are not among the object's DNs are ignored.
                Hashtable<String, Properties> authorizedGroupList = (Hashtable) prop.get("groupDetailsTable");
                if((authorizedGroupList == null) || (authorizedGroupList.isEmpty())) {
                    logg.log(Level.INFO, "Using IN query in memberOf component");
                    authorizedGroupList = GroupHandler.getGroupsPropFromDN((String) prop.get("domainName"), (Long) prop.get("loginId"), adDNList, scope, columns, isWorkFlowMode, isExclChildOU);
                }
                // Iteration follows the Hashtable's key order, so the non-primary options do not
                // keep the order of the memberOf values.
                Iterator iter = authorizedGroupList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Properties properties = authorizedGroupList.get(key);
                    String objectGUID = properties.getProperty("OBJECT_GUID");
                    String groupType = String.valueOf(properties.get("GROUPTYPE"));
                    if (adDNList.contains((String) properties.get("DISTINGUISHED_NAME"))) {
                        FcOption fcOption1 = new FcOption((String) properties.get("DISTINGUISHED_NAME"), (String) properties.get("GROUP_NAME"), false);
                        adDNList.remove(fcOption1.getValue());
                        try {
                            this.groupTypeObj.put((String) properties.get("DISTINGUISHED_NAME"), groupType);
                            this.guidObj.put((String) properties.get("DISTINGUISHED_NAME"), objectGUID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adList.add(fcOption1);
                    }
                }
                // DNs left over were not returned by the group details. They are still listed,
                // with group type -1, a blank GUID and a label taken from the DN. When copying an
                // object, those reported by getUnAuthorisedGroups are dropped instead. Outside
                // copy mode the unauthorized list stays empty, so every leftover DN is kept.
                if (!adDNList.isEmpty()) {
                    ArrayList<String> unAuthGrpLst = new ArrayList<String>();
                    if (isCopiedObject) {
                        unAuthGrpLst = GroupHandler.getUnAuthorisedGroups((String) prop.get("domainName"), (Long) prop.get("loginId"), adDNList, scope, isWorkFlowMode, isExclChildOU);
                    }

                    Iterator itr = adDNList.iterator();
                    while (itr.hasNext()) {
                        String distinguishedName = (String) itr.next();
                        if (unAuthGrpLst.contains(distinguishedName)) {
                            continue;
                        }
                        try {
                            this.groupTypeObj.put(distinguishedName, "-1");
                            this.guidObj.put(distinguishedName, " ");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fcOption = new FcOption(distinguishedName, StrUtil.getNameFromDN(distinguishedName), false);
                        adList.add(fcOption);
                    }
                }
            }
            // The loaded options are stored under the field id as a clone of the field carrying
            // adList.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcMemberOfWithPG) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);

            // Merge step: copies of the loaded options come first. Unless this component holds
            // only the default group, its DNs that are missing from the loaded options are
            // appended unselected. If its primary differs from the loaded primary and is neither
            // empty nor the default group, it becomes the only selected option. Example: loaded [P
            // selected, X] and own [X, T selected], with T not the default, give [P, X, T
            // selected]; own [D selected], with D the default, gives [P selected, X].
            if (showADValue) {
                String AdPrimaryGroupDN = "";
                String TemplatePrimaryGroupDN = "";
                ArrayList<FcOption> adFieldValues = ((FcMemberOfWithPG) adField.getIComponent()).getFcOptionList();
                ArrayList<FcOption> AdAndTemplateValuesList = new ArrayList<>();
                for (FcOption fcOption1 : adFieldValues) {
                    // Fresh FcOption copies keep the selection changes below from touching the
                    // options held by the clone.
                    FcOption newOption = new FcOption(fcOption1.getValue(), fcOption1.getLabel(), fcOption1.getIsSelected());
                    AdAndTemplateValuesList.add(newOption);
                }
                ArrayList<String> AdAndTemplateValuesListDNs = new ArrayList<>();
                for (FcOption tmpOption : AdAndTemplateValuesList) {
                    AdAndTemplateValuesListDNs.add(tmpOption.getValue());
                    if (tmpOption.getIsSelected()) {
                        AdPrimaryGroupDN = tmpOption.getValue();
                    }
                }
                if (!this.hasDefaultGroupOnly((String) prop.get("domainName"), (Long) prop.get("loginId"))) {
                    for (FcOption tmpOption : this.fcOptionList) {
                        if (tmpOption.getIsSelected()) {
                            TemplatePrimaryGroupDN = tmpOption.getValue();
                        }
                        if (!AdAndTemplateValuesListDNs.contains(tmpOption.getValue())) {
                            AdAndTemplateValuesList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel(), false));
                            AdAndTemplateValuesListDNs.add(tmpOption.getValue());
                        }
                    }
                    if (!AdPrimaryGroupDN.equalsIgnoreCase(TemplatePrimaryGroupDN)) {
                        String defaultGroupDNValue = FcLayoutUtil.getDefaultGroupOption(this.templateCategoryId, (String) prop.get("domainName"), (Long) prop.get("loginId")).getValue();
                        if (!TemplatePrimaryGroupDN.equalsIgnoreCase(defaultGroupDNValue) && !"".equals(TemplatePrimaryGroupDN)) {
                            for (FcOption tmpOption : AdAndTemplateValuesList) {
                                if (TemplatePrimaryGroupDN.equalsIgnoreCase(tmpOption.getValue())) {
                                    tmpOption.setIsSelected(true);
                                } else {
                                    tmpOption.setIsSelected(false);
                                }
                            }
                        }
                    }
                }
                this.setFcOptionList(AdAndTemplateValuesList);
            }
        }
    }

    /**
     * Loads a management rule value. The first element of fieldValues is an AdmpInput whose
     * multiple input holds the DNs plus an appendValue entry, and whose value is the primary DN.
     * With appendValue true, entries whose DN is missing from groupTypeObj or guidObj are added to
     * the previous list; otherwise the new input replaces the list. Type and GUID are then fetched
     * for those new DNs, and the option equal to the input value becomes the only selected one.
     */
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                ArrayList<FcOption> fcOptionList_old = new ArrayList<FcOption>();
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // fcOptionList_old is the previous list object itself, so the appends below go
                // into it.
                fcOptionList_old = fcOptionList;
                fcOptionList = new ArrayList<>();
                appendValue = false;
                // A non-multiple input leaves the new list empty.
                if (admpInput.getIsMultiple()) {
                    fcOptionList = admpInput.getMultipleInput();
                }
                ArrayList dnList = new ArrayList();
                this.setAppendValue(false);
                for (FcOption temp : fcOptionList) {
                    if ((temp.getLabel()).equalsIgnoreCase("appendValue")) {
                        if ((temp.getValue()).equalsIgnoreCase("true")) {
                            this.setAppendValue(true);
                        }
                    }
                    // Entries already present in both maps are neither re-fetched nor appended in
                    // append mode, and the appendValue entry is never fetched or appended.
                    // Example: previous [A selected] and input [B, C, appendValue=true] with value
                    // B, where only A is known, give [A, B, C] with B selected.
                    if (!groupTypeObj.has(temp.getValue()) || !guidObj.has(temp.getValue())) {
                        if ((temp.getLabel()).equalsIgnoreCase("appendValue")) {
                            continue;
                        }
                        dnList.add(temp.getValue());
                        fcOptionList_old.add(temp);
                    }
                }
                // In replace mode the new list is kept as given, including its appendValue entry.
                if (appendValue) {
                    fcOptionList = fcOptionList_old;
                }
                this.fillTypeAndGuidObj(dnList);
                for (FcOption temp : fcOptionList) {
                    if (admpInput.getValue().equalsIgnoreCase(temp.getValue())) {
                        temp.setIsSelected(true);
                    } else {
                        temp.setIsSelected(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the component into a single multiple AdmpInput. Its multiple input lists every option
     * object, and its value is the selected DN (the last one if several are selected), left unset
     * when none is. fillMgmtRuleValue reads the same shape back.
     */
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
            admpInput.setIsMultiple(true);
            for (FcOption option : fcOptionList) {
                if (option.getIsSelected()) {
                    admpInput.setValue(option.getValue());
                }
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    /**
     * Evaluates a rule condition against the current list, using the first AdmpInput in
     * fieldValues. The IS criterion uses isEquals, which also strips an appendValue entry from
     * this component's own list. CONTAINS needs every non-empty rule DN to be present, and
     * criterion id 9 needs none of them present; DN matching in both ignores case. Any other id, a
     * missing fieldValues key or an exception yields false.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                ArrayList<FcOption> dbList = admpInput.getMultipleInput();
                if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                    if (this.isEquals(dbList, fcOptionList)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {
                    // Example for CONTAINS: rule [A, empty] against list [a, B] skips the empty
                    // DN, finds A as a, and returns true; rule [A, C] returns false at C. An empty
                    // rule list returns true.
                    for (int i = 0; i < dbList.size(); i++) {
                        boolean isAvailable = false;
                        FcOption dbValueObj = dbList.get(i);
                        String dbValue = dbValueObj.getValue();
                        if (dbValue.length() >= 1 && !dbValue.equalsIgnoreCase("")) {
                            for (int j = 0; j < fcOptionList.size(); j++) {
                                FcOption option = fcOptionList.get(j);
                                if (option.getValue().equalsIgnoreCase(dbValue)) {
                                    isAvailable = true;
                                    break;
                                }
                            }
                            if (!isAvailable) {
                                return false;
                            }
                        }
                    }
                    return true;
                } else if (matchCriteriaId == 9) {
                    // With the same rule [A, C], this branch returns false as soon as A is found,
                    // and true only when no rule DN is in the list.
                    for (int i = 0; i < dbList.size(); i++) {
                        boolean isAvailable = false;
                        FcOption dbValueObj = dbList.get(i);
                        String dbValue = dbValueObj.getValue();
                        if (dbValue.length() >= 1 && !dbValue.equalsIgnoreCase("")) {
                            for (int j = 0; j < fcOptionList.size(); j++) {
                                FcOption option = fcOptionList.get(j);
                                if (option.getValue().equalsIgnoreCase(dbValue)) {
                                    isAvailable = true;
                                    break;
                                }
                            }
                            if (isAvailable) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds HTML for the rule list: the primary group's label on one line, then every label
     * comma-separated. Both are escaped with escSplCharsAsHTML, and the appendValue entry is
     * skipped. A separator is added only once some text exists, so a skipped first entry leaves no
     * leading comma. With several selected options the last label is shown as primary; with none,
     * the primary line is empty.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String commaSeparatedValue = "";
        String primaryGroupName = "";
        for (int i = 0; i < fcOptionList.size(); i++) {
            FcOption fcOption = fcOptionList.get(i);
            if (!(fcOption.getLabel()).equalsIgnoreCase("appendValue")) {
                if (i != 0) {
                    if (!commaSeparatedValue.equalsIgnoreCase("")) {
                        commaSeparatedValue = commaSeparatedValue + ", ";
                    }
                }
                commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                if (fcOption.getIsSelected()) {
                    primaryGroupName = EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                }
            }
        }

        String returnValue = "<strong>" + rb.getString("admp.mgmt.fc_layout.component_text.primary_group") + "</strong> " + primaryGroupName + "<br>";
        returnValue = returnValue + "<strong>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of") + "</strong> " + commaSeparatedValue;
        return returnValue;
    }

    /**
     * Produces the same text as getRuleFieldListDisplayValue plus a third line showing the current
     * appendValue flag.
     */
    @Override
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String commaSeparatedValue = "";
        String primaryGroupName = "";
        int count = 0;
        for (int i = 0; i < fcOptionList.size(); i++) {
            FcOption fcOption = fcOptionList.get(i);
            if (!(fcOption.getLabel()).equalsIgnoreCase("appendValue")) {
                if (i != 0) {
                    if (!commaSeparatedValue.equalsIgnoreCase("")) {
                        commaSeparatedValue = commaSeparatedValue + ", ";
                    }
                }
                commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                if (fcOption.getIsSelected()) {
                    primaryGroupName = EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                }
                count++;
            }
        }
        String returnValue = "<strong>" + rb.getString("admp.mgmt.fc_layout.component_text.primary_group") + "</strong> " + primaryGroupName + "<br>";
        returnValue = returnValue + "<strong>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of") + "</strong> " + commaSeparatedValue;
        returnValue = returnValue + "<br><strong>" + rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values") + " : </strong>" + this.appendValue;
        return returnValue;
    }

    /**
     * Returns every DN except the appendValue entry, each followed by a semicolon, so [A selected,
     * B, appendValue=true] gives A;B; with the trailing separator. As side effects, appendValue is
     * set to true when the entry says true (never back to false), and primaryGroupDN takes the
     * last selected DN.
     */
    public String getRuleFieldListDistinguishedNameValue() {
        String dnList = "";
        for (FcOption temp : fcOptionList) {
            if (temp.getValue() != null && !(temp.getLabel()).equalsIgnoreCase("appendValue")) {
                dnList = dnList + temp.getValue() + ";";
            }
            if ((temp.getLabel()).equalsIgnoreCase("appendValue")) {
                if ((temp.getValue()).equalsIgnoreCase("true")) {
                    this.appendValue = true;
                }
            }
            if (temp.getIsSelected()) {
                this.primaryGroupDN = temp.getValue();
            }
        }
        return dnList;
    }

    /**
     * Shown when the rule has no groups; canAddHelpTxt appends the text saying the attribute will
     * be emptied.
     */
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
        if (canAddHelpTxt) {
            returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }

    /**
     * True only when the list has exactly one option whose DN equals, ignoring case, the default
     * group for this template category, domain and login. The option's selected flag is not
     * checked.
     */
    public boolean hasDefaultGroupOnly(String domainName, Long loginId) {
        if (this.fcOptionList.size() == 1) {
            FcOption availableFcOption = this.fcOptionList.get(0);
            FcOption defaultFcOption = FcLayoutUtil.getDefaultGroupOption(this.templateCategoryId, domainName, loginId);
            if (availableFcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test, with the default option taken from the defaultGroupOption entry of dpValues,
     * which must be present whenever the list has one option.
     */
    public boolean hasDefaultGroupOnly(Hashtable dpValues) {
        if (this.fcOptionList.size() == 1) {
            FcOption availableFcOption = this.fcOptionList.get(0);
            FcOption defaultFcOption = (FcOption) dpValues.get("defaultGroupOption");
            if (availableFcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the parent sets the buttons, clears isSetPGAuthorized when the action ids lack what
     * the category needs. User, shared mailbox and linked mailbox categories need both the
     * primary-group and add-group actions. User and computer modification need the primary-group
     * action, and computer creation needs the add-group action. Both shared mailbox categories are
     * checked against the shared mailbox creation action ids. The flag is never set back to true
     * here.
     */
    @Override
    public void setAddRemBtn(HashSet actionIds, Long templateCategoryId){
        super.setAddRemBtn(actionIds, templateCategoryId);
        if (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId && (!actionIds.contains(FcExecuteActionConstants.userCreationPrimGrpActionId) || !actionIds.contains(FcExecuteActionConstants.userCreationAddGrpActionId))) {
            this.isSetPGAuthorized = false;
        }
        if (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId && !actionIds.contains(FcExecuteActionConstants.userModificationPrimGrpActionId)) {
            this.isSetPGAuthorized = false;
        }
        if (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId && !actionIds.contains(FcExecuteActionConstants.computerCreationAddGrpActionId)) {
            this.isSetPGAuthorized = false;
        }
        if ((templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) && (!actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationPrimGrpActionId) ||  !actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId))) {
            this.isSetPGAuthorized = false;
        }
        if (templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId && (!actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationPrimGrpActionId) || !actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId))) {
            this.isSetPGAuthorized = false;
        }
        if (templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId && !actionIds.contains(FcExecuteActionConstants.computerModificationPrimGrpActionId)) {
            this.isSetPGAuthorized = false;
        }
    }

    /**
     * OU-based counterpart of the action-id overload: the same category rules apply, but each
     * action is checked with HelpdeskUtil.isAuthorizedObject against the ouDN from the
     * authorization details. An exception, such as one from a missing key, is printed and leaves
     * the flag as set so far.
     */
    @Override
    public void setAddRemBtn(JSONObject authorizationDetails) {
        try {
            super.setAddRemBtn(authorizationDetails);
            ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
            String ouDN = (String) authorizationDetails.get("ouDN");
            String domainName = (String) authorizationDetails.get("domainName");
            Long templateCategoryId = authorizationDetails.getLong("templateCategoryId");
            boolean isOU = true;
            if (templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId
                && (!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationPrimGrpActionId, authObject, isOU) || !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationAddGrpActionId, authObject, isOU))) {
                this.isSetPGAuthorized = false;
            }
            if (templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId && !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationPrimGrpActionId, authObject, isOU)) {
                this.isSetPGAuthorized = false;
            }
            if (templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId && !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerCreationAddGrpActionId, authObject, isOU)) {
                this.isSetPGAuthorized = false;
            }
            if ((templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) && (!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationPrimGrpActionId, authObject, isOU) || !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject, isOU))) {
                this.isSetPGAuthorized = false;
            }
            if (templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId && (!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationPrimGrpActionId, authObject, isOU) || !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId, authObject, isOU))) {
                this.isSetPGAuthorized = false;
            }
            if (templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId && !HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationPrimGrpActionId, authObject, isOU)) {
                this.isSetPGAuthorized = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The component to remove from is cast to FcMemberOf, so it must be one.
     */
    @Override
    public void removeValues(IComponent removeFieldComponent) {
        this.removeMemberOf((FcMemberOf) removeFieldComponent);
    }

    /**
     * Removes groups but never the primary. In remove-all mode, every unselected option and the
     * appendValue entry are removed; otherwise each listed option found through
     * containsAndGetIndex is removed unless it is the primary. Removed DNs are also dropped from
     * the type and GUID maps. Example: [A selected, B, C] with removals [A, C] gives [A selected,
     * B].
     */
    public void removeMemberOf(FcMemberOf removeMemField) {
        try {
            ArrayList<FcOption> thisValue = this.getFcOptionList();
            if (removeMemField.getIsRemoveAllGroups()) {
                for (int i = 0; i < thisValue.size(); i++) {
                    FcOption option = thisValue.get(i);
                    if (option.getLabel().equalsIgnoreCase("appendValue") || !option.getIsSelected()) {
                        thisValue.remove(i);
                        this.groupTypeObj.remove(option.getValue());
                        this.guidObj.remove(option.getValue());
                        // Stepping the index back re-checks the element that moved into the freed
                        // slot.
                        i = i - 1;
                    }
                }
            } else {
                ArrayList<FcOption> remValue = removeMemField.getFcOptionList();
                for (FcOption remValueObj : remValue) {
                    int removeIndex = this.containsAndGetIndex(thisValue, remValueObj);
                    if (removeIndex != -1 && !thisValue.get(removeIndex).getIsSelected()) {
                        thisValue.remove(removeIndex);
                        this.groupTypeObj.remove(remValueObj.getValue());
                        this.guidObj.remove(remValueObj.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIsMemberOfAuthorized(boolean isMemberOfAuthorized) {
        this.isMemberOfAuthorized = isMemberOfAuthorized;
    }

    public boolean getIsMemberOfAuthorized() {
        return this.isMemberOfAuthorized;
    }

    public void setIsSetPGAuthorized(boolean isSetPGAuthorized) {
        this.isSetPGAuthorized = isSetPGAuthorized;
    }

    public boolean getIsSetPGAuthorized() {
        return this.isSetPGAuthorized;
    }

    /**
     * Both appendValue accessors only delegate to the parent.
     */
    @Override
    public boolean getAppendValue() {
        return super.getAppendValue();
    }

    @Override
    public void setAppendValue(boolean value) {
        super.setAppendValue(value);
    }

    /**
     * Builds rule field values from one CSV cell. Names are converted to DNs in the domain and the
     * cell is split into values. The first value becomes the selected primary and the others are
     * unselected, and an appendValue entry carrying the appendValue property is added last.
     * isSelected is stored as a string. The cell must yield at least one value, since the first
     * one is read for value. Example: values [A, B] with appendValue true give entries A (true), B
     * (false) and appendValue (false), with value A.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        inputValue = FcLayoutUtil.convertNametoDN(inputValue, supportedProps.get("domainName").toString());
        JSONObject fieldValuesObj = new JSONObject();
        int lineNo = (int)supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
        boolean appendValue = Boolean.parseBoolean((String) supportedProps.get("appendValue"));
        ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        JSONArray multipleInput = new JSONArray();
        JSONObject multipleInputobj = new JSONObject();
        Boolean isValueSelected = true;
        for (String value: aL) {
            multipleInputobj = new JSONObject();
            multipleInputobj.put("value",value);
            String label = StrUtil.getNameFromDN(value);
            multipleInputobj.put("label",label);
            if(isValueSelected) {
                multipleInputobj.put("isSelected","true");
                isValueSelected = false;
            } else {
                multipleInputobj.put("isSelected","false");
            }
            multipleInput.put(multipleInputobj);
        }
        multipleInputobj = new JSONObject();
        multipleInputobj.put("value", appendValue);
        multipleInputobj.put("label", "appendValue");
        multipleInputobj.put("isSelected", "false");
        multipleInput.put(multipleInputobj);
        fieldValuesObj.put("isMultiple","true");
        fieldValuesObj.put("value",aL.get(0).trim());
        fieldValuesObj.put("multipleInput",multipleInput);
        fieldValuesObj.put("name","");
        return fieldValuesObj;
    }

    /**
     * Reverse of fillRuleValuesFormCSV for export. The primary DN comes first, followed by the
     * other DNs except the appendValue entry, joined by semicolons with the trailing one removed.
     * appendValue defaults to false when no entry carries it. Example: value A with entries [A, B,
     * appendValue] gives A;B. The result is then URL-decoded, turning percent escapes and plus
     * signs into characters, and each doubled backslash is collapsed to one.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        String val = "";
        String primaryGroup = (String) fieldValueJson.get("value");
        val = val + primaryGroup;
        // An empty primary adds no separator, so the text starts with the first other DN.
        if (!primaryGroup.equalsIgnoreCase("")) {
            val = val + ";";
        }
        String appendValue = "";
        for (Object multiInp: multipleInput) {
            JSONObject multipleInputJson = (JSONObject) multiInp;
            if (((String)multipleInputJson.get("label")).equals("appendValue")) {
                appendValue = (String)multipleInputJson.get("value");
                continue;
            } else {
                if (!primaryGroup.equals((String)multipleInputJson.get("value"))) {
                    val = val + (String)multipleInputJson.get("value") + ";";
                }
            }
        }
        if (!(val.trim()).equalsIgnoreCase("")) {
            val = val.substring(0, val.length() - 1);
        }
        fieldProp.put("value", val);

        if (appendValue.equals("")) {
            fieldProp.put("appendValue", "false");
        } else {
            fieldProp.put("appendValue", appendValue);
        }
        fieldProp.put("value", URLDecoder.decode((String) fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
        return fieldProp;
    }
}
