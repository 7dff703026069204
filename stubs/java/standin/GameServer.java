// Stand-in: the Minecraft server (mc.game-server.example), answering only the Server List Ping on
// 127.0.0.1:25565. Not part of the launcher; see README "Stand-ins".
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class GameServer {

    private GameServer() {}

    /** Players online; -Dstandin.players sets it. */
    static final int ONLINE = Integer.getInteger("standin.players", 3);
    static final int MAX = 100;

    static void start() throws IOException {
        ServerSocket server = new ServerSocket(25565, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> answer(s), "standin-ping").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-game-server");
        t.setDaemon(true);
        t.start();
    }

    private static void answer(Socket s) {
        try (s) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean status = false;
            while (true) {
                byte[] packet = new byte[readVarInt(in)];
                in.readFully(packet);
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
                int id = readVarInt(p);
                if (!status) {
                    // Handshake: protocol, host, port, next state (1 = status).
                    readVarInt(p);
                    p.skipNBytes(readVarInt(p));
                    p.readUnsignedShort();
                    status = readVarInt(p) == 1;
                    // A handshake that asks for login closes the connection here, while a real
                    // server goes on to the login sequence.
                    if (!status) return;
                } else if (id == 0) {
                    // The status reply is fixed text apart from the ONLINE and MAX counts. A real
                    // server reports its own version, players and message of the day.
                    String json = "{\"version\":{\"name\":\"26.3\",\"protocol\":775},"
                            + "\"players\":{\"max\":" + MAX + ",\"online\":" + ONLINE + "},"
                            + "\"description\":{\"text\":\"Stand-in server\"}}";
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    writeVarInt(b, 0);
                    byte[] text = json.getBytes(StandardCharsets.UTF_8);
                    writeVarInt(b, text.length);
                    b.write(text);
                    send(out, b.toByteArray());
                } else {
                    // Ping: the same payload back.
                    send(out, packet);
                    return;
                }
            }
        } catch (IOException ignored) {
            // The client closes after the status reply.
        }
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeVarInt(b, data.length);
        b.write(data);
        out.write(b.toByteArray());
        out.flush();
    }

    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int v = 0, n = 0;
        byte b;
        do {
            b = in.readByte();
            v |= (b & 0x7F) << (7 * n++);
            if (n > 5) throw new IOException("VarInt too long");
        } while ((b & 0x80) != 0);
        return v;
    }
}
