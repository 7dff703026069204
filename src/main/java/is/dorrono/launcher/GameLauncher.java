/*
 * Installs and starts a Fabric-modded Minecraft client without any other launcher. launch reads
 * the vanilla and Fabric version JSON and installs the mods. It then gathers a Dl record for every
 * library, the client jar, the logging config, each asset object and each Java runtime file.
 * downloadAll fetches the missing ones in parallel through fetch, which retries, checks SHA-1 and
 * moves each file into place. The JVM command is then built by filling ${name} placeholders from a
 * variable map into arguments that rulesAllow keeps, and the game process starts. The shared
 * HttpClient and the progress callback serve every step.
 */
package is.dorrono.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Sér um að setja upp og **ræsa Minecraft sjálft** (Fabric + Ice Client + moddin) —
 * óháð Microsoft Store / Mojang Launcher.
 *
 * Hlaðið sjálfvirkt: Fabric-loader, öll bókasöfn, Java-runtime Mojang, allar eignaskrár og client.jar.
 */
public final class GameLauncher {
    /**
     * Release manifest; vanillaJson scans its "versions" array for the configured id to find the
     * URL of that version's JSON.
     */
    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Runtime index keyed first by the OS key from osKey, then by component name; javaRuntime uses
     * only the first entry of the matching list.
     */
    private static final String JAVA_RUNTIMES =
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    /**
     * Asset objects live under this base at <first two hash chars>/<full hash>.
     */
    private static final String RESOURCES = "https://resources.download.minecraft.net/";
    /**
     * Sent as the User-Agent header on every request made by fetch and getString.
     */
    private static final String UA = "NokkLauncher/1.0 (launcher-site.example)";

    /**
     * One client is shared by all eight download threads; the 15 s limit covers only connecting,
     * and each request sets its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Receives an overall fraction from 0.0 to 1.0 and a status message; during downloadAll it is
     * called from worker threads, possibly at the same time.
     */
    private final BiConsumer<Double, String> progress;

    public GameLauncher(BiConsumer<Double, String> progress) {
        this.progress = progress;
    }

    /**
     * Cache root under which libraries, versions, assets and Java runtimes are stored and reused
     * across launches.
     */
    private static Path mc() {
        return Installer.minecraftDir();
    }

