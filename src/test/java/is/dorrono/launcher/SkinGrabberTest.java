/*
 * Fetches skins by player name and tells classic from slim, then saves one into the skins folder.
 * It also checks the messages for an unknown player, a player without a skin and an invalid name.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SkinGrabberTest {

    @Test
    void grabsClassicAndSlimSkinsAndSavesThem() throws Exception {
        SkinGrabber.Skin classic = SkinGrabber.grab("steini");
        // A lowercase query returns the name as the account spells it.
        assertEquals("Steini", classic.name());
        assertFalse(classic.slim());
        assertEquals(64, classic.image().getHeight());
        assertTrue(SkinGrabber.grab("Sunna").slim());

        Path file = SkinGrabber.save(classic);
        // The skin is saved as the player name plus .png, with the exact PNG bytes.
        assertEquals(Cosmetics.skinsDir().resolve("Steini.png"), file);
        assertArrayEquals(classic.png(), Files.readAllBytes(file));
    }

    @Test
    void unknownPlayersPlayersWithoutSkinAndBadNamesSaySo() {
        assertEquals("Enginn leikmaður heitir Jonsi.",
                assertThrows(IOException.class, () -> SkinGrabber.grab("Jonsi")).getMessage());
        assertEquals("Nonni notar sjálfgefið skin.",
                assertThrows(IOException.class, () -> SkinGrabber.grab("Nonni")).getMessage());
        // The hyphen makes the name invalid.
        assertEquals("Nafn þarf að vera 3-16 stafir (a-z, 0-9, _).",
                assertThrows(IOException.class, () -> SkinGrabber.grab("a-b")).getMessage());
    }
}
