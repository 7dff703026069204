/*
 * Queries a game server's status over TCP and returns its online and maximum player counts. ping
 * first asks srv for a DNS SRV redirect and, if one exists, replaces host and port with its
 * target. It then sends a handshake packet and a status-request packet, each framed by packet with
 * lengths written by varInt. The length-prefixed JSON reply is read back with readVarInt.
 * Connecting and each read time out after 4000 ms.
 */
package is.dorrono.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Pings a Minecraft server using the Server List Ping protocol. Handles plain
 * host:port as well as SRV redirects.
 */
public final class ServerPing {

    private ServerPing() {}

    public record Result(int online, int max) {}

    /**
     * Throws IOException on connect or read failure, on timeout, on an unexpected packet id, or on
     * a reply length outside 1 byte to 2 MiB.
     */
    public static Result ping(String host, int port) throws IOException {
        String[] srv = srv(host);
        if (srv != null) { host = srv[0]; port = Integer.parseInt(srv[1]); }

        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 4000);
            s.setSoTimeout(4000);
            OutputStream out = s.getOutputStream();

            // Handshake
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            varInt(hs, 0);                       // packet id
            varInt(hs, -1);                      // protocol version (unknown)
            byte[] h = host.getBytes(StandardCharsets.UTF_8);
            varInt(hs, h.length); hs.write(h);
            // The port goes out as a big-endian 16-bit value, e.g. 25565 becomes 0x63 0xDD.
            hs.write((port >> 8) & 0xff); hs.write(port & 0xff);
            varInt(hs, 1);                       // next state: status
            packet(out, hs.toByteArray());
            packet(out, new byte[]{0});          // status request
            out.flush();

            DataInputStream in = new DataInputStream(s.getInputStream());
            // The outer frame length is discarded; the JSON length prefix read below is what sizes
            // the buffer.
            readVarInt(in);                      // packet length
            if (readVarInt(in) != 0) throw new IOException("Skrítið svar");
            int len = readVarInt(in);
            if (len <= 0 || len > 2 * 1024 * 1024) throw new IOException("Skrítið svar");
            byte[] json = new byte[len];
            in.readFully(json);

            JsonObject players = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("players");
            return new Result(players.get("online").getAsInt(), players.get("max").getAsInt());
        }
    }

    /** Returns {host, port} from an SRV record, or null if there is none. */
    private static String[] srv(String host) {
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            InitialDirContext ctx = new InitialDirContext(env);
            Attribute a = ctx.getAttributes("_minecraft._tcp." + host, new String[]{"SRV"}).get("SRV");
            if (a == null) return null;
            // SRV text is "priority weight port target", so index 2 is the port and index 3 the
            // host, whose trailing root dot is stripped.
            String[] p = a.get().toString().split(" "); // priority weight port target
            String target = p[3].endsWith(".") ? p[3].substring(0, p[3].length() - 1) : p[3];
            return new String[]{target, p[2]};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefixes data with its length as a VarInt and writes both in one call.
     */
    private static void packet(OutputStream out, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varInt(b, data.length);
        b.write(data);
        out.write(b.toByteArray());
    }

    private static void varInt(ByteArrayOutputStream out, int v) {
        // Emits 7 bits per byte, low bits first, with 0x80 set while more bytes follow; 300
        // becomes 0xAC 0x02, and -1 takes five bytes because the unsigned shift drains all 32
        // bits.
        while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int v = 0, n = 0;
        byte b;
        do {
            b = in.readByte();
            // Byte n supplies bits 7n upward, so 0xAC 0x02 gives 44 | (2 << 7) = 300; a sixth byte
            // is rejected because 32 bits need at most five.
            v |= (b & 0x7F) << (7 * n++);
            if (n > 5) throw new IOException("VarInt of langt");
        } while ((b & 0x80) != 0);
        return v;
    }
}
