/*
 * Registers TechnicianWebSocket at path /tech_websocket when the web application starts, attaching
 * a WebSocketConfigurator to that endpoint. The server container is fetched through the servlet
 * context attribute that the Java WebSocket API defines. A registration failure is rethrown
 * unchecked instead of being ignored.
 */
package com.adventnet.sym.adsm.common.server.websocket;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

@WebListener
public class WebSocketInitializer implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        System.out.println("WebSocketInitializer contextInitialized");

        ServerContainer serverContainer = (ServerContainer) sce.getServletContext()
                .getAttribute("javax.websocket.server.ServerContainer");

        try {
            serverContainer.addEndpoint(
                    ServerEndpointConfig.Builder
                            .create(
                                    TechnicianWebSocket.class,
                                    "/tech_websocket"
                            )
                            .configurator(new WebSocketConfigurator())
                            .build()
            );

            System.out.println("WebSocket /tech_websocket Registered with Configurator");

        } catch (Exception e) {
            // Wrapping in RuntimeException lets the failure leave contextInitialized, which cannot
            // throw checked exceptions.
            throw new RuntimeException("WebSocket registration failed", e);
        }

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        System.out.println("WebSocket context destroyed");
    }
}
