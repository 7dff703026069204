/*
 * Sets up a modded game instance: fetches the Fabric loader profile, downloads mods from the
 * Modrinth API, copies a jar bundled in the classpath, and writes a launcher profile pointing at
 * it. Every path comes from the static directory helpers, which base themselves on the roaming
 * application-data folder. install runs the steps in a fixed order because the profile needs the
 * version id that installFabric returns. installMods repeats only the mod steps. Both report
 * through the progress callback with a fraction from 0 to 1 and a status message.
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
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Everything the launcher needs on this machine:
 *  • write the Fabric loader version into .minecraft/versions/
 *  • fetch Fabric API and the other mods from Modrinth (verified by SHA-1)
 *  • drop our bundled Ice Client jar into the instance mods folder
 *  • create an "Ice Client" profile in the Mojang launcher
 */
public final class Installer {

    /**
     * The game version that is put into the loader metadata URL, the expected version id and the
     * Modrinth game_versions filter.
     */
    public static final String MC_VERSION = "26.3";
    public static final String LOADER_VERSION = "0.20.1";
    /**
     * Key of the profile entry inside launcher_profiles.json, so a second run updates the same
     * entry instead of adding another.
     */
    public static final String PROFILE_ID = "nokk-client";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String UA = "NokkLauncher/1.0 (launcher-site.example)";

    /**
     * The connect timeout applies to every request, and each request adds its own overall timeout.
     * NORMAL redirects follow download redirects but do not follow one from https to http.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final BiConsumer<Double, String> progress;

    public Installer(BiConsumer<Double, String> progress) {
        this.progress = progress;
    }

    /**
     * APPDATA is set on Windows. Elsewhere the path is rebuilt under user.home, so the same layout
     * is used on every OS.
     */
    public static Path appData() {
        String a = System.getenv("APPDATA");
        return a != null ? Path.of(a) : Path.of(System.getProperty("user.home"), "AppData", "Roaming");
    }

    public static Path minecraftDir() {
        return appData().resolve(".minecraft");
    }

