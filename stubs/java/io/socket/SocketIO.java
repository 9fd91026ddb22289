// Stand-in for io.socket.SocketIO of socket.io-java-client (not served by the registry).
// Written from its callers ChatFragment and WpApiClient. The protocol is handed on to the served
// io.socket:socket.io-client (io.socket.client.IO / Socket), which speaks to socket.io 2.x servers.
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One connection to a socket.io server. Nothing is sent before {@link #connect(IOCallback)};
 * from then on the server's events reach the callback on the socket's own thread.
 */
public class SocketIO {
    private final Socket socket;
    private IOCallback callback;

    public SocketIO(String url) throws MalformedURLException {
        IO.Options options = new IO.Options();
        // Each SocketIO keeps its own connection, even to a URL already connected.
        options.forceNew = true;
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    /** The callback given to connect, null before. */
    public IOCallback getCallback() {
        return callback;
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void connect(final IOCallback callback) {
        this.callback = callback;

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        Emitter.Listener onError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object error = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException(String.valueOf(error),
                        error instanceof Throwable ? (Throwable) error : null));
            }
        };
        socket.on(Socket.EVENT_CONNECT_ERROR, onError);
        socket.on(Socket.EVENT_ERROR, onError);
        socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                IOAcknowledge ack = acknowledge(args);
                Object data = args.length > (ack != null ? 1 : 0) ? args[0] : null;
                if (data instanceof JSONObject)
                    callback.onMessage((JSONObject) data, ack);
                else
                    callback.onMessage(String.valueOf(data), ack);
            }
        });

        // The served client has no catch-all listener. Its manager hands every decoded packet to
        // this listener before the socket handles it, so a listener for an event's name is in
        // place when the socket emits that event.
        socket.io().on(Manager.EVENT_PACKET, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Packet packet = (Packet) args[0];
                if (packet.type != Parser.EVENT && packet.type != Parser.BINARY_EVENT)
                    return;
                final String event = ((JSONArray) packet.data).optString(0);
                if (socket.hasListeners(event))
                    return;
                socket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        IOAcknowledge ack = acknowledge(args);
                        if (ack != null)
                            args = Arrays.copyOf(args, args.length - 1);
                        callback.on(event, ack, args);
                    }
                });
            }
        });

        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    /** The served client passes an acknowledgement request as the event's last argument. */
    private static IOAcknowledge acknowledge(Object[] args) {
        if (args.length == 0 || !(args[args.length - 1] instanceof Ack))
            return null;
        final Ack ack = (Ack) args[args.length - 1];
        return new IOAcknowledge() {
            @Override
            public void ack(Object... args) {
                ack.call(args);
            }
        };
    }
}
