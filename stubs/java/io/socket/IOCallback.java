// Stand-in for io.socket.IOCallback of socket.io-java-client (not served by the registry).
// Written from its caller ChatFragment; SocketIO in this folder calls it.
package io.socket;

import org.json.JSONObject;

/**
 * Receives what the chat server sends over a {@link SocketIO}. Called on the socket's own thread,
 * not on the UI thread.
 */
public interface IOCallback {
    void onDisconnect();

    void onConnect();

    /** A "message" whose argument is not a JSON object. */
    void onMessage(String data, IOAcknowledge ack);

    /** A "message" whose argument is a JSON object. */
    void onMessage(JSONObject data, IOAcknowledge ack);

    /** Every other event the server emits; JSON objects arrive as JSONObject. */
    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
