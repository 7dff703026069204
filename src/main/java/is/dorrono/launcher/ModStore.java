/*
 * Builds the list of client mods a user may install, made of a fixed recommended set followed by
 * the most downloaded matching mods from the Modrinth search API, and installs or removes them in
 * the game's mods folder. loadCatalog fills the list once on a background thread, preferring a
 * twelve-hour local cache, then a live fetch, then a stale cache; until that finishes, all()
 * returns only the recommended set. install resolves a project's required dependencies
 * recursively, downloads each jar through a hash-checked temporary file, and records in
 * addons.json which installed mod owns which jar. uninstall uses that ownership record to delete
 * only jars that no remaining mod needs. Fetched entries are screened by fair when the list is
 * built, every install is screened again, and the public state-changing methods share the class
 * monitor.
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
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Listi yfir mods sem hægt er að setja upp; sækir þau beint af Modrinth.
 *
 * Mods sem passa við UNFAIR-mynstrið eru aldrei sýnd né sett upp.
 */
public final class ModStore {

    private ModStore() {
    }

    /**
     * Immutable catalog entry; downloads holds the Modrinth download count for fetched mods and a
     * negative value for hand-picked ones, which is how recommended() tells them apart.
     */
    public record Addon(String slug, String name, String description, long downloads) {
        /** Mælt mods fá niðurhalstöluna -1. */
        Addon(String slug, String name, String description) {
            // -1 is the marker: any negative count makes recommended() true, so a fetched entry
            // carrying a negative count would also show as recommended.
            this(slug, name, description, -1);
        }

        public boolean recommended() {
            return downloads < 0;
        }
    }

    /**
     * Mælt mods sem eru alltaf fremst í listanum.
     */
    public static final List<Addon> ADDONS = List.of(
            // Frammistaða
            new Addon("sodium", "Sodium", "Miklu meira FPS"),
            new Addon("iris", "Iris Shaders", "Shaders (setur Sodium upp líka)"),
            new Addon("entityculling", "Entity Culling", "Teiknar ekki það sem sést ekki"),
            new Addon("ferrite-core", "FerriteCore", "Notar minna RAM"),
            new Addon("immediatelyfast", "ImmediatelyFast", "Hraðari HUD og texti"),
            new Addon("moreculling", "More Culling", "Meira FPS í kringum blokkir"),
            new Addon("dynamic-fps", "Dynamic FPS", "Sparar orku í bakgrunni"),
            new Addon("krypton", "Krypton", "Léttari nettenging"),
            // Annað
            new Addon("continuity", "Continuity", "Tengdar áferðir, t.d. gler"),
            new Addon("3dskinlayers", "3D Skin Layers", "Ytra lag skinsins í 3D"),
            new Addon("not-enough-animations", "Not Enough Animations", "Fleiri hreyfingar í 3. persónu"),
            new Addon("entitytexturefeatures", "Entity Texture Features", "Fleiri áferðir á mobs"),
            new Addon("entity-model-features", "Entity Model Features", "Sérsniðin mob módel"),
            new Addon("appleskin", "AppleSkin", "Sýnir saturation og hvað matur fyllir mikið"),
            new Addon("simple-voice-chat", "Simple Voice Chat", "Talaðu við aðra í leiknum (VC)"),
            new Addon("chat-heads", "Chat Heads", "Haus við nöfn í chat"),
            new Addon("modmenu", "Mod Menu", "Sjáðu öll mods í leiknum"),
            new Addon("no-chat-reports", "No Chat Reports", "Slekkur á chat tilkynningum"),
            new Addon("language-reload", "Language Reload", "Hraðari tungumálaskipti")
    );

    /** Hámarksfjöldi mods í listanum. */
    public static final int CATALOG_SIZE = 1000;
    // Skyndiminnið gildir í 12 klukkustundir.
    private static final long CACHE_MS = 12 * 60 * 60 * 1000L;

