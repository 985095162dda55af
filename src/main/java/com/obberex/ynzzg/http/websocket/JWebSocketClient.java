/*
 * WebSocket client fixed to the RFC 6455 draft, whose event hooks all do nothing. Callers subclass
 * it and override only the events they handle, as WebSocketService does for messages, close and
 * error.
 */
package com.obberex.ynzzg.http.websocket;

import java.net.URI;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    public JWebSocketClient(URI serverUri) {
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
    }

    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
    }
}
