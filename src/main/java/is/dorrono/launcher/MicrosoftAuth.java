/*
 * Signs a player in to Minecraft through the Microsoft device-code flow and keeps the result on
 * disk. startDeviceCode gets a user code to show, and pollDeviceCode waits until the browser
 * sign-in completes. refresh instead reuses a stored refresh token, and both paths hand the
 * Microsoft token to finish. finish exchanges that token for an Xbox Live token, then an XSTS
 * token, then a Minecraft token, reads the profile and saves the account as JSON. loadSaved reads
 * that file back and logout deletes it, and all network calls share one HttpClient.
 */
package is.dorrono.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Xbox/Microsoft device-code innskráning fyrir Minecraft.
 *
 * <p>Device flow – notandi opnar slóðina sem Microsoft skilar, setur inn kóða
 * og skráir sig inn í vafra. Síðan er keðjan: MS token → Xbox Live → XSTS →
 * Minecraft → profile (UUID + nafn). Refresh token er geymt staðbundið.
 *
 * <p>Client id kemur úr env-breytu {@code NOKK_CLIENT_ID} eða
 * {@code /auth.properties}. Án þess er MS-innskráning óvirk.
 */
public final class MicrosoftAuth {

    /**
     * Every member is static, so there is nothing to instantiate.
     */
    private MicrosoftAuth() {
    }

    /**
     * Pretty printing keeps the saved account file readable, and the same instance parses it back
     * in loadSaved.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class load, from the game directory.
     */
    private static final Path FILE = Installer.gameDir().resolve("account.json");
    /**
     * offline_access is what makes the token endpoint return a refresh token, which refresh later
     * depends on.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";
    /**
     * Base of the consumer OAuth endpoints; "devicecode" and "token" are appended to it.
     */
    private static final String MS = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    /**
     * Only the connect timeout is set here; postForm and postJson add a 20 s request timeout,
     * while direct calls to send have none.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Computed once when the class loads; an empty value turns sign-in off through available().
     */
    public static final String CLIENT_ID = loadClientId();

