/*
 * Sends a patch-updater request to the server on localhost over the handshake channel, then prints
 * and logs the reply. main joins its arguments into one message for jarSwap.
 */
package com.zoho.mickey.tools;

import com.adventnet.mfw.ConsoleOut;
import com.zoho.net.handshake.HandShakeClient;
import com.zoho.net.handshake.HandShakePacket;
import com.zoho.net.handshake.HandShakeUtil;

import java.util.logging.Logger;

public class RuntimePatchUpdaterRequest {
    private static final Logger LOGGER = Logger.getLogger(RuntimePatchUpdaterRequest.class.getName());

    public static void main(String[] args) {
        // Arguments are joined with single spaces and then trimmed, so ["swap", "a.jar"] becomes
        // "swap a.jar".
        StringBuilder sb = new StringBuilder();
        for(String arg:args) {
            LOGGER.info("request message :"+arg+"\n");
            sb.append(arg).append(' ');
        }
        jarSwap(sb.toString().trim());
    }

    public static void jarSwap(String message) {
        try {
            final String host = "localhost";

            HandShakeClient handShakeClient = HandShakeUtil.getHandShakeClient(host);
            // A null client is reported as the server having shut down.
            if (handShakeClient != null) {
                HandShakePacket pingMessage = handShakeClient.getPingMessageAndExit("patchUpdater " + (message == null ? "" : message));
                ConsoleOut.println(pingMessage.toString());
                LOGGER.info(pingMessage.toString());
            } else {
                ConsoleOut.println("Server Already Shutdown");
            }
        }catch(Exception exception) {
            ConsoleOut.println("Exception occurred while running RuntimePatchUpdater");
        }
    }
}
