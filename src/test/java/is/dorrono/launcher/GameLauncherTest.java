/*
 * Launches the game twice with a prepared account and reads the argument log the started process
 * writes, one argument per line. From it the test checks classpath order, library choice and the
 * account arguments, and it checks that downloading happens only on the first launch.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameLauncherTest {

    @Test
    void launchStartsTheGameWithItsClasspathAndArgumentsAndDownloadsOnce() throws Exception {
        MicrosoftAuth.Account a = new MicrosoftAuth.Account();
        a.name = "IceTester";
        a.uuid = "01234567-89ab-cdef-0123-456789abcdef";
        a.accessToken = "mc-token";
        a.expiresAt = System.currentTimeMillis() + 3_600_000;
        Files.createDirectories(Installer.modsDir());
        // A mod jar listed in addons-remove.json must be gone after launch, as checked below.
        Files.writeString(Installer.modsDir().resolve("old-mod.jar"), "old");
        Files.writeString(Installer.gameDir().resolve("addons-remove.json"), "[\"old-mod.jar\"]");

        List<String> first = new ArrayList<>();
        // The callback collects status lines; 4 is the RAM in GB, which appears as -Xmx4G.
        Process p = new GameLauncher((f, s) -> first.add(s)).launch(a, 4);
        assertEquals(0, p.waitFor());

        assertFalse(Files.exists(Installer.modsDir().resolve("old-mod.jar")));
        List<String> args = Files.readAllLines(Installer.gameDir().resolve("logs/nokk-launcher-game.log"));
        String cp = args.get(args.indexOf("-cp") + 1);
        List<String> entries = List.of(cp.split(File.pathSeparator));
        // The loader jar comes first on the classpath and the game jar comes last.
        assertTrue(entries.get(0).endsWith("fabric-loader-0.20.1.jar"), cp);
        assertTrue(entries.get(entries.size() - 1).endsWith("26.3" + File.separator + "26.3.jar"), cp);
        // Of the two asm versions only the newer may appear, and only Linux natives may appear.
        assertTrue(cp.contains("asm-9.9.jar") && !cp.contains("asm-9.6.jar"), cp);
        assertTrue(cp.contains("natives-linux") && !cp.contains("natives-windows"), cp);
        assertTrue(args.contains("-Xmx4G"));
        int main = args.indexOf("net.fabricmc.loader.impl.launch.knot.KnotClient");
        // The main class must sit between the classpath and the game arguments.
        assertTrue(main > args.indexOf("-cp") && main < args.indexOf("--username"));
        assertEquals("IceTester", args.get(args.indexOf("--username") + 1));
        // The uuid is passed without dashes.
        assertEquals("0123456789abcdef0123456789abcdef", args.get(args.indexOf("--uuid") + 1));
        assertEquals("mc-token", args.get(args.indexOf("--accessToken") + 1));
        // No unresolved ${...} placeholder and no --demo flag may remain.
        assertTrue(args.stream().noneMatch(s -> s.contains("${") || s.equals("--demo")), args.toString());
        assertTrue(args.stream().anyMatch(s -> s.startsWith("-Dlog4j.configurationFile=")
                && Files.exists(Path.of(s.substring(s.indexOf('=') + 1)))));
        assertTrue(first.stream().anyMatch(s -> s.startsWith("Sæki Minecraft")));

        List<String> second = new ArrayList<>();
        assertEquals(0, new GameLauncher((f, s) -> second.add(s)).launch(a, 4).waitFor());
        // The second launch finds the files already present and shows no download line.
        assertTrue(second.stream().noneMatch(s -> s.startsWith("Sæki Minecraft")), second.toString());
    }
}
