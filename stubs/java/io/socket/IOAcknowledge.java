// Stand-in for io.socket.IOAcknowledge of socket.io-java-client (not served by the registry).
// Written from its caller ChatFragment, which receives it with every event.
package io.socket;

/**
 * Answers an event the server sent with an acknowledgement request. Events without such a request
 * come with a null acknowledge.
 */
public interface IOAcknowledge {
    void ack(Object... args);
}
