/*
 * Checks that cape and model choices persist through the shared game-folder file, and that a skin
 * upload without an account copies only valid pictures.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmeticsTest {

    /**
     * Writes a blank transparent PNG of the given size; MicrosoftAuthTest reuses it.
     */
    static Path png(Path dir, String name, int w, int h) throws Exception {
        Path file = dir.resolve(name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    @Test
    void capeAndModelAreKeptInTheGameFolder() {
        Cosmetics.setCape("ice_frost", null);
        Cosmetics.setSlim(true);
        assertEquals("ice_frost", Cosmetics.currentCape());
        assertTrue(Cosmetics.slim());
        // Changing only the model must leave the stored cape alone.
        Cosmetics.setSlim(false);
        assertEquals("ice_frost", Cosmetics.currentCape());
        // Clearing the cape keeps the model that was set to false above.
        Cosmetics.setCape(null, null);
        assertNull(Cosmetics.currentCape());
        assertFalse(Cosmetics.slim());
    }

    @Test
    void uploadWithoutAccountSavesTheSkinAndRefusesOtherPictures(@TempDir Path dir) throws Exception {
        String saved = Cosmetics.uploadSkin(png(dir, "mitt.png", 64, 64), true, null);
        assertEquals("Skinið er vistað. Veldu það í leiknum (Right Shift → Cape & Skin).", saved);
        assertTrue(Files.exists(Cosmetics.skinsDir().resolve("mitt.png")));
        // The slim choice is stored even when no account is given.
        assertTrue(Cosmetics.slim());

        // A width of 128 fails the 64-wide check, so nothing reaches the skins folder.
        assertEquals("Þetta er ekki Minecraft skin (PNG, 64x64).", Cosmetics.uploadSkin(png(dir, "mynd.png", 128, 64), false, null));
        assertFalse(Files.exists(Cosmetics.skinsDir().resolve("mynd.png")));
    }
}
