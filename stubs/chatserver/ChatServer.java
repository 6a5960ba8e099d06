package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the chat server, which these machines lack: a small working server on 127.0.0.1
 * for the ten paths of com.valrotia.cryptomessenger.Constants, keeping users, public keys and
 * messages in memory. Start: ChatServer PORT (0 picks a free port).
 */
public class ChatServer {

    private static class User {
        String publicKey;
        Date lastActive = new Date();
    }

    private static class Message {
        long id;
        String senderUuid;
        String receiverUuid;
        String message;
        String aesKey;
        boolean received;
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private long nextMessageId = 1;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChatServer chatServer = new ChatServer(Integer.parseInt(args[0]));
        System.out.println("Chat server on http://127.0.0.1:" + chatServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                code = answer(exchange.getRequestURI().getPath(), body.isEmpty() ? new JSONObject() : new JSONObject(body), answer);
            }
        } catch (JSONException e) {
            code = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Fills the answer for one request and returns its HTTP code.
     */
    private int answer(String path, JSONObject request, JSONObject answer) throws JSONException {
        for (String ownId : new String[] {"in_user_uuid", "in_sender_uuid", "in_my_uuid"}) {
            User user = users.get(request.optString(ownId));
            if (user != null) {
                user.lastActive = new Date();
            }
        }
        switch (path) {
            case "/new/unique/id": {
                String uuid = UUID.randomUUID().toString();
                users.put(uuid, new User());
                answer.put("uniqueId", uuid);
                return 200;
            }
            case "/update/public/key": {
                User user = users.get(request.getString("in_user_uuid"));
                if (user == null) {
                    return 500;
                }
                user.publicKey = request.getString("in_public_key");
                return 200;
            }
            case "/check/recipient/existence": {
                String uuid = request.getString("in_uuid_to_check");
                User user = users.get(uuid);
                if (user == null || user.publicKey == null) {
                    return 404;
                }
                answer.put("user_uuid", uuid);
                answer.put("publicKey", user.publicKey);
                return 200;
            }
            case "/load/recipient/public/key": {
                User user = users.get(request.getString("in_receiver_uuid"));
                if (user == null || user.publicKey == null) {
                    return 404;
                }
                answer.put("publicKey", user.publicKey);
                return 200;
            }
            case "/insert/message": {
                if (!users.containsKey(request.getString("in_receiver_uuid"))) {
                    answer.put("output", "Receiver not found");
                    return 404;
                }
                Message message = new Message();
                message.id = nextMessageId++;
                message.senderUuid = request.getString("in_sender_uuid");
                message.receiverUuid = request.getString("in_receiver_uuid");
                message.message = request.getString("in_message");
                message.aesKey = request.getString("in_aes_key");
                messages.add(message);
                answer.put("output", String.valueOf(message.id));
                return 200;
            }
            case "/get/messages": {
                String myUuid = request.getString("in_my_uuid");
                JSONArray askedIds = request.optJSONArray("message_id_array");
                JSONArray output = new JSONArray();
                JSONArray delivery = new JSONArray();
                for (Message message : messages) {
                    if (message.receiverUuid.equals(myUuid) && !message.received) {
                        output.put(new JSONObject().put("id", String.valueOf(message.id)).put("senderUuid", message.senderUuid)
                                .put("message", message.message).put("aesKey", message.aesKey));
                    }
                    for (int i = 0; askedIds != null && i < askedIds.length(); i++) {
                        if (message.received && askedIds.getString(i).equals(String.valueOf(message.id))) {
                            delivery.put(new JSONObject().put("messageId", String.valueOf(message.id)));
                        }
                    }
                }
                answer.put("output", output);
                answer.put("delivery", delivery);
                return users.containsKey(myUuid) ? 200 : 404;
            }
            case "/set/messages/received": {
                JSONArray ids = request.getJSONArray("message_id_array");
                for (int i = 0; i < ids.length(); i++) {
                    for (Message message : messages) {
                        if (ids.getString(i).equals(String.valueOf(message.id))) {
                            message.received = true;
                        }
                    }
                }
                return 200;
            }
            case "/get/new/recipients": {
                String myUuid = request.getString("in_my_uuid");
                Set<String> senders = new LinkedHashSet<>();
                for (Message message : messages) {
                    if (message.receiverUuid.equals(myUuid) && !message.received && users.containsKey(message.senderUuid)) {
                        senders.add(message.senderUuid);
                    }
                }
                JSONArray output = new JSONArray();
                for (String sender : senders) {
                    output.put(new JSONObject().put("uuid", sender).put("publicKey", users.get(sender).publicKey));
                }
                answer.put("output", output);
                return users.containsKey(myUuid) ? 200 : 404;
            }
            case "/get/recipients/last/active/times": {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONArray recipients = request.getJSONArray("recipients_array");
                JSONArray results = new JSONArray();
                for (int i = 0; i < recipients.length(); i++) {
                    User user = users.get(recipients.getString(i));
                    if (user != null) {
                        results.put(new JSONObject().put("uuid", recipients.getString(i)).put("lastActive", format.format(user.lastActive)));
                    }
                }
                answer.put("results", results);
                return 200;
            }
            case "/kill/switch/function": {
                String uuid = request.getString("in_user_uuid");
                users.remove(uuid);
                Iterator<Message> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    if (message.senderUuid.equals(uuid) || message.receiverUuid.equals(uuid)) {
                        iterator.remove();
                    }
                }
                return 200;
            }
            default:
                return 404;
        }
    }
}
