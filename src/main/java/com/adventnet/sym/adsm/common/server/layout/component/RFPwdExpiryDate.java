/*
 * Builds a database Criteria on a password-expiry time column from a match-criterion id and the
 * inherited dateValue. Every call first resolves a lower and an upper millisecond bound from the
 * current time, with milliseconds zeroed, or from dateValue. It then picks one of four shapes: a
 * direct compare on dateValue, a one-sided compare on the lower bound, a one-sided compare on the
 * upper bound, or a range on both bounds. The one-sided compares also exclude 0 and -1.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RFPwdExpiryDate extends RFAccountExpires {
    
    public Criteria getCriteria(Column column,int matchCriteriaId,AdventNetResourceBundle rb){

        Criteria criteria = null;
        // Both bounds start at 0, and the upper bound is then set to now. This means 17, 18 and 19
        // end their range at the current second.
        Long  timeValue1 = 0L;
        Long timeValue2 = 0L;
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.set(Calendar.MILLISECOND,0);
        
       
        timeValue2 = calendar.getTimeInMillis() ;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       
        if(matchCriteriaId == 16)
        {
            //this week
            Calendar c1 = (Calendar) calendar.clone();
            // Moves back to the calendar's first day of the week. With Sunday first and today
            // Wednesday, this adds -((4 - 1 + 7) % 7) = -3 days.
            c1.add(Calendar.DAY_OF_WEEK, -((c1.get(Calendar.DAY_OF_WEEK) - c1.getFirstDayOfWeek() + 7) % 7));
            // Zeroing the time fields after moving the day makes the week start at midnight; the
            // clone below ends six days later at 23:59:59.
            c1.set(Calendar.MILLISECOND, 0);
            c1.set(Calendar.HOUR_OF_DAY,0);
            c1.set(Calendar.MINUTE,0);
            c1.set(Calendar.SECOND,0);
            timeValue1 = c1.getTimeInMillis();
            
            Calendar last = (Calendar)c1.clone();
            last.add(Calendar.DAY_OF_YEAR,6);
            last.set(Calendar.MILLISECOND, 0);
            last.set(Calendar.HOUR_OF_DAY,23);
            last.set(Calendar.MINUTE,59);
            last.set(Calendar.SECOND,59);
           
            timeValue2 = last.getTimeInMillis();
        }
        else if(matchCriteriaId == 15) //this month
        {
            Calendar c1 = (Calendar) calendar.clone();
            // Steps back to the 1st. On the 17th, for example, it adds -(17 - 1) = -16 days.
            c1.add(Calendar.DAY_OF_MONTH, -(c1.get(Calendar.DAY_OF_MONTH) - 1));
            c1.set(Calendar.MILLISECOND, 0);
            c1.set(Calendar.HOUR_OF_DAY,0);
            c1.set(Calendar.MINUTE,0);
            c1.set(Calendar.SECOND,0);
            timeValue1 = c1.getTimeInMillis();
            
            Calendar last = (Calendar)c1.clone();
            last.set(Calendar.MILLISECOND, 0);
            // Moving to the 1st of the next month and back one day gives the last day of this
            // month, whether it has 28, 30 or 31 days.
            last.add(Calendar.MONTH,1);
            last.set(Calendar.DATE,1);
            last.add(Calendar.DATE,-1);
            last.set(Calendar.HOUR_OF_DAY,23);
            last.set(Calendar.MINUTE,59);
            last.set(Calendar.SECOND,59);
            timeValue2 = last.getTimeInMillis();
        }

        else if(matchCriteriaId ==18 || matchCriteriaId==17 || matchCriteriaId==19 || matchCriteriaId==27|| matchCriteriaId==55 )
        {
            int N_Days  = 7;
            if(matchCriteriaId ==18)
            {
                N_Days = 30;
            }
            else if(matchCriteriaId ==17)
            {
                N_Days = 7;
            }
            else if(matchCriteriaId == 19 || matchCriteriaId==27 || matchCriteriaId==55)
            {
                // dateValue must hold a whole number of days here; otherwise Integer.valueOf
                // throws a NumberFormatException, which this method does not catch.
                N_Days = Integer.valueOf(dateValue);               
            }
            
            //N days back from now
            Calendar c1 = (Calendar) calendar.clone();
            // The current time of day is kept, so the lower bound is exactly N days before now.
            c1.add(Calendar.DAY_OF_MONTH, -N_Days);
            
            timeValue1 = c1.getTimeInMillis();
            if(matchCriteriaId==55)
            {
                Calendar last = (Calendar)calendar.clone();
                last.add(Calendar.DAY_OF_MONTH,-N_Days);
                // For 55 the upper bound is the end of that same day N days ago, so the range
                // covers only the rest of that day.
                last.set(last.get(Calendar.YEAR),last.get(Calendar.MONTH),last.get(Calendar.DAY_OF_MONTH),23,59,59);
                last.set(Calendar.MILLISECOND,0);
                
                timeValue2 = last.getTimeInMillis();
            }

        }
        else if(matchCriteriaId == 20 ) //today
        {
            Calendar c1 = (Calendar) calendar.clone();
            // Midnight to 23:59:59 of the current day.
            c1.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
            c1.set(Calendar.MILLISECOND,0);
            
            timeValue1 = c1.getTimeInMillis();
            
            Calendar c2 = (Calendar) calendar.clone();
            c2.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),23,59,59);
            c2.set(Calendar.MILLISECOND,0);
            timeValue2 = c2.getTimeInMillis();
   
        }
        else if(matchCriteriaId == 21) //yesterday
        {
            Calendar c1 = (Calendar) calendar.clone();
            // Calendar is lenient by default, so on the 1st the day value 0 rolls back to the last
            // day of the previous month.
            c1.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)-1,0,0,0);
            c1.set(Calendar.MILLISECOND,0);
            
            timeValue1 = c1.getTimeInMillis();
            
            Calendar c2 = (Calendar) calendar.clone();
            c2.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)-1,23,59,59);
            c2.set(Calendar.MILLISECOND,0);
            timeValue2 = c2.getTimeInMillis();
           
        }  
        else if(matchCriteriaId == 1 || matchCriteriaId == 3)
        {
            // dateValue is compared directly below
        }
        else
        {
            // Other ids, including 10 to 13, take both bounds from dateValue through the helper,
            // using offsets 0 and 24.
            timeValue1 = DateTimeUtil.getSystemTimeFromDate(dateValue,0);
            timeValue2 = DateTimeUtil.getSystemTimeFromDate(dateValue,24);
        }

        
        if(matchCriteriaId == 1 || matchCriteriaId == 3)
        {
            // dateValue is passed as given, without conversion to milliseconds.
            criteria = new Criteria(column,dateValue,ColumnFilterHandler.getComparator(matchCriteriaId));

        }
        else if(matchCriteriaId ==10|| matchCriteriaId ==13 || matchCriteriaId ==27)
        {
            // These ids compare only against the lower bound; 27 gets that bound from its N-days
            // branch and the rest from dateValue.
            criteria = new Criteria(column,timeValue1,ColumnFilterHandler.getComparator(matchCriteriaId));
            //exclude never-set values (0 and -1)
            Criteria neverSetCriteria = new Criteria(column,Integer.valueOf(0),1);
            criteria = criteria.and(neverSetCriteria);
            neverSetCriteria = new Criteria(column,Integer.valueOf(-1),1);
            criteria = criteria.and(neverSetCriteria);

        }
        else if(matchCriteriaId==12 || matchCriteriaId == 11)
        {
            // These ids compare only against the upper bound, which comes from dateValue with the
            // 24 offset.
            criteria = new Criteria(column,timeValue2,ColumnFilterHandler.getComparator(matchCriteriaId));
            //exclude never-set values (0 and -1)
            Criteria neverSetCriteria = new Criteria(column,Integer.valueOf(0),1);
            criteria = criteria.and(neverSetCriteria);
            neverSetCriteria = new Criteria(column,Integer.valueOf(-1),1);
            criteria = criteria.and(neverSetCriteria);
        }
        else
        {
            // Every remaining id, such as 15, 16, 17 to 21 and 55, becomes a range check with both
            // bounds.
            criteria = new Criteria(column,new Long[]{timeValue1,timeValue2},14);
        }
        return criteria;
    }
}
