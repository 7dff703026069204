package is.dorrono.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Ræsir **Microsoft / Mojang Launcher-inn** (Store-leikinn) á Windows og athugar hvort
 * hann sé þegar í gangi.
 */
public final class GameStarter {
    private GameStarter() {}

    /** Er Mojang/Microsoft Launcher sjálfur uppi? */
    public static boolean isLauncherRunning() {
        // A process whose command cannot be read counts as not being the launcher.
        return ProcessHandle.allProcesses().anyMatch(p ->
                p.info().command().map(c -> {
                    String l = c.toLowerCase(Locale.ROOT);
                    return l.endsWith("minecraftlauncher.exe") || (l.contains("minecraft launcher") && l.endsWith("minecraft.exe"));
                }).orElse(false));
    }

    /** Opnar Mojang Launcher-inn (Windows). */
    public static void openLauncher() throws IOException {
        // Missing environment variables fall back to the usual default folders.
        String pf86 = System.getenv("ProgramFiles(x86)");
        String pf = System.getenv("ProgramFiles");
        String local = System.getenv("LOCALAPPDATA");
        List<Path> candidates = List.of(
                // Xbox/Gaming Services uppsetningin
                Path.of("C:\\XboxGames\\Minecraft Launcher\\Content\\Minecraft.exe"),
                // Klassíska Mojang launcher-slóðin
                Path.of(pf86 != null ? pf86 : "C:\\Program Files (x86)", "Minecraft Launcher", "MinecraftLauncher.exe"),
                Path.of(pf != null ? pf : "C:\\Program Files", "Minecraft Launcher", "MinecraftLauncher.exe"),
                Path.of(local != null ? local : "C:\\", "Programs", "Minecraft Launcher", "MinecraftLauncher.exe"));
        // Candidates are tried in order. A path that exists but fails to start moves on to the
        // next one.
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) {
                try {
                    new ProcessBuilder(p.toString()).directory(p.getParent().toFile()).start();
                    return;
                } catch (IOException ignored) { /* reyndu næstu slóð */ }
            }
        }
        // Síðasti kostur: opna Store-forritið gegnum skelina.
        new ProcessBuilder("explorer.exe", "shell:AppsFolder\\" + STORE_APP_ID).start();
    }

    /** Store-auðkenni (AUMID) Minecraft-forritsins í Windows. */
    private static final String STORE_APP_ID = "Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft";

}
