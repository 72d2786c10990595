package com.adventnet.sym.adsm.common.server.websocket;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Ties a /tech_websocket connection to the technician's HTTP session: at the handshake it copies
 * the session's ADMP_SESSION_LOGIN_ID and the session id into the connection's user properties
 * (HTTP_SESSION_ID), which TechnicianWebSocket reads. A handshake without a logged-in session gets
 * neither, and its socket is never registered.
 */
public class WebSocketConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        if (httpSession == null) {
            return;
        }
        Object loginId = httpSession.getAttribute("ADMP_SESSION_LOGIN_ID");
        if (loginId == null) {
            return;
        }
        config.getUserProperties().put("ADMP_SESSION_LOGIN_ID", loginId);
        config.getUserProperties().put("HTTP_SESSION_ID", httpSession.getId());
    }
}