    /**
     * Returns as soon as the process has started and does not wait for the game; ramGb becomes the
     * maximum heap, and any failed download or metadata request aborts the launch with an
     * exception. Progress runs 0.02, then 0.05–0.10 for mods, 0.12–0.95 for downloads, then 0.98
     * and 1.0.
     */
    public Process launch(MicrosoftAuth.Account account, int ramGb) throws Exception {
        Path game = Installer.gameDir();
        Files.createDirectories(game);
        // Hreinsum flagg frá síðustu lotu.
        Files.deleteIfExists(game.resolve("restart.flag"));

        // Beita mods sem fyrri ræsing merkti til eyðingar.
        ModStore.applyPendingRemovals();

        progress.accept(0.02, "Sæki upplýsingar um Minecraft 26.3...");
        JsonObject vanilla = vanillaJson();
        JsonObject fabric = fabricJson();

        // Ice Client + Fabric API sem skrár á leikmannsvélinni.
        progress.accept(0.05, "Set upp Ice Client og Fabric API...");
        // The installer's own 0–1 fraction is squeezed into 0.05–0.10, e.g. frac 0.5 reports
        // 0.075.
        new Installer((frac, text) -> progress.accept(0.05 + frac * 0.05, text)).installMods();

        // --- Safnaðu öllum skrám sem vantar ---
        List<Dl> files = new ArrayList<>();
        // Insertion order becomes classpath order: Fabric libraries first, then vanilla ones whose
        // key is new. The key has no version, so a vanilla library with the same group and
        // artifact is still downloaded but left off the classpath.
        Map<String, Path> classpath = new LinkedHashMap<>(); // libKey -> path (Fabric sigrar)
        Path libs = mc().resolve("libraries");

        // Fabric bókasöfn (öll á classpath)
        for (JsonElement e : fabric.getAsJsonArray("libraries")) {
            JsonObject l = e.getAsJsonObject();
            String name = l.get("name").getAsString();
            String relPath = mavenPath(name);
            String base = l.has("url") ? l.get("url").getAsString() : "https://maven.fabricmc.net/";
            if (!base.endsWith("/")) base += "/";
            // A missing size becomes -1, which makes present() check existence only and fetch fall
            // back to a hash comparison.
            files.add(new Dl(base + relPath, libs.resolve(relPath), str(l, "sha1"),
                    l.has("size") ? l.get("size").getAsLong() : -1));
            classpath.put(libKey(name), libs.resolve(relPath));
        }
        // Vanilla bókasöfn (artifact-hluti, eftir reglum)
        for (JsonElement e : vanilla.getAsJsonArray("libraries")) {
            JsonObject l = e.getAsJsonObject();
            // Libraries whose rules reject this OS are neither downloaded nor put on the
            // classpath.
            if (!rulesAllow(l.getAsJsonArray("rules"))) continue;
            // Entries without a plain artifact (for example ones with only classified downloads)
            // are skipped.
            if (!(l.has("downloads") && l.getAsJsonObject("downloads").has("artifact"))) continue;
            JsonObject a = l.getAsJsonObject("downloads").getAsJsonObject("artifact");
            Path p = libs.resolve(a.get("path").getAsString());
            files.add(new Dl(a.get("url").getAsString(), p, str(a, "sha1"), a.get("size").getAsLong()));
            // putIfAbsent keeps the Fabric-supplied path when both JSONs name the same library
            // key.
            classpath.putIfAbsent(libKey(l.get("name").getAsString()), p);
        }
        // client.jar (bætt aftast á classpath)
        String id = vanilla.get("id").getAsString();
        JsonObject client = vanilla.getAsJsonObject("downloads").getAsJsonObject("client");
        // Stored as versions/<id>/<id>.jar and appended after every library when the classpath
        // string is built.
        Path clientJar = mc().resolve("versions").resolve(id).resolve(id + ".jar");
        files.add(new Dl(client.get("url").getAsString(), clientJar, str(client, "sha1"),
                client.get("size").getAsLong()));

        // Logging config (vanilla)
        Path logCfg = null;
        // Logging is optional; when absent, logCfg stays null and neither the "path" variable nor
        // the logging JVM argument is added.
        if (vanilla.has("logging") && vanilla.getAsJsonObject("logging").has("client")) {
            JsonObject f = vanilla.getAsJsonObject("logging").getAsJsonObject("client").getAsJsonObject("file");
            logCfg = mc().resolve("assets").resolve("log_configs").resolve(f.get("id").getAsString());
            files.add(new Dl(f.get("url").getAsString(), logCfg, str(f, "sha1"), f.get("size").getAsLong()));
        }

        // Asset index + hlutir
        JsonObject ai = vanilla.getAsJsonObject("assetIndex");
        String assetId = ai.get("id").getAsString();
        Path indexFile = mc().resolve("assets").resolve("indexes").resolve(assetId + ".json");
        // The index is fetched right away, not queued, because its contents decide which asset
        // objects to queue.
        fetch(new Dl(ai.get("url").getAsString(), indexFile, str(ai, "sha1"), ai.get("size").getAsLong()));
        JsonObject objects = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject()
                .getAsJsonObject("objects");
        Path objDir = mc().resolve("assets").resolve("objects");
        for (Map.Entry<String, JsonElement> en : objects.entrySet()) {
            JsonObject o = en.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            // For a hash beginning "ab", rel is "ab/<hash>"; the hash doubles as the expected
            // SHA-1 for fetch.
            String rel = hash.substring(0, 2) + "/" + hash;
            files.add(new Dl(RESOURCES + rel, objDir.resolve(rel), hash, o.get("size").getAsLong()));
        }

        // Java-runtime Mojang (component úr versions json)
        String component = vanilla.getAsJsonObject("javaVersion").get("component").getAsString();
        // javaRuntime adds its files to the same list, so runtime downloads share the 0.12–0.95
        // progress window with everything else; the returned java path exists only after
        // downloadAll has run.
        Path javaExe = javaRuntime(component, files);

        // --- Sækja það sem vantar ---
        downloadAll(files, 0.12, 0.95);

        // --- Smíða JVM-skipanalínu ---
        Path natives = game.resolve("natives");
        // The natives directory is created empty and passed to the game through the
        // natives_directory variable.
        Files.createDirectories(natives);
        // With libraries a.jar and b.jar on Linux this yields "a.jar:b.jar:<client jar>", using
        // the platform separator.
        String cp = String.join(File.pathSeparator,
                classpath.values().stream().map(Path::toString).toList())
                + File.pathSeparator + clientJar;

        // Keys match ${key} placeholders in the version JSON arguments; sub applies them in this
        // insertion order.
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("auth_player_name", account.name);
        vars.put("version_name", "Ice Client 26.3");
        vars.put("game_directory", game.toString());
        vars.put("assets_root", mc().resolve("assets").toString());
        vars.put("assets_index_name", assetId);
        // Dashes are removed, so "1234-abcd" becomes "1234abcd".
        vars.put("auth_uuid", account.uuid.replace("-", ""));
        vars.put("auth_access_token", account.accessToken);
        vars.put("clientid", MicrosoftAuth.CLIENT_ID);
        // A null xuid becomes an empty string so the placeholder is still replaced rather than
        // left in the argument.
        vars.put("auth_xuid", account.xuid == null ? "" : account.xuid);
        vars.put("user_type", "msa");
        vars.put("version_type", "release");
        vars.put("natives_directory", natives.toString());
        vars.put("launcher_name", "nokk-launcher");
        vars.put("launcher_version", "1.0");
        vars.put("classpath", cp);
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("library_directory", libs.toString());
        // "path" is the placeholder used by the logging argument added further down.
        if (logCfg != null) vars.put("path", logCfg.toString());

        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe.toString());
        // ramGb 4 gives "-Xmx4G"; the starting heap is fixed at 512 MB whatever ramGb is.
        cmd.add("-Xmx" + ramGb + "G");
        cmd.add("-Xms512M");
        // Merkir að leikurinn var ræstur úr þessum ræsi.
        cmd.add("-Dnokk.launcher=1");
        // G1 GC, stillt fyrir stutt hlé.
        cmd.addAll(List.of(
                "-XX:+UnlockExperimentalVMOptions", "-XX:+UseG1GC",
                "-XX:G1NewSizePercent=20", "-XX:G1ReservePercent=20", "-XX:MaxGCPauseMillis=50"));
        // Order matters: JVM options, vanilla then Fabric JVM arguments, then the logging argument
        // must all come before the main class, and everything after the main class is passed to
        // the game instead of the JVM.
        addArgs(cmd, vanilla.getAsJsonObject("arguments").getAsJsonArray("jvm"), vars);
        if (fabric.has("arguments") && fabric.getAsJsonObject("arguments").has("jvm")) {
            addArgs(cmd, fabric.getAsJsonObject("arguments").getAsJsonArray("jvm"), vars);
        }
        if (logCfg != null) {
            cmd.add(sub(vanilla.getAsJsonObject("logging").getAsJsonObject("client")
                    .get("argument").getAsString(), vars));
        }
        // Fabric's main class starts the loader, which then starts the game with the mods.
        cmd.add(fabric.get("mainClass").getAsString());
        addArgs(cmd, vanilla.getAsJsonObject("arguments").getAsJsonArray("game"), vars);

