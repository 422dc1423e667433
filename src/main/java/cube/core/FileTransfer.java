package cube.core;

import android.util.Base64;

import cube.service.common.model.CubeError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Moves one file's content over the engine's connection, in base64 chunks of a fixed size:
 * "file.upload" sends a chunk, "file.download" fetches one, "file.cancel" drops what the server
 * holds. Pause, resume and cancel act between chunks. The listener hears the reader thread.
 */
public class FileTransfer {

    public final static int CHUNK_SIZE = 16 * 1024;

    public interface Listener {
        void onProgress(long done, long total);

        void onCompleted();

        void onFailed(CubeError error);
    }

    private final EngineRoot engine;

    private final String key;

    private final File file;

    private final boolean upload;

    private final Listener listener;

    private long offset = 0;

    private long total;

    private boolean paused = false;

    private boolean canceled = false;

    private boolean waiting = false;

    /**
     * @param key   the name the server keeps the content under
     * @param file  the local file: read for an upload, written for a download
     */
    public FileTransfer(EngineRoot engine, String key, File file, boolean upload, Listener listener) {
        this.engine = engine;
        this.key = key;
        this.file = file;
        this.upload = upload;
        this.listener = listener;
        this.total = upload ? file.length() : -1;
    }

    public String getKey() {
        return this.key;
    }

    public void start() {
        if (!this.upload) {
            File parent = this.file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            this.file.delete();
        }
        next();
    }

    /**
     * True when the transfer was running and now pauses after the chunk in flight; false when that
     * chunk is the last.
     */
    public synchronized boolean pause() {
        boolean lastInFlight = this.waiting && this.total >= 0 && this.offset + CHUNK_SIZE >= this.total;
        if (this.paused || this.canceled || isDone() || lastInFlight) {
            return false;
        }
        this.paused = true;
        return true;
    }

    /** True when a paused transfer goes on. */
    public boolean resume() {
        synchronized (this) {
            if (!this.paused || this.canceled) {
                return false;
            }
            this.paused = false;
        }
        next();
        return true;
    }

    /** Stops the transfer and drops what the server holds of an upload. */
    public void cancel() {
        synchronized (this) {
            if (this.canceled) {
                return;
            }
            this.canceled = true;
        }
        if (this.upload) {
            this.engine.request("file.cancel", ServiceBase.json("key", this.key), null);
        }
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    private boolean isDone() {
        return this.total >= 0 && this.offset >= this.total && this.offset > 0;
    }

    private void next() {
        JSONObject data;
        synchronized (this) {
            // One chunk in flight at a time: the answer or a resume, whichever comes second, sends
            // nothing.
            if (this.paused || this.canceled || this.waiting || isDone()) {
                return;
            }
            this.waiting = true;
            try {
                data = this.upload ? readChunk() : ServiceBase.json("key", this.key, "offset", this.offset,
                        "length", CHUNK_SIZE);
            } catch (IOException e) {
                this.waiting = false;
                this.listener.onFailed(new CubeError(400, "Can't read " + this.file + ": " + e.getMessage()));
                return;
            }
        }
        this.engine.request(this.upload ? "file.upload" : "file.download", data, this::onAnswer);
    }

    private JSONObject readChunk() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(this.file, "r")) {
            int n = (int) Math.min(CHUNK_SIZE, this.total - this.offset);
            byte[] chunk = new byte[n];
            raf.seek(this.offset);
            raf.readFully(chunk);
            return ServiceBase.json("key", this.key, "offset", this.offset, "total", this.total,
                    "data", Base64.encodeToString(chunk, Base64.NO_WRAP));
        }
    }

    private void onAnswer(JSONObject answer, CubeError error) {
        long done;
        boolean finished;
        synchronized (this) {
            this.waiting = false;
            if (this.canceled) {
                return;
            }
            if (error == null) {
                try {
                    if (this.upload) {
                        this.offset = answer.getLong("received");
                    } else {
                        this.total = answer.getLong("total");
                        byte[] chunk = Base64.decode(answer.optString("data"), Base64.NO_WRAP);
                        try (RandomAccessFile raf = new RandomAccessFile(this.file, "rw")) {
                            raf.seek(this.offset);
                            raf.write(chunk);
                        }
                        this.offset += chunk.length;
                    }
                } catch (JSONException | IOException e) {
                    error = new CubeError(500, "Bad chunk: " + e.getMessage());
                }
            }
            done = this.offset;
            finished = this.offset >= this.total;
        }
        if (error != null) {
            this.listener.onFailed(error);
            return;
        }
        this.listener.onProgress(done, this.total);
        if (finished) {
            this.listener.onCompleted();
        } else {
            next();
        }
    }
}
