/*
 * Turns a member-selection form component into stored input, report criteria and LDAP filters.
 * init or fillMgmtRuleValue parse the component JSON into an AdmpInput. For the multiple form they
 * also fill fcOptionList with FcOption entries, while the single form fills value and name
 * instead. getCriteria and getLdapQuery then read fcOptionList to build a database Criteria or an
 * LDAP filter string, and getAdmpInputList rebuilds a multiple-form AdmpInput from it. One of the
 * two parsing methods must run before the others for them to see any selection.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.manageengine.ads.fw.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RFSelectMember - class responsible for handling member selection. Input and output objects will be created in respective formats.
 */
public class RFSelectMember extends Component {

    /**
     * Set only when the parsed input is in single form; otherwise they keep their previous
     * contents, empty by default.
     */
    String value = "";
    String name = "";
    int andMembersCount = 0;
    private AdmpInput admpInput = new AdmpInput();
    /**
     * Holds one FcOption per multipleInput entry, in array order. getCriteria and getLdapQuery
     * treat each entry's label as a distinguished name, except criterion 2 in getCriteria, which
     * reads only the value of the first entry.
     */
    private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

    public AdmpInput getAdmpInput() {
        return this.admpInput;
    }

    /**
     *
     * @param fcComponentJsonObject fc member selection in one or multiple format
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            // Replaces any earlier AdmpInput. A JSON error here or in the loop below is printed
            // and swallowed, so fields keep whatever was set before the failing step.
            this.admpInput = new AdmpInput(fcComponentJsonObject);
            if (!admpInput.getIsMultiple()) {
                value = admpInput.getValue();
                name = admpInput.getName();
            }
            else {
                JSONArray multiInputJSONArray = fcComponentJsonObject.getJSONArray("multipleInput");
                for(int i = 0;i < multiInputJSONArray.length();i++) {
                    JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
                    // Each entry must carry value, label and isSelected. A missing key throws and
                    // stops parsing at that entry, keeping the options already added.
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
                    this.fcOptionList.add(fcOption);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        try {
            // Delegates to the stored AdmpInput; if serialization throws, the empty object created
            // above is returned.
            rfDuplicateAttribSelJsonObject = this.admpInput.serializeToJsonObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rfDuplicateAttribSelJsonObject;


    }

    @Override
    public void fillMgmtRuleValue (JSONObject valueObj) {

        try {
            // Without fieldValues the call leaves all state unchanged.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Only the first element of fieldValues is read; any others are ignored.
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                this.admpInput = new AdmpInput(admpInputJsonObj);
                if (!admpInput.getIsMultiple()) {
                    value = admpInput.getValue();
                    name = admpInput.getName();
                }
                else {
                    // Reads multipleInput from the same element as the AdmpInput and parses it
                    // exactly as init does.
                    JSONArray multiInputJSONArray = admpInputJsonObj.getJSONArray("multipleInput");
                    for(int i = 0;i < multiInputJSONArray.length();i++) {
                        JSONObject fcOptionJsonObj = multiInputJSONArray.getJSONObject(i);
                        FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
                        this.fcOptionList.add(fcOption);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList(){
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try{
            // Always builds a new multiple-form AdmpInput from fcOptionList rather than returning
            // the stored admpInput, so a single-form selection yields one input with an empty
            // option list.
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList =  new ArrayList<FcOption>();
            admpInput.setIsMultiple(true);
            // Copies the options into a fresh list so the returned input does not share the list
            // object with this component; the FcOption objects themselves are shared.
            for (FcOption option: this.fcOptionList){
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        }
        catch (Exception e){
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

    @Override
    public Criteria getCriteria(Column column, int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb) {

        Connection conn = null;
        DataSet dataset = null;
        Criteria criteria = null;

        // Criteria 4 and 5 ignore the selected members and test the column against the placeholder
        // "-" and null, combined with OR for 4 and AND for 5.
        if (matchCriteriaId == 4) {
            criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
        }
        else if (matchCriteriaId == 5) {
            criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
        }
        else if (matchCriteriaId == 2 || matchCriteriaId == 1  || matchCriteriaId == 3) {

            // uvhIDs collects the unique IDs that the final subquery matches against. membersList
            // holds labels the cache could not resolve, which must be looked up in the database.
            ArrayList<Long> uvhIDs=new ArrayList<Long>();
            ArrayList membersList=new ArrayList();

            int comparator = ColumnFilterHandler.getComparator(matchCriteriaId);
            // Criterion 2 matches by name rather than by DN, so the cache lookup is skipped and
            // the database is searched with the first option's value.
            if (matchCriteriaId != 2) {
               for(int i=0;i<fcOptionList.size();i++)
                {
                    // Example: three labels where the cache knows two DNs give two IDs in uvhIDs
                    // and one DN in membersList, so only that one DN goes to the database below.
                    Long uvhID = ObjectUVHCache.getInstance().getUniqueIdFromDNString(fcOptionList.get(i).getLabel());
                    if(uvhID!=null){
                        uvhIDs.add(uvhID);
                    }
                    else{
                        membersList.add(fcOptionList.get(i).getLabel());
                    }
                } 
            }

            // The database round trip is skipped when every label resolved from the cache, except
            // for criterion 2, which always queries.
            if (!membersList.isEmpty() || matchCriteriaId == 2) {
                try {

                    SelectQuery selQuery1 = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                    selQuery1.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                    // Each of the four object tables is searched the same way. For criterion 2 the
                    // search uses its name column with the criterion's comparator; otherwise it
                    // uses DISTINGUISHED_NAME against all unresolved DNs with comparator 8. With
                    // criterion 2 and no options, get(0) throws, and the catch below turns this
                    // into a RuntimeException.
                    Criteria crit1 = new Criteria(Column.getColumn("ADSMUserGeneralDetails", matchCriteriaId == 2 ? "FULL_NAME" : "DISTINGUISHED_NAME"), matchCriteriaId == 2 ? fcOptionList.get(0).getValue() : membersList.toArray(), matchCriteriaId == 2 ? comparator : 8);
                    selQuery1.setCriteria(crit1);



                    SelectQuery selQuery2 = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
                    selQuery2.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
                    Criteria crit2 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", matchCriteriaId == 2 ? "GROUP_NAME" : "DISTINGUISHED_NAME"), matchCriteriaId == 2 ? fcOptionList.get(0).getValue() : membersList.toArray(), matchCriteriaId == 2 ? comparator : 8);
                    selQuery2.setCriteria(crit2);



                    SelectQuery selQuery3 = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
                    selQuery3.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"));
                    Criteria crit3 = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", matchCriteriaId == 2 ? "COMPUTER_NAME" : "DISTINGUISHED_NAME"), matchCriteriaId == 2 ? fcOptionList.get(0).getValue() : membersList.toArray(), matchCriteriaId == 2 ? comparator : 8);
                    selQuery3.setCriteria(crit3);



                    SelectQuery selQuery4 = new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
                    selQuery4.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
                    Criteria crit4 = new Criteria(Column.getColumn("ADSMContactGeneralDetails", matchCriteriaId == 2 ? "FULL_NAME" : "DISTINGUISHED_NAME"), matchCriteriaId == 2 ? fcOptionList.get(0).getValue() : membersList.toArray(), matchCriteriaId == 2 ? comparator : 8);
                    selQuery4.setCriteria(crit4);

                    // Chains the four selects into one union over UNIQUE_ID, so a single query
                    // returns matching users, groups, computers and contacts together.
                    UnionQuery unionQuery1 = new UnionQueryImpl(selQuery1, selQuery2, true);
                    UnionQuery unionQuery2 = new UnionQueryImpl(unionQuery1, selQuery3, true);
                    UnionQuery unionQuery3 = new UnionQueryImpl(unionQuery2, selQuery4, true);

                    conn = RelationalAPI.getInstance().getConnection();
                    dataset = RelationalAPI.getInstance().executeQuery(unionQuery3, conn);

                    if(dataset!=null)
                    {
                        while(dataset.next())
                        {
                            // Database IDs are appended after the cached ones; duplicates between
                            // the two sources are not removed.
                            uvhIDs.add((Long) dataset.getValue("UNIQUE_ID"));
                        }
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the parsing methods, a query failure is rethrown, so the caller never
                    // receives a criteria built from a partial ID list.
                    throw new RuntimeException(e);
                }
                finally {
                    // Runs whether or not the query succeeded, releasing the dataset and the
                    // connection obtained above.
                    DBUtil.closeDataSetAndConnection(dataset, conn);
                }
            }
            // Guarantees that the ID array passed to the subquery criteria below is never empty.
            if(uvhIDs.size()==0){
                uvhIDs.add(Long.valueOf(0L)); //Nothing found, dummy value is added.
            }
            // Criterion 3 uses comparator 9 against the subquery, where criteria 1 and 2 use 8;
            // otherwise both branches build the same structure.
            if (matchCriteriaId == 3) {
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
                subquery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"));
                // The subquery selects FRONTLINK_OBJECT_ID from link rows whose BACKLINK_OBJECT_ID
                // is one of the collected IDs.
                Criteria subCrit = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"), uvhIDs.toArray(), 8);
                subquery.setCriteria(subCrit);
               DerivedColumn derivedColumn = new DerivedColumn("ADSMLinkedAttrMemberDetails", subquery);

                // The comparison is applied to UNIQUE_ID in each of the four object tables and the
                // results are ORed, so a row from any of them can match.
                criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"), derivedColumn, 9);
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"), derivedColumn, 9));
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"), derivedColumn, 9));
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"), derivedColumn, 9));
                return criteria;
            }
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
            subquery.addSelectColumn(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"));
            Criteria subCrit = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"), uvhIDs.toArray(), 8);
            subquery.setCriteria(subCrit);
            DerivedColumn derivedColumn = new DerivedColumn("ADSMLinkedAttrMemberDetails", subquery);

            criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"), derivedColumn, 8);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"), derivedColumn, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "UNIQUE_ID"), derivedColumn, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"), derivedColumn, 8));

        }

        // Null for any criterion other than 1 to 5.
        return criteria;
    }

    @Override
    public String getLdapQuery(Row attribRow , int matchCriteriaId, ArrayList domainList,  AdventNetResourceBundle rb){
        // Both values come from the attribute row; columnName is read, but the filter uses only
        // ldapName.
        String columnName = (String)attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String)attribRow.get("ATTRIB_LDAP_NAME");
        String ldapQuery = "";
        String dnString = "";

        // Criteria 4 and 5 return presence filters at once. For 1 and 3 the loop replaces the
        // value set here when at least one option exists; with no options it keeps an empty value,
        // such as "(ldapName=)".
        switch(matchCriteriaId){
            case 1:
                ldapQuery = "("+ldapName+"="+dnString+")";
                break;
            case 3:
                ldapQuery = "(!("+ldapName+"="+dnString+"))";
                break;
            case 4:
                return "(!("+ldapName+"=*))";
            case 5:
                return "("+ldapName+"=*)";
        }

        for (int i = 0; i < this.fcOptionList.size(); i++) {

            dnString = this.fcOptionList.get(i).getLabel();
            SidTableUtil.getRidString(domainList,dnString);
            // Each label is LDAP-escaped before it is placed into the filter.
            dnString = StrUtil.ldapEscape(dnString);
            if(matchCriteriaId == 1){
                if(i == 0)
                    ldapQuery = "("+ldapName+"="+dnString+")";
                else {
                    // Each further option wraps the running filter in an OR: options A then B give
                    // "(|(ldapName=A)(ldapName=B))".
                    ldapQuery = "(|"+ldapQuery+"("+ldapName+"="+dnString+"))";
                }
            }
            else if(matchCriteriaId == 3){
                if(i == 0)
                    ldapQuery = "(!("+ldapName+"="+dnString+"))";
                else {
                    // For criterion 3 the negated terms are ANDed: options A then B give
                    // "(&(!(ldapName=A))(!(ldapName=B)))".
                    ldapQuery = "(&"+ldapQuery+"(!("+ldapName+"="+dnString+")))";
                }
            }
        }
        // Any other criterion, such as 2, leaves the string empty, since the loop adds nothing for
        // it.
        return ldapQuery;
    }
}
