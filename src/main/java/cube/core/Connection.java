package cube.core;

import cube.service.common.model.CubeError;
import cube.utils.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's one connection to the server: a TCP socket carrying one JSON object per line.
 * Requests carry an sn and are answered with the same sn; lines without an sn are notices, handed
 * to the notice handler. A reader thread delivers both.
 */
public class Connection {

    private final static String TAG = "Connection";

    /** Error code given to every waiting request when the connection is lost or can't be made. */
    public final static int CODE_LOST = 503;

    /** Error code of a request sent while there is no connection. */
    public final static int CODE_NOT_CONNECTED = 502;

    public interface Callback {
        /** Exactly one of data and error is null. */
        void onAnswer(JSONObject data, CubeError error);
    }

    public interface NoticeHandler {
        void onNotice(String action, JSONObject data);

        void onClosed();
    }

    private final NoticeHandler handler;

    private final AtomicLong sn = new AtomicLong();

    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();

    private Socket socket;

    private OutputStream out;

    private volatile long roundTrip = -1;

    private static class Pending {
        final Callback callback;
        final long sent = System.currentTimeMillis();

        Pending(Callback callback) {
            this.callback = callback;
        }
    }

    public Connection(NoticeHandler handler) {
        this.handler = handler;
    }

    /**
     * Connects and starts the reader thread; false when the server can't be reached.
     */
    public synchronized boolean connect(String host, int port) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            this.socket = s;
            this.out = s.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.e(TAG, "can't connect to " + host + ":" + port + ": " + e.getMessage());
            return false;
        }
        Socket connected = this.socket;
        Thread reader = new Thread(() -> read(connected), "cube-connection-reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized boolean isConnected() {
        return this.socket != null && !this.socket.isClosed();
    }

    /**
     * The last measured time between a request and its answer, in milliseconds; -1 before the
     * first answer.
     */
    public long getRoundTrip() {
        return this.roundTrip;
    }

    /**
     * Sends a request; the callback, which may be null, hears the answer on the reader thread.
     */
    public void request(String action, JSONObject data, Callback callback) {
        long n = this.sn.incrementAndGet();
        JSONObject packet = new JSONObject();
        try {
            packet.put("action", action);
            packet.put("sn", n);
            packet.put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        Callback cb = callback != null ? callback : (d, e) -> { };
        this.pending.put(n, new Pending(cb));
        if (!write(packet)) {
            if (this.pending.remove(n) != null) {
                cb.onAnswer(null, new CubeError(CODE_NOT_CONNECTED, "Not connected"));
            }
        }
    }

    private synchronized boolean write(JSONObject packet) {
        if (this.out == null) {
            return false;
        }
        try {
            this.out.write((packet.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            this.out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = this.socket;
            this.socket = null;
            this.out = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
        failWaiting();
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException e) {
            LogUtil.i(TAG, "connection ended: " + e.getMessage());
        }
        synchronized (this) {
            if (this.socket != s) {
                // closed on purpose: close() has answered what waited
                return;
            }
            this.socket = null;
            this.out = null;
        }
        failWaiting();
        this.handler.onClosed();
    }

    /** Answers every waiting request with CODE_LOST. */
    private void failWaiting() {
        List<Pending> waiting = new ArrayList<>(this.pending.values());
        this.pending.clear();
        for (Pending p : waiting) {
            p.callback.onAnswer(null, new CubeError(CODE_LOST, "Connection lost"));
        }
    }

    private void dispatch(String line) {
        try {
            JSONObject packet = new JSONObject(line);
            String action = packet.optString("action");
            JSONObject data = packet.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            if (!packet.has("sn")) {
                this.handler.onNotice(action, data);
                return;
            }
            Pending p = this.pending.remove(packet.getLong("sn"));
            if (p == null) {
                return;
            }
            this.roundTrip = System.currentTimeMillis() - p.sent;
            JSONObject state = packet.optJSONObject("state");
            int code = state != null ? state.optInt("code", 200) : 200;
            if (code == 200) {
                p.callback.onAnswer(data, null);
            } else {
                p.callback.onAnswer(null, new CubeError(code, state.optString("desc")));
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad line from the server: " + line);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "a listener failed: " + e.getMessage(), e);
        }
    }
}
