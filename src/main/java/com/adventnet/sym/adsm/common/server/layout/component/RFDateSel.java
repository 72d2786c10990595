/*
 * Turns a date filter's one or two stored values and a numeric match-criteria id into a time
 * window, and then into a database Criteria or an LDAP filter string. init and fillMgmtRuleValue
 * load expiryValue and endDateValue from JSON, and serializeToJSONObject and getAdmpInputList
 * write them back out in the same order. getCriteria, getLdapQuery and getFromatBasedLdapQuery
 * each read the clock once and derive a start (timeValue1) and an end (timeValue2) for the id. A
 * second test on the id then decides whether the filter uses the start, the end, both, or neither.
 * For relative ids the stored values hold a count of days or minutes, and for absolute ids they
 * hold a date string, so their form must match the id passed in.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the two strings below; both start as empty strings rather than null, and every
 * query method reads them fresh on each call.
 */
public class RFDateSel extends Component{
	/**
	 * First value: parsed with Integer.valueOf as a count for ids 19, 27, 35, 54 and 55, and read
	 * as a date for id 52 and the fallback branches. In getCriteria a non-numeric value for a
	 * count id throws NumberFormatException out of the method, because that method has no catch.
	 */
	private String expiryValue = "";
	/**
	 * Second value: only the between id 52 reads it, as the end date of the range.
	 */
	private String endDateValue = "";

	public String getExpiryValue() {
		return this.expiryValue;
	}
	public String getEndDateValue() 
	{
		return this.endDateValue;
	}
	
	public void setExpiryValue(String expiryValue) {
		this.expiryValue=expiryValue;
	}
	