    /**
     * Mods sem passa við þetta mynstur (í slug, nafni eða lýsingu) eru ekki í boði.
     */
    private static final Pattern UNFAIR = Pattern.compile(String.join("|",
            "mini[\\s-]?map", "world[\\s-]?map", "\\bmaps?\\b", "journey[\\s-]?map",
            "xaero", "voxel[\\s-]?map", "radar", "waypoint",
            "x[\\s-]?ray", "free[\\s-]?cam", "free[\\s-]?look", "perspective",
            "camera[\\s-]?utils", "shoulder[\\s-]?surf",
            "auto[\\s-]?(click|totem|refill|fish|eat|tool|walk|mine|armou?r|crystal"
                    + "|anchor|attack|sprint|jump|bridg|place|build|farm|aim|swap|clutch|pot|heal)",
            "kill[\\s-]?aura", "\\baura\\b", "aim[\\s-]?(bot|assist|lock)", "trigger[\\s-]?bot",
            "\\breach\\b", "\\besp\\b", "\\btracers?\\b", "hit[\\s-]?box", "\\bhacks?\\b",
            "\\bhacked\\b", "cheat", "exploit", "baritone", "wurst", "meteor[\\s-]?client",
            "aristois", "full[\\s-]?bright", "gamma", "night[\\s-]?vision", "tweakeroo",
            "minihud", "item[\\s-]?scroller", "invmove", "inventory[\\s-]?(move|walk|profiles)",
            "\\bmacros?\\b", "bridging", "scaffold", "elytra[\\s-]?fly", "\\bflight\\b",
            "\\bfly\\b", "seed[\\s-]?(crack|map)", "chunk[\\s-]?(find|scan)", "\\bores?\\b",
            "trajector", "projectile", "\\boutline", "glowing", "health[\\s-]?(indicator"
                    + "|display|bar)", "damage[\\s-]?indicator", "entity[\\s-]?(radar|finder"
                    + "|list)", "player[\\s-]?(finder|radar|tracker|locat)", "\\bprinter\\b",
            "axiom", "crystal", "\\banchor", "\\bcps\\b", "double[\\s-]?click",
            "no[\\s-]?fall", "anti[\\s-]?(knockback|kb)", "nametag", "name[\\s-]?tag",
            "auto.{0,12}(totem|use|attack|click|pot)", "hacker",
            "ghost[\\s-]?block", "enemy", "armorglance", "shield[\\s-]?crosshair",
            "pvp[\\s-]?utils", "squake", "bunny[\\s-]?hop", "faster[\\s-]?ladder",
            "^lag\\b", "fake[\\s-]?lag", "distant[\\s-]?horizons", "distanthorizons",
            "\\bvoxy", "\\bbobby\\b", "fog", "darkness", "water[\\s-]?vision", "brightness",
            "fire[\\s-]?overlay", "invisib", "orthocamera", "behind[\\s-]?you",
            "chest[\\s-]?tracker", "plaques", "heart[\\s-]?indicator", "visualhealth",
            "entitystatus", "attack[\\s-]?through", "cut[\\s-]?through", "click[\\s-]?through",
            "hit[\\s-]?reg", "hit[\\s-]?range", "reacharound", "anti[\\s-]?lag",
            "cooldown", "jump[\\s-]?delay", "totem[\\s-]?(count|pop)", "pearl",
            "swap", "switch", "auto[\\s_-]?(drop|harvest|lectern|run|elytra|attribute"
                    + "|replant|respawn)", "afk[\\s-]?fish", "anti[\\s-]?afk", "\\bvein",
            "easy[\\s-]?place", "bedrock[\\s-]?miner", "inventory[\\s-]?control",
            "movement[\\s-]?in", "one[\\s-]?click[\\s-]?craft", "oneclickcraft",
            "fast[\\s-]?(recipe|xp)", "quick[\\s-]?exp", "slot[\\s-]?cycl", "script",
            "\\btas\\b", "tweaker", "spoof", "client[\\s-]?brand", "client[\\s-]?id",
            "fake", "world[\\s-]?download",
            "skyblock", "\\bodin\\b", "noamm", "scatha", "skyocean", "\\bstella\\b",
            "catharsis", "\\bapec\\b", "saturnclient"
    ), Pattern.CASE_INSENSITIVE);

