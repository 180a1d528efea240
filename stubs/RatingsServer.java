// Stand-in for the game's online ratings server (the code names http://ratings.example:8080/ratings,
// which does not exist here). It speaks the protocol GameController uses (POST, binary body), keeps
// the players, their avatars, scores and medal bits in memory while it runs, and builds every table
// and rank from what it holds. The avatar sheet it hands out is a blank placeholder image.
//
// Run: java stubs/RatingsServer.java [port]      (default 18080, listens on 127.0.0.1 only)
//
// Request body: int N, N bytes, one 0 byte. The N bytes: int 22, int type, the fields of the type,
// then int clientId, int protocolVersion, int providerCode, UTF appVersion, int sheetVersion,
// int savedIndex, byte 0. Answer: int status (0 = OK, else nothing follows), int L, L bytes of
// payload: int step, the fields of the type, then three flagged blocks (own avatar, avatar sheet,
// link). Status 1 = a request it cannot read or a type it does not serve, 2 = unknown player.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class RatingsServer {
    static final int SHEET_VERSION = 1, FRAME_W = 32, FRAME_H = 32, FRAME_COUNT = 9, ROWS_MAX = 10;
    static final long DAY = 24L * 3600 * 1000;

    static final class Player {
        int id, avatar, score, wins, badges;
        String name, secret;
        short age;
        boolean flag;
        long scoreTime;
    }

    static final Map<Integer, Player> players = new LinkedHashMap<>();
    static int nextId = 1;
    static byte[] sheetPng;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        sheetPng = placeholderSheet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ratings", RatingsServer::handle);
        server.start();
        System.out.println("ratings stand-in listening on http://127.0.0.1:" + port + "/ratings");
    }

    /** One flat colour, FRAME_COUNT frames of FRAME_W x FRAME_H laid left to right in rows of 3. */
    static byte[] placeholderSheet() throws IOException {
        BufferedImage img = new BufferedImage(FRAME_W * 3, FRAME_H * ((FRAME_COUNT + 2) / 3), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x8080c0));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        synchronized (RatingsServer.class) {
            answer = answer(ex.getRequestBody().readAllBytes());
        }
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The whole HTTP answer for one HTTP request body. */
    static byte[] answer(byte[] http) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        int status;
        byte[] payload = null;
        int type = -1;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(http));
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            in = new DataInputStream(new ByteArrayInputStream(body));
            if (in.readInt() != 22) {
                throw new IOException("not a ratings request");
            }
            type = in.readInt();
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            status = serve(type, in, new DataOutputStream(p));
            payload = p.toByteArray();
        } catch (IOException e) {
            status = 1;
        }
        out.writeInt(status);
        if (status == 0) {
            out.writeInt(payload.length);
            out.write(payload);
        }
        System.out.println("type " + type + " -> status " + status + (status == 0 ? ", " + payload.length + " bytes" : ""));
        return buf.toByteArray();
    }

    /** Reads the fields of the type and the common tail, writes the payload; returns the status. */
    static int serve(int type, DataInputStream in, DataOutputStream out) throws IOException {
        Player own = null;
        int step = 0, clientSheet;
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(fields);
        switch (type) {
            case 11: {
                Player p = new Player();
                p.name = in.readUTF();
                p.secret = in.readUTF();
                p.age = in.readShort();
                p.flag = in.readBoolean();
                clientSheet = tail(in);
                if (p.name.length() < 3 || p.name.length() > 8 || p.secret.length() < 3 || p.secret.length() > 8) {
                    return 1;
                }
                boolean taken = false;
                for (Player q : players.values()) {
                    taken |= q.name.equalsIgnoreCase(p.name);
                }
                if (taken) {
                    step = 40;                      // name in use: the client asks for another one
                    f.writeInt(0);
                } else {
                    p.id = nextId++;
                    players.put(p.id, p);
                    own = p;
                    step = 10;                      // registered
                    f.writeInt(p.id);
                }
                break;
            }
            case 40: {
                own = players.get(in.readInt());
                int avatar = in.readInt();
                clientSheet = tail(in);
                if (own == null) {
                    return 2;
                }
                if (avatar < 1 || avatar >= FRAME_COUNT) {
                    return 1;
                }
                own.avatar = avatar;
                break;
            }
            case 20: {
                own = players.get(in.readInt());
                int score = in.readInt(), wins = in.readInt(), badges = in.readInt();
                clientSheet = tail(in);
                if (own == null) {
                    return 2;
                }
                step = score > own.score ? 110 : 120;   // either way the client asks for its position next
                own.score = Math.max(own.score, score);
                own.wins = Math.max(own.wins, wins);
                own.badges |= badges & 0xff;
                own.scoreTime = System.currentTimeMillis();
                break;
            }
            case 80: case 81: case 82: case 83: case 84: case 85: case 90: case 91: {
                int id = in.readInt();
                int wanted = Math.min(Math.max(in.readInt(), 0), ROWS_MAX);
                clientSheet = tail(in);
                own = players.get(id);
                long now = System.currentTimeMillis();
                // 82: scores sent in the last day, 83: in the last week, the rest: all time
                long since = type == 82 ? now - DAY : type == 83 ? now - 7 * DAY : Long.MIN_VALUE;
                List<Player> ranked = new ArrayList<>();
                for (Player q : players.values()) {
                    if (q.scoreTime >= since) {
                        ranked.add(q);
                    }
                }
                ranked.sort(Comparator.comparingInt((Player q) -> -q.score).thenComparingInt(q -> q.id));
                int first = 0;
                if (type == 90 || type == 91) {
                    if (own == null) {
                        return 2;
                    }
                    int at = ranked.indexOf(own);
                    first = Math.max(0, Math.min(at - wanted / 2, ranked.size() - wanted));
                }
                int n = Math.min(wanted, ranked.size() - first);
                f.writeInt(first);
                f.writeInt(n);
                for (Player q : ranked.subList(first, first + n)) {
                    f.writeInt(q.id);
                    f.writeInt(q.avatar);
                    f.writeUTF(q.name);
                    f.writeInt(q.score);
                    f.writeInt(q.wins);
                    f.writeInt(q.badges);
                }
                break;
            }
            default:
                return 1;
        }
        out.writeInt(step);
        out.write(fields.toByteArray());
        out.writeBoolean(own != null);
        if (own != null) {
            out.writeInt(own.avatar);
        }
        boolean sheet = clientSheet != SHEET_VERSION;
        out.writeBoolean(sheet);
        if (sheet) {
            out.writeInt(SHEET_VERSION);
            out.writeInt(FRAME_W);
            out.writeInt(FRAME_H);
            out.writeInt(FRAME_COUNT);
            out.writeInt(sheetPng.length);
            out.write(sheetPng);
        }
        out.writeBoolean(false);                    // no link to offer
        return 0;
    }

    /** Reads the common tail of every request; returns the avatar sheet version the client holds. */
    static int tail(DataInputStream in) throws IOException {
        in.readInt();                               // clientId
        in.readInt();                               // protocolVersion
        in.readInt();                               // providerCode
        in.readUTF();                               // appVersion
        int sheetVersion = in.readInt();
        in.readInt();                               // savedIndex
        if (in.readByte() != 0) {
            throw new IOException("bad tail");
        }
        return sheetVersion;
    }
}
