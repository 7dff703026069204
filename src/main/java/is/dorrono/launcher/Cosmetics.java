/*
 * Stores the chosen cape id and skin model in a JSON file in the game folder, and copies skin PNGs
 * into a skins folder, optionally also sending them to the Minecraft skin service. Nothing is
 * cached: every getter and setter calls load, and each setter writes the whole State back. So
 * changing the cape keeps the model, and changing the model keeps the cape. Public methods return
 * status lines instead of throwing.
 */
package is.dorrono.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Cape og skin leikmannsins. Valið er geymt í cosmetics.json í leikjamöppunni svo Ice Client
 * modið í leiknum geti lesið það.
 */
public final class Cosmetics {

    private Cosmetics() {}

    /** Ice Client capes, auðkenni → nafn á flísinni. */
    public static final Map<String, String> CAPES = new LinkedHashMap<>();
    static {
        // Keys are the ids written to the file and values are the tile labels; LinkedHashMap keeps
        // this insertion order when iterated.
        CAPES.put("ice_classic", "Ice");
        CAPES.put("ice_frost", "Frost");
        CAPES.put("ice_flame", "Logi");
    }

    /**
     * Resolved once, when the class is first used, unlike skinsDir, which resolves again on every
     * call.
     */
    private static final Path FILE = Installer.gameDir().resolve("cosmetics.json");
    /**
     * The 10 second limit covers connecting only; uploadSkin sets its own 30 second limit for the
     * whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Það sem er vistað; null = ekkert cape. */
    private static final class State {
        /**
         * Gson fills these by name, and a field missing from the file stays null or false, which
         * means no cape and the classic model.
         */
        String cape;
        boolean slim;
    }

    public static Path skinsDir() {
        return Installer.gameDir().resolve("skins");
    }

    public static String currentCape() {
        return load().cape;
    }

    public static boolean slim() {
        return load().slim;
    }

    public static void setSlim(boolean slim) {
        State s = load();
        s.slim = slim;
        save(s);
    }

    /** Vistar cape valið og skilar stöðulínunni. */
    public static String setCape(String idOrNull, MicrosoftAuth.Account account) {
        // A failed save returns an error line before any success text is built. Example:
        // setCape("ice_frost", null) stores the id, who is empty and CAPES gives "Frost", so the
        // result is "Frost cape sett! Það sést í leiknum."
        State s = load();
        s.cape = idOrNull;
        if (!save(s)) return "Gat ekki vistað cape.";
        String who = account != null ? " á " + account.name : "";
        return idOrNull == null ? "Ekkert cape" + who + "." : CAPES.get(idOrNull) + " cape sett" + who + "! Það sést í leiknum.";
    }

    /**
     * Setur skinið í skins möppuna og vistar módelið; með aðgangi er það líka sent á Minecraft
     * aðganginn. Kastar aldrei, skilar stöðulínunni.
     */
    public static String uploadSkin(Path png, boolean slim, MicrosoftAuth.Account account) {
        try {
            BufferedImage img = ImageIO.read(png.toFile());
            // ImageIO.read gives null for files no reader recognises; 64x64 and 64x32 pass, while
            // 128x64 is refused before anything is copied or stored.
            if (img == null || img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) {
                return "Þetta er ekki Minecraft skin (PNG, 64x64).";
            }
            Files.createDirectories(skinsDir());
            Path target = skinsDir().resolve(png.getFileName());
            Files.copy(png, target, StandardCopyOption.REPLACE_EXISTING);
            // The model is stored before uploading, so it stays changed even if the service later
            // rejects the skin.
            setSlim(slim);
            if (account == null) return "Skinið er vistað. Veldu það í leiknum (Right Shift → Cape & Skin).";

            String boundary = UUID.randomUUID().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Multipart body with CRLF line ends: --B, the variant part holding slim or classic,
            // --B, the file part headers, a blank line, the PNG bytes, then --B--, where B is the
            // random boundary.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                    + (slim ? "slim" : "classic") + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\""
                    + "\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(target));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(
                            URI.create("https://api.minecraftservices.com/minecraft/profile/skins"))
                    .header("Authorization", "Bearer " + account.accessToken)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Integer division maps every 2xx code to 2, e.g. 204 / 100 = 2, so any success code
            // passes.
            if (res.statusCode() / 100 != 2) {
                String why = "";
                // An empty or non-JSON error body is ignored, so a bare 401 gives "Mojang hafnaði
                // skininu (401)" with no reason.
                try {
                    JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                    if (o.has("errorMessage")) why = ": " + o.get("errorMessage").getAsString();
                } catch (Exception ignored) {}
                return "Mojang hafnaði skininu (" + res.statusCode() + ")" + why;
            }
            return "Skinið er komið á " + account.name + "!";
        } catch (Exception e) {
            return "Gat ekki sett skinið á: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * A missing, unreadable or malformed file, or one holding JSON null (for which Gson returns
     * null), all give a fresh State.
     */
    private static State load() {
        try {
            if (Files.exists(FILE)) {
                State s = new Gson().fromJson(Files.readString(FILE), State.class);
                if (s != null) return s;
            }
        } catch (Exception ignored) {}
        return new State();
    }

    /**
     * Creates the folder if needed and replaces the whole file; any failure becomes false instead
     * of an exception.
     */
    private static boolean save(State s) {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, new Gson().toJson(s));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