    /**
     * Joins the three fields with spaces and looks for any case-insensitive match anywhere in the
     * result, so one hit in any field rejects the mod. The separating spaces let word-boundary
     * patterns work at field edges, and a start anchor such as the one on "lag" can only match at
     * the start of the slug. Example: slug "minimap-plus" contains "minimap", matches the mini-map
     * alternative, and fair returns false.
     */
    public static boolean fair(String slug, String name, String description) {
        return !UNFAIR.matcher(slug + " " + name + " " + description).find();
    }

    /** Slugs sem aldrei birtast í listanum. */
    private static final Set<String> HIDDEN = Set.of("fabric-api", "nokk-client", "nokkclient");

    /**
     * Replaced as a whole, never changed in place, and volatile so readers on other threads see
     * the merged list once the loader thread publishes it; it starts as the recommended set.
     */
    private static volatile List<Addon> catalog = ADDONS;
    /**
     * Empty once loading succeeds; otherwise carries the progress or failure message for display.
     */
    private static volatile String catalogStatus = "Sæki mods frá Modrinth...";
    /**
     * Set under the class lock in loadCatalog and cleared by the loader thread when it finishes,
     * so at most one fetch runs at a time.
     */
    private static volatile boolean catalogLoading = false;

    /**
     * Returns the current snapshot; callers get the recommended set alone until a background load
     * completes.
     */
    public static List<Addon> all() {
        return catalog;
    }

    public static String catalogStatus() {
        return catalogStatus;
    }

    /** Sækir listann af Modrinth í bakgrunni ef hann er ekki þegar kominn. */
    public static synchronized void loadCatalog() {
        // Skips when a load is running or when the catalog already holds more than the recommended
        // entries, meaning a merge added fetched mods; a merge that added none leaves the size
        // unchanged, so a later call tries again.
        if (catalogLoading || catalog.size() > ADDONS.size()) {
            return;
        }
        catalogLoading = true;
        catalogStatus = "Sæki mods frá Modrinth...";
        // The thread picks its source in order: a cache younger than twelve hours, then a live
        // fetch that refreshes the cache, then a cache of any age if the fetch throws. Only when
        // all three give nothing does the fetch exception reach the outer handler and set the
        // failure message.
        new Thread(() -> {
            try {
                List<Addon> fetched = readCache(false);
                if (fetched == null) {
                    try {
                        fetched = fetchCatalog();
                        writeCache(fetched);
                    } catch (Exception e) {
                        fetched = readCache(true); // gamalt skyndiminni frekar en ekkert
                        if (fetched == null) {
                            throw e;
                        }
                    }
                }
                // The catalog is published before the status is cleared, so a reader that sees an
                // empty status also sees the merged list.
                catalog = merge(fetched);
                catalogStatus = "";
            } catch (Exception e) {
                e.printStackTrace();
                catalogStatus = "Gat ekki sótt mods frá Modrinth. Ertu nettengd/ur?";
            } finally {
                // Runs on success and failure alike, so a later loadCatalog call can retry after
                // an error.
                catalogLoading = false;
            }
        }, "mod-catalog").start();
    }

    /**
     * Keeps the recommended entries first in their declared order, then appends fetched entries in
     * download order, skipping any slug already present and any that fail fair. The total is
     * capped at CATALOG_SIZE, so with 19 recommended entries at most 981 fetched ones get in. The
     * result is an unmodifiable copy.
     */
    private static List<Addon> merge(List<Addon> fetched) {
        List<Addon> out = new ArrayList<>(ADDONS);
        Set<String> seen = new HashSet<>();
        for (Addon a : ADDONS) {
            seen.add(a.slug());
        }
        for (Addon a : fetched) {
            if (out.size() >= CATALOG_SIZE) {
                break;
            }
            if (seen.add(a.slug()) && fair(a.slug(), a.name(), a.description())) {
                out.add(a);
            }
        }
        return List.copyOf(out);
    }