	public void setEndDateValue(String endDateValue) {
		this.endDateValue=endDateValue;
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			this.expiryValue =  fcComponentJsonObject.get("expiryValue").toString();
			this.endDateValue =  fcComponentJsonObject.get("endDateValue").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcComponentJsonObject = new JSONObject();
		try {
			fcComponentJsonObject.put("expiryValue", this.expiryValue);
			fcComponentJsonObject.put("endDateValue", this.endDateValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcComponentJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try{
			  if(valueObj.has("fieldValues")){
		             JSONArray valueArray = valueObj.getJSONArray("fieldValues");
		             
		             JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
		             AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
		             
		             if(admpInput.getIsMultiple()){
		               ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
		               expiryValue = multipleInput.get(0).getValue();
		               endDateValue = multipleInput.get(1).getValue();
		             }
		             else {
		               expiryValue = admpInput.getValue();
		             }
		            }
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
		return getCriteria(column, matchCriteriaId, rb, null);
	}

	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb, Integer reportId) 
	{
		Criteria criteria = null;
		Long timeValue1 = 0L;
		Long timeValue2  = 0L;

		// The clock is read once and milliseconds are cleared. Every branch clones this calendar,
		// so all bounds in one call share the same "now".
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND,0);
		// Default end bound is now. Ids 17, 18, 19, 27, 54 and 22 to 25 never reassign it, so
		// their windows run up to the moment of the call.
		timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if(matchCriteriaId==16){ // current week
			Calendar first = (Calendar) calendar.clone();
			// Moves back to the locale's first day of the week. For example, with Sunday (1) as
			// first day and today Wednesday (4), the add is -3 and lands on Sunday.
			first.add(Calendar.DAY_OF_WEEK,-((first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7));
			first.set(Calendar.MILLISECOND,0);
			first.set(Calendar.HOUR_OF_DAY, 0);
			first.set(Calendar.MINUTE, 0);
			first.set(Calendar.SECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
			
			Calendar last = (Calendar) first.clone();
			// The end is six days after the start at 23:59:59, which gives a seven-day window
			// covering both ends.
			last.add(Calendar.DAY_OF_YEAR, 6);
			last.set(Calendar.MILLISECOND,0);
			last.set(Calendar.HOUR_OF_DAY, 23);
			last.set(Calendar.MINUTE, 59);
			last.set(Calendar.SECOND, 59);
			timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
		}
		else if(matchCriteriaId==15){ // current month
			Calendar first = (Calendar) calendar.clone();
			int firstDay = first.get(Calendar.DAY_OF_MONTH) - 1;
			// Subtracting day-of-month minus one reaches the 1st; for example, on the 17th the add
			// is -16.
			first.add(Calendar.DATE,-(firstDay));
			first.set(Calendar.MILLISECOND,0);
			first.set(Calendar.HOUR_OF_DAY, 0);
			first.set(Calendar.MINUTE, 0);
			first.set(Calendar.SECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
			
			Calendar last = (Calendar) first.clone();
			last.set(Calendar.MILLISECOND,0);
			// Since first is already the 1st, adding a month and stepping back one day gives the
			// month's last day, for example 31 for a 31-day month or 28 or 29 for February.
			last.add(Calendar.MONTH, 1);
			last.set(Calendar.DAY_OF_MONTH, 1);
			last.add(Calendar.DAY_OF_MONTH, -1);
			last.set(Calendar.HOUR_OF_DAY, 23);
			last.set(Calendar.MINUTE, 59);
			last.set(Calendar.SECOND, 59);
			timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
		}
		else if(matchCriteriaId==18 || matchCriteriaId==17 || matchCriteriaId==19 ||matchCriteriaId==27 || matchCriteriaId==55){
			//(last 7 days = 17 | last 30 days = 18 | N days taken from expiryValue = 19, 27, 55)
			int N_Days = 7;
			// Fixed windows use 30 days for 18 and 7 days for 17, and ids 19, 27 and 55 take the
			// count from expiryValue, for example "10" gives 10.
			if(matchCriteriaId==18)
				N_Days = 30;
			else if(matchCriteriaId==17)
				N_Days = 7;
			else if(matchCriteriaId==19 || matchCriteriaId==27 || matchCriteriaId==55)
				N_Days = Integer.valueOf(this.expiryValue);

			Calendar first = (Calendar) calendar.clone();
			first.add(Calendar.DATE,-(N_Days));
			// The start is midnight N days ago: at 14:30 with N = 7, it is midnight seven days
			// earlier. The end stays now unless the id is 55.
			first.set(first.get(Calendar.YEAR),first.get(Calendar.MONTH),first.get(Calendar.DATE),0,0,0);
			first.set(Calendar.MILLISECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());

			// Id 55 narrows the window to the single calendar day N days ago, from 00:00:00 to
			// 23:59:59.
			if(matchCriteriaId==55)
			{
				// end of the day N days ago
				Calendar end = (Calendar) calendar.clone();
				end.add(Calendar.DATE,-(N_Days));
				end.set(end.get(Calendar.YEAR),end.get(Calendar.MONTH),end.get(Calendar.DATE), 23, 59, 59);
				end.set(Calendar.MILLISECOND,0);
				timeValue2 = DateTimeUtil.getFileTime(end.getTimeInMillis());
			}
		}
		else if(matchCriteriaId==54){  //within the last N minutes
			// Minute count comes from expiryValue. The start is now minus N minutes with seconds
			// kept, and the end stays now.
			int N_Mins = Integer.valueOf(this.expiryValue);
			Calendar todayBefore_N_Minutes = (Calendar) calendar.clone();

			todayBefore_N_Minutes.add(Calendar.MINUTE, -N_Mins);

			todayBefore_N_Minutes.set(Calendar.MILLISECOND,0);

			timeValue1 = DateTimeUtil.getFileTime(todayBefore_N_Minutes.getTimeInMillis());
		}
		else if(matchCriteriaId==22||matchCriteriaId==23||matchCriteriaId==24||matchCriteriaId==25){  //within the last N hours
			// Ids 22, 23, 24 and 25 map to 1, 2, 3 and 6 hours. Id 22 also gets 1 through the
			// default, so the first plain if below does not change the result.
			int N_hrs = 1;
			
			if(matchCriteriaId==22)
				N_hrs = 1;
			if(matchCriteriaId==23)
				N_hrs = 2;
			else if(matchCriteriaId==24)
				N_hrs = 3;
			else if(matchCriteriaId==25)
				N_hrs = 6;

			Calendar todayBefore_N_Hrs = (Calendar) calendar.clone();

			// The start is exactly N hours before now, with minutes and seconds kept.
			todayBefore_N_Hrs.add(Calendar.HOUR, -N_hrs);

			todayBefore_N_Hrs.set(Calendar.MILLISECOND,0);

			timeValue1 = DateTimeUtil.getFileTime(todayBefore_N_Hrs.getTimeInMillis());
		}
		else if(matchCriteriaId==20){ //today
			Calendar today = (Calendar) calendar.clone();
			// Today's window runs from 00:00:00 to 23:59:59 of the current date.
			today.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND,0);

			timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());

			Calendar todayEvening = (Calendar) calendar.clone();
			todayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 23, 59, 59);
			todayEvening.set(Calendar.MILLISECOND,0);

			timeValue2 = DateTimeUtil.getFileTime(todayEvening.getTimeInMillis());
		}
		else if(matchCriteriaId==21){ //yesterday
			Calendar yesterdayMorning = (Calendar) calendar.clone();
			// Day minus one is passed straight to set, and the default lenient Calendar rolls it
			// over. On the 1st of a month, day 0 becomes the last day of the previous month.
			yesterdayMorning.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 0, 0, 0);
			yesterdayMorning.set(Calendar.MILLISECOND,0);
			
			timeValue1 = DateTimeUtil.getFileTime(yesterdayMorning.getTimeInMillis());

			Calendar yesterdayEvening = (Calendar) calendar.clone();
			yesterdayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 23, 59, 59);
			yesterdayEvening.set(Calendar.MILLISECOND,0);
			
			timeValue2 = DateTimeUtil.getFileTime(yesterdayEvening.getTimeInMillis());
		}
		else if(matchCriteriaId==35){  //is in N days
			// The window starts at the exact current time, not midnight, and ends at 00:00:00 of
			// the day N days ahead. For example, at 09:00 with N = 5, it ends at midnight five
			// days later.
			int N_Days = Integer.valueOf(this.expiryValue);
			Calendar first = (Calendar) calendar.clone();
			timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());

