package com.adventnet.sym.adsm.common.webclient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Reaches the handlers that take only (HttpServletRequest, HttpServletResponse): the mapping's
 * parameter names the handler class, the request parameter "methodToCall" names the method, and the
 * call goes to the one instance that the class's getInstance() hands out.
 */
public class HandlerDispatchAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Class<?> handlerClass = Class.forName(mapping.getParameter());
        Method method;
        try {
            method = handlerClass.getMethod(request.getParameter("methodToCall"), HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException | NullPointerException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        try {
            method.invoke(handlerClass.getMethod("getInstance").invoke(null), request, response);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
        return null;
    }
}
