package com.adventnet.sym.adsm.common.server.helpdesk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * Keeps the technicians' live sessions: each session is recorded when its logon completes
 * (ADMPAuthImpl), and is forgotten once the container has invalidated it. The delegation that a
 * session holds (its ADMP_AUTH_OBJECT) can be rebuilt for all of them after a sync changed the
 * domains or OUs.
 */
public class HDTApi
{
	private static final Logger LOGGER = Logger.getLogger(HDTApi.class.getName());
	private static HDTApi instance = null;

	private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

	private HDTApi()
	{
	}

	public static synchronized HDTApi getInstance()
	{
		if (instance == null)
		{
			instance = new HDTApi();
		}
		return instance;
	}

	/** Records a session whose logon has completed. */
	public void addActiveSessionCreateEvent(HttpSession session)
	{
		sessions.put(session.getId(), session);
	}

	/** The ids of the live sessions. */
	public ArrayList<String> getAllSessionIDs()
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (Map.Entry<String, HttpSession> entry : liveSessions())
		{
			ids.add(entry.getKey());
		}
		return ids;
	}

	/** Whether the login has a live session. */
	public boolean hasActiveSession(Long loginId)
	{
		for (Map.Entry<String, HttpSession> entry : liveSessions())
		{
			if (loginId.equals(getLoginId(entry.getValue())))
			{
				return true;
			}
		}
		return false;
	}

	/** Ends the login's live sessions. */
	public void invalidateSessions(Long loginId)
	{
		for (Map.Entry<String, HttpSession> entry : liveSessions())
		{
			if (loginId.equals(getLoginId(entry.getValue())))
			{
				try
				{
					entry.getValue().invalidate();
				}
				catch (IllegalStateException e)
				{
					LOGGER.log(Level.FINE, "Session already ended", e);
				}
				sessions.remove(entry.getKey());
			}
		}
	}

	/** Rebuilds the delegation of every live session from the delegation tables. */
	public void updateAuthObject()
	{
		for (Map.Entry<String, HttpSession> entry : liveSessions())
		{
			Long loginId = getLoginId(entry.getValue());
			if (loginId != null)
			{
				try
				{
					ADMPAuthObject authObject = new ADMPAuthObject(loginId);
					entry.getValue().setAttribute("ADMP_AUTH_OBJECT", authObject);
					entry.getValue().setAttribute("AUTH_OBJECT", authObject);
				}
				catch (IllegalStateException e)
				{
					sessions.remove(entry.getKey());
				}
			}
		}
	}

	private Long getLoginId(HttpSession session)
	{
		try
		{
			Object loginId = session.getAttribute("ADMP_SESSION_LOGIN_ID");
			return loginId instanceof Long ? (Long) loginId : null;
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}

	/** The recorded sessions that the container has not invalidated; the others are forgotten. */
	private ArrayList<Map.Entry<String, HttpSession>> liveSessions()
	{
		ArrayList<Map.Entry<String, HttpSession>> live = new ArrayList<Map.Entry<String, HttpSession>>();
		Iterator<Map.Entry<String, HttpSession>> it = sessions.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, HttpSession> entry = it.next();
			try
			{
				entry.getValue().getCreationTime();
				live.add(entry);
			}
			catch (IllegalStateException e)
			{
				it.remove();
			}
		}
		return live;
	}
}