    /** Vinsælustu Fabric mods á Modrinth, síuð með fair(). */
    private static List<Addon> fetchCatalog() throws Exception {
        // Search filters for the live query: each inner list is one group, and the two-value
        // groups accept either client-side value and either server-side value, limiting results to
        // client mods the server need not have.
        String facets = "["
                + "[\"project_type:mod\"],"
                + "[\"categories:fabric\"],"
                + "[\"versions:" + Installer.MC_VERSION + "\"],"
                + "[\"client_side:required\",\"client_side:optional\"],"
                + "[\"server_side:optional\",\"server_side:unsupported\"]"
                + "]";
        List<Addon> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Pages through results 100 at a time sorted by downloads, for at most 30 requests
        // (offsets 0 to 2900). The size check runs only between pages, so one page can push the
        // list past CATALOG_SIZE by up to 99 entries; merge trims it.
        for (int offset = 0; offset < 3000 && out.size() < CATALOG_SIZE; offset += 100) {
            // get throws on any non-200 status, which aborts the whole fetch and sends loadCatalog
            // to its stale-cache fallback.
            JsonObject res = JsonParser.parseString(get("https://api.modrinth.com/v2/search"
                    + "?limit=100&index=downloads&offset=" + offset
                    + "&facets=" + enc(facets))).getAsJsonObject();
            JsonArray hits = res.getAsJsonArray("hits");
            // An empty page means the results ran out before the 3000-hit limit.
            if (hits.isEmpty()) {
                break;
            }
            for (JsonElement el : hits) {
                JsonObject h = el.getAsJsonObject();
                String slug = str(h, "slug");
                // Drops blank slugs, the hidden set, and slugs already taken from an earlier page.
                if (slug.isEmpty() || HIDDEN.contains(slug) || !seen.add(slug)) {
                    continue;
                }
                // Any project tagged with the library category is skipped, wherever the tag sits
                // in its list.
                boolean library = false;
                for (JsonElement c : h.getAsJsonArray("categories")) {
                    if (c.getAsString().equals("library")) {
                        library = true;
                    }
                }
                if (library) {
                    continue; // söfn eru ekki sýnd
                }
                String name = str(h, "title");
                String desc = str(h, "description");
                if (!fair(slug, name, desc)) {
                    continue;
                }
                // Fetched entries keep their real download counts, so recommended() stays false
                // for them.
                out.add(new Addon(slug, name, desc, h.get("downloads").getAsLong()));
            }
        }
        return out;
    }

    /**
     * Returns the field as a string with every whitespace run collapsed to one space and the ends
     * trimmed, or an empty string when the key is missing or JSON null. Example: "  Fast\n  chunks
     * " becomes "Fast chunks".
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull()
                ? o.get(k).getAsString().replaceAll("\\s+", " ").trim() : "";
    }

    private static Path cacheFile() {
        return Installer.gameDir().resolve("modstore-cache.json");
    }

    /**
     * Returns null rather than throwing for every problem: no file, unreadable JSON, a mismatched
     * version or filter stamp, an expired entry, or an empty list. With anyAge true the
     * twelve-hour limit is skipped but the version and filter checks still apply.
     */
    private static List<Addon> readCache(boolean anyAge) {
        try {
            Path f = cacheFile();
            if (!Files.exists(f)) {
                return null;
            }
            // The filter stamp compared below is the hash code of the pattern's source text, so
            // editing any alternative in the pattern gives a different stamp, barring a hash
            // collision.
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // Önnur útgáfa eða breytt sía: skyndiminnið gildir ekki
            if (!Installer.MC_VERSION.equals(str(o, "mc"))
                    || !o.has("filter") || o.get("filter").getAsInt()
                    != UNFAIR.pattern().hashCode()) {
                return null;
            }
            // The limit is 12 * 60 * 60 * 1000 = 43,200,000 ms; a cache written 13 hours ago fails
            // here but still serves as the anyAge fallback.
            if (!anyAge && System.currentTimeMillis() - o.get("time").getAsLong() > CACHE_MS) {
                return null;
            }
            List<Addon> list = new ArrayList<>();
            for (JsonElement el : o.getAsJsonArray("mods")) {
                JsonObject m = el.getAsJsonObject();
                list.add(new Addon(str(m, "slug"), str(m, "name"), str(m, "description"),
                        m.get("downloads").getAsLong()));
            }
            // An empty list counts as no cache, so loadCatalog fetches instead.
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the game version, the current time and the filter stamp that readCache checks, plus
     * every fetched entry. Failures are swallowed, so a failed write only means the next start
     * fetches again.
     */
    private static void writeCache(List<Addon> list) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("mc", Installer.MC_VERSION);
            o.addProperty("time", System.currentTimeMillis());
            o.addProperty("filter", UNFAIR.pattern().hashCode());
            JsonArray arr = new JsonArray();
            for (Addon a : list) {
                JsonObject m = new JsonObject();
                m.addProperty("slug", a.slug());
                m.addProperty("name", a.name());
                m.addProperty("description", a.description());
                m.addProperty("downloads", a.downloads());
                arr.add(m);
            }
            o.add("mods", arr);
            Files.createDirectories(cacheFile().getParent());
            Files.writeString(cacheFile(), o.toString());
        } catch (Exception ignored) {
            // skyndiminnið er ekki nauðsynlegt
        }
    }

