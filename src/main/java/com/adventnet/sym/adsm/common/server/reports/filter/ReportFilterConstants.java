/*
 * Integer ids for match criteria, for date-style column filter criteria and for a few attributes,
 * plus string keys for relative date ranges. getComparator switches on the MATCHING_CRITERIA
 * values, so the meaning of a number depends on which group of constants the caller has in mind.
 */
package com.adventnet.sym.adsm.common.server.reports.filter;

public class ReportFilterConstants 
{
	/**
	 * These must stay compile-time constants, since getComparator uses them as case labels.
	 */
	public static final int MATCHING_CRITERIA_IS = 1;
	public static final int MATCHING_CRITERIA_CONTAINS = 2;
	public static final int MATCHING_CRITERIA_IS_NOT = 3;
	public static final int MATCHING_CRITERIA_IS_EMPTY = 4;
	public static final int MATCHING_CRITERIA_IS_NOT_EMPTY = 5;
	public static final int MATCHING_CRITERIA_STARTS_WITH = 6;		
	public static final int MATCHING_CRITERIA_ENDS_WITH = 7;
	public static final int MATCHING_CRITERIA_LIKE = 8;
	public static final int MATCHING_CRITERIA_NOT_CONTAINS = 9; 
	public static final int MATCHING_CRITERIA_LESS_THAN = 10;
	public static final int MATCHING_CRITERIA_LESS_THAN_EQUAL = 11;
	public static final int MATCHING_CRITERIA_GREATER_THAN = 12; 
	public static final int MATCHING_CRITERIA_GREATER_THAN_EQUAL = 13;
	public static final int MATCHING_CRITERIA_NEVER = 14;
	public static final int MATCHING_CRITERIA_THIS_MONTH = 15;
	public static final int MATCHING_CRITERIA_THIS_WEEK = 16;		
	public static final int MATCHING_CRITERIA_lAST_7_DAYS = 17;
	public static final int MATCHING_CRITERIA_lAST_30_DAYS = 18;
	public static final int MATCHING_CRITERIA_lAST_N_DAYS = 19; 
	public static final int MATCHING_CRITERIA_TODAY = 20;
	public static final int MATCHING_CRITERIA_YESTERDAY = 21;
	public static final int MATCHING_CRITERIA_LAST_1_HOUR = 22;
	public static final int MATCHING_CRITERIA_LAST_2_HOUR = 23;
	public static final int MATCHING_CRITERIA_LAST_3_HOUR = 24; 
	public static final int MATCHING_CRITERIA_LAST_6_HOUR = 25; 
	public static final int MATCHING_CRITERIA_BEFORE_N_DAYS = 27;
	public static final int MATCHING_CRITERIA_IN = 28;
	public static final int MATCHING_CRITERIA_NOT_IN =29;
	public static final int MATCHING_CRITERIA_ARE = 30;
	public static final int MATCHING_CRITERIA_ARE_NOT = 31;
	public static final int MATCHING_CRITERIA_INCLUDE = 32;		
	public static final int MATCHING_CRITERIA_NEXT_MONTH = 34;
	public static final int MATCHING_CRITERIA_NEXT_N_DAYS = 35;
	public static final int MATCHING_CRITERIA_ON_NTH_DAY = 48;
	public static final int MATCHING_CRITERIA_DOESNOT_STARTS_WITH = 46;
	public static final int MATCHING_CRITERIA_DOESNOT_ENDS_WITH = 47;
	public static final int MATCHING_CRITERIA_NOT_LIKE = 51;
	public static final int MATCHING_CRITERIA_BETWEEN = 52; 
	public static final int MATCHING_CRITERIA_AFTER_N_DAYS = 53; 
	public static final int MATCHING_CRITERIA_LAST_N_MINUTES = 54; 
	public static final int MATCHING_CRITERIA_LAST_NTH_DAY = 55;
	
	/**
	 * These repeat ids from the list above: 31 is also ARE_NOT and 32 is also INCLUDE.
	 * getComparator(TOMORROW) therefore returns 9, and getComparator(NEXT_7_DAYS) returns 8.
	 */
	public static final int MATCHING_CRITERIA_TOMORROW = 31;
	public static final int MATCHING_CRITERIA_NEXT_7_DAYS = 32;
	public static final int MATCHING_CRITERIA_NEXT_30_DAYS = 33;
	
	/**
	 * Some of these equal MATCHING_CRITERIA ids: 28 and 29 match IN and NOT_IN, while 19, 27 and
	 * 35 match LAST_N_DAYS, BEFORE_N_DAYS and NEXT_N_DAYS.
	 */
	public static final int CF_CRITERIA_CUSTOM_RANGE=40;
	public static final int CF_CRITERIA_BEFORE_A_DATE=28;
	public static final int CF_CRITERIA_AFTER_A_DATE=29;
	public static final int CF_CRITERIA_ON_A_DATE=36;
	public static final int CF_CRITERIA_LAST_N_DAYS=19;
	public static final int CF_CRITERIA_BEFORE_N_DAYS = 27;
	public static final int CF_CRITERIA_NEXT_N_DAYS=35;
	public static final int CF_CRITERIA_LAST_N_HOURS=38;
	
	/**
	 * Each exchange variant is the plain user id plus 4000, as in 1055 and 5055.
	 */
	public static final int USER_ATTRIB_COUNTRY = 1055;
	public static final int USER_EXCH_ATTRIB_COUNTRY = 5055;
	public static final int CONTACT_ATTRIB_COUNTRY = 10020;
	
	/**
	 * The same offset of 4000 links 1039 to 5039 and 1040 to 5040.
	 */
	public static final int USER_WHEN_CHANGED = 1039;
	public static final int USER_WHEN_CREATED = 1040;
	public static final int USER_EXCH_WHEN_CHANGED = 5039;
	public static final int USER_EXCH_WHEN_CREATED = 5040;
	
	/**
	 * These hold dotted key strings, not display text. The 60 and 90 day keys use a different
	 * prefix from the others.
	 */
	public static final String NEXT_7_DAYS = "admp.common.matching_criteria.next_7_days";
	public static final String LAST_7_DAYS =  "admp.common.matching_criteria.last_7_days";
	public static final String NEXT_30_DAYS =  "admp.common.matching_criteria.next_30_days";
	public static final String LAST_30_DAYS =  "admp.common.matching_criteria.last_30_days";
	public static final String LAST_60_DAYS = "admp.reports.reportinput.last_sixty_days";
	public static final String LAST_90_DAYS = "admp.reports.reportinput.last_ninety_days";
	
	public static final String NEXT_N_DAYS = "admp.common.matching_criteria.next_N_days";
	public static final String LAST_N_DAYS =  "admp.common.matching_criteria.last_N_days";
}
