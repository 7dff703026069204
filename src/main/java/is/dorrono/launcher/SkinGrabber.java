/*
 * Looks up a player name through the public profile and session APIs, downloads that player's skin
 * texture, and draws a flat front or back body view from it. grab chains three HTTP requests on a
 * shared client: name to UUID, UUID to a Base64 textures property, and texture URL to PNG bytes.
 * Each failure becomes an IOException with a user-facing message. The resulting Skin keeps the
 * original PNG for save and an ARGB copy for drawBody, which places every body part through part
 * using fixed texture coordinates.
 */
package is.dorrono.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Fetches a Minecraft skin from Mojang's public API. No account or API key required.
 */
public final class SkinGrabber {

    private SkinGrabber() {}

    /** Fetched skin: the raw PNG bytes plus a ready-to-view ARGB image. */
    public record Skin(String name, String uuid, BufferedImage image, byte[] png, boolean slim) {}

    /**
     * Shared by every request; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Sensible Minecraft username check before hammering the API. */
    public static boolean validName(String name) {
        // The pattern limits names to characters that go into the request URL path and save's file
        // name without escaping.
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    public static Skin grab(String name) throws IOException, InterruptedException {
        if (!validName(name)) {
            throw new IOException("Nafn þarf að vera 3-16 stafir (a-z, 0-9, _).");
        }

        // Username -> UUID.
        HttpResponse<String> p = get("https://api.mojang.com/users/profiles/minecraft/" + name);
        // Both 204 and 404 mean the name has no account.
        if (p.statusCode() == 404 || p.statusCode() == 204) {
            throw new IOException("Enginn leikmaður heitir " + name + ".");
        }
        if (p.statusCode() == 429) throw new IOException("Of margar leitir, bíddu smá.");
        if (p.statusCode() != 200) throw new IOException("Mojang svaraði " + p.statusCode() + ".");
        JsonObject prof = JsonParser.parseString(p.body()).getAsJsonObject();
        String uuid = prof.get("id").getAsString();
        String realName = prof.get("name").getAsString();

        // UUID -> signed textures blob.
        HttpResponse<String> s = get("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
        if (s.statusCode() != 200) throw new IOException("Gat ekki sótt skin (" + s.statusCode() + ").");
        JsonObject session = JsonParser.parseString(s.body()).getAsJsonObject();

        String b64 = null;
        for (JsonElement e : session.getAsJsonArray("properties")) {
            JsonObject o = e.getAsJsonObject();
            // Later "textures" entries overwrite earlier ones, so the last match is used.
            if (o.get("name").getAsString().equals("textures")) b64 = o.get("value").getAsString();
        }
        if (b64 == null) throw new IOException(realName + " er ekki með skin.");

        JsonObject textures = JsonParser.parseString(
                new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8)
        ).getAsJsonObject().getAsJsonObject("textures");
        if (textures == null || !textures.has("SKIN")) {
            throw new IOException(realName + " notar sjálfgefið skin.");
        }
        JsonObject skin = textures.getAsJsonObject("SKIN");
        // Turns an http URL into https before the host check that follows limits the download to
        // the texture host.
        String url = skin.get("url").getAsString().replace("http://", "https://");
        // Only fetch from Mojang's texture CDN, never an arbitrary URL.
        if (!URI.create(url).getHost().equals("textures.minecraft.net")) {
            throw new IOException("Skrítin skin slóð.");
        }
        // Without metadata the skin uses the classic 4-pixel-wide arms.
        boolean slim = skin.has("metadata")
                && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());

        // Download the PNG itself.
        HttpResponse<byte[]> img = HTTP.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (img.statusCode() != 200) throw new IOException("Gat ekki sótt skin myndina.");

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(img.body()));
        if (image == null) throw new IOException("Skin myndin er skemmd.");
        // The raw bytes are kept alongside the converted image so save writes the file exactly as
        // downloaded.
        return new Skin(realName, uuid, toArgb(image), img.body(), slim);
    }

    /** Saves the skin as &lt;name&gt;.png in the skins folder. */
    public static Path save(Skin skin) throws IOException {
        Path dir = Cosmetics.skinsDir();
        Files.createDirectories(dir);
        // The file name comes from the API's spelling of the name, and an existing file of that
        // name is overwritten.
        Path file = dir.resolve(skin.name() + ".png");
        Files.write(file, skin.png());
        return file;
    }

    private static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        return HTTP.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static BufferedImage toArgb(BufferedImage src) {
        // Redrawing into TYPE_INT_ARGB gives whatever format ImageIO decoded the same pixel layout
        // with alpha.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    // --- Flat front/back view from the skin texture ---------------------------
    // Each face is cropped from the skin texture and scaled up.

    /**
     * Draws a full body (head, torso, arms, legs) from the flat skin texture.
     * {@code x,y} is the top-left corner inside the graphics context, {@code u}
     * is the size of one texture pixel (a head pixel) in screen pixels.
     */
    public static void drawBody(Graphics2D g, BufferedImage skin, boolean slim, boolean back, int x, int y, int u) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // A 64x32 texture has no separate left limbs and only a hat overlay, so those views reuse
        // right-side regions.
        boolean legacy = skin.getHeight() == 32;
        int aw = slim ? 3 : 4; // arm width in texture pixels

        // bodyX - 4*u, used below, equals x, so box coordinates start at x. The figure is 16 head
        // pixels wide, with arms in columns 4-aw to 4 and 12 to 12+aw.
        int bodyX = x + 4 * u;
        int[][] base, overlay;

        if (!back) {
            int[] lArm = legacy ? new int[]{44, 20} : new int[]{36, 52};
            int[] lLeg = legacy ? new int[]{4, 20} : new int[]{20, 52};
            base = new int[][]{
                {8, 8, 8, 8, 4, 0},                      // head
                {20, 20, 8, 12, 4, 8},                   // body
                {44, 20, aw, 12, 4 - aw, 8},            // right arm
                {lArm[0], lArm[1], aw, 12, 12, 8},       // left arm
                {4, 20, 4, 12, 4, 20},                   // right leg
                {lLeg[0], lLeg[1], 4, 12, 8, 20},        // left leg
            };
            overlay = legacy ? new int[][]{{40, 8, 8, 8, 4, 0}} : new int[][]{
                {40, 8, 8, 8, 4, 0},                     // hat
                {20, 36, 8, 12, 4, 8},                   // jacket
                {44, 36, aw, 12, 4 - aw, 8},             // sleeves
                {52, 52, aw, 12, 12, 8},
                {4, 36, 4, 12, 4, 20},                   // pants
                {4, 52, 4, 12, 8, 20},
            };
        } else {
            // On an arm strip the back face follows the front face (aw wide) and the side face (4
            // wide), so for aw 4 it starts at 52 and for slim arms at 51.
            int rArmBack = 44 + aw + 4;
            int lArmBack = 36 + aw + 4;
            // Seen from behind, left and right swap: the right arm's back goes in the viewer's
            // right column (box x 12).
            base = new int[][]{
                {24, 8, 8, 8, 4, 0},
                {32, 20, 8, 12, 4, 8},
                {rArmBack, 20, aw, 12, 12, 8},
                legacy ? new int[]{rArmBack, 20, aw, 12, 4 - aw, 8} : new int[]{lArmBack, 52, aw, 12, 4 - aw, 8},
                {12, 20, 4, 12, 8, 20},
                legacy ? new int[]{12, 20, 4, 12, 4, 20} : new int[]{28, 52, 4, 12, 4, 20},
            };
            overlay = legacy ? new int[][]{{56, 8, 8, 8, 4, 0}} : new int[][]{
                {56, 8, 8, 8, 4, 0},
                {32, 36, 8, 12, 4, 8},
                {rArmBack, 36, aw, 12, 12, 8},
                {52 + aw + 4, 52, aw, 12, 4 - aw, 8},
                {12, 36, 4, 12, 8, 20},
                {12, 52, 4, 12, 4, 20},
            };
        }

        for (int[] p : base) part(g, skin, p, bodyX - 4 * u, y, u, 0);
        // Overlays are drawn after the base and grown by u/4 on every side, e.g. 2 screen pixels
        // when u is 8; any u below 4 gives no growth.
        for (int[] p : overlay) part(g, skin, p, bodyX - 4 * u, y, u, u / 4);
    }

    /** p = {texX, texY, texW, texH, boxX, boxY}, box position in head pixels; grow enlarges overlays. */
    private static void part(Graphics2D g, BufferedImage skin, int[] p, int ox, int oy, int u, int grow) {
        // Regions beyond the texture, as on legacy 64x32 skins, are skipped rather than drawn.
        if (p[0] + p[2] > skin.getWidth() || p[1] + p[3] > skin.getHeight()) return;
        int dx = ox + p[4] * u - grow;
        int dy = oy + p[5] * u - grow;
        // Copies the texW by texH texture region into a box scaled by u plus 2*grow; with the
        // nearest-neighbour hint each texture pixel becomes a solid block.
        g.drawImage(skin, dx, dy, dx + p[2] * u + 2 * grow, dy + p[3] * u + 2 * grow,
                p[0], p[1], p[0] + p[2], p[1] + p[3], null);
    }
}
