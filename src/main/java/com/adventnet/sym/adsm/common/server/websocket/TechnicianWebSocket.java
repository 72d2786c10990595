/*
 * Keeps a registry of open technician websocket connections, grouped by login id and then by HTTP
 * session id, and uses it to warn a login's other connections when a concurrent login happens.
 * onOpen adds a connection using the login id and HTTP session id found in the endpoint config's
 * user properties. onClose removes a connection only if that exact Session is still the one
 * mapped. sendConcurrentMessage is called with the HTTP session of the new login. It sends a
 * localized alert, carrying that session's client IP, to every other open connection of the same
 * login. The static map is shared by all endpoint instances and threads.
 */
package com.adventnet.sym.adsm.common.server.websocket;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

public class TechnicianWebSocket extends Endpoint
{
    /**
     * Two levels, login id to (HTTP session id to websocket Session), both concurrent maps so
     * opens, closes and broadcasts can run on different threads at once.
     */
    private static final ConcurrentHashMap<Long,ConcurrentHashMap<String, Session>> SESSIONS = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(TechnicianWebSocket.class.getName());

    private static final int TIMEOUT_MINUTES = 30;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, handed to setMaxIdleTimeout so the container closes a socket
     * idle for 30 minutes.
     */
    private static final int TIMEOUT_MS      = TIMEOUT_MINUTES * 60 * 1000;

    @OnOpen
    public void onOpen(Session session, EndpointConfig config)
    {
        // A connection without a login id is never registered, so it never receives alerts.
        if(!config.getUserProperties().containsKey("ADMP_SESSION_LOGIN_ID"))
        {
            return;
        }

        long loginId     = (long) config.getUserProperties().get("ADMP_SESSION_LOGIN_ID");
        String httpSessionId = (String) config.getUserProperties().get("HTTP_SESSION_ID");

        session.setMaxIdleTimeout(TIMEOUT_MS);

        ConcurrentHashMap<String, Session> technicians = SESSIONS.get(loginId);

        if(technicians == null)
        {
            technicians = new ConcurrentHashMap<>();

            // putIfAbsent settles a race between two sockets of one login opening together: the
            // loser adopts the map the winner stored, so neither registration is lost.
            ConcurrentHashMap<String, Session> existing = SESSIONS.putIfAbsent(loginId, technicians);
            if(existing != null)
            {
                technicians = existing;
            }
        }

        // One entry per HTTP session id; a second socket from the same HTTP session replaces the
        // earlier one.
        technicians.put(httpSessionId, session);
    }

    @OnClose
    public void onClose(Session session, CloseReason reason)
    {
        if(!session.getUserProperties().containsKey("ADMP_SESSION_LOGIN_ID"))
        {
            return;
        }

        long loginId         = (long) session.getUserProperties().get("ADMP_SESSION_LOGIN_ID");
        String httpSessionId = (String) session.getUserProperties().get("HTTP_SESSION_ID");

        ConcurrentHashMap<String, Session> technicians = SESSIONS.get(loginId);

        // The outer entry for a login is never removed, so an empty inner map can remain after its
        // last socket closes.
        if(technicians == null || technicians.isEmpty())
        {
            return;
        }
        //Already removed
        Session currentSession = technicians.get(httpSessionId);

        if(currentSession == null)
        {
            return;
        }

        // The two-argument remove deletes only if the mapped value is this same Session, so
        // closing an older, replaced socket leaves the newer one registered.
        technicians.remove(httpSessionId, session);
    }

    @OnMessage
    public String onMessage(String message, Session session)
    {
        // Incoming text is ignored and null means no reply is sent.
        return null;
    }

    @OnError
    public void onError(Throwable e)
    {
        e.printStackTrace();
    }

    public static void sendConcurrentMessage(HttpSession httpSession) throws IOException
    {
        // Read on each call; any value other than "true" (any case) turns the alert off.
        boolean notifyConcurrentLogin =  Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("NOTIFY_CONCURRENT_LOGIN"));

        if(!notifyConcurrentLogin)  {
            return;
        }

        Long loginId       = (Long) httpSession.getAttribute("ADMP_SESSION_LOGIN_ID");
        String clientIP    = (String) httpSession.getAttribute("CLIENT_IP");
        Locale locale      = (Locale) httpSession.getAttribute("USER_LOCALE");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);

        // The triggering HTTP session is excluded so the new login is not alerted about itself.
        String ignoreSessionId = httpSession.getId();
        // MessageFormat fills argument {0} of the localized text with the client IP.
        String message         = MessageFormat.format(rb.getString("admp.concurrent_login.alert"), clientIP);
        ConcurrentHashMap<String, Session> technicians = SESSIONS.get(loginId);

        if(technicians == null){
            return;
        }

        // Iterating a ConcurrentHashMap's values does not throw if sockets open or close during
        // the loop.
        for (Session session : technicians.values())
        {
            String httpSessionId = (String) session.getUserProperties().get("HTTP_SESSION_ID");
            if(session.isOpen() && !httpSessionId.equalsIgnoreCase(ignoreSessionId))
            {
                // An IOException here is logged, and the remaining sockets are still alerted.
                try
                {
                    session.getBasicRemote().sendText(message);
                }
                catch(IOException e)
                {
                    LOGGER.log(Level.WARNING, "failed to send concurrent login alert", e);
                }
            }
            else
            {
                // Reached both for closed sockets and for the caller's own session.
                LOGGER.log(Level.FINE, "session is already closed in sendMessage for user ::::: {0}", loginId);
            }
        }
    }
}