    public static Path gameDir() {
        return appData().resolve(".nokkclient");
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    /** Full install. Returns the Fabric version id. */
    public String install(int ramGb) throws Exception {
        // The mods folder has to exist before any Modrinth step lists it or writes a .part file
        // into it.
        Files.createDirectories(modsDir());
        progress.accept(0.05, "Set upp Fabric fyrir Minecraft " + MC_VERSION + "...");
        String versionId = installFabric();
        progress.accept(0.35, "Sæki Fabric API...");
        // Fabric API is the only mod whose failure stops the install. The three optional
        // installers below log to stderr and let the install carry on.
        installFabricApi();
        installVoiceChat();
        installAppleSkin();
        installE4mc();
        progress.accept(0.70, "Set upp Ice Client...");
        installNokkClient();
        progress.accept(0.85, "Bý til Ice Client prófíl...");
        writeProfile(versionId, ramGb);
        progress.accept(1.0, "Allt tilbúið!");
        return versionId;
    }

    /** Just the mods, without Fabric or the profile. */
    public void installMods() throws Exception {
        Files.createDirectories(modsDir());
        progress.accept(0.30, "Sæki Fabric API...");
        installFabricApi();
        progress.accept(0.60, "Sæki Voice Chat...");
        installVoiceChat();
        installAppleSkin();
        installE4mc();
        progress.accept(0.80, "Set upp Ice Client...");
        installNokkClient();
        progress.accept(1.0, "Mods tilbúin");
    }

    // ── Fabric ──────────────────────────────────────────────────────────────

    private String installFabric() throws Exception {
        String url = "https://meta.fabricmc.net/v2/versions/loader/" + MC_VERSION + "/" + LOADER_VERSION
                + "/profile/json";
        String expectedId = "fabric-loader-" + LOADER_VERSION + "-" + MC_VERSION;

        // The early return checks only for the expected id. If the server sends a different id,
        // that check will not match on later runs and the profile is fetched again.
        Path json = minecraftDir().resolve("versions").resolve(expectedId).resolve(expectedId + ".json");
        if (Files.exists(json)) return expectedId; // already installed

        try {
            String body = getString(url);
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            String id = obj.get("id").getAsString();
            Path dir = minecraftDir().resolve("versions").resolve(id);
            Files.createDirectories(dir);
            // The raw response is saved unchanged, and the version id is taken from the response
            // rather than from expectedId.
            Files.writeString(dir.resolve(id + ".json"), body);
            return id;
        } catch (IOException e) {
            // Only IOException is wrapped with a friendlier message. InterruptedException, and
            // parse errors from a bad body, propagate as they are.
            throw new IOException("Gat ekki sótt Fabric. Ertu tengdur netinu?", e);
        }
    }

    private void installFabricApi() throws Exception {
        installModrinth("fabric-api", "fabric-api-", "Fabric API");
    }

    private void installVoiceChat() {
        try {
            installModrinth("simple-voice-chat", "voicechat-", "Voice Chat");
        } catch (Exception e) {
            System.err.println("Gat ekki sett upp Voice Chat: " + e);
        }
    }

    private void installE4mc() {
        try {
            installModrinth("e4mc", "e4mc-", "e4mc");
        } catch (Exception e) {
            System.err.println("Gat ekki sett upp e4mc: " + e);
        }
    }

    private void installAppleSkin() {
        try {
            installModrinth("appleskin", "appleskin-", "AppleSkin");
        } catch (Exception e) {
            System.err.println("Gat ekki sett upp AppleSkin: " + e);
        }
    }

    /** Latest fabric build of a Modrinth project, SHA-1 verified. */
    private void installModrinth(String slug, String prefix, String label) throws Exception {
        try {
            // The filters are JSON arrays that must be URL-encoded. For example, ["26.3"] becomes
            // %5B%2226.3%22%5D.
            String q = "?game_versions=" + enc("[\"" + MC_VERSION + "\"]") + "&loaders=" + enc("[\"fabric\"]");
            JsonArray versions = JsonParser.parseString(
                    getString("https://api.modrinth.com/v2/project/" + slug + "/version" + q)).getAsJsonArray();
            if (versions.isEmpty()) throw new IOException("Engin " + label + " útgáfa fyrir " + MC_VERSION);

            // The first element of the returned array is treated as the build to install.
            JsonObject file = primaryFile(versions.get(0).getAsJsonObject());
            String name = file.get("filename").getAsString();
            Path target = modsDir().resolve(name);
            // When a file with this exact name already exists, its hash is not checked again. Only
            // stale jars with the same prefix are removed.
            if (Files.exists(target)) {
                deleteOthers(prefix, target); // drop older builds left over from updates
                return;
            }

            String sha1 = file.getAsJsonObject("hashes").get("sha1").getAsString();
            // The download goes to a .part name first. Because that name does not end in .jar, the
            // deleteMatching call below cannot delete it.
            Path tmp = modsDir().resolve(name + ".part");
            download(file.get("url").getAsString(), tmp, 0.35, 0.70);

            // Modrinth gives a lowercase hex SHA-1, and the comparison ignores case either way. On
            // a mismatch the partial file is removed so that nothing half-written is left.
            if (!sha1.equalsIgnoreCase(sha1(tmp))) {
                Files.deleteIfExists(tmp);
                throw new IOException(label + " skráin skemmdist við niðurhal, reyndu aftur.");
            }
            // Old builds are deleted only after the new file is verified, and the move happens
            // right after, so the prefix normally points to one good jar.
            deleteMatching(prefix);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Never strand the player without a mod they already have.
            try (Stream<Path> s = Files.list(modsDir())) {
                // Any leftover jar with this prefix counts as good enough, and the failure is
                // dropped. Exceptions other than IOException bypass this fallback.
                if (s.anyMatch(p -> p.getFileName().toString().startsWith(prefix)
                        && p.getFileName().toString().endsWith(".jar"))) return;
            }
            throw e;
        }
    }

    /**
     * Returns the file marked primary, or else the first file. If the files array is empty, get(0)
     * throws.
     */
    private static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.getAsJsonArray("files");
        for (JsonElement f : files) {
            if (f.getAsJsonObject().get("primary").getAsBoolean()) return f.getAsJsonObject();
        }
        return files.get(0).getAsJsonObject();
    }

    // ── Ice Client ───────────────────────────────────────────────────────

