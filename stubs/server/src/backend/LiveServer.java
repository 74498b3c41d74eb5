package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the live broadcast server of one room on air (what the belbevo native libraries
 * talk to; see stubs/native/belbevo.c). It listens on 127.0.0.1 at the ports the app derives from
 * live_total_api's anal_seq (AirOpenView.setLiveData): anal_seq+"50" chat, +"60" video, +"70"
 * voice. Packets both ways: 4-byte big-endian head length, head, 4-byte big-endian body length,
 * body.
 * <ul>
 * <li>Chat: heads are JSON objects in MS949 (ChatLib). {"cmd":"join",...} enters the room;
 * "msg_send" and "starcandy" from a member go, as sent, to every member (the sender too) and onto
 * the chat history; "out" leaves the room. {@link #announce} sends a server notice
 * (chat_freeze, chat_thaw, chattin_out, forced_out, exit ...); {@link #close} announces
 * {"cmd":"exit","position":"1"} (the host ended the broadcast) before it hangs up.</li>
 * <li>Video: after {"join_room":..}, a stand-in frame as the body (width 2 bytes BE, height 2
 * bytes BE, RGB bytes; 64x48, moving colours) at once and every half second.</li>
 * <li>Voice: after {"join_room":..}, 100 ms of 8 kHz 16-bit mono PCM (little-endian, a quiet
 * 440 Hz tone) as the body every 100 ms.</li>
 * </ul>
 */
public class LiveServer {
    static final Charset MS949 = Charset.forName("MS949");
    static final int W = 64, H = 48, SAMPLES = 800;
    private static final Pattern CMD = Pattern.compile("\"cmd\"\\s*:\\s*\"([^\"]*)\"");

    private final ServerSocket chat, video, voice;
    private final Set<Conn> room = new CopyOnWriteArraySet<>();
    private final Set<Conn> viewers = new CopyOnWriteArraySet<>();
    private final Set<Conn> listeners = new CopyOnWriteArraySet<>();
    private final Set<Conn> all = new CopyOnWriteArraySet<>();
    private final List<String> history = new ArrayList<>();
    private volatile boolean closed;
    private int frameNo;
    private long sampleNo;

    public LiveServer(int analSeq) throws IOException {
        ServerSocket c = null, v = null, a = null;
        try {
            c = listen(analSeq + "50");
            v = listen(analSeq + "60");
            a = listen(analSeq + "70");
        } catch (IOException e) {
            for (ServerSocket s : new ServerSocket[] {c, v, a}) if (s != null) s.close();
            throw e;
        }
        chat = c;
        video = v;
        voice = a;
        daemon("live-chat-" + analSeq, () -> accept(chat, this::chatSession));
        daemon("live-video-" + analSeq, () -> accept(video, conn -> mediaSession(conn, viewers, true)));
        daemon("live-voice-" + analSeq, () -> accept(voice, conn -> mediaSession(conn, listeners, false)));
        daemon("live-frames-" + analSeq, () -> tick(500, this::sendFrames));
        daemon("live-pcm-" + analSeq, () -> tick(100, this::sendPcm));
    }

    /** The room's chat so far as the app reads total_chat.txt: JSON objects joined by commas. */
    public synchronized String chatHistory() {
        return String.join(",", history);
    }

    /** Sends a server chat packet (a JSON object such as {"cmd":"chat_freeze"}) to the room. */
    public void announce(String json) {
        byte[] head = json.getBytes(MS949);
        for (Conn k : room) k.send(head, new byte[0]);
    }

    /** Test-only: how many are in the room's chat (joined, not out). */
    public int members() {
        return room.size();
    }

    public void close() {
        if (closed) return;
        announce("{\"cmd\":\"exit\",\"position\":\"1\"}");
        closed = true;
        for (ServerSocket s : new ServerSocket[] {chat, video, voice}) {
            try { s.close(); } catch (IOException ignored) { }
        }
        for (Conn k : all) k.close();
    }

    private static ServerSocket listen(String port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(port)));
        return s;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private interface Session { void run(Conn conn) throws IOException; }

    private void accept(ServerSocket server, Session session) {
        while (!closed) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn conn = new Conn(s);
                all.add(conn);
                if (closed) { drop(conn); return; }
                daemon("live-conn", () -> {
                    try { session.run(conn); } catch (IOException ignored) { } finally { drop(conn); }
                });
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void drop(Conn conn) {
        room.remove(conn);
        viewers.remove(conn);
        listeners.remove(conn);
        all.remove(conn);
        conn.close();
    }

    private void chatSession(Conn conn) throws IOException {
        for (byte[][] p; (p = conn.read()) != null; ) {
            String json = new String(p[0], MS949).trim();
            Matcher m = CMD.matcher(json);
            String cmd = m.find() ? m.group(1) : "";
            if (cmd.equals("join")) {
                room.add(conn);
            } else if (cmd.equals("out")) {
                room.remove(conn);
            } else if ((cmd.equals("msg_send") || cmd.equals("starcandy")) && room.contains(conn)
                    && json.startsWith("{") && json.endsWith("}")) {
                synchronized (this) {  // one order for the history and every member
                    history.add(json);
                    for (Conn k : room) k.send(p[0], new byte[0]);
                }
            }
        }
    }

    private void mediaSession(Conn conn, Set<Conn> members, boolean isVideo) throws IOException {
        for (byte[][] p; (p = conn.read()) != null; ) {
            if (new String(p[0], MS949).contains("\"join_room\"") && members.add(conn) && isVideo) {
                byte[][] f;
                synchronized (this) { f = frame(frameNo); }
                conn.send(f[0], f[1]);
            }
        }
    }

    private void tick(long ms, Runnable r) {
        while (!closed) {
            try { Thread.sleep(ms); } catch (InterruptedException e) { return; }
            r.run();
        }
    }

    private void sendFrames() {
        int n;
        synchronized (this) { n = ++frameNo; }
        byte[][] p = frame(n);
        for (Conn k : viewers) k.send(p[0], p[1]);
    }

    /** Frame n: {head, body}; the body is width(2 BE) height(2 BE) then RGB rows. */
    private static byte[][] frame(int n) {
        byte[] f = new byte[4 + W * H * 3];
        f[0] = (byte) (W >> 8); f[1] = (byte) W; f[2] = (byte) (H >> 8); f[3] = (byte) H;
        for (int y = 0, i = 4; y < H; y++) {
            for (int x = 0; x < W; x++) {
                f[i++] = (byte) (x * 4 + n * 16);                               // red sweeps
                f[i++] = (byte) (y * 5 + n * 8);                                // green sweeps
                f[i++] = (byte) ((((x + n) / 8 + y / 8) & 1) == 0 ? 220 : 40);  // moving checks
            }
        }
        String head = "{\"type\":\"video\",\"seq\":" + n + ",\"width\":" + W + ",\"height\":" + H + "}";
        return new byte[][] {head.getBytes(MS949), f};
    }

    private void sendPcm() {
        long start;
        synchronized (this) { start = sampleNo; sampleNo += SAMPLES; }
        byte[] pcm = new byte[SAMPLES * 2];
        for (int i = 0; i < SAMPLES; i++) {
            int s = (int) Math.round(1000 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] head = ("{\"type\":\"voice\",\"seq\":" + start / SAMPLES + "}").getBytes(MS949);
        for (Conn k : listeners) k.send(head, pcm);
    }

    /** One client connection: framed packets in and out. */
    private final class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Conn(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        /** {head, body}, or null at end of stream. */
        byte[][] read() throws IOException {
            try {
                byte[] head = part();
                return new byte[][] {head, part()};
            } catch (java.io.EOFException e) {
                return null;
            }
        }

        private byte[] part() throws IOException {
            int n = in.readInt();
            if (n < 0 || n > (16 << 20)) throw new IOException("bad packet length " + n);
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        synchronized void send(byte[] head, byte[] body) {
            try {
                out.writeInt(head.length);
                out.write(head);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                drop(this);
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
