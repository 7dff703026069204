/*
 * JUnit calls launcherSessionOpened once when the session opens, so every test starts from an
 * emptied APPDATA folder after standin.StandIns.start has run.
 */
package is.dorrono.launcher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Starts the stand-ins in stubs/ once, before any test, on an empty APPDATA folder. */
public class StandInSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            if (Files.exists(Installer.appData())) {
                try (Stream<Path> walk = Files.walk(Installer.appData())) {
                    // Reverse order deletes children before their folders; failures of File.delete
                    // are ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            standin.StandIns.start();
        } catch (Exception e) {
            // Fails the whole session if setup throws.
            throw new IllegalStateException("The stand-ins did not start", e);
        }
    }
}