    private void installNokkClient() throws Exception {
        // The bundled jar is read fully into memory so it can be compared byte-for-byte with the
        // copy already installed.
        try (InputStream in = Installer.class.getResourceAsStream("/bundled/nokkclient.jar")) {
            if (in == null) throw new IOException("Ice Client vantar í launcherinn.");
            byte[] data = in.readAllBytes();
            Path target = modsDir().resolve("nokkclient.jar");
            // MessageDigest.isEqual is used here as a plain byte-array equality check. When the
            // bytes match, nothing is written.
            if (Files.exists(target) && MessageDigest.isEqual(Files.readAllBytes(target), data)) return;
            // This removes every jar whose name starts with nokkclient, including the target
            // itself, before the fresh copy is written.
            deleteMatching("nokkclient");
            Files.write(target, data);
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────

    private void writeProfile(String versionId, int ramGb) throws Exception {
        Path file = minecraftDir().resolve("launcher_profiles.json");
        JsonObject root;
        if (Files.exists(file)) {
            Path backup = minecraftDir().resolve("launcher_profiles.json.nokk-backup");
            // The backup is made only once, so it keeps the file as it was before the first run
            // and later runs do not overwrite it.
            if (!Files.exists(backup)) Files.copy(file, backup);
            root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } else {
            Files.createDirectories(minecraftDir());
            root = new JsonObject();
        }

        // Other profiles and top-level keys are kept. Only the entry under PROFILE_ID is created
        // or overwritten.
        JsonObject profiles = root.has("profiles") ? root.getAsJsonObject("profiles") : new JsonObject();
        root.add("profiles", profiles);
        JsonObject p = profiles.has(PROFILE_ID) ? profiles.getAsJsonObject(PROFILE_ID) : new JsonObject();

        String now = Instant.now().toString();
        // created is set only the first time, while lastUsed is refreshed on every run.
        if (!p.has("created")) p.addProperty("created", now);
        p.addProperty("name", "Ice Client");
        p.addProperty("type", "custom");
        p.addProperty("lastVersionId", versionId);
        p.addProperty("gameDir", gameDir().toString());
        p.addProperty("lastUsed", now);
        // The heap size comes from ramGb. For example, 4 gives -Xmx4G, followed by the fixed G1
        // tuning flags.
        p.addProperty("javaArgs", "-Xmx" + ramGb
                + "G -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC -XX:G1NewSizePercent=20"
                + " -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50");

        String icon = iconDataUri();
        if (icon != null) p.addProperty("icon", icon);
        profiles.add(PROFILE_ID, p);
        Files.writeString(file, GSON.toJson(root));
    }

    /**
     * Embeds the icon as a data URI. A missing resource or a read error means the profile simply
     * has no icon.
     */
    private static String iconDataUri() {
        try (InputStream in = Installer.class.getResourceAsStream("/icon.png")) {
            if (in == null) return null;
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private void deleteOthers(String prefix, Path keep) {
        try (Stream<Path> s = Files.list(modsDir())) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                if (n.startsWith(prefix) && n.endsWith(".jar") && !p.equals(keep)) {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Unlike deleteOthers, this lets IO errors propagate, so a locked old jar aborts the install
     * before the new one is moved into place.
     */
    private void deleteMatching(String prefix) throws IOException {
        try (Stream<Path> s = Files.list(modsDir())) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                if (n.startsWith(prefix) && n.endsWith(".jar")) Files.deleteIfExists(p);
            }
        }
    }

    private String getString(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", UA).timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Only status 200 is accepted. Any other status becomes an IOException, which
        // installModrinth's fallback can catch.
        if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode() + " frá " + url);
        return res.body();
    }

    private void download(String url, Path to, double from, double until) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", UA).timeout(Duration.ofMinutes(5)).GET().build();
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            // The unread body is closed so the connection is released before the exception is
            // thrown.
            res.body().close();
            throw new IOException("HTTP " + res.statusCode() + " frá " + url);
        }
        // This is -1 when the server sends no length, and in that case no progress is reported
        // during the download.
        long total = res.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(to)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // The fraction is mapped linearly into [from, until]. For example, with from
                    // 0.35, until 0.70 and 50 of 100 bytes done, the result is 0.35 + 0.35 × 0.5 =
                    // 0.525, shown as 50%.
                    progress.accept(from + (until - from) * done / total,
                            String.format("Sæki Fabric API... %d%%", done * 100 / total));
                }
            }
        }
    }

    /**
     * The whole file is read into memory to hash it. The result is lowercase hex.
     */
    private static String sha1(Path p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return HexFormat.of().formatHex(md.digest(Files.readAllBytes(p)));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