			Calendar last = (Calendar) calendar.clone();
			last.add(Calendar.DAY_OF_MONTH, N_Days);
			last.set(last.get(Calendar.YEAR),last.get(Calendar.MONTH),last.get(Calendar.DATE), 0, 0, 0);
			last.set(Calendar.MILLISECOND,0);
			timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
		}
		else if(matchCriteriaId==52){ //between
			// Both ends come from date strings through getFileTimeFromDate, with 0 for the start
			// date and 24 for the end date, the same pair the fallback uses for one date.
			timeValue1 = DateTimeUtil.getFileTimeFromDate(expiryValue, 0);
			timeValue2  = DateTimeUtil.getFileTimeFromDate(endDateValue, 24);
		}
		else if(matchCriteriaId == 4){ // is empty 
			// Zero bounds are not used by the "is empty" comparison below, which tests the column
			// itself.
			timeValue1 = 0L;
			timeValue2  = 0L;
		}
		else { // date is 
			// Ids 10 to 13 land here, so their single bound comes from the date in expiryValue. Id
			// 27 instead takes its bound from the N-day branch.
			timeValue1 = DateTimeUtil.getFileTimeFromDate(expiryValue, 0);
			timeValue2 = DateTimeUtil.getFileTimeFromDate(expiryValue, 24);
		}
		// The parameter is read on every call. When it is "true" and the column is
		// LAST_LOGON_TIME, the same test is also applied to LAST_LOGON_TIMESTAMP under the same
		// table alias and ANDed in.
		String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
		boolean appendLLTSInCriteria = false;
		if(isLLTSBasedReports.equalsIgnoreCase("true") && column.getColumnName().equalsIgnoreCase("LAST_LOGON_TIME"))
		{
			appendLLTSInCriteria = true;
		}
		// Ids 10, 13 and 27 compare against the start bound, using the comparator
		// ColumnFilterHandler maps from the id.
		if(matchCriteriaId == 10 || matchCriteriaId == 13 || matchCriteriaId == 27){ // compared against timeValue1
			if(column.getColumnName().equalsIgnoreCase("LAST_DIR_SYNC_TIME") ) {
				// The sync-time column is compared with a date string built from the bound for
				// CommonUtil.ADMIN_LOGIN_ID rather than with the raw number.
				String date = DateTimeUtil.getDateFromFileTime(timeValue1, CommonUtil.ADMIN_LOGIN_ID);
				criteria = new Criteria(column, date, ColumnFilterHandler.getComparator(matchCriteriaId));
			}else {
				criteria=new Criteria(column,timeValue1,ColumnFilterHandler.getComparator(matchCriteriaId));
				// Unless reportId is 53 or 78, a second test of the column against 0 with
				// comparator code 1 is ANDed in. A null reportId always adds it.
				if(reportId == null || (reportId != 53 && reportId != 78))
				{
					criteria = criteria.and(new Criteria(column, 0, 1));
				}
			}
			if(appendLLTSInCriteria)
			{
				// Same bound and comparator on the LAST_LOGON_TIMESTAMP column, with the same
				// report-id rule for its zero test.
				Criteria lltsCriteria=new Criteria(Column.getColumn(column.getTableAlias(),"LAST_LOGON_TIMESTAMP"),timeValue1,ColumnFilterHandler.getComparator(matchCriteriaId));
				if(reportId == null || (reportId != 53 && reportId != 78))
				{
					lltsCriteria = lltsCriteria.and(new Criteria(Column.getColumn(column.getTableAlias(),"LAST_LOGON_TIMESTAMP"), 0, 1));
				}
				criteria = criteria.and(lltsCriteria);
			}
		}
		else if(matchCriteriaId == 12 || matchCriteriaId == 11){ // compared against timeValue2
			if(column.getColumnName().equalsIgnoreCase("LAST_DIR_SYNC_TIME") ) { 
				String date = DateTimeUtil.getDateFromFileTime(timeValue2, CommonUtil.ADMIN_LOGIN_ID);
				criteria = new Criteria(column, date, ColumnFilterHandler.getComparator(matchCriteriaId));
			}else {
				criteria=new Criteria(column,timeValue2,ColumnFilterHandler.getComparator(matchCriteriaId));
				if(reportId == null || (reportId != 53 && reportId != 78))
				{
					criteria = criteria.and(new Criteria(column, 0, 1));
				}
			}
			
			if(appendLLTSInCriteria)
			{
				Criteria lltsCriteria =new Criteria(Column.getColumn(column.getTableAlias(),"LAST_LOGON_TIMESTAMP"),timeValue2,ColumnFilterHandler.getComparator(matchCriteriaId));
				if(reportId == null || (reportId != 53 && reportId != 78))
				{
					lltsCriteria = lltsCriteria.and(new Criteria(Column.getColumn(column.getTableAlias(),"LAST_LOGON_TIMESTAMP"), 0, 1));
				}
				criteria = criteria.and(lltsCriteria);
			}
		}
		else if(matchCriteriaId == 4){ // is empty 
			// Matches rows where the column is compared, with code 0, to Integer 0 or to null,
			// with the two tests ORed.
			criteria = new Criteria(column, Integer.valueOf(0), 0);
			criteria = criteria.or(new Criteria(column, null, 0));
		}
		else {
			if(column.getColumnName().equalsIgnoreCase("LAST_DIR_SYNC_TIME") ) {
				String fromDate = DateTimeUtil.getDateFromFileTime(timeValue1, CommonUtil.ADMIN_LOGIN_ID);
				String toDate = DateTimeUtil.getDateFromFileTime(timeValue2, CommonUtil.ADMIN_LOGIN_ID);
				// For the sync-time column the range becomes two date-string tests with codes 4
				// and 6, ANDed.
				Criteria start = new Criteria(column, fromDate, 4);
				Criteria end = new Criteria(column, toDate, 6);
				criteria = start.and(end);
			}else {
				// Other columns use one Criteria holding both bounds in a Long array with code 14.
				criteria = new Criteria(column, new Long[] { timeValue1, timeValue2 }, 14);
			}
			if(appendLLTSInCriteria)
			{
				// The same two-bound test is applied to LAST_LOGON_TIMESTAMP and ANDed in.
				criteria=criteria.and(new Criteria(Column.getColumn(column.getTableAlias(),"LAST_LOGON_TIMESTAMP"),new Long[]{timeValue1 , timeValue2},14  ));
			}
		}
		return criteria;
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<>();
		try{
		AdmpInput admpInput =new AdmpInput();
		if(endDateValue != null)
		{
			admpInput.setIsMultiple(true);
			ArrayList multiinputs = new ArrayList();
			FcOption value1 = new FcOption(expiryValue, "expiryValue");
			FcOption value2 = new FcOption(endDateValue, "endDateValue");
			multiinputs.add(value1);
			multiinputs.add(value2);
			admpInput.setMultipleInput(multiinputs);
			admpInputList.add(admpInput);
		}
		else {
		admpInput.setValue(expiryValue);
		admpInputList.add(admpInput);
		}
		}catch(Exception e){e.printStackTrace();}
		return admpInputList;
	}

	@Override
	public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb){
		// Column name, LDAP attribute name and handler type come from the attribute row.
		String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
		Long dataHandlerType = (Long) attribRow.get("DATA_HANDLER_TYPE");
		String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS"); 
		// whenCreated, whenChanged and handler type 9 use the string-formatted bounds in
		// getFromatBasedLdapQuery. All other attributes get the numeric values from DateTimeUtil.
		if(ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged") || dataHandlerType.equals((long)9))
		{
			return getFromatBasedLdapQuery(ldapName, columnName, matchCriteriaId, rb);
		}
		String ldapQuery = "";
		String timeValue = "";
		try{
			// Entered dates are parsed as yyyy/MM/dd in Locale.US. A parse failure is caught at
			// the end of the method, and because ldapQuery is only assigned after the bounds are
			// built, the method then returns an empty string.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd",Locale.US);

			Calendar calendar=Calendar.getInstance();
			calendar.setTime(new Date(System.currentTimeMillis()));
			calendar.set(Calendar.MILLISECOND,0);
			long timeValue1=0;
			// Default end bound is now, as in getCriteria.
			long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
			if(matchCriteriaId==16){ // current week
				Calendar first = (Calendar) calendar.clone();
				first.add(Calendar.DAY_OF_WEEK,-((first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7));
				first.set(Calendar.MILLISECOND,0);
				first.set(Calendar.HOUR_OF_DAY, 0);
				first.set(Calendar.MINUTE, 0);
				first.set(Calendar.SECOND, 0);
				timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
				
				Calendar last = (Calendar) first.clone();
				last.add(Calendar.DAY_OF_YEAR, 6);
				last.set(Calendar.MILLISECOND,0);
				last.set(Calendar.HOUR_OF_DAY, 23);
				last.set(Calendar.MINUTE, 59);
				last.set(Calendar.SECOND, 59);
				timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
			}
			else if(matchCriteriaId==15){ // current month
				Calendar first = (Calendar) calendar.clone();
				int firstDay = first.get(Calendar.DAY_OF_MONTH) - 1;
				first.add(Calendar.DATE,-(firstDay));
				first.set(Calendar.MILLISECOND,0);
				first.set(Calendar.HOUR_OF_DAY, 0);
				first.set(Calendar.MINUTE, 0);
				first.set(Calendar.SECOND, 0);
				timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
				
				Calendar last = (Calendar) first.clone();
				last.set(Calendar.MILLISECOND,0);
				last.add(Calendar.MONTH, 1);
				last.set(Calendar.DAY_OF_MONTH, 1);
				last.add(Calendar.DAY_OF_MONTH, -1);
				last.set(Calendar.HOUR_OF_DAY, 23);
				last.set(Calendar.MINUTE, 59);
				last.set(Calendar.SECOND, 59);
				timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
			}
			
			else if(matchCriteriaId==18 || matchCriteriaId==17 || matchCriteriaId==19 || matchCriteriaId==27){
				//(last 7 days = 17 | last 30 days = 18 | N days taken from expiryValue = 19, 27)
				int N_Days = 7;
				if(matchCriteriaId==18)
					N_Days = 30;
				else if(matchCriteriaId==17)
					N_Days = 7;
				else if(matchCriteriaId==19 || matchCriteriaId==27)
					N_Days = Integer.valueOf(expiryValue);

				Calendar first = (Calendar) calendar.clone();
				
				first.add(Calendar.DATE,-(N_Days));
								
				timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
			}
			else if(matchCriteriaId==35){  //is in N days
				int N_Days = Integer.valueOf(expiryValue);
				Calendar first = (Calendar) calendar.clone();
				
				Calendar last = (Calendar) calendar.clone();
				// No midnight truncation in this method: the window runs from now to the same time
				// N days ahead.
				last.add(Calendar.DAY_OF_MONTH, N_Days);
				
				timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
				timeValue2 = DateTimeUtil.getFileTime(last.getTimeInMillis());
			}
			else if(matchCriteriaId==20){ //today
				Calendar today = (Calendar) calendar.clone();
				today.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 0, 0, 0);
				today.set(Calendar.MILLISECOND,0);
				
				timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());

				Calendar todayEvening = (Calendar) calendar.clone();
				todayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 23, 59, 59);
				todayEvening.set(Calendar.MILLISECOND,0);
				
				timeValue2 = DateTimeUtil.getFileTime(todayEvening.getTimeInMillis());
			}
			else if(matchCriteriaId==21){ //yesterday
				Calendar yesterdayMorning = (Calendar) calendar.clone();
				yesterdayMorning.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 0, 0, 0);
				yesterdayMorning.set(Calendar.MILLISECOND,0);
				
				timeValue1 = DateTimeUtil.getFileTime(yesterdayMorning.getTimeInMillis());

				Calendar yesterdayEvening = (Calendar) calendar.clone();
				yesterdayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 23, 59, 59);
				yesterdayEvening.set(Calendar.MILLISECOND,0);
				
				timeValue2 = DateTimeUtil.getFileTime(yesterdayEvening.getTimeInMillis());
			}
			else if(matchCriteriaId==52){ //between
				Date days = formatter.parse(expiryValue);
				// The start is the parsed midnight minus 86,400,000 ms, one day, which gives
				// midnight of the day before the entered date.
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime(days.getTime()-(1000*60*60*24));

				days = formatter.parse(endDateValue);
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(days);
				// The end is 23:59:59 on the entered end date.
				endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND,0);
				
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());

			}
			else if(matchCriteriaId == 4){ // is empty 
				timeValue1 = 0;
				timeValue2  = 0;
			}
			else {
				// With no date entered, the start is today's midnight and the end stays now.
				// Otherwise the window runs from midnight of the day before the entered date to
				// 23:59:59 on that date.
				if(expiryValue.isEmpty()){
					Calendar today = (Calendar) calendar.clone();
						today.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 0, 0, 0);
						today.set(Calendar.MILLISECOND,0);
						
					timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());
				}
				else{
					Date days = formatter.parse(expiryValue);
					timeValue1 = DateTimeUtil.getFileTimeFromSystemTime(days.getTime()-(1000*60*60*24));
	
					days = formatter.parse(expiryValue);
					Calendar endoftheDay = (Calendar) calendar.clone();
					endoftheDay.setTime(days);
					endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE), 23, 59, 59);
					endoftheDay.set(Calendar.MILLISECOND,0);
					
					timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
				}
			}

			// Ids 10 and 27 match values strictly below the start. For lastLogon, entries without
			// the attribute also match, so a start T gives (|(!(lastLogon=*))(lastLogon<T)).
			if(matchCriteriaId == 10 || matchCriteriaId == 27){ // older than timeValue1
				ldapQuery = "("+ldapName +"<"+ timeValue1+")";
				if(ldapName.equalsIgnoreCase("lastLogon"))
				{
					if(isLLTSBasedReports.equalsIgnoreCase("true")) 
					{
						// With the LLTS parameter on, lastlogontimestamp must also be absent or
						// below T, and that test is ANDed with the lastLogon test.
						ldapQuery = "(&(|(!(lastLogon=*))"+ldapQuery+")(|(!(lastlogontimestamp=*))(lastlogontimestamp<"+timeValue1+")))";
					}
					else {
						ldapQuery = "(|(!(lastLogon=*))"+ldapQuery+")";
					}
				}
			}
			else if(matchCriteriaId == 13){ // is on after
				ldapQuery = "("+ldapName +">="+ timeValue1+")";
				if(isLLTSBasedReports.equalsIgnoreCase("true") && ldapName.equalsIgnoreCase("lastLogon")) 
				{
					// With the parameter on, an entry also matches when lastlogontimestamp is
					// present and at or after the start, ORed in.
					ldapQuery = "(|"+ldapQuery+"(&(lastlogontimestamp=*)(lastlogontimestamp>="+timeValue1+")))";
				}
			}
			else if(matchCriteriaId == 12){
				// Id 12 matches values strictly above the end bound, with the same
				// lastlogontimestamp OR when the parameter is on.
				ldapQuery = "("+ldapName +">"+ timeValue2 +")";
				if(isLLTSBasedReports.equalsIgnoreCase("true") && ldapName.equalsIgnoreCase("lastLogon")) 
				{
					ldapQuery = "(|"+ldapQuery+"(&(lastlogontimestamp=*)(lastlogontimestamp>"+timeValue2 +")))";
				}
			}
			else if(matchCriteriaId == 11){ // is on before
				// Id 11 matches values at or below the end. Its lastLogon handling mirrors ids 10
				// and 27, including entries that lack the attribute.
				ldapQuery = "("+ldapName +"<="+ timeValue2 +")";
				if(ldapName.equalsIgnoreCase("lastLogon"))
				{
					if(isLLTSBasedReports.equalsIgnoreCase("true")) 
					{
						ldapQuery = "(&(|(!(lastLogon=*))"+ldapQuery+")(|(!(lastlogontimestamp=*))(lastlogontimestamp<="+timeValue2+")))";
					}
					else {
						ldapQuery = "(|(!(lastLogon=*))"+ldapQuery+")";
					}
				}
			}
			else if(matchCriteriaId == 4){ // is empty 
				// lastLogon counts as empty when it equals 0, and with the parameter on
				// lastlogontimestamp must equal 0 too. Other attributes use the negated presence
				// filter built below.
				if(ldapName.equalsIgnoreCase("lastLogon")) {
					ldapQuery = "("+ldapName +"=0)";
					if(isLLTSBasedReports.equalsIgnoreCase("true")) 
					{
						ldapQuery = "(&"+ldapQuery+"(lastlogontimestamp=0))";
					}
				}else{
					ldapQuery = "(!("+ldapName +"=*))";
				}
			}
			else {
				// Fallback range, with both bounds inclusive. With the parameter on, a
				// lastlogontimestamp inside the same range is ORed in for lastLogon.
				ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
				if(isLLTSBasedReports.equalsIgnoreCase("true") && ldapName.equalsIgnoreCase("lastLogon")) 
				{
					ldapQuery = "(|"+ldapQuery+"(&(lastlogontimestamp=*)(lastlogontimestamp>="+timeValue1+")(lastlogontimestamp<="+timeValue2+")))";
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return ldapQuery;
	}

	/**
	 * Builds the same kinds of windows as getLdapQuery, but writes each bound as a yyyyMMddHHmmss
	 * string with ".0Z" appended, formatted in UTC. Its comparisons
	 * differ: ids 10 and 27 use <=, id 12 uses >=, there is no lastLogon or lastlogontimestamp
	 * widening, and the between and single-date starts are the entered midnight itself rather than
	 * the day before. Exceptions are printed and leave the empty string as the result.
	 */
	private String getFromatBasedLdapQuery(String ldapName, String columnName, int matchCriteriaId,
			AdventNetResourceBundle rb) {
		String ldapQuery = "";
		String timeValue = "";
		try{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			formatter2.setTimeZone(TimeZone.getTimeZone("UTC"));

			Calendar calendar=Calendar.getInstance();
			calendar.setTime(new Date(System.currentTimeMillis()));
			calendar.set(Calendar.MILLISECOND,0);
			String timeValue1="";
			Date currentDate = new Date(System.currentTimeMillis());
			String currentValue = formatter2.format(currentDate)+".0Z";
			// DateFormat.format accepts a Number as milliseconds, so the long passes straight
			// through. The default end is now.
			String timeValue2 = formatter2.format(calendar.getTimeInMillis())+".0Z";
			if(matchCriteriaId==16){ // current week
				Calendar first = (Calendar) calendar.clone();
				first.add(Calendar.DAY_OF_WEEK,-((first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7));
				first.set(Calendar.MILLISECOND,0);
				first.set(Calendar.HOUR_OF_DAY, 0);
				first.set(Calendar.MINUTE, 0);
				first.set(Calendar.SECOND, 0);
				timeValue1 = formatter2.format(new Date(first.getTimeInMillis()))+".0Z";
				
				Calendar last = (Calendar) first.clone();
				last.add(Calendar.DAY_OF_YEAR, 6);
				last.set(Calendar.MILLISECOND,0);
				last.set(Calendar.HOUR_OF_DAY, 23);
				last.set(Calendar.MINUTE, 59);
				last.set(Calendar.SECOND, 59);
				timeValue2 = formatter2.format(new Date(last.getTimeInMillis()))+".0Z";
			}
			else if(matchCriteriaId==15){ // current month
				Calendar first = (Calendar) calendar.clone();
				int firstDay = first.get(Calendar.DAY_OF_MONTH) - 1;
				first.add(Calendar.DATE,-(firstDay));
				first.set(Calendar.MILLISECOND,0);
				first.set(Calendar.HOUR_OF_DAY, 0);
				first.set(Calendar.MINUTE, 0);
				first.set(Calendar.SECOND, 0);
				timeValue1 = formatter2.format(new Date(first.getTimeInMillis()))+".0Z";
				
				Calendar last = (Calendar) first.clone();
				last.set(Calendar.MILLISECOND,0);
				last.add(Calendar.MONTH, 1);
				last.set(Calendar.DAY_OF_MONTH, 1);
				last.add(Calendar.DAY_OF_MONTH, -1);
				last.set(Calendar.HOUR_OF_DAY, 23);
				last.set(Calendar.MINUTE, 59);
				last.set(Calendar.SECOND, 59);
				timeValue2 = formatter2.format(new Date(last.getTimeInMillis()))+".0Z";
			}
			// format based date & time yyyyMMddHHmmss.0Z
			else if(matchCriteriaId==18 || matchCriteriaId==17 || matchCriteriaId==19 || matchCriteriaId==27){
				//(last 7 days = 17 | last 30 days = 18 | N days taken from expiryValue = 19, 27)
				int N_Days = 7;
				if(matchCriteriaId==18)
					N_Days = 30;
				else if(matchCriteriaId==17)
					N_Days = 7;
				else if(matchCriteriaId==19 || matchCriteriaId==27)
					N_Days = Integer.valueOf(expiryValue);
				
				// The start is midnight N days ago and the end is now, taken from an unmodified
				// clone.
				Calendar first = (Calendar) calendar.clone();
				first.add(Calendar.DATE,-(N_Days));
				first.set(Calendar.HOUR_OF_DAY,0);
				first.set(Calendar.MINUTE,0);
				first.set(Calendar.SECOND,0);
				first.set(Calendar.MILLISECOND,0);
				timeValue1 = formatter2.format(new Date(first.getTimeInMillis()))+".0Z";
				
				Calendar last = (Calendar) calendar.clone();
				timeValue2 = formatter2.format(new Date(last.getTimeInMillis()))+".0Z";
			}
			else if(matchCriteriaId==35){  //is in N days
				int N_Days = Integer.valueOf(expiryValue);
				Calendar first = (Calendar) calendar.clone();
				
				Calendar last = (Calendar) calendar.clone();
				// The start is the exact current time, and the end is 00:00:00 of the day N days
				// ahead.
				last.add(Calendar.DAY_OF_MONTH, N_Days);
				last.set(Calendar.HOUR_OF_DAY, 0);
				last.set(Calendar.MINUTE, 0);
				last.set(Calendar.SECOND, 0);
				last.set(Calendar.MILLISECOND,0);
				
				timeValue1 = formatter2.format(new Date(first.getTimeInMillis()))+".0Z";
				timeValue2 = formatter2.format(new Date(last.getTimeInMillis()))+".0Z";
			}
			else if(matchCriteriaId==20){ //today
				Calendar today = (Calendar) calendar.clone();
				today.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 0, 0, 0);
				today.set(Calendar.MILLISECOND,0);
				
				timeValue1 = formatter2.format(new Date(today.getTimeInMillis()))+".0Z";

				Calendar todayEvening = (Calendar) calendar.clone();
				todayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 23, 59, 59);
				todayEvening.set(Calendar.MILLISECOND,0);
				
				timeValue2 = formatter2.format(new Date(todayEvening.getTimeInMillis()))+".0Z";
			}
			else if(matchCriteriaId==21){ //yesterday
				Calendar yesterdayMorning = (Calendar) calendar.clone();
				yesterdayMorning.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 0, 0, 0);
				yesterdayMorning.set(Calendar.MILLISECOND,0);
				
				timeValue1 = formatter2.format(new Date(yesterdayMorning.getTimeInMillis()))+".0Z";

				Calendar yesterdayEvening = (Calendar) calendar.clone();
				yesterdayEvening.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)-1, 23, 59, 59);
				yesterdayEvening.set(Calendar.MILLISECOND,0);
				
				timeValue2 = formatter2.format(new Date(yesterdayEvening.getTimeInMillis()))+".0Z";
			}
			else if(matchCriteriaId==52){ //between
				// The start is midnight of the entered start date, with no day subtracted.
				Date days = formatter.parse(expiryValue);
				long milliseconds = days.getTime();
				Date d = new Date(milliseconds);
				timeValue1 = formatter2.format(d)+".0Z";

				days = formatter.parse(endDateValue);
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(days);
				// The end is 23:59:59 on endDateValue.
				endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND,0);
				
				d = new Date(endoftheDay.getTimeInMillis());
				timeValue2 = formatter2.format(d)+".0Z";

			}
			else {
				// With no date entered, the start is today's midnight and the end stays now.
				// Otherwise the window covers the entered day from 00:00:00 to 23:59:59.
				if(expiryValue.isEmpty()){
					Calendar today = (Calendar) calendar.clone();
						today.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 0, 0, 0);
						today.set(Calendar.MILLISECOND,0);
						
					timeValue1 = formatter2.format(new Date(today.getTimeInMillis()))+".0Z";
				}
				else{
					Date days = formatter.parse(expiryValue);
					long milliseconds = days.getTime();
					Date d = new Date(milliseconds);
					timeValue1 = formatter2.format(d)+".0Z";

					days = formatter.parse(expiryValue);
					Calendar endoftheDay = (Calendar) calendar.clone();
					endoftheDay.setTime(days);
					endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE), 23, 59, 59);
					endoftheDay.set(Calendar.MILLISECOND,0);
					
					d = new Date(endoftheDay.getTimeInMillis());
					timeValue2 = formatter2.format(d)+".0Z";
				}
			}

			// Ids 10 and 27 match values up to and including the start string.
			if(matchCriteriaId == 10 || matchCriteriaId == 27){ // not later than timeValue1
				ldapQuery = "("+ldapName +"<="+ timeValue1+")";
			}
			else if(matchCriteriaId == 13){ // is on after
				ldapQuery = "("+ldapName +">="+ timeValue1+")";
			}
			else if(matchCriteriaId == 12){
				ldapQuery = "("+ldapName +">="+ timeValue2+")";
			}
			else if(matchCriteriaId == 11){ // is on before
				ldapQuery = "("+ldapName +"<="+ timeValue2+")";
			}
			else if(matchCriteriaId == 4){ // is empty 
					// Matches entries where the attribute is not present.
					ldapQuery = "(!("+ldapName +"=*))";
			}
			else {
				ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
			}
		}catch(Exception e){e.printStackTrace();}
		return ldapQuery;
	}  
}
