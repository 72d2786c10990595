/*
 * Models a report filter on an account expiry date. It holds a text value and a list of selectable
 * options, saves and loads them as JSON, and turns them into either a database Criteria or an LDAP
 * filter string. init and serializeToJSONObject mirror each other over the keys "dateValue" and
 * "FcOption", and fillMgmtRuleValue overwrites both from a rule payload. getCriteria and
 * getLdapQuery both take the current time with milliseconds cleared, work out a pair of bounds
 * according to matchCriteriaId, and then choose which bound and comparison to use. Depending on
 * that id, dateValue is read as a day count, a date text or an option value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFAccountExpires extends Component {
    /**
     * Holds a day count, a date text or an option value such as "0" or "-1", depending on the
     * matchCriteriaId it is later read with. init, fillMgmtRuleValue and setDateValue overwrite
     * it.
     */
    public String dateValue = "";
    /**
     * Options whose isSelected flag getCriteria scans for IS/IS NOT. If several are selected, the
     * last one in list order wins.
     */
    ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
    public RFAccountExpires (){
    }
    
    /**
     * @return the dateValue
     */
    public String getDateValue() {
        return dateValue;
    }

    /**
     * @param dateValue the dateValue to set
     */
    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    /**
     * @return the fcOptionList
     */
    public ArrayList<FcOption> getFcOptionList() {
        return fcOptionList;
    }

    /**
     * @param fcOptionList the fcOptionList to set
     */
    public void setFcOptionList(ArrayList<FcOption> fcOptionList) {
        this.fcOptionList = fcOptionList;
    }
    
    /**
     * Loads the JSON shape that serializeToJSONObject writes. JSON errors are printed and
     * swallowed, so whatever was parsed before the failure is kept.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {      
            // get throws JSONException when the key is missing, which also skips the option loop.
            // A non-string value is turned into text through toString.
            dateValue = fcComponentJsonObject.get("dateValue").toString();
            
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
                for(int i = 0; i < fcOptionsJsonArr.length(); i++) {
                    JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                    // Each option needs value, label and isSelected. A missing key stops the loop,
                    // and the options already added stay in the list.
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    // Appends to the existing list rather than replacing it, so options from an
                    // earlier init or setFcOptionList remain at the front.
                    fcOptionList.add(fcOption);
                }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
     
    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcComponentJsonObject = new JSONObject();
        try {
            fcComponentJsonObject.put("dateValue",dateValue);
            
            JSONArray fcOptionArray = new JSONArray();
            FcOption fcOption;
            for(int i = 0; i < fcOptionList.size(); i++) {
                fcOption = fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            // Written even when empty, so init can read it back with getJSONArray without failing.
            fcComponentJsonObject.put("FcOption", fcOptionArray);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // If a put failed, the object is returned partly filled, never null.
        return fcComponentJsonObject;
    }
    
      /**
       * Copies the first user input of a rule into dateValue and marks the matching option as
       * selected. Any error is printed and leaves the state as it was at that point.
       */
      @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
          if(valueObj.has("fieldValues")){
            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
            // Only the first entry of fieldValues is used. An empty array throws here, and the
            // catch leaves dateValue and the options untouched.
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
            String selectedValue = admpInput.getValue();
            if(fcOptionList.size() > 0){
               // Matching is exact string equality, so only options whose value equals the input
               // become selected and all others are cleared. If none match, every option ends up
               // unselected.
               for(FcOption fcOption:fcOptionList) {
                  String fcOptionValue = fcOption.getValue();
                  if(fcOptionValue.equals(selectedValue)) {
                     fcOption.setIsSelected(true);
                  } else {
                     fcOption.setIsSelected(false); 
                  } 
               }
           }
           // dateValue takes the raw input even when no option matches, so a day count or date
           // entered in the rule still reaches getCriteria.
           dateValue = selectedValue;
          }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
   }    
 
    /**
     * Works in two stages. First a chain on matchCriteriaId fills timeValue1 and timeValue2 from
     * the clock or from dateValue. Then a second chain picks which bound and comparator the
     * Criteria uses.
     */
    @Override
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        // Stays null when the IS/IS NOT branch finds no selected option whose value is "0" or
        // "-1".
        Criteria criteria = null;
        Long timeValue1 = 0L;
        Long timeValue2 = 0L;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.set(Calendar.MILLISECOND, 0);
        // timeValue2 defaults to now. Branches that only set timeValue1, such as the backward day
        // offsets, keep now as the upper end.
        timeValue2 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        if(matchCriteriaId == 16){
                //this week
                Calendar tcal = (Calendar)cal.clone();
                // Steps back to the locale's first day of the week. Example: first day Sunday (1)
                // and today Wednesday (4) gives an add of -3, landing on Sunday.
                tcal.add(Calendar.DAY_OF_WEEK, -((tcal.get(Calendar.DAY_OF_WEEK) - tcal.getFirstDayOfWeek() + 7) % 7));
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                // The start is one second after midnight, while the end computed next is midnight
                // exactly, seven days later.
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                tcal = (Calendar) tcal.clone();
                tcal.add(Calendar.DAY_OF_YEAR, 7);
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else
            if(matchCriteriaId == 15){
                //this month
                Calendar tcal = (Calendar)cal.clone();
                // Steps back to the 1st of the month. Example: on the 17th, the add is -(17 - 1) =
                // -16.
                tcal.add(Calendar.DATE, - (tcal.get(Calendar.DATE) - 1 )  );
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                tcal = (Calendar) tcal.clone();
                tcal.set(Calendar.MILLISECOND, 0);
                // The day is already 1 before the month is added, so no month-length clamping can
                // happen here.
                tcal.add(Calendar.MONTH, 1);
                tcal.set(Calendar.DATE, 1);
                tcal.add(Calendar.DATE, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else
            if(matchCriteriaId == 34){
                //next month
                Calendar tcal = (Calendar)cal.clone();
                // Adding a month clamps the day to the target month's length, for example the 31st
                // becomes the 30th. The next line then resets the day to the 1st anyway.
                tcal.add(Calendar.MONTH, 1);
                tcal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DAY_OF_MONTH) );
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                // day after the last day of next month, i.e. the first of the month after
                tcal.set(Calendar.DATE, tcal.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                // The out-of-range day set above relies on Calendar being lenient, which is the
                // default. Day max+1 rolls into the following month, so in a 28-day month day 29
                // becomes the 1st of the next month.
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else if(matchCriteriaId == 35){
                // Integer.valueOf throws NumberFormatException for a non-numeric dateValue.
                // Nothing in this method catches it, so it reaches the caller.
                int N_Days = Integer.valueOf(this.dateValue);
                timeValue1 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                
                Calendar tcal = (Calendar)cal.clone();
                // Example: dateValue "5" at 14:00 on the 10th gives a range from now until
                // 23:59:59.999 on the 15th.
                tcal.add(Calendar.DATE, N_Days);
                tcal.set(Calendar.HOUR_OF_DAY, 23);
                tcal.set(Calendar.MINUTE, 59);
                tcal.set(Calendar.SECOND, 59);
                tcal.set(Calendar.MILLISECOND, 999);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else if(matchCriteriaId == 53){
                int N_Days = Integer.valueOf(this.dateValue);
                timeValue1 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                
                Calendar tcal = (Calendar)cal.clone();
                // The upper bound is the midnight that starts the day N days ahead. With N=1 the
                // range runs from now until tonight's midnight. Id 53 later uses only this upper
                // bound.
                tcal.add(Calendar.DATE, N_Days);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }
            else if(matchCriteriaId == 18 || matchCriteriaId == 17 || matchCriteriaId == 19 || matchCriteriaId == 27 || matchCriteriaId == 55){
                // Id 18 fixes 30 days, 17 fixes 7, and 19, 27 and 55 take the count from
                // dateValue.
                int N_Days = 7;//The OFFSET criteria will be in days
                if( matchCriteriaId == 18 ){
                    N_Days = 30;
                }
                else if( matchCriteriaId == 17 ){
                    N_Days = 7;
                }
                else if (matchCriteriaId == 19 || matchCriteriaId == 27 || matchCriteriaId == 55) {
                    N_Days = Integer.valueOf(this.dateValue);
                }
                
                Calendar tcal = (Calendar)cal.clone();
                // Going back N days keeps the current clock time. With N=7 at 14:00, the lower
                // bound is 14:00 seven days earlier and timeValue2 stays at now.
                tcal.add(Calendar.DATE, -N_Days);
                
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                if(matchCriteriaId == 55) {
                    tcal = (Calendar)cal.clone();
                    tcal.add(Calendar.DATE, -N_Days);
                    // For 55 the upper bound moves from now to 23:59:59 of that same past day, so
                    // the range covers only the rest of that day after the current clock time.
                    tcal.set(tcal.get(Calendar.YEAR), tcal.get(Calendar.MONTH), tcal.get(Calendar.DATE), 23, 59, 59);
                    tcal.set(Calendar.MILLISECOND, 0);
                    timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                }
            } else if (matchCriteriaId == 20) {
                //today
                Calendar tcal = (Calendar) cal.clone();
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());

                tcal = (Calendar) cal.clone();
               // Date + 1 past the month's end is normalised by the lenient calendar, so the 31st
               // plus one becomes the 1st of the next month.
               tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + 1, 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            } else if (matchCriteriaId == 21) {
                //yesterday
                Calendar tcal = (Calendar) cal.clone();
                // Date - 1 on the 1st gives day 0, which the lenient calendar turns into the last
                // day of the previous month.
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) - 1, 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());

                tcal = (Calendar) cal.clone();
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) , 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else if(matchCriteriaId == 1 || matchCriteriaId == 3){//IS or IS NOT
                Calendar tcalToday = (Calendar) cal.clone();
                // For IS/IS NOT only the upper bound is computed, the end of today at 23:59:59;
                // timeValue1 stays 0.
                tcalToday.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) , 23, 59, 59);
                tcalToday.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcalToday.getTimeInMillis());
            }else{
                // Any other id treats dateValue as a date text for
                // DateTimeUtil.getFileTimeFromDate and takes the two bounds from the calls with 0
                // and 24.
                timeValue1 = DateTimeUtil.getFileTimeFromDate(this.dateValue, 0);
                timeValue2 = DateTimeUtil.getFileTimeFromDate(this.dateValue, 24);
            }
        
        if(matchCriteriaId == 1 || matchCriteriaId == 3){//IS or IS NOT
                String value = "";
                if(fcOptionList.size() > 0){
                    for(FcOption fcOpt : fcOptionList){
                        // No break, so if several options are selected the last one in the list
                        // decides.
                        if(fcOpt.getIsSelected()){
                            value = fcOpt.getValue();
                        }
                    }
                }
                
                if(value.equals("0")){
                    // With option "0", the column is compared against the raw dateValue text using
                    // the comparator that ColumnFilterHandler maps from the id.
                    criteria = new Criteria(column, this.dateValue, ColumnFilterHandler.getComparator(matchCriteriaId));
                }else
                if(value.equals("-1")){
                    // With option "-1", the end of today is compared under a fixed comparator
                    // code. IS joins a second condition against a literal 0 with AND, and IS NOT
                    // joins one with OR.
                    if(matchCriteriaId == 1){
                        criteria = new Criteria(column, timeValue2, 7);
                        criteria = criteria.and(new Criteria(column, 0, 1));
                    }
                    else if(matchCriteriaId == 3){
                        criteria = new Criteria(column, timeValue2, 4);
                        criteria = criteria.or(new Criteria(column, 0, 0));
                    }
                }
        }else if(matchCriteriaId == 10 || matchCriteriaId == 13 || matchCriteriaId == 27){
            // Ids 10, 13 and 27 use only the lower bound, plus a condition against 0 joined with
            // AND. For 27 the lower bound is now minus dateValue days. For 10 and 13 it comes from
            // the date-text branch.
            criteria = new Criteria(column, timeValue1, ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.and(new Criteria(column, 0, 1));
        }else if(matchCriteriaId == 12 || matchCriteriaId == 11 || matchCriteriaId == 53){
            // Ids 12, 11 and 53 use only the upper bound. For 53 that is the midnight N days
            // ahead. For 12 and 11 it is the value from getFileTimeFromDate with 24.
            criteria = new Criteria(column, timeValue2, ColumnFilterHandler.getComparator(matchCriteriaId));
            criteria = criteria.and(new Criteria(column, 0, 1));
        }else{
            // All remaining ids, including 16, 15, 34, 35, 17, 18, 19, 55, 20, 21 and any unlisted
            // id, pass both bounds as a pair under comparator code 14.
            criteria = new Criteria(column, new Long[]{timeValue1, timeValue2}, 14);
        }
        
        return criteria;
    }
   
     @Override
     public ArrayList<AdmpInput> getAdmpInputList() {
        // Always returns exactly one entry, carrying dateValue; the option list is not included.
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            admpInput.setValue(dateValue);
            admpInputList.add(admpInput);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return admpInputList;
    }
    @Override
    public String getLdapQuery(Row attribRow,int matchCriteriaId,ArrayList domainList, AdventNetResourceBundle rb) {
        String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME"); 
        String ldapQuery = "";
        String timeValue = "";
        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(System.currentTimeMillis()));
            cal.set(Calendar.MILLISECOND, 0);
            long timeValue1 = 0L;
            long timeValue2 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
            if(matchCriteriaId == 16){
                //this week
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.DAY_OF_WEEK, -((tcal.get(Calendar.DAY_OF_WEEK) - tcal.getFirstDayOfWeek() + 7) % 7));
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                tcal = (Calendar) tcal.clone();
                tcal.add(Calendar.DAY_OF_YEAR, 7);
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else
            if(matchCriteriaId == 15){
                //this month
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.DATE, - (tcal.get(Calendar.DATE) - 1 )  );
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                tcal = (Calendar) tcal.clone();
                tcal.set(Calendar.MILLISECOND, 0);
                tcal.add(Calendar.MONTH, 1);
                tcal.set(Calendar.DATE, 1);
                tcal.add(Calendar.DATE, 0);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else
            if(matchCriteriaId == 34){
                //next month
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.MONTH, 1);
                tcal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DAY_OF_MONTH) );
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 1);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                
                // day after the last day of next month, i.e. the first of the month after
                tcal.set(Calendar.DATE, tcal.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }else if(matchCriteriaId == 35){
                int N_Days = Integer.valueOf(this.dateValue);
                timeValue1 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.DATE, N_Days);
                tcal.set(Calendar.HOUR_OF_DAY, 23);
                tcal.set(Calendar.MINUTE, 59);
                tcal.set(Calendar.SECOND, 59);
                tcal.set(Calendar.MILLISECOND, 999);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }
             else if(matchCriteriaId == 53){
                int N_Days = Integer.valueOf(this.dateValue);
                timeValue1 = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.DATE, N_Days);
                tcal.set(Calendar.HOUR_OF_DAY, 0);
                tcal.set(Calendar.MINUTE, 0);
                tcal.set(Calendar.SECOND, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            }
             else if(matchCriteriaId == 18 || matchCriteriaId == 17 || matchCriteriaId == 19 || matchCriteriaId == 27 || matchCriteriaId == 55){
                // As in getCriteria, only id 55 moves the upper bound; for the others only
                // timeValue1 is set, so the upper bound stays at now.
                int N_Days = 7;//The OFFSET criteria will be in days 
                if( matchCriteriaId == 18 ){
                    N_Days = 30;
                }
                else if( matchCriteriaId == 17 ){
                    N_Days = 7;
                }
                else if (matchCriteriaId == 19 || matchCriteriaId == 27 || matchCriteriaId == 55) {
                    N_Days = Integer.valueOf(this.dateValue);
                }
                
                Calendar tcal = (Calendar)cal.clone();
                tcal.add(Calendar.DATE, -N_Days);
                
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                if(matchCriteriaId == 55) {
                    tcal = (Calendar)cal.clone();
                    tcal.add(Calendar.DATE, -N_Days);
                    tcal.set(tcal.get(Calendar.YEAR), tcal.get(Calendar.MONTH), tcal.get(Calendar.DATE), 23, 59, 59);
                    tcal.set(Calendar.MILLISECOND, 0);
                    timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                }
            }else if (matchCriteriaId == 20) {
                //today
                Calendar tcal = (Calendar) cal.clone();
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());

                tcal = (Calendar) cal.clone();
               tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + 1, 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
            } else if (matchCriteriaId == 21) {
                //yesterday
                Calendar tcal = (Calendar) cal.clone();
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) - 1, 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue1 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());

                tcal = (Calendar) cal.clone();
                tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) , 0, 0, 0);
                tcal.set(Calendar.MILLISECOND, 0);
                timeValue2 = DateTimeUtil.getFileTime(tcal.getTimeInMillis());

            }else if(matchCriteriaId != 1 && matchCriteriaId != 3){//neither IS nor IS NOT
                // Parses dateValue as yyyy/MM/dd in the US locale, a different route from
                // getCriteria's default branch. A ParseException is caught below, and the method
                // then returns an empty string. Both bounds get the same parsed value.
                Date dateValue1 = formatter1.parse(this.dateValue);
                timeValue1 = DateTimeUtil.getFileTimeFromSystemTime(dateValue1.getTime());
                timeValue2 = timeValue1;
            }
        
            // Under ids 1 and 3 the choice rests on dateValue itself, not on the selected option.
            // Only accountExpires and pwdLastSet produce a filter; any other attribute gives an
            // empty string.
            if (matchCriteriaId == 1) {
                if (ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("-1")) {
                    Calendar tcal = (Calendar) cal.clone();
                    tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                    tcal.set(Calendar.MILLISECOND, 0);
                    // The cutoff is midnight at the start of today. IS with "-1" therefore matches
                    // accountExpires values at or before that moment, excluding 0 and
                    // Long.MAX_VALUE.
                    long time = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))"+"("+ldapName+"<="+time+"))";
                } else if (ldapName.equalsIgnoreCase("accountExpires") && (dateValue.equals("0") || dateValue.equals(""))) {
                    // An empty dateValue is treated the same as "0" here, but only under id 1.
                    ldapQuery = "(|(accountExpires=0)(accountExpires=9223372036854775807))";
                } else if (ldapName.equalsIgnoreCase("pwdLastSet")) {
                    ldapQuery = "(pwdLastSet=0)";
                }
            }
            // Value 0 stands for accounts that never expire, -1 for accounts that have already expired
            else if(matchCriteriaId == 3) {
                if (ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("0")) {
                    ldapQuery = "(!(|(accountExpires=0)(accountExpires=9223372036854775807)))";
                } else if (ldapName.equalsIgnoreCase("accountExpires") && dateValue.equals("-1")) {
                    Calendar tcal = (Calendar) cal.clone();
                    tcal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                    tcal.set(Calendar.MILLISECOND, 0);
                    long time = DateTimeUtil.getFileTime(tcal.getTimeInMillis());
                    // IS NOT with "-1" is the complement of the IS filter: either of the two
                    // excluded values, or not at or before today's midnight.
                    ldapQuery = "(|(accountExpires=0)(accountExpires=9223372036854775807)(!(" + ldapName + "<=" + time + ")))";
                } else if (ldapName.equalsIgnoreCase("pwdLastSet")) {
                    ldapQuery = "(!(pwdLastSet=0))";
                }
            }
            else if (matchCriteriaId == 10 || matchCriteriaId == 27) {
                if (ldapName.equalsIgnoreCase("accountExpires")) {
                    // For accountExpires, every range filter first excludes 0 and
                    // 9223372036854775807 (Long.MAX_VALUE), so those values never count as lying
                    // inside a numeric range.
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + "(" + ldapName + "<=" + timeValue1 + "))";
                } else {
                    ldapQuery = "(" + ldapName + "<=" + timeValue1 + ")";
               }
            } else if (matchCriteriaId == 13) {
                if (ldapName.equalsIgnoreCase("accountExpires")) {
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + "(" + ldapName + ">=" + timeValue1 + "))";
                } else {
                    ldapQuery = "(" + ldapName + ">=" + timeValue1 + ")";
                }
            } else if (matchCriteriaId == 12 || matchCriteriaId == 53) {
                if(ldapName.equalsIgnoreCase("accountExpires")){
                    // Ids 12 and 11 reach here through the date-parsing branch, where timeValue2
                    // equals timeValue1, so this is a bound on the parsed date. For 53, as in
                    // getCriteria, it is the midnight N days ahead.
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))"+"("+ldapName+">="+timeValue2+"))";
                }else{
                    ldapQuery = "("+ldapName+">="+timeValue2+")";
                }
            }else if (matchCriteriaId == 11) {
                if (ldapName.equalsIgnoreCase("accountExpires")) {
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + "(" + ldapName + "<=" + timeValue2 + "))";
                } else {
                    ldapQuery = "(" + ldapName + "<=" + timeValue2 + ")";
                }
            } else {//between
                if (ldapName.equalsIgnoreCase("accountExpires")) {
                    // Example: for id 20 the filter is at or after today's midnight and at or
                    // before tomorrow's midnight. For an id that went through date parsing, both
                    // bounds are equal, so only that exact value matches.
                    ldapQuery = "(&(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + "(" + ldapName + ">=" + timeValue1 + ")" + "(" + ldapName + "<=" + timeValue2 + "))";
                } else {
                    ldapQuery = "(&(" + ldapName + ">=" + timeValue1 + ")" + "(" + ldapName + "<=" + timeValue2 + "))";
                }
            }
       } catch (Exception ex) {
           ex.printStackTrace();
       }

        // Stays empty when an exception was caught or no branch assigned a filter.
        return ldapQuery;

    }
    
}
