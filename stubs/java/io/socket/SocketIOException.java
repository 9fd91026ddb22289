// Stand-in for io.socket.SocketIOException of socket.io-java-client (not served by the registry).
// Written from its caller ChatFragment (IOCallback.onError).
package io.socket;

/**
 * A connection or protocol error reported through {@link IOCallback#onError}.
 */
public class SocketIOException extends Exception {
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
