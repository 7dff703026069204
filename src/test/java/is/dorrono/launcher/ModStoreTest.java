/*
 * Checks catalog ordering, installing with dependencies, and uninstalling while other mods still
 * need a dependency. It also checks that mods which are unavailable or not on the list are
 * refused.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModStoreTest {

    @Test
    void catalogPutsRecommendedFirstThenFairModsByDownloads() throws Exception {
        ModStore.loadCatalog();
        // loadCatalog works in the background, and an empty status means it has finished; polls
        // for up to about 10 seconds.
        for (int i = 0; i < 100 && !ModStore.catalogStatus().isEmpty(); i++) Thread.sleep(100);
        assertEquals("", ModStore.catalogStatus());
        List<ModStore.Addon> all = ModStore.all();
        // The recommended ADDONS come first in their own order, and the remaining mods follow as
        // listed below.
        assertEquals(ModStore.ADDONS, all.subList(0, ModStore.ADDONS.size()));
        // Fabric API is hidden, Cloth Config is a library, Xaero's Minimap is unfair, Continuity has no 26.3.
        assertEquals(List.of("lambdynamiclights", "zoomify", "e4mc"),
                all.subList(ModStore.ADDONS.size(), all.size()).stream().map(ModStore.Addon::slug).toList());
    }

    @Test
    void installPullsDependenciesAndUninstallKeepsOnesStillNeeded() throws Exception {
        assertEquals("Iris Shaders sett upp! Endurræstu leikinn ef hann er opinn.", ModStore.install("iris"));
        // Installing iris also fetched its sodium dependency.
        assertTrue(Files.exists(Installer.modsDir().resolve("sodium-fabric-0.7.0+mc26.3.jar")));
        assertTrue(ModStore.isInstalled("iris"));
        // Sodium is installed on its own too, so removing iris must keep it.
        ModStore.install("sodium");

        assertEquals("Iris Shaders fjarlægt.", ModStore.uninstall("iris"));
        assertFalse(Files.exists(Installer.modsDir().resolve("iris-fabric-1.9.0+mc26.3.jar")));
        assertTrue(Files.exists(Installer.modsDir().resolve("sodium-fabric-0.7.0+mc26.3.jar")));
        // Only sodium remains in the installed set.
        assertEquals(java.util.Set.of("sodium"), ModStore.installed());

        ModStore.uninstall("sodium");
        // With nothing else needing it, the sodium jar is deleted.
        assertFalse(Files.exists(Installer.modsDir().resolve("sodium-fabric-0.7.0+mc26.3.jar")));
    }

    @Test
    void modsWithoutA263VersionOrOffTheListAreNotInstalled() {
        assertEquals("Continuity er ekki enn til fyrir Minecraft 26.3.", ModStore.install("continuity"));
        assertEquals("Þetta mod er ekki á IceCraft listanum.", ModStore.install("xaeros-minimap"));
        // Entity Model Features requires Entity Texture Features, which has no 26.3 version.
        assertEquals("Gat ekki sett upp Entity Model Features: Mod sem það þarf er ekki enn til fyrir Minecraft 26.3.",
                ModStore.install("entity-model-features"));
        // The requested mod is not counted as installed after its dependency failed.
        assertFalse(ModStore.isInstalled("entity-model-features"));
    }
}
