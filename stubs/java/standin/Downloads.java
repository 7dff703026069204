// Stand-in: the download servers (Fabric meta and maven, Modrinth's API and CDN, Mojang's version,
// library, asset and Java runtime servers) with small made-up data. The "Java runtime" it serves has
// a bin/java that stands in for the game. Not part of the launcher; see README "Stand-ins".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIns.Reply;
import standin.StandIns.Request;

public final class Downloads {

    private Downloads() {}

    /** File names served with one byte changed, so their SHA-1 no longer matches. Set by tests. */
    public static final Set<String> DAMAGED = ConcurrentHashMap.newKeySet();

    /** The game: records its arguments in the game log; "restart-once" in the game folder asks for a relaunch. */
    static final String GAME = """
            #!/bin/sh
            # Stand-in for Minecraft, served as the Java runtime's bin/java.
            echo "Stand-in game started in $(pwd) with:"
            for a in "$@"; do echo "$a"; done
            if [ -f restart-once ]; then rm -f restart-once; : > restart.flag; echo "Restart asked for"; fi
            exit 0
            """;

    record Project(String id, String slug, String title, String description, long downloads,
                   List<String> categories, String gameVersion, String file, List<String> requires) {}

    static final List<Project> PROJECTS = List.of(
            new Project("P7dR8mSH", "fabric-api", "Fabric API", "Lightweight and modular API for Fabric mods.",
                    150_000_000, List.of("fabric", "library"), "26.3", "fabric-api-0.140.0+26.3.jar", List.of()),
            new Project("Svc00001", "simple-voice-chat", "Simple Voice Chat", "A proximity voice chat mod.",
                    60_000_000, List.of("fabric", "social"), "26.3", "voicechat-fabric-26.3-2.6.1.jar", List.of()),
            new Project("Apsk0001", "appleskin", "AppleSkin", "Food and saturation values in the HUD.",
                    70_000_000, List.of("fabric", "food"), "26.3", "appleskin-fabric-mc26.3-3.0.7.jar", List.of()),
            new Project("E4mc0001", "e4mc", "e4mc", "Open your singleplayer world to friends.",
                    9_000_000, List.of("fabric", "social"), "26.3", "e4mc-6.0.0-fabric.jar", List.of()),
            new Project("Sodi0001", "sodium", "Sodium", "A modern rendering engine.",
                    90_000_000, List.of("fabric", "optimization"), "26.3", "sodium-fabric-0.7.0+mc26.3.jar", List.of()),
            new Project("Iris0001", "iris", "Iris Shaders", "A shaders mod.",
                    80_000_000, List.of("fabric", "decoration"), "26.3", "iris-fabric-1.9.0+mc26.3.jar",
                    List.of("Sodi0001")),
            new Project("Mmnu0001", "modmenu", "Mod Menu", "Adds a mod menu.",
                    75_000_000, List.of("fabric", "utility"), "26.3", "modmenu-17.0.0.jar", List.of("P7dR8mSH")),
            new Project("Cont0001", "continuity", "Continuity", "Connected textures.",
                    20_000_000, List.of("fabric", "decoration"), "26.2", "continuity-3.0.0+26.2.jar", List.of()),
            new Project("Etf00001", "entitytexturefeatures", "Entity Texture Features", "More textures for mobs.",
                    25_000_000, List.of("fabric", "decoration"), "26.2", "entitytexturefeatures-7.0.0+26.2.jar", List.of()),
            new Project("Emf00001", "entity-model-features", "Entity Model Features", "Custom mob models.",
                    20_000_000, List.of("fabric", "decoration"), "26.3", "entity_model_features-3.0.0+26.3.jar",
                    List.of("Etf00001")),
            new Project("Clth0001", "cloth-config", "Cloth Config API", "Configuration screens for mods.",
                    100_000_000, List.of("fabric", "library"), "26.3", "cloth-config-19.0.0-fabric.jar", List.of()),
            new Project("Xmap0001", "xaeros-minimap", "Xaero's Minimap", "A minimap for the corner of your screen.",
                    50_000_000, List.of("fabric", "adventure"), "26.3", "xaeros-minimap-25.0.0.jar", List.of()),
            new Project("Zoom0001", "zoomify", "Zoomify", "A zoom mod with smooth transitions.",
                    30_000_000, List.of("fabric", "utility"), "26.3", "zoomify-2.14.0+26.3.jar", List.of()),
            new Project("Lamb0001", "lambdynamiclights", "LambDynamicLights", "Held torches light up the world.",
                    40_000_000, List.of("fabric", "decoration"), "26.3", "lambdynamiclights-4.0.0+26.3.jar", List.of()));

