/*
 * Turns raw report cell values into display text by column name. renderCell reads IAMAPP_ID, the
 * login id and the export type from its maps, then hands a non-null value as a String to getvalue.
 * getvalue picks a branch by case-insensitive column name: date and file-time columns are
 * formatted for the login, status and flag columns become resource-bundle strings, trust codes map
 * to named strings, and other columns pass through unchanged. A null value shows '-', except
 * BITLOCKER_STATUS, which shows the Disabled text. Export requests skip formatting for the
 * password-expiry date and most timestamp columns, keeping the raw number.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DefaultTransformers implements Transformers {

    @Override
    public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport) {

        Object finalValue = "";
        Long loginId = (Long) inputValues.get("LOGIN_ID");
        String exportType = (String) inputValues.get("EXPORT_TYPE");
        int defaultTrimSize = 30;

        if (value != null) {
            int trimSize = attributeProperties.get("TRIM_SIZE") != null ? ((Integer) attributeProperties.get("TRIM_SIZE")).intValue() : defaultTrimSize;

            // iamAppId stays 0 when IAMAPP_ID is absent, which steers timestamp columns to the
            // file-time path unless GOOGLE_APPS_APPID is itself 0.
            int iamAppId = 0;

            if (attributeProperties.get("IAMAPP_ID") != null) {
                iamAppId = ((Integer) attributeProperties.get("IAMAPP_ID")).intValue();
            }

            finalValue = getvalue(rb, columnName, value.toString(), trimSize, iamAppId, loginId, isExport, exportType);
        } else if (value == null && columnName.equalsIgnoreCase("BITLOCKER_STATUS")) {
            finalValue = rb.getString("admp.reports.user.customized_column_values.Disabled");
        } else {
            finalValue = "-";
        }

        // The declared type is Object, but the result is always a String.
        return finalValue.toString();
    }

    /**
     * value is non-null here. Parsing in the date, days-since-logon and trust branches throws
     * NumberFormatException on non-numeric input. The only exception is the non-export file-time
     * path, which catches it and keeps the raw text.
     */
    private String getvalue(AdventNetResourceBundle rb, String columnName, String value, int trimSize, int iamAppId, Long loginId, boolean isExport, String exportType) {

        StringBuilder tdCellValue = new StringBuilder();
        String trimedValue = "";

        if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
            // '0' yields the never_expires text; any other value is parsed as a file time and
            // formatted for the login.
            if (!value.equals("0")) {
                Long fileTime = Long.parseLong(value.toString());

                value = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId);
            } else {
                value = rb.getString("admp.reports.user.account_exp_date.never_expires");
            }

            trimedValue = value.toString();
        } else if (columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS") || columnName.equalsIgnoreCase("BITLOCKER_STATUS") || columnName.equalsIgnoreCase("GROUP_TYPE") || columnName.equalsIgnoreCase("GROUP_SCOPE")) {
            // The raw value itself is used as the resource key.
            trimedValue = rb.getString(value);
        } else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")) {

            // Export keeps the raw value. Otherwise '0' becomes the must-change-at-next-logon text
            // and '-1' the never-expires text, and any other value is parsed and passed to
            // formatDate. Each result then goes through getLocaledString.
            if (!isExport) {
                if ((!value.equals("0")) && (!value.equals("-1"))) {

                     Long time = Long.parseLong(value.toString());

                    value = DateTimeUtil.formatDate(time, loginId);
                } else {
                    if (value.equals("0")) {
                        value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                    } else {
                        value = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
                    }
                }

                // localization applied
                value = ClientUtil.getLocaledString(rb, value.toString());

                trimedValue = value.toString();
            } else {
                trimedValue = value;
            }
        } else if (columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {

            value = DateTimeUtil.getDaysToExpire(value.toString(), rb);

            // localization applied
            value = ClientUtil.getLocaledString(rb, value.toString());
            trimedValue = value.toString();
        } else if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
            // A stored 0 yields the not_applicable text; any other value is converted to a day
            // count by getNoOfDays.
            Long longObj = new Long(value.toString());

            value = rb.getString("admp.common.text.not_applicable");

            if (longObj.longValue() != 0) {
                value = new Long(DateTimeUtil.getNoOfDays(longObj)).toString();
            }

            trimedValue = value.toString();
        } else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {
            value = DateTimeUtil.getDaysSincePasswordSet(value.toString());

            // localization applied
            value = ClientUtil.getLocaledString(rb, value.toString());
            trimedValue = value.toString();
        } else if (columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")
                   || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME")
                   || columnName.equalsIgnoreCase("LAST_WRITE_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("LOCK_OUT_TIME")
                   || columnName.equalsIgnoreCase("O365_LAST_LOGON_TIME") || columnName.equalsIgnoreCase("O365_LAST_LOGOFF_TIME")) {
            if (!isExport) {
                // For the GOOGLE_APPS_APPID app the value is parsed and formatted by formatDate. A
                // LAST_LOGON_TIME equal to the calendar's millisecond value for 1970-01-01
                // 00:00:00.000 shows '-' instead.
                if (iamAppId == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                    Long timeValue = Long.parseLong(value.toString());

                    value = DateTimeUtil.formatDate(timeValue, loginId);

                    if (columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
                        Calendar calendar = Calendar.getInstance();

                        // Calendar months are zero-based, so month 0 is January.
                        calendar.set(1970, 0, 1, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                        Long unixtime = calendar.getTimeInMillis();

                        if (unixtime.equals(timeValue)) {
                            value = "-";
                        }
                    }
                } else {
                    // Other apps treat the value as a file time. '0' and '-' are kept, except that
                    // PASSWORD_LAST_SET shows the must-change text for them. Non-numeric text
                    // survives through the catch.
                    if ((!value.equals("0")) && (!value.equals("-"))) {
                        try {
                            Long fileTime = Long.parseLong(value.toString());

                            value = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
                        } catch (NumberFormatException ex) {
                            value = value.toString();
                        }
                    } else {
                        if (columnName.equalsIgnoreCase("PASSWORD_LAST_SET")) {
                            value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                        }
                    }
                }

                trimedValue = value.toString();
            } else {
                // Export formats GOOGLE_APPS_APPID values the same way as display. Other apps keep
                // the raw value, and the '0' branch gives the same text as the value.
                if (iamAppId == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                    Long timeValue = Long.parseLong(value.toString());

                    trimedValue = DateTimeUtil.formatDate(timeValue, loginId);

                    if (columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(1970, 0, 1, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                        Long unixtime = calendar.getTimeInMillis();

                        if (unixtime.equals(timeValue)) {
                            trimedValue = "-";
                        }
                    }
                } else {
                    if (!value.equals("0")) {
                        trimedValue = value;
                    } else {
                        trimedValue = "0";
                    }
                }
            }
        } else if (columnName.equalsIgnoreCase("IS_SUSPENDED")) {
            // Any value other than 'true' in any case, such as 'false' or '-', shows as active.
            if (value.equalsIgnoreCase("true")) {
                trimedValue = rb.getString("admp.reports.gapps.text.user_status_suspended");
            } else {
                trimedValue = rb.getString("admp.reports.gapps.text.user_status_active");
            }
        } else if (columnName.equalsIgnoreCase("CHANGEPASSWORDATNEXTLOGIN") || columnName.equalsIgnoreCase("IS_CROSS_FOREST") || columnName.equalsIgnoreCase("IS_TRANSITIVE")) {
            // Anything but 'true' in any case maps to the false text.
            if (value.equalsIgnoreCase("true")) {
                trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.true");
            } else {
                trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.false");
            }
        } else if (columnName.equalsIgnoreCase("USAGE_LOCATION")) {
            value = O365MgmtHandlerUtil.getCountryName(value);
            trimedValue = value;
        } else if (columnName.equalsIgnoreCase("LOGON_HOURS")) {
            // '-' and the fixed all-f string both show the all-days-permitted text. A value
            // already equal to that localized text leaves trimedValue empty, so the cell is an
            // empty string. Any other value is converted by getLogonHoursAsString using the export
            // type.
            if (value.equalsIgnoreCase("-") || value.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")) {
                trimedValue = rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted");
            } else if (!value.equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted"))) {
                trimedValue = ReportAttributesUtil.getLogonHoursAsString(value, rb, loginId, exportType);
            }
        } else if (columnName.equalsIgnoreCase("TRUST_DIRECTION")) {
            // Codes 1, 2 and 3 map to the inbound, outbound and bidirectional texts; any other
            // integer shows '-'.
            Integer trustDirectionValue = Integer.parseInt(value);
            String trustDirectionName = "-";

            if (trustDirectionValue == 1) {
                trustDirectionName = rb.getString("admp.risk.reports.customized_column_values.trust_direction.inbound");
            } else if (trustDirectionValue == 2) {
                trustDirectionName = rb.getString("admp.risk.reports.customized_column_values.trust_direction.outbound");
            } else if (trustDirectionValue == 3) {
                trustDirectionName = rb.getString("admp.risk.reports.customized_column_values.trust_direction.bidirectional");
            }

            trimedValue = trustDirectionName;
        } else if (columnName.equalsIgnoreCase("TRUST_TYPE")) {
            // Codes 0 through 6 each map to a trust-type text, for example 4 to the forest text;
            // any other integer shows '-'.
            Integer trustTypeValue = Integer.parseInt(value);
            String trustTypeName = "-";

            if (trustTypeValue == 0) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.tree_root");
            } else if (trustTypeValue == 1) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.parent_child");
            } else if (trustTypeValue == 2) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.cross_link");
            } else if (trustTypeValue == 3) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.external");
            } else if (trustTypeValue == 4) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.forest");
            } else if (trustTypeValue == 5) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.kerberos");
            } else if (trustTypeValue == 6) {
                trustTypeName = rb.getString("admp.risk.reports.customized_column_values.trust_type.unknown");
            }

            trimedValue = trustTypeName;
        } else if (columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")) {
            // As for the status columns, the raw value is the resource key.
            trimedValue = rb.getString(value);
        } else {
            trimedValue = value.toString();
        }

        // The builder holds only this one value, so the result equals trimedValue.
        tdCellValue.append(trimedValue);

        return tdCellValue.toString();
    }
}
