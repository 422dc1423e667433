/*
 * Stand-in for the Cube server, which can't be had here. Plain Java: it listens on a loopback TCP
 * port, reads one JSON object per line, keeps its state in memory and answers each request from
 * that state, sending notices to the devices that a change concerns. Each area of actions is a
 * class of its own beside this one.
 */
package cube.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CubeServer {

    /** Answers a request: the data of the answer, or a Refused. Runs under the server's lock. */
    public interface Handler {
        JsonElement handle(Client client, JsonObject data) throws Refused;
    }

    /** A refused request: its state code and desc go back to the engine. */
    public static class Refused extends Exception {
        final int code;

        public Refused(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** One connected device. */
    public class Client {
        final Socket socket;
        final OutputStream out;
        /** Set by sign-in. */
        public String cubeId;
        public String deviceId;
        public JsonObject device;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(JsonObject packet) {
            try {
                this.out.write((packet.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                this.out.flush();
            } catch (IOException e) {
                // the reader of this client notices the closed socket
            }
        }
    }

    private final ServerSocket serverSocket;

    private final Map<String, Handler> handlers = new HashMap<>();

    private final List<Client> clients = new CopyOnWriteArrayList<>();

    /** Notices made while a request is handled; sent after its answer. */
    private final List<Object[]> outbox = new ArrayList<>();

    /** Called when a device's connection closes, after its sign-out. */
    private final List<java.util.function.Consumer<Client>> closeHooks = new ArrayList<>();

    // The areas, each registering its actions; later areas may use the earlier ones.
    final UserArea users = new UserArea(this);

    final FileArea files = new FileArea(this);

    final GroupArea groups = new GroupArea(this);

    final FileYunArea fileYun = new FileYunArea(this);

    final GroupActions groupActions = new GroupActions(this);

    final ShareDesktopArea desktops = new ShareDesktopArea(this);

    final CallArea calls = new CallArea(this);

    final MediaArea media = new MediaArea(this);

    final ConferenceArea conferences = new ConferenceArea(this);

    final LiveArea live = new LiveArea(this);

    final WhiteboardArea whiteboards = new WhiteboardArea(this);

    final ContactArea contacts = new ContactArea(this);

    final SettingArea settings = new SettingArea(this);

    final InstructionArea instructions = new InstructionArea(this);

    final MessageArea messages = new MessageArea(this);

    private final Thread acceptor = new Thread(this::accept, "stub-server");

    private CubeServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on the loopback port (0: any free one) and returns at once. */
    public static CubeServer start(int port) throws IOException {
        CubeServer server = new CubeServer(port);
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CubeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    /** Stops listening, and returns once the port refuses connections, then drops every device. */
    public void stop() {
        try {
            this.serverSocket.close();
            // The listening socket closes for good only when the accepting thread has left accept.
            this.acceptor.join(5000);
        } catch (IOException | InterruptedException e) {
            // already closed
        }
        for (Client c : this.clients) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public void on(String action, Handler handler) {
        this.handlers.put(action, handler);
    }

    public void onClose(java.util.function.Consumer<Client> hook) {
        this.closeHooks.add(hook);
    }

    private void accept() {
        while (!this.serverSocket.isClosed()) {
            try {
                Client c = new Client(this.serverSocket.accept());
                this.clients.add(c);
                Thread t = new Thread(() -> serve(c), "stub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Client c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handle(c, JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            // the device went away
        }
        this.clients.remove(c);
        synchronized (this) {
            for (java.util.function.Consumer<Client> hook : this.closeHooks) {
                hook.accept(c);
            }
            flush();
        }
    }

    private synchronized void handle(Client c, JsonObject packet) {
        String action = packet.get("action").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("action", action);
        answer.add("sn", packet.get("sn"));
        JsonObject state = new JsonObject();
        Handler h = this.handlers.get(action);
        JsonObject data = packet.has("data") ? packet.getAsJsonObject("data") : new JsonObject();
        try {
            if (h == null) {
                throw new Refused(404, "Unknown action " + action);
            }
            if (c.cubeId == null && !action.equals("user.login") && !action.equals("device.register")) {
                throw new Refused(401, "Not signed in");
            }
            JsonElement result = h.handle(c, data);
            state.addProperty("code", 200);
            state.addProperty("desc", "OK");
            answer.add("data", result != null ? result : new JsonObject());
        } catch (Refused r) {
            this.outbox.clear();
            state.addProperty("code", r.code);
            state.addProperty("desc", r.getMessage());
        } catch (RuntimeException e) {
            this.outbox.clear();
            state.addProperty("code", 400);
            state.addProperty("desc", "Bad request: " + e);
        }
        answer.add("state", state);
        c.send(answer);
        flush();
    }

    private void flush() {
        for (Object[] n : this.outbox) {
            ((Client) n[0]).send((JsonObject) n[1]);
        }
        this.outbox.clear();
    }

    // ---- what the areas share ----

    /** The signed-in devices of a user. */
    public synchronized List<Client> devicesOf(String cubeId) {
        List<Client> list = new ArrayList<>();
        for (Client c : this.clients) {
            if (cubeId != null && cubeId.equals(c.cubeId)) {
                list.add(c);
            }
        }
        return list;
    }

    public boolean isOnline(String cubeId) {
        return !devicesOf(cubeId).isEmpty();
    }

    /** Every signed-in device, for areas that address devices by id. */
    public List<Client> allDevices() {
        List<Client> list = new ArrayList<>();
        for (Client c : this.clients) {
            if (c.cubeId != null) {
                list.add(c);
            }
        }
        return list;
    }

    /** Queues a notice to one device, sent after the answer of the request being handled. */
    public void notice(Client to, String action, JsonObject data) {
        JsonObject packet = new JsonObject();
        packet.addProperty("action", action);
        packet.add("data", data);
        this.outbox.add(new Object[] {to, packet});
    }

    /**
     * Queues a notice to every signed-in device of the users, and to the operator's other devices,
     * never to the operator's own device, which hears the answer. The data gets the operator.
     */
    public void notify(Client operator, Collection<String> users, String action, JsonObject data) {
        data.add("operator", operatorOf(operator));
        Set<String> all = new LinkedHashSet<>(users);
        all.add(operator.cubeId);
        for (String u : all) {
            for (Client c : devicesOf(u)) {
                if (c != operator) {
                    notice(c, action, data);
                }
            }
        }
    }

    /** The operator of a notice: who acted, from which device. */
    public JsonObject operatorOf(Client c) {
        JsonObject op = this.users.profile(c.cubeId).deepCopy();
        op.addProperty("deviceId", c.deviceId);
        return op;
    }

    public static JsonArray array(Collection<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) {
                a.add((JsonElement) v);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }

    public static List<String> strings(JsonObject data, String name) {
        List<String> list = new ArrayList<>();
        if (data.has(name) && data.get(name).isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray(name)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    public static String string(JsonObject data, String name) throws Refused {
        if (!data.has(name) || data.get(name).isJsonNull() || data.get(name).getAsString().isEmpty()) {
            throw new Refused(400, "Missing " + name);
        }
        return data.get(name).getAsString();
    }
}