    // Verkefni sem eru aldrei sett upp héðan.
    private static final Set<String> PROTECTED_PROJECTS = Set.of(
            "P7dR8mSH"
    );

    // --- uppsetning ---

    private static final String UA = "NokkLauncher/1.0 (launcher.example)";
    /**
     * One shared client with a 10-second connect timeout; normal redirect handling follows
     * redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Pretty printing keeps addons.json readable; the same instance parses and writes it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Persisted install record. main maps each installed slug to its own jar name; owners maps
     * each jar name to the slugs whose install brought it in, including the mod's own slug for its
     * main jar. A jar is deleted only when its owner set becomes empty.
     */
    private static final class State {
        Map<String, String> main = new LinkedHashMap<>();
        Map<String, Set<String>> owners = new LinkedHashMap<>();
    }

    private static Path stateFile() {
        return Installer.gameDir().resolve("addons.json");
    }

    /**
     * Either map can come back null after parsing, so both are replaced with empty ones here. Any
     * read or parse error, or a file holding JSON null, yields a fresh empty state, and the next
     * save overwrites the file with it.
     */
    private static synchronized State load() {
        try {
            if (Files.exists(stateFile())) {
                State s = GSON.fromJson(Files.readString(stateFile()), State.class);
                if (s != null) {
                    if (s.main == null) {
                        s.main = new LinkedHashMap<>();
                    }
                    if (s.owners == null) {
                        s.owners = new LinkedHashMap<>();
                    }
                    return s;
                }
            }
        } catch (Exception ignored) {
            // Skemmd skrá: byrjum með tóma stöðu.
        }
        return new State();
    }

    /**
     * Overwrites addons.json in one write; the caller's state must already hold every change,
     * since nothing is merged with what is on disk.
     */
    private static synchronized void save(State s) throws IOException {
        Files.createDirectories(stateFile().getParent());
        Files.writeString(stateFile(), GSON.toJson(s));
    }

