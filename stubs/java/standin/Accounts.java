// Stand-in: Mojang's profile services (names, textures, skin PNGs) and the Microsoft sign-in chain
// (device code, Xbox Live, XSTS, Minecraft login, profile, skin upload), with a few made-up players.
// Not part of the launcher; see README "Stand-ins".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.StandIns.Reply;
import standin.StandIns.Request;

public final class Accounts {

    private Accounts() {}

    static final class Player {
        final String name;
        final String uuid;
        volatile byte[] png;
        volatile boolean slim;

        Player(String name, byte[] png, boolean slim) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("standin:" + name).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            this.png = png;
            this.slim = slim;
        }

        String skinUrl() {
            return "http://textures.minecraft.net/texture/" + StandIns.digest("SHA-256", png);
        }
    }

    /** The player that the Microsoft account signs in as. */
    static final String SIGNED_IN = "IceTester";
    private static final Map<String, Player> PLAYERS = new HashMap<>();
    private static final String UHS = "1840000000000000001";
    private static final String XUID = "2535400000000001";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** device code → user code, and user codes approved on the verification page. */
    private static final Map<String, String> DEVICE_CODES = new ConcurrentHashMap<>();
    private static final Set<String> APPROVED = ConcurrentHashMap.newKeySet();
    /** Tokens issued, one set a step, so each step takes only what the step before gave. */
    private static final Set<String> MS_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REFRESH_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> XBL_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> XSTS_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> MC_TOKENS = ConcurrentHashMap.newKeySet();

    /** Refresh tokens outlive the stand-in, so a restarted launcher can refresh a saved sign-in. */
    private static final Path REFRESH_FILE = Path.of(System.getProperty("standin.dir", "target/standin"), "refresh-tokens");

    static void register() throws Exception {
        if (Files.exists(REFRESH_FILE)) REFRESH_TOKENS.addAll(Files.readAllLines(REFRESH_FILE));
        add(new Player("Steini", skin(new Color(0x3A6EA5)), false));
        add(new Player("Sunna", skin(new Color(0xC0392B)), true));
        add(new Player("Nonni", null, false));
        add(new Player(SIGNED_IN, skin(new Color(0x2E8B57)), false));
        StandIns.route("api.mojang.com", Accounts::names);
        StandIns.route("sessionserver.mojang.com", Accounts::session);
        StandIns.route("login.microsoftonline.com", Accounts::microsoft);
        StandIns.route("user.auth.xboxlive.com", Accounts::xbox);
        StandIns.route("xsts.auth.xboxlive.com", Accounts::xsts);
        StandIns.route("api.minecraftservices.com", Accounts::minecraft);
    }

    private static void add(Player p) {
        PLAYERS.put(p.name.toLowerCase(), p);
        if (p.png != null) StandIns.file(p.skinUrl().replace("http://", "https://"), p.png);
    }

    /** A 64x64 skin: one colour for the head, a darker one for the body and limbs. */
    static byte[] skin(Color c) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, 32, 16);
            g.setColor(c.darker());
            g.fillRect(0, 16, 56, 16);
            g.fillRect(16, 48, 32, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Reply error(int status, String key, String message) {
        JsonObject o = new JsonObject();
        o.addProperty(key, message);
        return Reply.json(status, o);
    }

    // ── Mojang profiles ─────────────────────────────────────────────────

    private static Reply names(Request r) {
        String prefix = "/users/profiles/minecraft/";
        Player p = r.path().startsWith(prefix) ? PLAYERS.get(r.path().substring(prefix.length()).toLowerCase()) : null;
        if (p == null) return error(404, "errorMessage", "Couldn't find any profile with that name");
        JsonObject o = new JsonObject();
        o.addProperty("id", p.uuid);
        o.addProperty("name", p.name);
        return Reply.json(200, o);
    }

    private static Reply session(Request r) {
        String uuid = r.path().substring(r.path().lastIndexOf('/') + 1).replace("-", "");
        for (Player p : PLAYERS.values()) {
            if (!p.uuid.equals(uuid)) continue;
            JsonObject textures = new JsonObject();
            if (p.png != null) {
                JsonObject skin = new JsonObject();
                skin.addProperty("url", p.skinUrl());
                if (p.slim) skin.add("metadata", JsonParser.parseString("{\"model\":\"slim\"}"));
                textures.add("SKIN", skin);
            }
            JsonObject value = new JsonObject();
            value.addProperty("timestamp", System.currentTimeMillis());
            value.addProperty("profileId", p.uuid);
            value.addProperty("profileName", p.name);
            value.add("textures", textures);
            JsonObject prop = new JsonObject();
            prop.addProperty("name", "textures");
            prop.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
            JsonArray props = new JsonArray();
            props.add(prop);
            JsonObject o = new JsonObject();
            o.addProperty("id", p.uuid);
            o.addProperty("name", p.name);
            o.add("properties", props);
            return Reply.json(200, o);
        }
        return new Reply(204, "application/json", new byte[0]);
    }

    // ── Microsoft sign-in ───────────────────────────────────────────────

    private static Reply microsoft(Request r) throws Exception {
        Map<String, String> form = StandIns.params(new String(r.body(), StandardCharsets.UTF_8));
        switch (r.path()) {
            case "/consumers/oauth2/v2.0/devicecode" -> {
                // Any non-empty client_id is accepted here, while the Microsoft identity platform
                // rejects an id that is not a registered application.
                if (form.getOrDefault("client_id", "").isEmpty()) return error(400, "error", "invalid_client");
                String userCode = token().substring(0, 8).toUpperCase();
                String deviceCode = token();
                DEVICE_CODES.put(deviceCode, userCode);
                JsonObject o = new JsonObject();
                o.addProperty("user_code", userCode);
                o.addProperty("device_code", deviceCode);
                o.addProperty("verification_uri", "https://login.microsoftonline.com/link");
                o.addProperty("expires_in", 900);
                o.addProperty("interval", 1);
                return Reply.json(200, o);
            }
            case "/link" -> {
                String code = r.query().getOrDefault("code", "").toUpperCase();
                if (!DEVICE_CODES.containsValue(code)) {
                    return Reply.text(200, "Open this page as /link?code=<the code the launcher shows>.");
                }
                // Approves any user code opened on this page at once, and always as the fixed
                // player; on the real Microsoft page the user must sign in and confirm the code.
                APPROVED.add(code);
                return Reply.text(200, "Signed in as " + SIGNED_IN + ". You can go back to the launcher.");
            }
            case "/consumers/oauth2/v2.0/token" -> {
                String grant = form.getOrDefault("grant_type", "");
                if (grant.equals("refresh_token")) {
                    if (!REFRESH_TOKENS.contains(form.getOrDefault("refresh_token", ""))) {
                        return error(400, "error", "invalid_grant");
                    }
                    return Reply.json(200, msTokens());
                }
                String userCode = DEVICE_CODES.get(form.getOrDefault("device_code", ""));
                if (userCode == null) return error(400, "error", "expired_token");
                if (!APPROVED.remove(userCode)) return error(400, "error", "authorization_pending");
                DEVICE_CODES.remove(form.get("device_code"));
                return Reply.json(200, msTokens());
            }
            default -> {
                return error(404, "error", "not_found");
            }
        }
    }

    private static JsonObject msTokens() throws Exception {
        String access = token(), refresh = token();
        MS_TOKENS.add(access);
        REFRESH_TOKENS.add(refresh);
        Files.writeString(REFRESH_FILE, refresh + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    private static Reply xbox(Request r) {
        JsonObject body = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        String ticket = body.getAsJsonObject("Properties").get("RpsTicket").getAsString();
        if (!ticket.startsWith("d=") || !MS_TOKENS.contains(ticket.substring(2))) return new Reply(401, "text/plain", new byte[0]);
        return Reply.json(200, xboxToken(XBL_TOKENS, false));
    }

    private static Reply xsts(Request r) {
        JsonObject body = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray tokens = body.getAsJsonObject("Properties").getAsJsonArray("UserTokens");
        if (tokens.isEmpty() || !XBL_TOKENS.contains(tokens.get(0).getAsString())) return new Reply(401, "text/plain", new byte[0]);
        return Reply.json(200, xboxToken(XSTS_TOKENS, true));
    }

    private static JsonObject xboxToken(Set<String> issued, boolean withXuid) {
        String token = token();
        issued.add(token);
        JsonObject claim = new JsonObject();
        claim.addProperty("uhs", UHS);
        if (withXuid) claim.addProperty("xid", XUID);
        JsonArray xui = new JsonArray();
        xui.add(claim);
        JsonObject claims = new JsonObject();
        claims.add("xui", xui);
        JsonObject o = new JsonObject();
        o.addProperty("Token", token);
        o.add("DisplayClaims", claims);
        return o;
    }

    // ── Minecraft services ──────────────────────────────────────────────

    private static Reply minecraft(Request r) throws Exception {
        if (r.path().equals("/authentication/login_with_xbox")) {
            String identity = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("identityToken").getAsString();
            String prefix = "XBL3.0 x=" + UHS + ";";
            if (!identity.startsWith(prefix) || !XSTS_TOKENS.contains(identity.substring(prefix.length()))) {
                return error(401, "errorMessage", "Invalid identity token");
            }
            String token = token();
            MC_TOKENS.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("token_type", "Bearer");
            o.addProperty("expires_in", 86400);
            return Reply.json(200, o);
        }
        String auth = r.header().apply("Authorization");
        // Minecraft tokens issued here stay valid until the process ends, although expires_in says
        // a day; real Minecraft access tokens stop working once they expire.
        if (auth == null || !MC_TOKENS.contains(auth.replaceFirst("^Bearer ", ""))) return new Reply(401, "text/plain", new byte[0]);
        // Every valid token gets the same profile here, while the real service answers with the
        // profile of the account the token belongs to.
        Player p = PLAYERS.get(SIGNED_IN.toLowerCase());
        if (r.path().equals("/minecraft/profile/skins") && r.method().equals("POST")) {
            Map<String, byte[]> parts = multipart(r.header().apply("Content-Type"), r.body());
            byte[] png = parts.get("file");
            BufferedImage img = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) {
                return error(400, "errorMessage", "Could not validate image data");
            }
            p.png = png;
            p.slim = "slim".equals(new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8).trim());
            add(p);
        } else if (!r.path().equals("/minecraft/profile")) {
            return error(404, "errorMessage", "Not found");
        }
        JsonObject skin = new JsonObject();
        skin.addProperty("id", UUID.nameUUIDFromBytes(p.png).toString());
        skin.addProperty("state", "ACTIVE");
        skin.addProperty("url", p.skinUrl());
        skin.addProperty("variant", p.slim ? "SLIM" : "CLASSIC");
        JsonArray skins = new JsonArray();
        skins.add(skin);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.uuid);
        o.addProperty("name", p.name);
        o.add("skins", skins);
        // Capes are always empty here, while the real profile lists the capes the account owns.
        o.add("capes", new JsonArray());
        return Reply.json(200, o);
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> out = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return out;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                out.put(name, value);
            }
            at = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
