/*
 * Runs a full install and checks the version file, the mod jars and the merged launcher profile.
 * It then checks that a download with a wrong SHA-1 is refused and not left in the mods folder.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class InstallerTest {

    private static Set<String> mods() throws IOException {
        // Files.list keeps the directory open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> s = Files.list(Installer.modsDir())) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void installWritesFabricTheModsAndTheProfileWithOneBackup() throws Exception {
        Path profiles = Installer.minecraftDir().resolve("launcher_profiles.json");
        Files.createDirectories(Installer.minecraftDir());
        // An existing profile that the install must keep.
        Files.writeString(profiles, "{\"profiles\":{\"other\":{\"name\":\"Annað\"}}}");

        String id = new Installer((p, s) -> {}).install(6);

        assertEquals("fabric-loader-0.20.1-26.3", id);
        assertTrue(Files.exists(Installer.minecraftDir().resolve("versions/" + id + "/" + id + ".json")));
        assertTrue(mods().containsAll(Set.of("fabric-api-0.140.0+26.3.jar", "voicechat-fabric-26.3-2.6.1.jar",
                "appleskin-fabric-mc26.3-3.0.7.jar", "e4mc-6.0.0-fabric.jar", "nokkclient.jar")), mods().toString());
        JsonObject all = JsonParser.parseString(Files.readString(profiles)).getAsJsonObject().getAsJsonObject("profiles");
        JsonObject p = all.getAsJsonObject(Installer.PROFILE_ID);
        assertEquals("Ice Client", p.get("name").getAsString());
        assertEquals(id, p.get("lastVersionId").getAsString());
        // The 6 passed to install shows up as -Xmx6G at the start of javaArgs.
        assertTrue(p.get("javaArgs").getAsString().startsWith("-Xmx6G "));
        assertTrue(all.has("other"));

        Path backup = Installer.minecraftDir().resolve("launcher_profiles.json.nokk-backup");
        String first = Files.readString(backup);
        // A second install must not overwrite the backup, which still holds the file as it was
        // before the first install.
        new Installer((p2, s) -> {}).install(4);
        assertEquals(first, Files.readString(backup));
        assertFalse(first.contains("Ice Client"));
    }

    @Test
    void aDownloadWhoseSha1DoesNotMatchIsRefused() throws Exception {
        Files.createDirectories(Installer.modsDir());
        // Removes earlier fabric-api jars so the installer has to download one again.
        try (Stream<Path> s = Files.list(Installer.modsDir())) {
            for (Path p : s.toList()) if (p.getFileName().toString().startsWith("fabric-api")) Files.delete(p);
        }
        // Marks this file to be served damaged; it is cleared in finally so later tests get intact
        // downloads.
        standin.Downloads.DAMAGED.add("fabric-api-0.140.0+26.3.jar");
        try {
            IOException e = assertThrows(IOException.class, () -> new Installer((p, s) -> {}).installMods());
            assertEquals("Fabric API skráin skemmdist við niðurhal, reyndu aftur.", e.getMessage());
            // The damaged file must not be kept.
            assertTrue(mods().stream().noneMatch(n -> n.startsWith("fabric-api")));
        } finally {
            standin.Downloads.DAMAGED.clear();
        }
    }
}
