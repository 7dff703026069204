/*
 * Saves a RAM choice and reads it back, then writes an invalid ramGb of 0 and expects load to fall
 * back to the recommended amount.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void ramChoiceIsSavedAndReadBackAndABadFileFallsBack() throws Exception {
        Settings settings = Settings.load();
        settings.ramGb = 8;
        settings.save();
        assertEquals(8, Settings.load().ramGb);

        Files.writeString(Installer.gameDir().resolve("launcher.json"), "{\"ramGb\":0}");
        assertEquals(Settings.recommendedRam(), Settings.load().ramGb);
    }
}
