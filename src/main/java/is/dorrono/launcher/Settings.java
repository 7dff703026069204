/*
 * Holds the launcher's memory setting and reads or writes it as JSON in launcher.json under the
 * game directory. The default is picked from the machine's physical RAM. Both load and save
 * swallow every error.
 */
package is.dorrono.launcher;

import com.google.gson.Gson;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

/** Launcher settings, persisted in the game directory. */
public class Settings {
    private static final Path FILE = Installer.gameDir().resolve("launcher.json");

    public int ramGb = recommendedRam();

    /** Total physical memory in GB, or -1 if it could not be read. */
    public static int totalMemoryGb() {
        try {
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Converts bytes to GB with rounding, so a machine reporting 15.6 GB counts as 16 and
            // gets 4.
            return (int) Math.round(os.getTotalMemorySize() / 1073741824.0);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Sensible default based on how much RAM the machine has. */
    public static int recommendedRam() {
        long totalGb = totalMemoryGb();
        // Unknown memory is treated as 8 GB, which yields 3.
        if (totalGb < 0) totalGb = 8;
        if (totalGb >= 16) return 4;
        if (totalGb >= 8) return 3;
        return 2;
    }

    public static Settings load() {
        try {
            if (Files.exists(FILE)) {
                // Gson builds the object through the no-arg constructor, so a file without ramGb
                // keeps the recommended default; a null result or a ramGb below 1 falls back to
                // fresh defaults.
                Settings s = new Gson().fromJson(Files.readString(FILE), Settings.class);
                if (s != null && s.ramGb >= 1) return s;
            }
        } catch (Exception ignored) {}
        return new Settings();
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, new Gson().toJson(this));
        } catch (Exception ignored) {}
    }
}
