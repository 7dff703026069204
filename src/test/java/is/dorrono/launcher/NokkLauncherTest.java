/*
 * Opens the real window and walks the sidebar pages with synthetic clicks. It returns home with
 * Escape, then opens and cancels the sign-in overlay, reading the panel's private page and overlay
 * fields to see where it is.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The window as a user sees it; needs a display (the README's test command runs under xvfb-run). */
class NokkLauncherTest {

    private static Object field(NokkLauncher panel, String name) throws Exception {
        // getDeclaredField finds fields declared in NokkLauncher itself, not inherited ones;
        // setAccessible lets the test read private ones.
        Field f = NokkLauncher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(panel);
    }

    private static void click(NokkLauncher panel, int x, int y) throws Exception {
        Thread.sleep(300); // a few frames, so the buttons are painted
        // Sent on the Swing event thread and waited for; only a MOUSE_CLICKED event is dispatched.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void windowOpensHomeSidebarRevealsPagesAndLoginOpens() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        NokkLauncher.main(new String[0]);
        NokkLauncher panel = null;
        // main shows the window asynchronously, so frames are polled for up to about 10 seconds.
        for (int i = 0; i < 100 && panel == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f instanceof JFrame j && j.getContentPane() instanceof NokkLauncher n) panel = n;
            }
        }
        assertNotNull(panel);
        try {
            assertEquals("home", field(panel, "page"));
            String[] pages = {"home", "mods", "cosmetics", "grabber", "settings"};
            // Sidebar rows are 46 px apart starting at TITLE_H + 46, and each is clicked 20 px in;
            // e.g. cosmetics, i = 2, is at TITLE_H + 158. Going bottom-up makes every click change
            // the page, so transitionFrom is set each time.
            for (int i = pages.length - 1; i >= 0; i--) {
                click(panel, 60, NokkLauncher.TITLE_H + 46 + 46 * i + 20);
                assertEquals(pages[i], field(panel, "page"));
                assertNotNull(field(panel, "transitionFrom"));
            }

            // Opens mods, row 1 at TITLE_H + 112, before pressing Escape.
            click(panel, 60, NokkLauncher.TITLE_H + 46 + 46 + 20);
            NokkLauncher p = panel;
            SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            assertEquals("home", field(panel, "page"));

            click(panel, NokkLauncher.SB + 210, 166 + 308 + 28); // the sign-in button under SPILA
            assertEquals("login", field(panel, "overlay"));
            click(panel, NokkLauncher.SB + 576 + 60, 155 + 290 - 54 + 17); // "Hætta við"
            assertNull(field(panel, "overlay"));
        } finally {
            // Closes the window even when an assertion fails.
            SwingUtilities.getWindowAncestor(panel).dispose();
        }
    }
}