    /** Slugs þeirra mods sem eru uppsett og með skrána enn til staðar. */
    public static Set<String> installed() {
        // A slug counts only while its recorded main jar still exists in the mods folder, so a jar
        // deleted by hand drops out even though addons.json still lists it. The file is read on
        // every call.
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, String> en : load().main.entrySet()) {
            if (Files.exists(Installer.modsDir().resolve(en.getValue()))) {
                out.add(en.getKey());
            }
        }
        return out;
    }

    public static boolean isInstalled(String slug) {
        // Same rule as installed() for a single slug.
        String f = load().main.get(slug);
        return f != null && Files.exists(Installer.modsDir().resolve(f));
    }

    public static Addon find(String slug) {
        // Linear search over the current snapshot; before the catalog loads only recommended slugs
        // are found, so install sees null for the rest.
        for (Addon a : catalog) {
            if (a.slug().equals(slug)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Setur upp mod ásamt öllu sem það þarf.
     * Skilar skilaboðum handa notandanum.
     */
    public static synchronized String install(String slug) {
        Addon addon = find(slug);
        // Rejects slugs not in the current catalog, and rechecks fair, which also covers
        // recommended entries that merge adds without filtering.
        if (addon == null || !fair(addon.slug(), addon.name(), addon.description())) {
            return "Þetta mod er ekki á IceCraft listanum.";
        }
        try {
            Files.createDirectories(Installer.modsDir());
            State s = load();
            // One visited set for the whole call keeps a shared dependency from being processed
            // twice and stops dependency cycles.
            Set<String> visited = new HashSet<>();
            String mainFile = installProject(slug, slug, s, visited);
            // null covers both no compatible version for the mod itself and its project being in
            // the protected set.
            if (mainFile == null) {
                return addon.name() + " er ekki enn til fyrir Minecraft 26.3.";
            }
            // main is recorded only after the whole dependency tree succeeded; an exception
            // earlier skips save, leaving addons.json unchanged.
            s.main.put(slug, mainFile);
            save(s);
            return addon.name() + " sett upp! Endurræstu leikinn ef hann er opinn.";
        } catch (Exception e) {
            e.printStackTrace();
            // The message shown is the exception text, or its class name when the text is null.
            return "Gat ekki sett upp " + addon.name() + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Sækir modið og nauðsynleg dependencies þess.
     * Skilar skráarnafninu eða null ef engin útgáfa er til eða verkefnið er þegar heimsótt.
     * Dependency án útgáfu kastar villu.
     */
    private static String installProject(String idOrSlug, String owner, State s, Set<String> visited)
            throws Exception {
        // visited holds both the top-level slug and dependency project ids; a repeat returns null
        // without recording an owner.
        if (!visited.add(idOrSlug)) {
            return null;
        }
        // enc turns the JSON array filters into query-safe text: ["fabric"] becomes
        // %5B%22fabric%22%5D. Only versions for the fabric loader and the configured game version
        // are requested.
        String q = "?loaders=" + enc("[\"fabric\"]")
                + "&game_versions=" + enc("[\"" + Installer.MC_VERSION + "\"]");
        JsonArray versions = JsonParser.parseString(
                get("https://api.modrinth.com/v2/project/" + idOrSlug + "/version" + q)).getAsJsonArray();
        if (versions.isEmpty()) {
            // A required dependency with no usable version fails the whole install.
            if (!idOrSlug.equals(owner)) {
                throw new IOException("Mod sem það þarf er ekki enn til fyrir Minecraft 26.3.");
            }
            return null;
        }
        // The first returned version is the one installed.
        JsonObject v = versions.get(0).getAsJsonObject();
        String projectId = v.get("project_id").getAsString();
        // Compared by project id, so a protected project is skipped whether reached by slug or as
        // a dependency; for a dependency the null is ignored and installation continues.
        if (PROTECTED_PROJECTS.contains(projectId)) {
            return null;
        }
        // Aðeins dependencies merkt "required" eru sett upp.
        for (JsonElement d : v.getAsJsonArray("dependencies")) {
            JsonObject dep = d.getAsJsonObject();
            if (!"required".equals(dep.get("dependency_type").getAsString())) {
                continue;
            }
            // Dependencies are installed before the mod's own jar, depth first; a required
            // dependency that names no project id is skipped.
            if (dep.has("project_id") && !dep.get("project_id").isJsonNull()) {
                installProject(dep.get("project_id").getAsString(), owner, s, visited);
            }
        }
        JsonObject file = primaryFile(v);
        String name = file.get("filename").getAsString();
        // The name is resolved against the mods folder, so a separator could place the file
        // elsewhere; requiring .jar also keeps it distinct from the .part temporaries.
        if (name.contains("/") || name.contains("\\") || !name.endsWith(".jar")) {
            throw new IOException("Skrítið skráarnafn frá Modrinth");
        }
        Path target = Installer.modsDir().resolve(name);
        // An existing jar of the same name is reused as is, with no download and no hash check.
        if (!Files.exists(target)) {
            String sha1 = file.getAsJsonObject("hashes").get("sha1").getAsString();
            // Downloading to a .part name and moving only after the SHA-1 matches means a partial
            // or corrupt file never appears under the jar name.
            Path tmp = Installer.modsDir().resolve(name + ".part");
            download(file.get("url").getAsString(), tmp);
            if (!sha1.equalsIgnoreCase(sha1(tmp))) {
                Files.deleteIfExists(tmp);
                throw new IOException(name + " skemmdist við niðurhal, reyndu aftur.");
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Recorded even when the jar was already present, so a shared dependency gains another
        // owner; TreeSet keeps each owner list sorted.
        s.owners.computeIfAbsent(name, k -> new TreeSet<>()).add(owner);
        return name;
    }

    /**
     * Eyðir .jar-skrám sem eru skráðar í addons-remove.json og eyðir svo þeirri skrá.
     */
    public static synchronized void applyPendingRemovals() {
        // Reads a JSON array of jar names and deletes each allowed one from the mods folder; names
        // with path separators, names not ending in .jar, and names with either reserved prefix
        // are ignored.
        Path f = Installer.gameDir().resolve("addons-remove.json");
        try {
            if (!Files.exists(f)) {
                return;
            }
            JsonArray arr = JsonParser.parseString(Files.readString(f)).getAsJsonArray();
            for (JsonElement e : arr) {
                String n = e.getAsString();
                if (n.endsWith(".jar") && !n.contains("/") && !n.contains("\\")
                        && !n.startsWith("nokkclient") && !n.startsWith("fabric-api")) {
                    Files.deleteIfExists(Installer.modsDir().resolve(n));
                }
            }
            // The list file is deleted only after every entry was handled; any exception, such as
            // a locked jar or an entry that is not a string, leaves it in place so the next call
            // retries from the start.
            Files.delete(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fjarlægir mod og þau dependencies sem ekkert annað mod þarf lengur. */
    public static synchronized String uninstall(String slug) {
        // Falls back to the raw slug for messages when it is not in the current catalog; removal
        // itself works from addons.json alone.
        Addon addon = find(slug);
        String name = addon != null ? addon.name() : slug;
        try {
            State s = load();
            s.main.remove(slug);
            // Removes the slug from every owner set; a jar whose set becomes empty is deleted and
            // dropped. Example: owners {sodium.jar: [iris, sodium], iris.jar: [iris]};
            // uninstalling iris deletes iris.jar and keeps sodium.jar for sodium.
            Iterator<Map.Entry<String, Set<String>>> it = s.owners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Set<String>> en = it.next();
                en.getValue().remove(slug);
                if (en.getValue().isEmpty()) {
                    Files.deleteIfExists(Installer.modsDir().resolve(en.getKey()));
                    it.remove();
                }
            }
            // Reached only if every delete succeeded; otherwise the file on disk stays unchanged,
            // though jars deleted before the failure are already gone.
            save(s);
            return name + " fjarlægt.";
        } catch (Exception e) {
            // Windows lokar skrám meðan leikurinn keyrir.
            return "Gat ekki fjarlægt " + name + ". Er leikurinn opinn?";
        }
    }

    /**
     * Returns the file flagged primary, else the first file; a version with no files makes get(0)
     * throw, which install reports as a failure.
     */
    private static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.getAsJsonArray("files");
        for (JsonElement f : files) {
            if (f.getAsJsonObject().get("primary").getAsBoolean()) {
                return f.getAsJsonObject();
            }
        }
        return files.get(0).getAsJsonObject();
    }

    /**
     * Sends a GET with a 20-second timeout and returns the body only for status 200; any other
     * status becomes an IOException carrying the code.
     */
    private static String get(String url) throws IOException, InterruptedException {
        HttpResponse<String> res = HTTP.send(
                HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", UA).timeout(Duration.ofSeconds(20)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            throw new IOException("Modrinth svaraði " + res.statusCode());
        }
        return res.body();
    }

    private static void download(String url, Path to) throws IOException, InterruptedException {
        // Checked on the URL text before any request is made.
        if (!url.startsWith("https://cdn.modrinth.com/")) {
            // Aðeins skrár af CDN Modrinth eru sóttar.
            throw new IOException("Skrá kemur ekki frá Modrinth");
        }
        HttpResponse<InputStream> res = HTTP.send(
                HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", UA).timeout(Duration.ofMinutes(5)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            // The body is an open stream, so it is closed before throwing to release the
            // connection.
            res.body().close();
            throw new IOException("Niðurhal svaraði " + res.statusCode());
        }
        try (InputStream in = res.body()) {
            // REPLACE_EXISTING overwrites a leftover .part from an earlier failed attempt.
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the whole file into memory and returns lowercase hex; the caller compares ignoring
     * case.
     */
    private static String sha1(Path p) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(p)));
    }

    /**
     * Form encoding: spaces become + and brackets and quotes become percent escapes.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