        progress.accept(0.98, "Ræsi Minecraft...");
        Path logs = game.resolve("logs");
        Files.createDirectories(logs);
        // Runs in the game directory; stderr is merged into stdout and both go to a log file that
        // each launch overwrites, so the caller never has to drain the process streams.
        ProcessBuilder pb = new ProcessBuilder(cmd)
                .directory(game.toFile())
                .redirectErrorStream(true)
                .redirectOutput(logs.resolve("nokk-launcher-game.log").toFile());
        Process p = pb.start();
        progress.accept(1.0, "Leikurinn er að opnast!");
        return p;
    }

    // --- Útgáfugögn ---
    private JsonObject vanillaJson() throws Exception {
        // The cached version JSON, re-fetched through the manifest on each launch while online.
        Path file = mc().resolve("versions").resolve(Installer.MC_VERSION).resolve(Installer.MC_VERSION + ".json");
        try {
            // An IOException from the network falls back to the cached file. If the manifest lacks
            // this version id, nothing is fetched and the cached file is used, or the missing-file
            // error below is thrown.
            JsonObject manifest = JsonParser.parseString(getString(MANIFEST)).getAsJsonObject();
            for (JsonElement e : manifest.getAsJsonArray("versions")) {
                JsonObject v = e.getAsJsonObject();
                if (Installer.MC_VERSION.equals(v.get("id").getAsString())) {
                    // Size -1 makes fetch skip the download when the cached file's SHA-1 already
                    // matches, and replace it otherwise.
                    fetch(new Dl(v.get("url").getAsString(), file, str(v, "sha1"), -1));
                    break;
                }
            }
        } catch (IOException e) { // nota staðbundið ef ekkert net
            if (!Files.exists(file)) throw new IOException("Gat ekki sótt Minecraft. Ertu tengdur netinu?", e);
        }
        if (!Files.exists(file)) throw new IOException("Minecraft 26.3 fannst ekki.");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The Fabric profile is downloaded only when no cached copy exists and is never refreshed
     * afterwards.
     */
    private JsonObject fabricJson() throws Exception {
        String id = "fabric-loader-" + Installer.LOADER_VERSION + "-" + Installer.MC_VERSION;
        Path file = mc().resolve("versions").resolve(id).resolve(id + ".json");
        if (!Files.exists(file)) {
            String body = getString("https://meta.fabricmc.net/v2/versions/loader/" + Installer.MC_VERSION + "/"
                    + Installer.LOADER_VERSION + "/profile/json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, body);
        }
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    // --- Java-runtime Mojang ---
    private static String osKey() {
        // Gives the keys used by the runtime index: Windows on aarch64 gives "windows-arm64", and
        // any OS name without "win" or "mac" gives "linux" whatever the architecture.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        if (os.contains("win")) return arm ? "windows-arm64" : "windows-x64";
        if (os.contains("mac")) return arm ? "mac-os-arm64" : "mac-os";
        return "linux";
    }

    /**
     * Downloads the runtime manifest now and queues its files for downloadAll. Directories are
     * created immediately, entries of any other type (links) are skipped, and the returned path
     * comes from the fixed layout, with macOS using the jre.bundle path.
     */
    private Path javaRuntime(String component, List<Dl> files) throws Exception {
        String os = osKey();
        Path home = mc().resolve("runtime").resolve(component).resolve(os).resolve(component);
        boolean win = os.startsWith("windows");
        Path exe = os.startsWith("mac")
                ? home.resolve("jre.bundle/Contents/Home/bin/java")
                : home.resolve("bin").resolve(win ? "javaw.exe" : "java");

        JsonObject all = JsonParser.parseString(getString(JAVA_RUNTIMES)).getAsJsonObject();
        JsonArray list = all.getAsJsonObject(os).getAsJsonArray(component);
        // With no runtime listed for this component, an already installed java executable is
        // accepted; otherwise launching fails.
        if (list == null || list.isEmpty()) {
            // engin runtime í listanum → nota þá sem þegar er uppsett
            if (Files.exists(exe)) return exe;
            throw new IOException("Engin Java útgáfa (" + component + ") fyrir " + os);
        }
        JsonObject man = list.get(0).getAsJsonObject().getAsJsonObject("manifest");
        // Cached per component and OS; with size -1, fetch replaces it only when its SHA-1 no
        // longer matches.
        Path manFile = mc().resolve("runtime").resolve(component + "-" + os + "-manifest.json");
        fetch(new Dl(man.get("url").getAsString(), manFile, str(man, "sha1"), -1));
        JsonObject mf = JsonParser.parseString(Files.readString(manFile)).getAsJsonObject().getAsJsonObject("files");

        for (Map.Entry<String, JsonElement> en : mf.entrySet()) {
            JsonObject f = en.getValue().getAsJsonObject();
            Path target = home.resolve(en.getKey());
            switch (f.get("type").getAsString()) {
                case "directory" -> Files.createDirectories(target);
                case "file" -> {
                    JsonObject raw = f.getAsJsonObject("downloads").getAsJsonObject("raw");
                    Dl d = new Dl(raw.get("url").getAsString(), target, str(raw, "sha1"), raw.get("size").getAsLong());
                    // The flag is applied by fetch after the file is moved into place.
                    d.executable = f.has("executable") && f.get("executable").getAsBoolean();
                    files.add(d);
                }
                default -> { /* link: sleppt */ }
            }
        }
        return exe;
    }

    // --- Skipanir: túlka vanilla "arguments" ---
    private static void addArgs(List<String> out, JsonArray args, Map<String, String> vars) {
        // Each element is either a plain string or an object with rules and a value that is a
        // string or an array of strings; a missing array adds nothing.
        if (args == null) return;
        for (JsonElement e : args) {
            if (e.isJsonPrimitive()) {
                out.add(sub(e.getAsString(), vars));
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            if (!rulesAllow(o.getAsJsonArray("rules"))) continue;
            JsonElement v = o.get("value");
            if (v.isJsonArray()) for (JsonElement x : v.getAsJsonArray()) out.add(sub(x.getAsString(), vars));
            else out.add(sub(v.getAsString(), vars));
        }
    }

    /**
     * Plain text replacement, key by key in map order: "${auth_player_name}" with name "Steve"
     * becomes "Steve", and unknown placeholders remain unchanged.
     */
    private static String sub(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> en : vars.entrySet()) {
            s = s.replace("${" + en.getKey() + "}", en.getValue());
        }
        return s;
    }

    /** Metur reglur: bara stýrikerfis-hluti; reglur með features passa aldrei. */
    static boolean rulesAllow(JsonArray rules) {
        // No rules means allowed. Otherwise the last matching rule decides: for allow, then
        // disallow-on-osx, the result is false on macOS and true elsewhere, and rules that never
        // match leave it false.
        if (rules == null || rules.isEmpty()) return true;
        boolean allow = false;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Maps the JVM's os.name onto the names used in rule objects: windows, osx or linux.
        String osName = os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        for (JsonElement e : rules) {
            JsonObject r = e.getAsJsonObject();
            boolean match = true;
            if (r.has("os")) {
                JsonObject o = r.getAsJsonObject("os");
                if (o.has("name") && !o.get("name").getAsString().equals(osName)) match = false;
                if (o.has("arch") && !o.get("arch").getAsString().equals(arch.equals("x86") ? "x86" : arch)) match = false;
            }
            // Any rule with features never matches, so feature-gated arguments are never added.
            if (r.has("features")) match = false; // sleppum feature-háðri viðbót
            if (match) allow = "allow".equals(r.get("action").getAsString());
        }
        return allow;
    }

    // --- Sækjun ---
    private static final class Dl {
        /**
         * One file to fetch: size -1 means unknown, a null sha1 disables hash checks, and
         * executable is set after construction only for runtime files.
         */
        final String url;
        final Path path;
        final String sha1;
        final long size;
        boolean executable;
        Dl(String url, Path path, String sha1, long size) {
            this.url = url; this.path = path; this.sha1 = sha1; this.size = size;
        }
        /**
         * Cheap check by existence and size only, with no hashing; an error reading the size
         * counts as absent.
         */
        boolean present() {
            try {
                return Files.isRegularFile(path) && (size < 0 || Files.size(path) == size);
            } catch (IOException e) { return false; }
        }
    }

    /**
     * Each file weighs its size, at least 1, so files of size -1 or 0 still move progress. With
     * from 0.12, until 0.95, total 1000 and n 500, the fraction is 0.12 + 0.83 × 0.5 = 0.535.
     */
    private void downloadAll(List<Dl> all, double from, double until) throws Exception {
        List<Dl> todo = new ArrayList<>();
        for (Dl d : all) if (!d.present()) todo.add(d);
        if (todo.isEmpty()) return;
        // Math.max(1, …) keeps the later divisions away from zero.
        long total = Math.max(1, todo.stream().mapToLong(d -> Math.max(d.size, 1)).sum());
        AtomicLong done = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<?>> fs = new ArrayList<>();
            for (Dl d : todo) fs.add(pool.submit(() -> {
                fetch(d);
                long n = done.addAndGet(Math.max(d.size, 1));
                // The message shows percent done and the total in MB via total >> 20, e.g.
                // 3,145,728 bytes shows 3.
                progress.accept(from + (until - from) * n / total,
                        String.format("Sæki Minecraft... %d%% (%d MB)",
                                n * 100 / total, total >> 20));
                return null;
            }));
            // Waits in submission order; the first failure found is rethrown, and shutdownNow then
            // interrupts any tasks still running.
            for (Future<?> f : fs) f.get();
        } catch (ExecutionException e) {
            // Unwraps the task's exception so callers get the IOException from fetch itself; an
            // Error cause stays wrapped.
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * With a known size, a present file is skipped without hashing; with an unknown size, it is
     * skipped only if its SHA-1 matches. Data goes to a .nokkpart file and is moved into place
     * only after the hash check, so present() never accepts a half-written file.
     */
    private void fetch(Dl d) throws Exception {
        if (d.present() && d.size >= 0) return;
        if (d.size < 0 && Files.isRegularFile(d.path)
                && d.sha1 != null && d.sha1.equalsIgnoreCase(sha1(d.path))) return;
        Files.createDirectories(d.path.getParent());
        Path tmp = d.path.resolveSibling(d.path.getFileName() + ".nokkpart");
        IOException last = null;
        // Up to three attempts; each failed attempt deletes the temporary file, and the last
        // IOException is rethrown. Other exceptions, such as interruption, end the loop at once.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(d.url))
                        .header("User-Agent", UA).timeout(Duration.ofMinutes(3)).GET().build();
                HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
                if (res.statusCode() != 200) {
                    // The unread body is closed to release the connection before the next attempt.
                    res.body().close();
                    throw new IOException("HTTP " + res.statusCode() + " frá " + d.url);
                }
                try (InputStream in = res.body()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                // A hash mismatch counts as a failed attempt and is retried like a network error.
                if (d.sha1 != null && !d.sha1.equalsIgnoreCase(sha1(tmp)))
                    throw new IOException("Skemmd skrá: " + d.url);
                Files.move(tmp, d.path, StandardCopyOption.REPLACE_EXISTING);
                if (d.executable) d.path.toFile().setExecutable(true);
                return;
            } catch (IOException e) {
                last = e;
                Files.deleteIfExists(tmp);
            }
        }
        throw last;
    }

    /**
     * Single attempt with a 20 s limit; any status other than 200 becomes an IOException.
     */
    private String getString(String url) throws IOException, InterruptedException {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", UA).timeout(Duration.ofSeconds(20)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " frá " + url);
        return r.body();
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex, which callers compare ignoring
     * case.
     */
    private static String sha1(Path p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Missing keys and JSON null both give null, which turns off the hash check for that file.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** Maven-hnit á skráarslóð: is.nokk:ice:v:plugin → is/dorrono/ice/v/ice-v-plugin.jar */
    static String mavenPath(String name) {
        // "org.ow2.asm:asm:9.6" gives "org/ow2/asm/asm/9.6/asm-9.6.jar", and with a fourth part
        // "x" the file name becomes "asm-9.6-x.jar"; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] p = name.split(":");
        String group = p[0].replace('.', '/');
        String artifact = p[1];
        String version = p[2];
        String classifier = p.length > 3 ? "-" + p[3] : "";
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + ".jar";
    }

    /** Lykill fyrir classpath án útgáfu, svo hvert safn komi bara einu sinni. */
    private static String libKey(String name) {
        // "org.ow2.asm:asm:9.6" gives "org.ow2.asm:asm", and "org.ow2.asm:asm:9.6:natives" gives
        // "org.ow2.asm:asm:natives", so classifier variants keep separate classpath entries.
        String[] p = name.split(":");
        return p[0] + ":" + p[1] + (p.length > 3 ? ":" + p[3] : "");
    }
}
