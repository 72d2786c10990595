/*
 * The macros a workflow notification template may hold. A macro is written in a template as its
 * resource key between percent signs, such as %admp.workflow.notification.macros.subject%;
 * WFNotificationMacro replaces it with the request's value when the notification is sent.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;

public class WFNotificationUtil {

    public static final String REQUEST_ID_MACRO = "admp.workflow.notification.macros.requestid";
    public static final String SUBJECT_MACRO = "admp.workflow.notification.macros.subject";
    public static final String REQUESTER_MACRO = "admp.workflow.notification.macros.requester";
    public static final String STATUS_MACRO = "admp.workflow.notification.macros.status";
    public static final String ACTION_MACRO = "admp.workflow.notification.macros.actiontile";
    public static final String DOMAIN_MACRO = "admp.workflow.notification.macros.domain";
    public static final String PRIORITY_MACRO = "admp.workflow.notification.macros.priority";
    public static final String CREATED_TIME_MACRO = "admp.workflow.notification.macros.createdtime";

    public static ArrayList getMacrosList() {
        return new ArrayList<String>(Arrays.asList(REQUEST_ID_MACRO, SUBJECT_MACRO, REQUESTER_MACRO, STATUS_MACRO, ACTION_MACRO, DOMAIN_MACRO, PRIORITY_MACRO, CREATED_TIME_MACRO));
    }

    /**
     * Shows each macro of the content by its localized name, %Subject% for
     * %admp.workflow.notification.macros.subject%, as the template editor displays it.
     */
    public static String replaceRBKeysWithMacros(String content, ArrayList macros, AdventNetResourceBundle rb) {
        if (content == null) {
            return null;
        }
        for (Object macro : macros) {
            content = content.replace("%" + macro + "%", "%" + rb.getString((String) macro) + "%");
        }
        return content;
    }
}