    /**
     * Looks at the environment variable first, then the bundled properties resource, and never
     * returns null, so callers only need to test for emptiness.
     */
    private static String loadClientId() {
        // 1) keyrslu-env
        String env = System.getenv("NOKK_CLIENT_ID");
        // A blank variable counts as unset, so the resource is tried next.
        if (env != null && !env.isBlank()) return env.trim();
        // 2) auth.properties í jar
        try (InputStream in = MicrosoftAuth.class.getResourceAsStream("/auth.properties")) {
            // getResourceAsStream gives null when the resource is absent, and that case falls
            // through to the empty result.
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                // A missing clientId key also yields the empty string.
                return p.getProperty("clientId", "").trim();
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    public static boolean available() {
        return !CLIENT_ID.isEmpty();
    }

    /** Geymt innskráning. accessToken/expiresAt eru ekki vistuð. */
    public static class Account {
        public String name;
        public String uuid;
        public String xuid = "";
        public String refreshToken;
        /**
         * Gson skips transient fields, so an account from loadSaved has a null accessToken and
         * zero expiresAt, and valid() is false until refresh fills them in.
         */
        public transient String accessToken;
        public transient long expiresAt;

        public boolean valid() {
            // Treats the token as expired 60 s early; with expiresAt = now + 3,600,000 it reports
            // valid for about 59 minutes.
            return accessToken != null && System.currentTimeMillis() < expiresAt - 60_000;
        }

        /** UUID sem 8-4-4-4-12 strengur. */
        public String dashedUuid() {
            // Dashes are stripped first, so both the plain 32-hex-char and the dashed forms come
            // out as 8-4-4-4-12; a uuid shorter than 20 characters makes substring throw.
            String u = uuid.replace("-", "");
            return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16)
                    + "-" + u.substring(16, 20) + "-" + u.substring(20);
        }
    }

    /** Device-code svarið sem á að birta notandanum. */
    public record DeviceCode(String userCode, String verificationUri,
                             String deviceCode, int interval, long expiresAt) {
    }

    /**
     * Raised for failures the code detects itself; I/O and JSON parse errors propagate as their
     * own exception types.
     */
    public static class AuthException extends Exception {
        public AuthException(String msg) {
            super(msg);
        }
    }

    // ---- vistun ----

    public static Account loadSaved() {
        try {
            // No file means no saved sign-in, and the caller has to start the device flow.
            if (!Files.exists(FILE)) return null;
            Account a = GSON.fromJson(Files.readString(FILE), Account.class);
            // An account without a refresh token or uuid is treated as absent, since refresh and
            // dashedUuid cannot work without them.
            return (a == null || a.refreshToken == null || a.uuid == null) ? null : a;
        } catch (Exception e) {
            // Unreadable or malformed JSON is also reported as no saved account.
            return null;
        }
    }

    static void save(Account a) {
        // The parent directory is created first, and permissions are narrowed right after writing;
        // any I/O failure is swallowed, so sign-in still succeeds without a stored account.
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(a));
            lockToOwner(FILE);
        } catch (IOException ignored) {
        }
    }

    /**
     * Takmarkar aðgang að skránni við eiganda: ACL þar sem það er stutt,
     * annars POSIX-heimildir rw-------.
     */
    private static void lockToOwner(Path file) {
        try {
            AclFileAttributeView view =
                    Files.getFileAttributeView(file, AclFileAttributeView.class);
            // File systems with ACL support return a view; the whole ACL is replaced by one
            // allow-all entry for the owner, dropping other entries.
            if (view != null) {
                UserPrincipal owner = view.getOwner();
                AclEntry entry = AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(EnumSet.allOf(
                                AclEntryPermission.class))
                        .build();
                view.setAcl(List.of(entry));
                return;
            }
            // Used when ACLs are unsupported; a file system with neither kind of attribute throws
            // here, and the catch below swallows it.
            Files.setPosixFilePermissions(file,
                    PosixFilePermissions.fromString("rw-------"));
        } catch (Exception ignored) {
            // stýrikerfið styður ekki eða ekki heimild – geymum bara
        }
    }

    public static void logout() {
        try {
            // deleteIfExists makes logging out twice harmless.
            Files.deleteIfExists(FILE);
        } catch (IOException ignored) {
        }
    }

    // ---- innskráningarflæði ----

    public static DeviceCode startDeviceCode() throws Exception {
        JsonObject o = postForm(MS + "devicecode",
                "client_id=" + enc(CLIENT_ID) + "&scope=" + enc(SCOPE));
        // Error replies lack user_code, and the raw JSON goes into the message.
        if (!o.has("user_code"))
            throw new AuthException("Microsoft svaraði ekki rétt: " + o);
        // interval defaults to 5 s, and expires_in seconds become an absolute time, e.g. 900 → now
        // + 900,000 ms.
        return new DeviceCode(o.get("user_code").getAsString(),
                o.get("verification_uri").getAsString(),
                o.get("device_code").getAsString(),
                o.has("interval") ? o.get("interval").getAsInt() : 5,
                System.currentTimeMillis() + o.get("expires_in").getAsLong() * 1000);
    }

    /** Bíður þar til notandi hefur skráð sig inn. Skilar innskráðum aðgangi. */
    public static Account pollDeviceCode(DeviceCode dc, Consumer<String> status,
                                         BooleanSupplier cancelled) throws Exception {
        int interval = dc.interval();
        // Polling stops once the device code's lifetime has passed.
        while (System.currentTimeMillis() < dc.expiresAt()) {
            // Sleeps before each request, so the first poll comes one interval after start and a
            // cancel takes effect only after the current sleep.
            Thread.sleep(interval * 1000L);
            if (cancelled.getAsBoolean()) throw new AuthException("Hætt við innskráningu.");
            JsonObject o = postForm(MS + "token",
                    "grant_type=urn:ietf:params:oauth:grant-type:device_code&client_id="
                            + enc(CLIENT_ID) + "&device_code=" + enc(dc.deviceCode()));
            if (o.has("access_token")) {
                status.accept("Skrái inn í Minecraft...");
                return finish(o.get("access_token").getAsString(),
                        o.get("refresh_token").getAsString());
            }
            // A reply with neither token nor error field yields an empty string, which reaches the
            // default branch.
            String err = o.has("error") ? o.get("error").getAsString() : "";
            switch (err) {
                case "authorization_pending" -> {
                }                                       // bíða áfram
                // The extra delay persists for later polls: 5 s becomes 10, then 15 on another
                // slow_down.
                case "slow_down" -> interval += 5;
                case "authorization_declined" -> throw new AuthException("Innskráningu hafnað.");
                case "expired_token" -> throw new AuthException("Kóðinn rann út. Reyndu aftur.");
                default -> throw new AuthException("Microsoft villa: " + err);
            }
        }
        // Reached when the loop ends because the local expiry time has passed.
        throw new AuthException("Kóðinn rann út. Reyndu aftur.");
    }

    /** Endurnýjar aðgangstoken með geymda refresh tokeninu (öll keðjan upp í Minecraft). */
    public static Account refresh(Account saved) throws Exception {
        JsonObject o = postForm(MS + "token",
                "grant_type=refresh_token&client_id=" + enc(CLIENT_ID)
                        + "&refresh_token=" + enc(saved.refreshToken) + "&scope=" + enc(SCOPE));
        // Any reply without an access token means the saved token is no longer accepted, and the
        // user must sign in again.
        if (!o.has("access_token"))
            throw new AuthException("Innskráning rann út, skráðu þig inn aftur.");
        // The old refresh token is kept when the reply carries no new one.
        return finish(o.get("access_token").getAsString(),
                o.has("refresh_token") ? o.get("refresh_token").getAsString() : saved.refreshToken);
    }

    /**
     * Runs the token chain; each step's token is the input of the next, and the Xbox user hash and
     * the XSTS token combine into the Minecraft identity token.
     */
    private static Account finish(String msToken, String refreshToken) throws Exception {
        // Xbox Live
        JsonObject xblReq = JsonParser.parseString("""
                {"Properties":{"AuthMethod":"RPS","SiteName":"user.auth.xboxlive.com","RpsTicket":""},
                 "RelyingParty":"http://auth.xboxlive.com","TokenType":"JWT"}""").getAsJsonObject();
        // The ticket placeholder in the template is overwritten with the Microsoft token, prefixed
        // by "d=".
        xblReq.getAsJsonObject("Properties").addProperty("RpsTicket", "d=" + msToken);
        JsonObject xbl = postJson("https://user.auth.xboxlive.com/user/authenticate", xblReq, null);
        String xblToken = xbl.get("Token").getAsString();
        // The user hash from the first xui claim is kept for the Minecraft identity token.
        String uhs = xbl.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        // XSTS
        JsonObject xstsReq = JsonParser.parseString("""
                {"Properties":{"SandboxId":"RETAIL","UserTokens":[]},
                 "RelyingParty":"rp://api.minecraftservices.com/","TokenType":"JWT"}""").getAsJsonObject();
        // The Xbox Live token becomes the only entry in UserTokens.
        xstsReq.getAsJsonObject("Properties").getAsJsonArray("UserTokens").add(xblToken);
        // Sent through send rather than postJson, so a 401 body can be read for its XErr code.
        HttpResponse<String> xstsRes = send(HttpRequest.newBuilder(
                        URI.create("https://xsts.auth.xboxlive.com/xsts/authorize"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(xstsReq.toString())).build());
        // 401 hér = notandinn má þetta ekki (enginn Xbox-prófíll / barnaaðgangur án samþykkis)
        if (xstsRes.statusCode() == 401) {
            // Stays 0 when the body is not JSON or lacks XErr, and the generic message then shows
            // 0.
            long xerr = 0;
            try {
                xerr = JsonParser.parseString(xstsRes.body()).getAsJsonObject().get("XErr").getAsLong();
            } catch (Exception ignored) {
            }
            // Three known XErr values get their own messages, and any other value gets a generic
            // one that includes the code.
            if (xerr == 2148916233L)
                throw new AuthException("Þessi Microsoft aðgangur er ekki með Xbox prófíl. " +
                        "Skráðu þig inn á minecraft.net fyrst.");
            if (xerr == 2148916238L)
                throw new AuthException("Barnaaðgangur: foreldri þarf að bæta honum í Microsoft fjölskyldu.");
            if (xerr == 2148916235L)
                throw new AuthException("Xbox Live er ekki í boði í þínu landi.");
            throw new AuthException("Xbox innskráning mistókst (" + xerr + ").");

        }
        // Statuses other than 401 are not checked here; a non-JSON body throws from the parser.
        JsonObject xsts = JsonParser.parseString(xstsRes.body()).getAsJsonObject();
        String xstsToken = xsts.get("Token").getAsString();
        // The xid claim is optional, and xuid stays empty when it is missing.
        String xuid = "";
        try {
            xuid = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0)
                    .getAsJsonObject().get("xid").getAsString();
        } catch (Exception ignored) {
        }

        // Minecraft með Xbox
        JsonObject mcReq = new JsonObject();
        // Format is "XBL3.0 x=<user hash>;<XSTS token>".
        mcReq.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken);
        JsonObject mc = postJson("https://api.minecraftservices.com/authentication/login_with_xbox",
                mcReq, null);
        if (!mc.has("access_token"))
            throw new AuthException("Minecraft innskráning mistókst. (Er appið samþykkt af Mojang?)");
        String mcToken = mc.get("access_token").getAsString();
        // Seconds become an absolute time, e.g. 86400 → now + 86,400,000 ms.
        long expires = System.currentTimeMillis() + mc.get("expires_in").getAsLong() * 1000;

        // sækja profile = UUID + nafn
        HttpResponse<String> prof = send(HttpRequest.newBuilder(
                        URI.create("https://api.minecraftservices.com/minecraft/profile"))
                .header("Authorization", "Bearer " + mcToken).GET().build());
        // 404 means the account has no Java Edition profile; any other non-200 status gets a
        // generic message.
        if (prof.statusCode() == 404)
            throw new AuthException("Þessi aðgangur á ekki Minecraft: Java Edition.");
        if (prof.statusCode() != 200)
            throw new AuthException("Gat ekki sótt Minecraft prófíl (" + prof.statusCode() + ").");
        JsonObject p = JsonParser.parseString(prof.body()).getAsJsonObject();

        Account a = new Account();
        a.name = p.get("name").getAsString();
        a.uuid = p.get("id").getAsString();
        a.xuid = xuid;
        a.refreshToken = refreshToken;
        a.accessToken = mcToken;
        a.expiresAt = expires;
        // Saving before returning persists the newest refresh token after every successful sign-in
        // or refresh.
        save(a);
        return a;
    }

    /** Slóð á virka skinnið á Mojang þjóninum, eða null ef ekkert fannst. */
    public static String skinUrl(Account a) {
        // Needs a current accessToken; any failure, including a non-JSON reply or a missing skins
        // array, yields null; otherwise returns the first skin whose state is ACTIVE.
        try {
            HttpResponse<String> prof = send(HttpRequest.newBuilder(
                            URI.create("https://api.minecraftservices.com/minecraft/profile"))
                    .header("Authorization", "Bearer " + a.accessToken).GET().build());
            JsonArray skins = JsonParser.parseString(prof.body())
                    .getAsJsonObject().getAsJsonArray("skins");
            for (JsonElement s : skins) {
                JsonObject o = s.getAsJsonObject();
                if ("ACTIVE".equals(o.get("state").getAsString()))
                    return o.get("url").getAsString();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- HTTP hjálparar ----

    private static HttpResponse<String> send(HttpRequest req) throws IOException, InterruptedException {
        // Returns the body as a string for any status, leaving status checks to the caller.
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Does not check the status, so OAuth error replies reach callers as JSON objects carrying an
     * error field.
     */
    private static JsonObject postForm(String url, String form) throws Exception {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(20))
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static JsonObject postJson(String url, JsonObject body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // Every call in this class passes null, so no Authorization header is added.
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        HttpResponse<String> r = send(b.build());
        // Any non-2xx reply fails; a 403 from the Minecraft login endpoint gets its own message.
        if (r.statusCode() / 100 != 2) {
            // 403 á þessa slóð = Mojang hefur ekki samþykkt Azure appið.
            if (url.contains("login_with_xbox") && r.statusCode() == 403)
                throw new AuthException("Mojang hefur ekki samþykkt appið ennþá. " +
                        "Notaðu Minecraft Launcher á meðan.");
            throw new AuthException("Innskráning mistókst (" + r.statusCode() + ").");
        }
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static String enc(String s) {
        // Percent-encodes in UTF-8 for form bodies, turning the space in SCOPE into '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
