// Stand-in for the app's server (backend replacement): the socket.io side on 127.0.0.1:8081 (netty-socketio,
// which speaks socket.io-client 0.6.0's protocol). Providers come online with "init", calls ring with "call" and
// "incomingCallsUpdate", and "enterChat", "rejectCall", "endCall", "closeCall" and "partnerLeft" run a chat.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Sockets {

    private final Store store;
    private final SocketIOServer server;
    private final Map<Integer, SocketIOClient> providers = new HashMap<>();
    private final Set<Integer> onCall = new HashSet<>();
    private final Map<Integer, SocketIOClient> patients = new HashMap<>();

    Sockets(Store store) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname(Backend.address("socket.example"));
        config.setPort(8081);
        config.getSocketConfig().setReuseAddress(true);
        config.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> args, SocketIOClient client) {
                e.printStackTrace();
            }
        });
        server = new SocketIOServer(config);
        server.addMultiTypeEventListener("init", (client, args, ack) ->
                init(client, str(args.get(0)), Boolean.parseBoolean(str(args.get(1)))),
                Object.class, Object.class);
        server.addMultiTypeEventListener("enterChat", (client, args, ack) ->
                enterChat(client, str(args.get(0)), str(args.get(1)),
                        Boolean.parseBoolean(str(args.get(2)))),
                Object.class, Object.class, Object.class);
        server.addMultiTypeEventListener("rejectCall", (client, args, ack) ->
                rejectCall(str(args.get(0)), str(args.get(1))), Object.class, Object.class);
        server.addMultiTypeEventListener("endCall", (client, args, ack) ->
                endCall(client, str(args.get(0)), str(args.get(1))), Object.class, Object.class);
        server.addDisconnectListener(this::disconnected);
    }

    private static String str(Object o) {
        return String.valueOf(o);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    String status(int providerId) {
        synchronized (store) {
            SocketIOClient client = providers.get(providerId);
            return client == null || !client.isChannelOpen() ? "offline" : onCall.contains(providerId) ? "busy" : "online";
        }
    }

    /** A chat ended over HTTP (v2/endChat): the other side hears "endCall". */
    void endedBy(Store.Chat chat, int userId) {
        send(userId == chat.providerId ? patients.get(chat.patientId) : providers.get(chat.providerId), "endCall");
    }

    /** Rings the provider: the call itself and the whole waiting queue. */
    void pushCall(Store.Chat chat) {
        SocketIOClient client = providers.get(chat.providerId);
        if (client != null) {
            client.sendEvent("call", store.callObject(chat, null));
        }
        pushQueue(chat.providerId);
    }

    void pushQueue(int providerId) {
        SocketIOClient client = providers.get(providerId);
        if (client != null) {
            client.sendEvent("incomingCallsUpdate", store.queue(providerId));
        }
    }

    private void send(SocketIOClient client, String event, Object... data) {
        if (client != null) {
            client.sendEvent(event, data);
        }
    }

    private void init(SocketIOClient client, String providerId, boolean busy) {
        synchronized (store) {
            Store.User u = store.users.get(Store.intOf(providerId));
            if (u == null || !u.provider) {
                return;
            }
            providers.put(u.id, client);
            if (busy) {
                onCall.add(u.id);
            } else {
                onCall.remove(u.id);
            }
            pushQueue(u.id);
        }
    }

    private void enterChat(SocketIOClient client, String patientId, String doctorId, boolean isDoctor) {
        synchronized (store) {
            Store.Chat chat = store.openChat(patientId, doctorId);
            if (chat == null) {
                return;
            }
            if (isDoctor) {
                providers.put(chat.providerId, client);
                store.accept(chat);
            } else {
                patients.put(chat.patientId, client);
            }
        }
    }

    private void rejectCall(String doctorId, String patientId) {
        synchronized (store) {
            Store.Chat chat = store.openChat(patientId, doctorId);
            if (chat == null || !chat.state.equals("waiting")) {
                return;
            }
            chat.state = "rejected";
            chat.ended = java.time.Instant.now();
            send(patients.get(chat.patientId), "endCall");
            pushQueue(chat.providerId);
        }
    }

    private void endCall(SocketIOClient client, String patientId, String doctorId) {
        synchronized (store) {
            Store.Chat chat = store.openChat(patientId, doctorId);
            if (chat == null) {
                return;
            }
            boolean waiting = chat.state.equals("waiting");
            store.end(chat);
            SocketIOClient doctor = providers.get(chat.providerId);
            SocketIOClient patient = patients.get(chat.patientId);
            if (waiting) {
                send(doctor, "closeCall", String.valueOf(chat.patientId));
                send(patient, "endCall");
                pushQueue(chat.providerId);
            } else {
                send(client == doctor ? patient : doctor, "endCall");
            }
        }
    }

    /** A provider goes offline; the other side of an active chat hears "partnerLeft". */
    private void disconnected(SocketIOClient client) {
        synchronized (store) {
            Set<Integer> gone = new HashSet<>();
            for (Map.Entry<Integer, SocketIOClient> e : providers.entrySet()) {
                if (e.getValue() == client) {
                    gone.add(e.getKey());
                }
            }
            for (Map.Entry<Integer, SocketIOClient> e : patients.entrySet()) {
                if (e.getValue() == client) {
                    gone.add(e.getKey());
                }
            }
            providers.values().remove(client);
            patients.values().remove(client);
            for (Store.Chat c : store.chats.values()) {
                if (c.state.equals("active") && gone.contains(c.providerId)) {
                    send(patients.get(c.patientId), "partnerLeft");
                } else if (c.state.equals("active") && gone.contains(c.patientId)) {
                    send(providers.get(c.providerId), "partnerLeft");
                }
            }
            onCall.removeIf(id -> !providers.containsKey(id));
        }
    }
}
