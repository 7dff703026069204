/*
 * Opens the Mojang launcher, waits until it is seen running, then checks that its log mentions the
 * profiles file.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GameStarterTest {
    @Test
    void openLauncherStartsTheMojangLauncher() throws Exception {
        Path log = Installer.appData().resolve("minecraft-launcher-standin.log");
        // Removed first so a log left by an earlier run cannot pass the check.
        Files.deleteIfExists(log);
        assertFalse(GameStarter.isLauncherRunning());
        GameStarter.openLauncher();
        try {
            // Polls up to 100 times at 100 ms, about 10 seconds in all.
            for (int i = 0; i < 100 && !GameStarter.isLauncherRunning(); i++) Thread.sleep(100);
            assertTrue(GameStarter.isLauncherRunning());
            assertTrue(Files.readString(log).contains("launcher_profiles.json"));
        } finally {
            // Stops any launcher process that was started, so it does not outlive the test.
            ProcessHandle.allProcesses()
                    .filter(p -> p.info().command().orElse("").endsWith("MinecraftLauncher.exe"))
                    .forEach(ProcessHandle::destroy);
        }
    }
}
