/*
 * Manages AI assistant chat sessions. It creates a session and links it to a login, keeps one
 * initialized chat agent per session in memory, and reads back a user's recent sessions and a
 * session's chat history. The single instance from getInstance owns the session component and the
 * agent cache, while the static readers query tables directly. Creation goes through three steps
 * in order: the session component creates the session, a row maps it to the login, and then an
 * agent is built and cached. Later lookups rebuild the agent if the cache has dropped it, and
 * every cache read and write locks on the class object.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.ChatAgent;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.manageengine.aiagent.common.agent.AgentInputContext;
import com.manageengine.aiagent.common.agent.BaseAgent;
import com.manageengine.aiagent.common.agent.component.impl.AgentSessionComponent;
import com.manageengine.aiagent.common.agent.constants.AgentType;
import com.manageengine.aiagent.common.agent.factory.AgentFactory;
import com.manageengine.aiagent.common.exception.AIAgentException;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.session.data.Session;
import com.manageengine.aiagent.common.state.constants.ContextType;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class AISessionHandler {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built handler
     * to other threads.
     */
    private static volatile AISessionHandler sessionHandler = null;
    private AgentSessionComponent sessionManager = null;
    /**
     * Soft values let the garbage collector reclaim agents, and entries also leave after 20
     * sessions or after 10 minutes without access. A missing entry is not an error, because
     * getAgentBySessionID rebuilds the agent.
     */
    private Cache<Long,BaseAgent>sessionVsAgentCache; // session vs chat agent cache
    /**
     * One feature key is shared by session creation, the mapping row and the session list filter,
     * so all three stay consistent.
     */
    private static Long FEATURE_ID = 1L;
    public AISessionHandler() {
        this.sessionManager = new AgentSessionComponent("sessionMgr_AIAssistant");
        this.sessionVsAgentCache =CacheBuilder.newBuilder().softValues().initialCapacity(10).maximumSize(20).expireAfterAccess(10, TimeUnit.MINUTES).build();
    }

    public static AISessionHandler getInstance()
    {
        if (sessionHandler == null) {
            synchronized (AISessionHandler.class) {
                if (sessionHandler == null) {
                    sessionHandler = new AISessionHandler();
                }
            }
        }
        return sessionHandler;
    }

    public Long createSessionForLoginId(Long loginId,String sessionName) throws DataAccessException, AIAgentException {
        // Names over 100 characters keep their first 95 characters plus an ellipsis. For example,
        // a 120-character name becomes 98 characters, while a name of exactly 100 is kept. A null
        // name throws NullPointerException here.
        sessionName = sessionName.length() > 100? sessionName.substring(0,95) +"...":sessionName;
        Session session = sessionManager.createNewSession(FEATURE_ID, sessionName);
        // The mapping row is written before the agent is built, so a failed agent build still
        // leaves a listed session. A later getChatAgentBySessionID call builds its agent.
        this.addChatSessionForUser(session.getSessionId(),loginId);
        // create a chatAgent and add it to session vs chat agent cache
        ChatAgent chatAgent = this.createChatAgentBySessionID(session.getSessionId(), "CHAT_AGENT", AgentType.REACTIVE);
        // sync with chat agent getter
        synchronized(AISessionHandler.class){
            sessionVsAgentCache.put(session.getSessionId(), chatAgent);
        }
        return session.getSessionId();
    }

    public ChatAgent getChatAgentBySessionID(Long sessionId) throws AIAgentException{
        return this.getAgentBySessionID(sessionId,"CHAT_AGENT",AgentType.REACTIVE,ChatAgent.class);
    }

    /**
     * Builds an agent without touching the cache; the input context binds it to the session and
     * requests XML responses.
     */
    public ChatAgent createChatAgentBySessionID(Long sessionId, String agentName,AgentType agentType) throws AIAgentException{
        ChatAgent chatAgent = (ChatAgent) AgentFactory.createStandardAgent(agentName,agentType);
        final AgentInputContext inputContext = new AgentInputContext().setResponseType(AIResponseType.XML);
        inputContext.setSessionId(sessionId);
        chatAgent.initialize(inputContext);
        return chatAgent;
    }

    public <T extends BaseAgent > T getAgentBySessionID(Long sessionId,String agentName,AgentType agentType,Class<T> agentClass) throws AIAgentException{
        // The check, build and put all run under one class lock, so concurrent calls for one
        // session end up with a single agent.
        synchronized (AISessionHandler.class ){
            if(sessionVsAgentCache.getIfPresent(sessionId)!=null){
                return (T) sessionVsAgentCache.getIfPresent(sessionId);
            }
            // Unchecked cast: a wrong agentClass only fails where the caller uses the result.
            T agent = (T) AgentFactory.createStandardAgent(agentName,agentType);
            if(agent ==null){
                throw new AIAgentException("Agent not found for name: "+agentName+" for session : " +sessionId);
            }
            AgentInputContext inputContext = new AgentInputContext().setResponseType(AIResponseType.valueOf("XML"));
            inputContext.setSessionId(sessionId);
            agent.initialize(inputContext);
            sessionVsAgentCache.put(sessionId,agent);
            return agent;
        }

    }

    /**
     * Returns at most 10 of the login's sessions for FEATURE_ID, newest first. Each session is the
     * JSON of its ADSAISession row, with its name, id and creation time.
     */
    public static JSONArray getSessionListForLoginId (Long loginId) throws DataAccessException, AIAgentException {
        JSONArray sessionList = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAISession"));
        selectQuery.addJoin(new Join("ADSAISession", "ADMPAIChatSessionMapping", new String[]{"SESSION_ID"}, new String[]{"SESSION_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "SESSION_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "SESSION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "CREATED_AT"));
        Criteria criteria = new Criteria(Column.getColumn("ADMPAIChatSessionMapping", "LOGIN_ID"), loginId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAISession", "FEATURE_ID"), FEATURE_ID, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.setRange(new Range(0,10));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSAISession", "CREATED_AT"), false));
        DataObject dataObject = DataAccess.get(selectQuery);
        dataObject.getRowsAsStream("ADSAISession").forEach(row -> {
            sessionList.put(row.getAsJSON());
        });
        return sessionList;
    }

    /**
     * Builds an object with a chatEntries array of user and response entries for the session,
     * sorted by CHAT_ENTRY_ID ascending and capped at 100 rows. If nothing matches, the object has
     * no chatEntries key, because append creates the array on the first entry.
     */
    public static JSONObject getChatDataFromSessionId(Long sessionId) throws DataAccessException, AIAgentException {

        JSONObject chatData = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl( Table.getTable("ADSAIChatEntry") );
        selectQuery.addSelectColumn( new Column( "ADSAIChatEntry", "CHAT_ENTRY_ID" ) );
        selectQuery.addSelectColumn( new Column( "ADSAIChatEntry", "CONTEXT_TYPE" ) );
        selectQuery.addSelectColumn( new Column( "ADSAIChatEntry", "CONTEXT_VALUE" ) );
        selectQuery.addSelectColumn( new Column( "ADSAIChatEntry", "CREATED_AT" ) );
        selectQuery.addSortColumn(new SortColumn("ADSAIChatEntry","CHAT_ENTRY_ID",true));
        Criteria criteria = new Criteria( new Column("ADSAIChatEntry","SESSION_ID"),sessionId,0);
        criteria = criteria.and( new Criteria( new Column("ADSAIChatEntry","CONTEXT_TYPE"),new Integer[]{ContextType.USER.getValue(),ContextType.RESPONSE.getValue()},8) );
        selectQuery.setCriteria( criteria );
        selectQuery.setRange(new Range(0,100));
        DataObject dataObject = DataAccess.get(selectQuery);
        dataObject.getRowsAsStream("ADSAIChatEntry").forEach(row -> {
            // The stored integer maps back to its context type, and that name decides between user
            // and response handling.
            String contextType = ContextType.getContextType((Integer) row.get("CONTEXT_TYPE")).toString();
            String text = (String) row.get("CONTEXT_VALUE");

            boolean shouldAddEntry = true;
            if (contextType.equalsIgnoreCase(ContextType.RESPONSE.toString())) {
                // Response entries hold XML; the JSON form exposes its root keys so one of the
                // three cases below can be chosen.
                JSONObject data = XML.toJSONObject(text);
                // With neither key, the text becomes a fixed failure message. With only
                // ad_assistant_response, its reply child becomes the text, and getString throws if
                // reply is absent. With any TOOL key, the entry is left out of the history.
                if (!data.has("ad_assistant_response") && !data.has("TOOL")) {
                    text = "Failed to get a response from the assistant.";
                } else if (!data.has("TOOL")) {
                    text = data.getJSONObject("ad_assistant_response").getString("reply");
                } else {
                    shouldAddEntry = false;
                }
            }

            if (shouldAddEntry) {
                JSONObject chatEntry = new JSONObject();
                chatEntry.put("chatEntryId", row.get("CHAT_ENTRY_ID"));
                // Only USER entries are labelled user; every other kept entry is a response.
                chatEntry.put("sender", contextType.equalsIgnoreCase(ContextType.USER.toString()) ? "user" : "assistant");
                chatEntry.put("text", text);
                chatEntry.put("timestamp", row.get("CREATED_AT"));
                chatData.append("chatEntries", chatEntry);
            }
        });
        return chatData;
    }

    /**
     * Inserts the row linking the session to the login; getSessionListForLoginId finds a user's
     * sessions only through this row.
     */
    public void addChatSessionForUser( Long sessionId, Long loginId ) throws DataAccessException{
        Row row = new Row( "ADMPAIChatSessionMapping" );
        row.set( "SESSION_ID", sessionId );
        row.set( "AI_FEATURE_ID", FEATURE_ID );
        row.set( "LOGIN_ID", loginId );
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow( row );
        CommonUtil.getPersistence().add( dataObject );
    }
}