    static void register() {
        fabric();
        StandIns.route("api.modrinth.com", Downloads::modrinth);
        mojang();
    }

    /** A file's bytes as served: those of a damaged file have their first byte flipped. */
    static byte[] served(String path, byte[] data) {
        if (!DAMAGED.contains(path.substring(path.lastIndexOf('/') + 1))) return data;
        byte[] copy = data.clone();
        copy[0] ^= 1;
        return copy;
    }

    static byte[] jar(String what) {
        return ("Stand-in content of " + what + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** url, sha1 and size of a served file. */
    static JsonObject serve(String url, byte[] data) {
        JsonObject o = new JsonObject();
        o.addProperty("url", StandIns.file(url, data));
        o.addProperty("sha1", StandIns.sha1(data));
        o.addProperty("size", data.length);
        return o;
    }

    static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    // ── Fabric ──────────────────────────────────────────────────────────

    private static void fabric() {
        JsonArray libs = new JsonArray();
        // With a url and hashes; without a url (the launcher uses Fabric's maven); without hashes.
        String[][] list = {{"net.fabricmc:fabric-loader:0.20.1", "https://maven.fabricmc.net/", "hash"},
                {"net.fabricmc:intermediary:26.3", null, "hash"},
                {"org.ow2.asm:asm:9.9", "https://maven.fabricmc.net", null}};
        for (String[] l : list) {
            byte[] data = jar(l[0]);
            String base = l[1] != null ? l[1] : "https://maven.fabricmc.net/";
            JsonObject served = serve(base.replaceFirst("/?$", "/") + mavenPath(l[0]), data);
            JsonObject o = new JsonObject();
            o.addProperty("name", l[0]);
            if (l[1] != null) o.addProperty("url", l[1]);
            if (l[2] != null) {
                o.add("sha1", served.get("sha1"));
                o.add("size", served.get("size"));
            }
            libs.add(o);
        }
        JsonObject profile = JsonParser.parseString("""
                {"id":"fabric-loader-0.20.1-26.3","inheritsFrom":"26.3","type":"release",
                 "mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
                 "arguments":{"game":[],"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "]}}""")
                .getAsJsonObject();
        profile.add("libraries", libs);
        StandIns.file("https://meta.fabricmc.net/v2/versions/loader/26.3/0.20.1/profile/json", bytes(profile));
    }

    // ── Modrinth ────────────────────────────────────────────────────────

    static String cdnUrl(Project p) {
        return "https://cdn.modrinth.com/data/" + p.id() + "/versions/v" + p.id() + "/" + p.file();
    }

    private static Reply modrinth(Request r) {
        if (r.path().equals("/v2/search")) return search(r.query());
        String[] parts = r.path().split("/");
        // /v2/project/{id|slug}/version
        if (parts.length == 5 && parts[2].equals("project") && parts[4].equals("version")) {
            for (Project p : PROJECTS) {
                if (!p.id().equals(parts[3]) && !p.slug().equals(parts[3])) continue;
                JsonArray out = new JsonArray();
                if (listed(r.query().get("loaders"), "fabric") && listed(r.query().get("game_versions"), p.gameVersion())) {
                    out.add(version(p));
                }
                return Reply.json(200, out);
            }
        }
        return Reply.json(404, JsonParser.parseString("{\"error\":\"not_found\"}"));
    }

    /** A filter absent from the query lets everything through. */
    private static boolean listed(String filter, String value) {
        if (filter == null) return true;
        for (JsonElement e : JsonParser.parseString(filter).getAsJsonArray()) {
            if (e.getAsString().equals(value)) return true;
        }
        return false;
    }

    /**
     * Each project has exactly one version, with the id "v" plus the project id and the fixed
     * number 1.0.0. Projects on Modrinth list many versions, and their numbers vary.
     */
    private static JsonObject version(Project p) {
        JsonObject v = new JsonObject();
        v.addProperty("id", "v" + p.id());
        v.addProperty("project_id", p.id());
        v.addProperty("version_number", "1.0.0");
        v.add("game_versions", strings(List.of(p.gameVersion())));
        v.add("loaders", strings(List.of("fabric")));
        JsonArray deps = new JsonArray();
        for (String id : p.requires()) {
            JsonObject d = new JsonObject();
            d.addProperty("project_id", id);
            d.addProperty("dependency_type", "required");
            deps.add(d);
        }
        JsonObject optional = new JsonObject();
        optional.addProperty("project_id", "Mmnu0001");
        optional.addProperty("dependency_type", "optional");
        if (!p.id().equals("Mmnu0001")) deps.add(optional);
        v.add("dependencies", deps);
        JsonObject f = serve(cdnUrl(p), jar(p.file()));
        f.addProperty("filename", p.file());
        f.addProperty("primary", true);
        JsonObject hashes = new JsonObject();
        // Only a sha1 hash is given. Modrinth lists both sha1 and sha512 for each file.
        hashes.add("sha1", f.remove("sha1"));
        f.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(f);
        v.add("files", files);
        return v;
    }

    /** Facets are AND-ed groups of OR-ed "key:value" strings; hits are sorted by downloads. */
    private static Reply search(Map<String, String> q) {
        List<Project> hits = new ArrayList<>();
        JsonArray facets = q.containsKey("facets") ? JsonParser.parseString(q.get("facets")).getAsJsonArray() : new JsonArray();
        for (Project p : PROJECTS) {
            List<String> tags = new ArrayList<>(List.of("project_type:mod", "versions:" + p.gameVersion(),
                    "client_side:required", "server_side:optional"));
            for (String c : p.categories()) tags.add("categories:" + c);
            boolean all = true;
            for (JsonElement group : facets) {
                boolean any = false;
                for (JsonElement f : group.getAsJsonArray()) any |= tags.contains(f.getAsString());
                all &= any;
            }
            if (all) hits.add(p);
        }
        // Hits are always ordered by downloads, and the query text and index parameters are
        // ignored. The Modrinth API sorts by relevance unless index asks for another order, and it
        // matches the query against projects.
        hits.sort(Comparator.comparingLong(Project::downloads).reversed());
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JsonArray page = new JsonArray();
        for (Project p : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            JsonObject h = new JsonObject();
            h.addProperty("project_id", p.id());
            h.addProperty("slug", p.slug());
            h.addProperty("title", p.title());
            h.addProperty("description", p.description());
            h.addProperty("downloads", p.downloads());
            h.add("categories", strings(p.categories()));
            page.add(h);
        }
        JsonObject res = new JsonObject();
        res.add("hits", page);
        res.addProperty("offset", offset);
        res.addProperty("limit", limit);
        res.addProperty("total_hits", hits.size());
        return Reply.json(200, res);
    }

    // ── Mojang ──────────────────────────────────────────────────────────

    private static void mojang() {
        JsonObject v = JsonParser.parseString("""
                {"id":"26.3","type":"release","mainClass":"net.minecraft.client.main.Main",
                 "javaVersion":{"component":"java-runtime-delta","majorVersion":21},
                 "arguments":{
                  "game":["--username","${auth_player_name}","--version","${version_name}",
                   "--gameDir","${game_directory}","--assetsDir","${assets_root}","--assetIndex","${assets_index_name}",
                   "--uuid","${auth_uuid}","--accessToken","${auth_access_token}","--clientId","${clientid}",
                   "--xuid","${auth_xuid}","--userType","${user_type}","--versionType","${version_type}",
                   {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                   {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],
                    "value":["--width","${resolution_width}","--height","${resolution_height}"]}],
                  "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},
                   {"rules":[{"action":"allow","os":{"name":"windows"}}],"value":"-Dos.name=Windows 10"},
                   "-Djava.library.path=${natives_directory}","-Dminecraft.launcher.brand=${launcher_name}",
                   "-Dminecraft.launcher.version=${launcher_version}","-cp","${classpath}"]}}""").getAsJsonObject();

        JsonArray libs = new JsonArray();
        String[][] list = {{"com.mojang:brigadier:1.3.10", null}, {"org.ow2.asm:asm:9.6", null},
                {"org.lwjgl:lwjgl:3.3.3", null}, {"org.lwjgl:lwjgl:3.3.3:natives-linux", "linux"},
                {"org.lwjgl:lwjgl:3.3.3:natives-windows", "windows"}, {"org.lwjgl:lwjgl:3.3.3:natives-macos", "osx"}};
        for (String[] l : list) {
            String path = mavenPath(l[0]);
            JsonObject artifact = serve("https://libraries.minecraft.net/" + path, jar(l[0]));
            artifact.addProperty("path", path);
            JsonObject lib = new JsonObject();
            lib.addProperty("name", l[0]);
            JsonObject downloads = new JsonObject();
            downloads.add("artifact", artifact);
            lib.add("downloads", downloads);
            if (l[1] != null) {
                lib.add("rules", JsonParser.parseString(
                        "[{\"action\":\"allow\",\"os\":{\"name\":\"" + l[1] + "\"}}]"));
            }
            libs.add(lib);
        }
        v.add("libraries", libs);

        byte[] client = jar("the Minecraft 26.3 client");
        JsonObject downloads = new JsonObject();
        downloads.add("client", serve(object(client, "client.jar"), client));
        v.add("downloads", downloads);

        byte[] log = "<Configuration status=\"WARN\"><!-- stand-in --></Configuration>\n".getBytes(StandardCharsets.UTF_8);
        JsonObject logFile = serve(object(log, "client-1.21.2.xml"), log);
        logFile.addProperty("id", "client-1.21.2.xml");
        JsonObject logClient = new JsonObject();
        logClient.addProperty("argument", "-Dlog4j.configurationFile=${path}");
        logClient.add("file", logFile);
        JsonObject logging = new JsonObject();
        logging.add("client", logClient);
        v.add("logging", logging);

        JsonObject objects = new JsonObject();
        for (String name : List.of("minecraft/lang/is_is.json", "minecraft/sounds.json")) {
            byte[] data = jar(name);
            String hash = StandIns.sha1(data);
            StandIns.file("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash);
            o.addProperty("size", data.length);
            objects.add(name, o);
        }
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        byte[] indexBytes = bytes(index);
        JsonObject assetIndex = serve("https://piston-meta.mojang.com/v1/packages/" + StandIns.sha1(indexBytes) + "/29.json", indexBytes);
        // Unlike Mojang's version files, the asset index entry has no totalSize field.
        assetIndex.addProperty("id", "29");
        v.add("assetIndex", assetIndex);

        byte[] versionBytes = bytes(v);
        JsonObject entry = serve("https://piston-meta.mojang.com/v1/packages/" + StandIns.sha1(versionBytes) + "/26.3.json", versionBytes);
        // The manifest entry keeps only id, type, url and sha1. Mojang's version_manifest_v2
        // entries also carry time, releaseTime and complianceLevel.
        entry.remove("size");
        entry.addProperty("id", "26.3");
        entry.addProperty("type", "release");
        JsonObject manifest = new JsonObject();
        manifest.add("latest", JsonParser.parseString("{\"release\":\"26.3\",\"snapshot\":\"26.3\"}"));
        JsonArray versions = new JsonArray();
        versions.add(entry);
        manifest.add("versions", versions);
        StandIns.file("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", bytes(manifest));

        JsonObject all = new JsonObject();
        // Each platform offers only the java-runtime-delta component. Its entry has just a
        // manifest and a version name, while Mojang's all.json also lists other components and
        // gives each entry availability and a release time.
        for (String os : List.of("linux", "linux-i386", "mac-os", "mac-os-arm64", "windows-x64", "windows-x86", "windows-arm64")) {
            JsonObject runtime = new JsonObject();
            runtime.add("manifest", runtimeManifest(os));
            runtime.add("version", JsonParser.parseString("{\"name\":\"21.0.7\"}"));
            JsonArray delta = new JsonArray();
            delta.add(runtime);
            JsonObject components = new JsonObject();
            components.add("java-runtime-delta", delta);
            all.add(os, components);
        }
        StandIns.file("https://launchermeta.mojang.com/v1/products/java-runtime/"
                + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json", bytes(all));
    }

    /** A directory, the executable that stands in for the game, a plain file and a link. */
    private static JsonObject runtimeManifest(String os) {
        String home = os.startsWith("mac") ? "jre.bundle/Contents/Home/" : "";
        String exe = os.startsWith("windows") ? "bin/javaw.exe" : "bin/java";
        byte[] game = GAME.getBytes(StandardCharsets.UTF_8);
        byte[] release = "JAVA_VERSION=\"21.0.7\"\n".getBytes(StandardCharsets.UTF_8);
        JsonObject files = new JsonObject();
        files.add(home + "bin", JsonParser.parseString("{\"type\":\"directory\"}"));
        files.add(home + exe, file(game, "java", true));
        files.add(home + "release", file(release, "release", false));
        files.add(home + "legal", JsonParser.parseString("{\"type\":\"directory\"}"));
        files.add(home + "legal/release", JsonParser.parseString("{\"type\":\"link\",\"target\":\"../release\"}"));
        JsonObject m = new JsonObject();
        m.add("files", files);
        byte[] data = bytes(m);
        return serve(object(data, "manifest.json"), data);
    }

    private static JsonObject file(byte[] data, String name, boolean executable) {
        JsonObject raw = serve(object(data, name), data);
        JsonObject f = new JsonObject();
        f.addProperty("type", "file");
        f.addProperty("executable", executable);
        JsonObject downloads = new JsonObject();
        // Only a raw download is given. Mojang's runtime manifests usually offer an lzma download
        // beside the raw one.
        downloads.add("raw", raw);
        f.add("downloads", downloads);
        return f;
    }

    private static String object(byte[] data, String name) {
        return "https://piston-data.mojang.com/v1/objects/" + StandIns.sha1(data) + "/" + name;
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static byte[] bytes(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }
}
