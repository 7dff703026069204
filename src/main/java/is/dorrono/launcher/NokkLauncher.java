/*
 * Draws a complete launcher window by hand on one Swing panel and hands slow work to background
 * threads. Each paint pass rebuilds a map of named hit rectangles, and mouse clicks find their key
 * in that map and pass it to a string-keyed dispatcher that changes state or starts work. Content
 * is authored at a fixed logical size and scaled uniformly into the window, so input points are
 * mapped back into design coordinates before hit-testing. Install, launch, sign-in, server ping,
 * news download, mod and skin jobs run on their own threads and only write volatile fields, which
 * a 16 ms repaint timer draws on the next frame.
 */
package is.dorrono.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * NOKK Launcher, a one-window Minecraft installer.
 * Drawn entirely by hand in a red PvP theme.
 */
public class NokkLauncher extends JPanel {

	/** Hooks for the links and branding; override these in a subclass to rebrand. */
	String discordUrl() { return DISCORD; }
	String websiteUrl() { return WEBSITE; }
	/**
	 * Serves as both the heading in the play area and the ping target; the pinger reads it before
	 * and after each ping and drops a result if the value changed in between.
	 */
	String serverIp() { return "mc.game-server.example"; }
	String brand() { return "IceCraft"; }

	// ---- Theme: red PvP ----
	static final String DISCORD = "https://discord.gg/example";
	static final String WEBSITE = "https://game-server.example";

	/**
	 * Fetched once at startup; only a 200 response that parses to a non-empty array replaces the
	 * bundled news, and any other outcome keeps what was loaded from resources.
	 */
	static final String NEWS_URL = "https://launcher-news.example/launcher/news.json";

	static final Color BG1 = new Color(0x220909);
	static final Color BG2 = new Color(0x0C0303);
	static final Color PRIMARY = new Color(0xD62828); // red
	static final Color PRIMARY_DARK = new Color(0x8E1414);
	static final Color PRIMARY_LIGHT = new Color(0xFF4A35);
	static final Color GOLD    = new Color(0xF5C044); // accent
	static final Color CARD    = new Color(0x3A1010);
	static final Color CARD_HOVER = new Color(0x551818);
	static final Color BORDER  = new Color(0x8A5A1E);
	static final Color DIM = new Color(0xE8C9A0);
	static final Color FAINT = new Color(0x9A6A55);
	static final Color BUSY      = new Color(0x4A1C1C);
	static final Color BUSY_DARK = new Color(0x2E1010);
	static final Color PANEL = new Color(0x260B0B);
	static final Color LINK = new Color(0xFFD27A);
	static final Color TEXT = Color.WHITE;
	static final Color DISCORD_C = new Color(0x5865F2);
	static final Color GREEN = new Color(0x4CE07A);
	static final Color RED = new Color(0xFF5A5A);

	// ---- App layout ----
	static final int SB = 180;      // sidebar width
	static final int CW = 960;      // design width of the content area
	/**
	 * Gives 1140 by 580; the frame's first size, its rounded window shape, the overlay centering
	 * and the fit-to-window scale in paintComponent all start from this pair.
	 */
	static final int W = SB + CW;   // the design is authored in this logical size
	static final int H = 580;
	/**
	 * The title band is drawn in raw panel pixels and never scaled, while everything below it is
	 * scaled; offY is chosen so that design y = TITLE_H lands at raw y = TITLE_H plus the
	 * centering slack.
	 */
	static final int TITLE_H = 34;  // drawn title bar height

	/**
	 * Shown four per row on the settings page, so these eight values fill two rows; a click writes
	 * the chosen number straight into settings.ramGb and saves it.
	 */
	private static final int[] RAM_CHOICES = {2, 3, 4, 6, 8, 10, 12, 16};

	private final JFrame frame;
	private final Settings settings = Settings.load();
	private final BufferedImage logo;

	/**
	 * Cleared and refilled on every paint: each painter stores its clickable rectangle under a
	 * key, in the coordinates it drew in (raw pixels for window controls, design for nav items,
	 * design shifted by SB for page content), and hit and hoverAnim undo the same transform
	 * through pointFor.
	 */
	private final Map<String, Rectangle> buttons = new HashMap<>();
	/**
	 * Per-key easing state for hover highlights; entries survive across frames so a value can
	 * creep toward 0 or 1 instead of jumping.
	 */
	private final Map<String, Float> hover = new HashMap<>();
	private List<String[]> news = new ArrayList<>();
	/**
	 * Used for drag and cursor logic in design space; (-1, -1) marks the pointer as outside the
	 * panel.
	 */
	private Point mouse = new Point(-1, -1); // design coordinates
	/**
	 * Kept separately because each button key needs its own transform from raw pixels, which
	 * pointFor applies per key.
	 */
	private Point mouseRaw = new Point(-1, -1); // raw panel coordinates

	/**
	 * Keys whose rectangles are stored in raw panel pixels; pointFor skips the design transform
	 * for them, and while an overlay is open these are the only page keys left clickable besides
	 * the overlay's own buttons.
	 */
	private static final Set<String> CHROME = Set.of("min", "max", "close");

	// Maximize state
	private boolean maximized = false;
	/**
	 * Saved just before maximizing so restoring returns the frame to its previous position and
	 * size; null if the window has never been maximized.
	 */
	private Rectangle normalBounds;

	// Fit-to-screen scaling: the design is drawn into this transform.
	private double scale = 1, offX, offY;
	/**
	 * Panel-relative point where a title-bar drag began; non-null only between a qualifying press
	 * and the release.
	 */
	private Point dragFrom;

	// Install state (animated each frame)
	private volatile boolean busy = false;
	/**
	 * Fraction written by installer and game-launcher callbacks; the bar draws nothing at 0 and
	 * clamps anything above 1 to a full bar.
	 */
	private volatile double progress = 0;
	private volatile String status = "Tilbúið að spila";
	private volatile Color statusColor = DIM;
	private final long start = System.currentTimeMillis();

	// Microsoft account + launch overlay
	private volatile MicrosoftAuth.Account account =
			MicrosoftAuth.available() ? MicrosoftAuth.loadSaved() : null;
	/**
	 * True while a background token refresh runs; play() takes the install-and-official-launcher
	 * route instead of the direct launch while it is set.
	 */
	private volatile boolean accountLoading = false;
	private volatile BufferedImage head;
	/**
	 * Set by the login thread once the device-code request returns; while null the overlay shows
	 * placeholder dots and copyCode does nothing.
	 */
	private volatile MicrosoftAuth.DeviceCode deviceCode;
	private volatile String loginStatus = "";
	/**
	 * Raised by the Cancel button and read by the polling callback, which stops the poll once it
	 * sees true.
	 */
	private volatile boolean loginCancelled;
	/**
	 * Identifies the current sign-in attempt; a poll running on any other thread sees the mismatch
	 * and stops, and its errors are not shown.
	 */
	private volatile Thread loginThread;

	// View state
	private volatile String overlay = null;
	/**
	 * Selects the page body paintComponent draws: home, settings, mods and grabber have their own
	 * branch, and any other value falls through to the cosmetics page.
	 */
	private volatile String page = "home";
	private volatile String modWorking = null; // slug of the mod being installed/removed
	private volatile String modStatus = "";
	/**
	 * Written from background threads and read during paint, hence the concurrent map; a slug with
	 * no entry is treated as not installed.
	 */
	private final Map<String, Boolean> modInstalled = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Edited only from key events and capped at 40 characters by both the typing and the paste
	 * paths.
	 */
	private final StringBuilder modSearch = new StringBuilder();
	/**
	 * The wheel and Page keys may push this out of range; paintModsPage clamps it to 0..maxScroll
	 * on each frame and writes the clamped value back.
	 */
	private volatile int modScroll = 0; // pixels scrolled in the mod list

	// Skin grabber state
	private final StringBuilder grabName = new StringBuilder();
	private volatile SkinGrabber.Skin grabbed;
	private volatile String grabStatus = "Skrifaðu nafn leikmanns og ýttu á Enter.";
	private volatile boolean grabBusy;

	// Cosmetics state
	private volatile String cosStatus = "";
	private volatile String selectedCape;
	private volatile boolean slimSkin;
	/**
	 * Filled once in the constructor from bundled PNGs; a cape id with no image gets a crossed-out
	 * placeholder in the cape grid.
	 */
	private final Map<String, BufferedImage> capeImages = new HashMap<>();

	// Live player count
	private volatile ServerPing.Result onlineCount;
	private volatile int onlineState; // 0 pending, 1 ok, -1 offline
	private Thread pinger;

	// Fancy page change: an expanding bubble reveal over a snapshot of the old page
	private volatile BufferedImage transitionFrom;
	/**
	 * Raw panel coordinates of the point the reveal circle grows from, normally the pointer at the
	 * moment of the click.
	 */
	private Point transitionOrigin = new Point();
	private long transitionAt;
	/**
	 * Once this much time has passed since transitionAt, paintTransition drops the snapshot and
	 * stops drawing the effect.
	 */
	private static final int TRANSITION_MS = 750;

	/**
	 * Removes leftovers of an older install: the uninstall registry entry, the
	 * Start Menu shortcut and the old program folder. Runs in the background.
	 */
	private static void cleanupOldInstaller() {
		// Set by the jpackage launcher to the path of the running executable; outside a packaged
		// run it is null and the method returns without doing anything.
		String app = System.getProperty("jpackage.app-path");
		String local = System.getenv("LOCALAPPDATA");
		if (app == null || local == null) return;
		// The folder that holds the running executable; the marker check below confirms it is a
		// packaged install before anything is removed.
		Path dir = Path.of(app).toAbsolutePath().getParent();
		// Only clean up when running from an installed package.
		if (!Files.exists(dir.resolve("app").resolve(".package"))) return;
		// Older installs lived under the per-user Programs folder with this name; the checks
		// further down decide whether it is really a leftover.
		Path old = Path.of(local, "Programs", "Nokk Launcher");
		Thread t = new Thread(() -> {
			try {
				String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\NokkLauncher";
				// reg query exits with 0 only when the key exists, so the delete runs only then;
				// output is discarded because only the exit code is used, and /f skips the
				// confirmation prompt.
				Process q = new ProcessBuilder("reg", "query", key)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				if (q.waitFor() == 0) {
					new ProcessBuilder("reg", "delete", key, "/f")
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
				}
				// Removes the old Start Menu shortcut if the per-user roaming folder is known; a
				// missing file is not an error.
				String appData = System.getenv("APPDATA");
				if (appData != null) {
					Files.deleteIfExists(Path.of(appData, "Microsoft", "Windows", "Start Menu",
						"Programs", "Nokk Launcher.lnk"));
				}
				// The old folder is deleted only when it is a different folder from the running
				// one, contains the old executable and lacks the package marker, so a current
				// packaged install at that path is kept.
				boolean isOld = !old.equals(dir)
					&& Files.exists(old.resolve("Nokk Launcher.exe"))
					&& !Files.exists(old.resolve("app").resolve(".package"));
				if (isOld) {
					try (var walk = Files.walk(old)) {
						// Reverse path order visits children before their parents, so each
						// directory is already empty when its turn comes; a failure on one file is
						// swallowed so the rest still go.
						walk.sorted(Comparator.reverseOrder()).forEach(p -> {
							try { Files.deleteIfExists(p); } catch (Exception ignored) {}
						});
					}
				}
			} catch (Exception ignored) {}
		}, "nokk-cleanup");
		// Daemon status lets the JVM exit even if registry or file work is still running.
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) {
		// Asks the JDK to antialias text; it is set before the first window is created so the
		// toolkit picks it up.
		System.setProperty("awt.useSystemAAFontSettings", "on");
		cleanupOldInstaller();
		// The frame and panel are built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			// No native window decoration, we draw our own title bar below
			JFrame f = new JFrame("Ice Client");
			// Without native decoration there are no system buttons or drag area, which is why the
			// panel draws the title bar and handles dragging itself.
			f.setUndecorated(true);
			f.setSize(W, H);
			f.setLocationRelativeTo(null);
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// Clips the window to rounded corners with an 18-pixel arc; toggleMaximized removes
			// this shape when maximizing and puts it back on restore.
			f.setShape(new RoundRectangle2D.Double(0, 0, W, H, 18, 18)); // rounded corners
			NokkLauncher panel = new NokkLauncher(f);
			f.setContentPane(panel);
			// windowIcon returns null when neither image resource is present, in which case the
			// default icon stays.
			if (panel.windowIcon() != null) f.setIconImage(panel.windowIcon());
			f.setVisible(true);
		});
	}

	NokkLauncher(JFrame frame) {
		this.frame = frame;
		frame.setTitle("Ice Client");
		if (windowIcon() != null) frame.setIconImage(windowIcon());
		this.statusColor = DIM;
		this.logo = loadLogo();
		setPreferredSize(new Dimension(W, H));

		// Bundled news is loaded synchronously so the panel has content at once; the remote copy
		// may replace it later from its own thread.
		loadBundledNews();
		new Thread(this::loadRemoteNews, "news").start();

		// Ping the server so the play area can show a live player count.
		this.pinger = new Thread(() -> {
			while (true) {
				String ip = serverIp();
				try {
					var r = ServerPing.ping(ip, 25565);
					if (ip.equals(serverIp())) { onlineCount = r; onlineState = 1; }
				} catch (Exception e) {
					if (ip.equals(serverIp())) { onlineCount = null; onlineState = -1; }
				}
				// An interrupt only shortens the wait; the loop keeps running for the life of the
				// process.
				try { Thread.sleep(30_000); } catch (InterruptedException ignored) {}
			}
		}, "player-count");
		pinger.setDaemon(true);
		pinger.start();

		// Cape thumbnails from the bundled PNGs.
		for (String id : Cosmetics.CAPES.keySet()) {
			try (var is = NokkLauncher.class.getResourceAsStream("/capes/" + id + ".png")) {
				if (is != null) capeImages.put(id, ImageIO.read(is));
			} catch (Exception ignored) {}
		}
		// A saved account is refreshed in the background at startup; accountLoading stays true
		// until that completes.
		if (account != null) refreshAccount();

		// One adapter serves both mouse and motion events so press, drag and release share
		// dragFrom.
		MouseAdapter ma = new MouseAdapter() {
			@Override public void mouseMoved(MouseEvent e) {
				mouseRaw = e.getPoint();
				mouse = toDesign(e.getPoint());
				// Uses rectangles from the last painted frame, so the hand cursor appears over
				// anything currently clickable.
				setCursor(Cursor.getPredefinedCursor(hit(e.getPoint()) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			}
			@Override public void mouseExited(MouseEvent e) { mouse = new Point(-1, -1); mouseRaw = new Point(-1, -1); }
			@Override public void mousePressed(MouseEvent e) {
				// Drag the window by the title bar, but not from the window buttons
				if (!maximized && e.getY() < TITLE_H && hit(e.getPoint()) == null) dragFrom = e.getPoint();
			}
			@Override public void mouseReleased(MouseEvent e) { dragFrom = null; }
			@Override public void mouseDragged(MouseEvent e) {
				if (dragFrom != null) {
					Point p = frame.getLocation();
					// Moves the frame by the pointer's offset from the press point; since the
					// panel travels with the frame, the press point stays valid as the grab origin
					// for the whole drag.
					frame.setLocation(p.x + e.getX() - dragFrom.x, p.y + e.getY() - dragFrom.y);
				}
			}
			@Override public void mouseClicked(MouseEvent e) {
				// A clickable rectangle wins over the title bar, so a double click on a window
				// button is not read as maximize.
				String b = hit(e.getPoint());
				if (b != null) NokkLauncher.this.click(b);
				else if (e.getClickCount() == 2 && e.getY() < TITLE_H) toggleMaximized();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		// WHEN_IN_FOCUSED_WINDOW lets F11 and Escape work even when the panel itself does not hold
		// keyboard focus.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F11"), "maximize");
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "back");
		getActionMap().put("back", new AbstractAction() {
			// Ignored while an overlay is open, so the sign-in overlay can only be closed with its
			// Cancel button or by finishing sign-in.
			@Override public void actionPerformed(ActionEvent e) { if (overlay == null) page = "home"; }
		});
		getActionMap().put("maximize", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { toggleMaximized(); }
		});

		// The single driver of every animation: each 16 ms tick repaints the whole panel, roughly
		// 60 frames a second.
		new Timer(16, e -> repaint()).start(); // ~60 fps for animations
		addMouseWheelListener(e -> {
			// Only the mods page scrolls, at 48 pixels per wheel notch; the precise rotation lets
			// trackpads give fractional steps.
			if (page.equals("mods") && overlay == null)
				modScroll += (int) Math.round(e.getPreciseWheelRotation() * 48);
		});

		// Typing for the mods search and the skin grabber name.
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			@Override public void keyTyped(KeyEvent e) {
				if (page.equals("mods") && overlay == null) {
					char c = e.getKeyChar();
					// Accepts characters from 32 upward except DEL, none while Ctrl is held so
					// Ctrl+V is not typed, and stops at 40; the scroll resets so the filtered list
					// starts at the top.
					if (c >= 32 && c != 127 && !e.isControlDown() && modSearch.length() < 40) {
						modSearch.append(c);
						modScroll = 0;
					}
				} else if (page.equals("grabber") && overlay == null) {
					char c = e.getKeyChar();
					// Accepts ASCII letters, digits and underscore up to 16 characters, the same
					// set the validation message in grabSkin describes.
					if ((Character.isLetterOrDigit(c) && c < 128 || c == '_') && grabName.length() < 16)
						grabName.append(c);
				}
			}
			@Override public void keyPressed(KeyEvent e) {
				if (page.equals("mods") && overlay == null) {
					// Ctrl+Backspace clears the whole query, plain Backspace removes the last
					// character; nothing happens on an empty query.
					if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !modSearch.isEmpty()) {
						if (e.isControlDown()) modSearch.setLength(0);
						else modSearch.setLength(modSearch.length() - 1);
						modScroll = 0;
					} else if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown()) {
						// Ctrl+V pastes from the clipboard by hand.
						try {
							// Clipboard content that is not text throws and is swallowed; pasted
							// text is trimmed, control characters are dropped and the 40-character
							// cap still applies.
							String s = (String) Toolkit.getDefaultToolkit()
									.getSystemClipboard().getData(DataFlavor.stringFlavor);
							for (char c : s.trim().toCharArray())
								if (c >= 32 && modSearch.length() < 40) modSearch.append(c);
							modScroll = 0;
						} catch (Exception ignored) {}
					} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
						// Page Down and Page Up jump 300 pixels; the next paint clamps the result
						// to the valid range.
						modScroll += 300;
					} else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
						modScroll -= 300;
					}
				} else if (page.equals("grabber") && overlay == null) {
					if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !grabName.isEmpty())
						grabName.setLength(grabName.length() - 1);
					else if (e.getKeyCode() == KeyEvent.VK_ENTER) grabSkin();
					else if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown()) {
						try {
							String s = (String) Toolkit.getDefaultToolkit()
									.getSystemClipboard().getData(DataFlavor.stringFlavor);
							for (char c : s.trim().toCharArray())
								if ((Character.isLetterOrDigit(c) && c < 128 || c == '_') && grabName.length() < 16)
									grabName.append(c);
						} catch (Exception ignored) {}
					}
				}
			}
		});
	}

	/** Finds a button under a raw panel point. */
	private String hit(Point raw) {
		// Tests each rectangle from the last paint after converting the point into that key's own
		// coordinates; null means nothing clickable is under the point.
		for (var en : buttons.entrySet()) {
			if (en.getValue().contains(pointFor(en.getKey(), raw))) return en.getKey();
		}
		return null;
	}

	/** Converts a raw panel point into the coordinates a button was drawn in. */
	private Point pointFor(String key, Point raw) {
		// Window controls were stored in raw pixels, so the point is returned untouched for them.
		if (CHROME.contains(key)) return raw;
		Point p = toDesign(raw);
		// Example: at scale 1 with offX 0, raw x 500 becomes design x 500 and then content x 320
		// once the 180-pixel sidebar is removed.
		if (!key.startsWith("nav:")) p.x -= SB; // page content is drawn shifted past the sidebar
		return p;
	}

	private Point toDesign(Point raw) {
		// Inverts the translate-then-scale used for drawing; floor keeps points just left of or
		// above the origin negative instead of rounding toward zero. Example: scale 2, offX 10,
		// raw x 30 gives (30 - 10) / 2 = 10.
		return new Point((int) Math.floor((raw.x - offX) / scale), (int) Math.floor((raw.y - offY) / scale));
	}

	private void toggleMaximized() {
		if (!maximized) {
			// Saved before anything changes so restore can return to exactly this position and
			// size.
			normalBounds = frame.getBounds();
			java.awt.GraphicsConfiguration gc = frame.getGraphicsConfiguration();
			Rectangle screen = gc.getBounds();
			java.awt.Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			// The rounded shape is removed so the maximized window fills its area with square
			// corners.
			frame.setShape(null);
			// Fills the screen minus its insets, which keeps the taskbar visible.
			frame.setBounds(screen.x + in.left, screen.y + in.top,
				screen.width - in.left - in.right, screen.height - in.top - in.bottom);
			maximized = true;
		} else {
			maximized = false;
			// Falls back to the design size at the origin when no bounds were saved, then centers
			// the frame below.
			frame.setBounds(normalBounds != null ? normalBounds : new Rectangle(0, 0, W, H));
			// The rounded clip is reapplied at the design size of 1140 by 580.
			frame.setShape(new RoundRectangle2D.Double(0, 0, W, H, 18, 18));
			if (normalBounds == null) frame.setLocationRelativeTo(null);
		}
		// Revalidate and repaint make the panel pick up the new size right away, so the next frame
		// recomputes scale and offsets.
		frame.revalidate();
		repaint();
	}

	private void click(String b) {
		// Sidebar keys have their "nav:" prefix removed and go through navigate, which starts the
		// reveal animation before switching.
		if (b.startsWith("nav:")) { navigate(b.substring(4)); return; }
		switch (b) {
			// Exits the JVM directly, which also ends any running background work.
			case "close" -> System.exit(0);
			case "min" -> frame.setState(Frame.ICONIFIED);
			case "max" -> toggleMaximized();
			case "play" -> play();
			case "discord" -> open(discordUrl());
			case "web" -> open(websiteUrl());
			case "folder" -> openFolder(Installer.gameDir());
			case "mods_folder" -> openFolder(Installer.modsDir());
			case "back" -> page = "home";
			// Account
			case "login" -> startLogin();
			case "logout" -> {
				MicrosoftAuth.logout();
				account = null;
				head = null;
			}
			// Only sets the flag and closes the overlay; the polling thread notices the flag
			// through its stop callback.
			case "login_cancel" -> { loginCancelled = true; overlay = null; }
			// Reopens the verification page for the code that is already showing; does nothing
			// before a code arrives.
			case "login_open" -> { if (deviceCode != null) open(deviceCode.verificationUri()); }
			case "login_copy" -> copyCode();
			// Cosmetics
			case "cosmetics" -> {
				// Reads the stored cape and slim choice each time the page opens, so it reflects
				// what is saved.
				selectedCape = Cosmetics.currentCape();
				slimSkin = Cosmetics.slim();
				cosStatus = account != null ? "Skin breytist strax á Minecraft aðganginum þínum."
						: "Veldu cape. Skin getur þú líka valið í leiknum (Right Shift → Cape & Skin).";
				page = "cosmetics";
			}
			// Both toggles share one case: the key decides the slim flag, which is saved at once.
			case "skin_classic", "skin_slim" -> { slimSkin = b.equals("skin_slim"); Cosmetics.setSlim(slimSkin); }
			case "skin_pick" -> pickSkin();
			case "skin_folder" -> {
				try {
					Files.createDirectories(Cosmetics.skinsDir());
					java.awt.Desktop.getDesktop().open(Cosmetics.skinsDir().toFile());
				} catch (Exception e) { cosStatus = "Gat ekki opnað möppuna"; }
			}
			case "ram" -> page = "settings";
			case "mods" -> {
				// The catalog load runs on the event thread; the installed-state scan runs on its
				// own thread, and focus moves to the panel so typing reaches the search field.
				ModStore.loadCatalog();
				new Thread(this::refreshMods, "mods-refresh").start();
				page = "mods";
				requestFocusInWindow();
			}
			case "mod_search" -> requestFocusInWindow();
			case "grabber" -> { page = "grabber"; requestFocusInWindow(); }
			case "grab_field" -> requestFocusInWindow();
			case "grab_go" -> grabSkin();
			// Writes the fetched skin on the event thread; nothing happens until a skin has been
			// fetched.
			case "grab_save" -> {
				var s = grabbed;
				if (s != null) {
					try {
						SkinGrabber.save(s);
						grabStatus = "Vistað sem " + s.name() + ".png í skins möppunni.";
					} catch (Exception e) { grabStatus = "Gat ekki vistað skinið."; }
				}
			}
			case "grab_use" -> {
				var s = grabbed;
				if (s != null) {
					grabStatus = "Set skinið á...";
					// The account is read on the event thread before the upload starts, so the
					// upload uses the sign-in state at click time, possibly null.
					var a = account;
					new Thread(() -> {
						try {
							grabStatus = Cosmetics.uploadSkin(SkinGrabber.save(s), s.slim(), a);
							Cosmetics.setSlim(s.slim());
							if (a != null) loadHead();
						} catch (Exception e) { grabStatus = "Gat ekki sett skinið á."; }
					}, "grab-use").start();
				}
			}
			default -> {
				// A new install or uninstall starts only when none is running; modWorking acts as
				// the lock, and the mods page hides mod buttons while it is set.
				if (b.startsWith("mod:") && modWorking == null) {
					String slug = b.substring(4);
					boolean installed = Boolean.TRUE.equals(modInstalled.get(slug));
					modWorking = slug;
					modStatus = (installed ? "Fjarlægi " : "Set upp ") + ModStore.find(slug).name() + "...";
					new Thread(() -> {
						// The store call returns the text shown under the list; the cache is
						// refreshed before modWorking is cleared so the unlocked button already
						// shows the new state.
						modStatus = installed ? ModStore.uninstall(slug) : ModStore.install(slug);
						refreshMods();
						modWorking = null;
					}, "mod-store").start();
				}
				if (b.startsWith("ram:")) {
					// The number comes from the key built from RAM_CHOICES and is written to disk
					// immediately.
					settings.ramGb = Integer.parseInt(b.substring(4));
					settings.save();
				}
				if (b.startsWith("cape:")) {
					String id = b.substring(5);
					// "none" maps to null, meaning no cape; the selection shows at once while the
					// save runs on its own thread.
					String cape = id.equals("none") ? null : id;
					selectedCape = cape;
					cosStatus = "Vista cape...";
					var a = account;
					new Thread(() -> cosStatus = Cosmetics.setCape(cape, a), "cape").start();
				}
			}
		}
	}

	private void refreshAccount() {
		// Set before the thread starts so the very next frame already shows the loading state.
		accountLoading = true;
		new Thread(() -> {
			try {
				var a = MicrosoftAuth.refresh(account);
				// A logout while the refresh ran wins, and the file the refresh saved goes again.
				if (account == null) MicrosoftAuth.logout();
				else { account = a; loadHead(); }
			} catch (MicrosoftAuth.AuthException e) {
				// An authentication failure means the saved sign-in is no longer accepted, so the
				// account is dropped and the message shown in red.
				account = null;
				setStatus(e.getMessage(), RED);
			} catch (Exception ignored) {
				// Other errors keep the saved account.
			} finally {
				accountLoading = false;
			}
		}, "auth-refresh").start();
	}

	private void startLogin() {
		// When sign-in is not available only a status message appears and no overlay opens.
		if (!MicrosoftAuth.available()) {
			setStatus("Microsoft innskráning kemur þegar Mojang samþykkir appið. Notaðu SPILA á meðan.", DIM);
			return;
		}
		// Per-attempt state is reset before the overlay shows, so a code or message from an
		// earlier attempt is never displayed.
		loginCancelled = false;
		deviceCode = null;
		loginStatus = "Tengist Microsoft...";
		overlay = "login";
		// Replacing loginThread makes any earlier poll see a thread mismatch on its next stop
		// check and end.
		loginThread = new Thread(() -> {
			try {
				var dc = MicrosoftAuth.startDeviceCode();
				deviceCode = dc;
				// Copy the code and open the page for the user.
				copyCode();
				open(dc.verificationUri());
				loginStatus = "Bíð eftir að þú skráir þig inn...";
				// The poll reports progress through loginStatus and stops once Cancel sets
				// loginCancelled or a newer login takes loginThread.
				var a = MicrosoftAuth.pollDeviceCode(dc, s -> loginStatus = s, () -> loginCancelled || loginThread != Thread.currentThread());
				// On success the overlay closes, a green greeting appears and the head image is
				// fetched on this same thread.
				account = a;
				overlay = null;
				setStatus("Skráð/ur inn sem " + a.name + "!", GREEN);
				loadHead();
			} catch (Exception e) {
				// After a cancel, or once a newer login runs, the failure text is suppressed because
				// the overlay is already closed or belongs to the newer login.
				if (!loginCancelled && loginThread == Thread.currentThread()) loginStatus = e.getMessage() != null ? e.getMessage() : "Innskráning mistókst.";
			}
		}, "login");
		loginThread.start();
	}

	private void copyCode() {
		// A local copy, since the login thread may replace the field at any moment.
		var dc = deviceCode;
		if (dc == null) return;
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new java.awt.datatransfer.StringSelection(dc.userCode()), null);
			loginStatus = "Kóðinn er afritaður. Límdu hann (Ctrl+V) á síðunni.";
		} catch (Exception ignored) {}
	}

	private void loadHead() {
		var a = account;
		if (a == null) return;
		try {
			String url = MicrosoftAuth.skinUrl(a);
			if (url == null) return;
			// The skin URL is fetched over https even when given as http.
			BufferedImage skin = ImageIO.read(URI.create(url.replace("http://", "https://")).toURL());
			// Builds the 8x8 head: the face region at (8,8) of the skin, then the hat layer at
			// (40,8) drawn over it, where transparent hat pixels let the face show through.
			var h = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			var g = h.createGraphics();
			g.drawImage(skin.getSubimage(8, 8, 8, 8), 0, 0, null);   // face
			g.drawImage(skin.getSubimage(40, 8, 8, 8), 0, 0, null);  // hat layer
			g.dispose();
			// Published only once complete; any failure leaves the previous head, or none, in
			// place.
			head = h;
		} catch (Exception ignored) {}
	}

	private void pickSkin() {
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
		fc.setDialogTitle("Veldu skin (.png, 64x64)");
		fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Minecraft skin (.png)", "png"));
		// The file dialog is modal on the event thread; cancelling it leaves everything unchanged.
		if (fc.showOpenDialog(frame) != javax.swing.JFileChooser.APPROVE_OPTION) return;
		var file = fc.getSelectedFile().toPath();
		cosStatus = "Vista skin...";
		var a = account;
		// The slim flag is captured now, so toggling it during the upload does not change this
		// upload.
		boolean slim = slimSkin;
		new Thread(() -> {
			cosStatus = Cosmetics.uploadSkin(file, slim, a);
			if (a != null) loadHead();
		}, "skin").start();
	}

	private void play() {
		// Guards against starting a second install or launch while one is running.
		if (busy) return;
		// Signed in with no refresh pending means a direct launch; otherwise the game is installed
		// and the official launcher opened.
		if (account != null && !accountLoading) {
			playDirect();
			return;
		}
		// The install route refuses to run while the official launcher is open and asks the user
		// to close it first.
		if (GameStarter.isLauncherRunning()) {
			setStatus("Lokaðu Minecraft Launcher fyrst og ýttu svo aftur á SPILA.", RED);
			return;
		}
		busy = true;
		setStatus("Byrja...", DIM);
		new Thread(() -> {
			try {
				// The installer's callback writes progress and status, which the next frame draws;
				// the chosen RAM in GB is passed through.
				new Installer((p, s) -> { progress = p; status = s; }).install(settings.ramGb);
				setStatus("Opna Minecraft Launcher...", DIM);
				GameStarter.openLauncher();
				setStatus("Veldu \"Ice Client\" og ýttu á PLAY í Minecraft Launcher.", GREEN);
			} catch (Exception ex) {
				ex.printStackTrace();
				String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
				setStatus("Villa: " + msg, RED);
				// Resetting progress hides the bar after a failure.
				progress = 0;
			} finally {
				// Clears busy on success and failure alike.
				busy = false;
			}
		}, "install").start();
	}

	/** One button: refresh the sign-in if needed and start Minecraft directly. */
	private void playDirect() {
		busy = true;
		setStatus("Byrja...", DIM);
		new Thread(() -> {
			try {
				var a = account;
				// An expired sign-in is refreshed before launching and stored back, so later
				// launches start from the fresh tokens.
				if (!a.valid()) {
					setStatus("Endurnýja innskráningu...", DIM);
					a = MicrosoftAuth.refresh(a);
					account = a;
				}
				Process p = new GameLauncher((pr, s) -> { progress = pr; status = s; })
					.launch(a, settings.ramGb);
				setStatus("Góða skemmtun, " + a.name + "! Leikurinn er að opnast.", GREEN);
				// Hand the window off to the game: get out of the way while it runs.
				SwingUtilities.invokeLater(() -> frame.setState(Frame.ICONIFIED));
				// busy clears as soon as the process starts, so the play button returns to idle
				// while the game runs.
				busy = false;
				// Blocks this launch thread until the game exits.
				int code = p.waitFor();
				// Relaunch as long as the game leaves a restart flag behind.
				Path flag = Installer.gameDir().resolve("restart.flag");
				// Each pass deletes the flag before relaunching, so one flag gives exactly one
				// restart; tokens are refreshed again if they expired meanwhile.
				while (Files.exists(flag)) {
					Files.deleteIfExists(flag);
					busy = true;
					setStatus("Endurræsi leikinn...", DIM);
					if (!a.valid()) { a = MicrosoftAuth.refresh(a); account = a; }
					p = new GameLauncher((pr, s) -> { progress = pr; status = s; })
						.launch(a, settings.ramGb);
					setStatus("Leikurinn er að endurræsast.", GREEN);
					busy = false;
					code = p.waitFor();
				}
				progress = 0;
				// A non-zero exit code shows the log path in red and restores the window; a clean
				// exit leaves it minimized with the idle status.
				if (code != 0) {
					setStatus("Leikurinn lokaðist með villu (" + code + "). Sjá .nokkclient/logs/nokk-launcher-game.log", RED);
					SwingUtilities.invokeLater(() -> frame.setState(Frame.NORMAL));
				} else {
					setStatus("Tilbúið að spila", DIM);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
				setStatus("Villa: " + msg, RED);
				progress = 0;
			} finally {
				busy = false;
			}
		}, "launch").start();
	}

	/** Snapshots the current frame so the next page can be revealed over it. */
	private void startTransition(Point origin) {
		// At least 1x1 because a BufferedImage cannot have a zero dimension.
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		// Opaque RGB is enough, since the snapshot covers the whole panel.
		BufferedImage snap = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D sg = snap.createGraphics();
		// Renders the current frame into the image through the normal paint path, which also
		// rebuilds the button map; if a reveal is already running it is captured into the new
		// snapshot.
		paintComponent(sg);
		sg.dispose();
		transitionFrom = snap;
		// The reveal grows from the raw pointer position passed in, so it starts where the user
		// clicked.
		transitionOrigin = origin;
		transitionAt = System.currentTimeMillis();
	}

	/** Draws the old page outside a growing circle, with rings and sparks along its edge. */
	private void paintTransition(Graphics2D g, int pw, int ph) {
		BufferedImage from = transitionFrom;
		if (from == null) return;
		// Linear progress from 0 to 1 over TRANSITION_MS.
		float k = (System.currentTimeMillis() - transitionAt) / (float) TRANSITION_MS;
		if (k >= 1f) {
			transitionFrom = null;
			return;
		}
		// ease in-out cubic
		float e = k < 0.5f ? 4f * k * k * k : 1f - (float) Math.pow(-2f * k + 2f, 3) / 2f;
		// The distance to the farthest corner, so at e = 1 the circle covers the whole panel.
		// Example: origin (100, 50) in a 1140 by 580 panel gives hypot(1040, 530) ≈ 1167.
		double maxR = Math.hypot(Math.max(transitionOrigin.x, pw - transitionOrigin.x),
			Math.max(transitionOrigin.y, ph - transitionOrigin.y));
		double r = maxR * e;
		// Panel minus disk: the old page is drawn only outside the circle, so the new page shows
		// through inside it.
		Area old = new Area(new Rectangle(0, 0, pw, ph));
		old.subtract(new Area(new Ellipse2D.Double(transitionOrigin.x - r, transitionOrigin.y - r, r * 2, r * 2)));
		// The caller's clip is saved and restored so the rings and later drawing are not limited
		// to the ring-shaped area.
		Shape clip = g.getClip();
		g.clip(old);
		g.drawImage(from, 0, 0, null);
		g.setClip(clip);

		// Rings and sparks fade out linearly with time, not with the eased radius.
		float fade = 1f - k;
		for (int i = 0; i < 3; i++) {
			// Three strokes of width 10, 6.5 and 3 in red, gold and white; white is drawn last so
			// it sits on top.
			g.setStroke(new BasicStroke(10f - i * 3.5f));
			g.setColor(alpha(i == 2 ? Color.WHITE : i == 1 ? GOLD : PRIMARY, (int) ((i == 2 ? 200 : 150) * fade)));
			g.draw(new Ellipse2D.Double(transitionOrigin.x - r, transitionOrigin.y - r, r * 2, r * 2));
		}
		g.setStroke(new BasicStroke(1f));
		for (int i = 0; i < 18; i++) {
			// Eighteen sparks spaced π/9 (20°) apart rotate 1.5 radians over the reveal; their
			// distance past the edge is 18 plus 0, 14k or 28k depending on i % 3.
			double ang = i * (Math.PI / 9) + k * 1.5;
			double rr = r + 18 + i % 3 * 14 * k;
			int sx = (int) (transitionOrigin.x + Math.cos(ang) * rr);
			int sy = (int) (transitionOrigin.y + Math.sin(ang) * rr);
			g.setColor(alpha(i % 2 == 0 ? GOLD : PRIMARY_LIGHT, (int) (220 * fade)));
			g.fillOval(sx - 3, sy - 3, 6, 6);
		}
	}

	private void setStatus(String s, Color c) { status = s; statusColor = c; }

	private void open(String url) {
		try {
			// Any failure to open the browser is reported in the status line rather than thrown.
			java.awt.Desktop.getDesktop().browse(URI.create(url));
		} catch (Exception e) {
			setStatus("Gat ekki opnað " + url, RED);
		}
	}

	/** Rebuilds the installed-state cache. */
	private void refreshMods() {
		// Keys are never removed: entries missing from the installed set are flipped to false,
		// then every installed slug is set true.
		Set<String> inst = ModStore.installed();
		for (String k : modInstalled.keySet()) if (!inst.contains(k)) modInstalled.put(k, false);
		for (String k : inst) modInstalled.put(k, true);
	}

	private void grabSkin() {
		// Read before the busy check, but only used once a new fetch actually starts.
		String name = grabName.toString();
		if (grabBusy) return;
		// Names failing validation never start a network request; the message states the allowed
		// length and characters.
		if (!SkinGrabber.validName(name)) {
			grabStatus = "Nafn þarf að vera 3-16 stafir (a-z, 0-9, _).";
			return;
		}
		grabBusy = true;
		grabStatus = "Sæki skinið hjá " + name + "...";
		new Thread(() -> {
			try {
				var s = SkinGrabber.grab(name);
				grabbed = s;
				grabStatus = "Skin " + s.name() + " (" + (s.slim() ? "Slim" : "Classic") + ")";
			} catch (Exception e) {
				// An IOException with a message is shown as is; any other failure gets a generic
				// no-connection text.
				grabStatus = e instanceof java.io.IOException && e.getMessage() != null ? e.getMessage() : "Ekkert net?";
			} finally {
				grabBusy = false;
			}
		}, "skin-grab").start();
	}

	private void openFolder(Path dir) {
		try {
			// Creating the directory first means opening it works even on a fresh install.
			Files.createDirectories(dir);
			java.awt.Desktop.getDesktop().open(dir.toFile());
		} catch (Exception e) {
			setStatus("Gat ekki opnað möppuna", RED);
		}
	}

	// ---- News ----

	private void loadBundledNews() {
		try (InputStream in = NokkLauncher.class.getResourceAsStream("/news.json")) {
			// Decoded as UTF-8 because the news contains non-ASCII text.
			if (in != null) news = parseNews(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception ignored) {}
	}

	private void loadRemoteNews() {
		try {
			// Connect timeout of 3 s and request timeout of 4 s bound how long this thread waits.
			HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
			HttpResponse<String> res = http.send(
				HttpRequest.newBuilder(URI.create(NEWS_URL)).timeout(Duration.ofSeconds(4))
					.header("User-Agent", "NokkLauncher/1.0").build(),
				HttpResponse.BodyHandlers.ofString());
			if (res.statusCode() == 200) {
				List<String[]> n = parseNews(res.body());
				// An empty array keeps the bundled news instead of blanking the panel.
				if (!n.isEmpty()) news = n;
			}
		} catch (Exception ignored) {}
	}

	private static List<String[]> parseNews(String json) {
		List<String[]> out = new ArrayList<>();
		// Expects a top-level array of objects; any other shape throws, and both callers swallow
		// the exception.
		JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
		for (JsonElement e : arr) {
			JsonObject o = e.getAsJsonObject();
			// Each item becomes [title, date, text], which is the index order the news painters
			// use.
			out.add(new String[] { str(o, "title"), str(o, "date"), str(o, "text") });
		}
		return out;
	}

	private static String str(JsonObject o, String k) {
		// A missing field becomes an empty string instead of throwing.
		return o.has(k) ? o.get(k).getAsString() : "";
	}

	/** Loads the bundled launcher icon, or null if it is missing. */
	private static BufferedImage loadLogo() {
		try (InputStream in = NokkLauncher.class.getResourceAsStream("/icon.png")) {
			// Null when the resource is absent or unreadable; header and window icon check for
			// null.
			return in == null ? null : ImageIO.read(in);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- Drawing helpers ----

	/** Smoothly animated hover factor 0..1 for a button and the current mouse position. */
	private float hoverAnim(String key) {
		// The rectangle must be registered in the same frame before calling, otherwise the key
		// counts as not hovered and decays.
		Rectangle r = buttons.get(key);
		boolean h = r != null && r.contains(pointFor(key, mouseRaw));
		float v = hover.getOrDefault(key, 0f);
		// Moves 25% of the way to the target each frame. Example: from 0 while hovered it goes
		// 0.25, 0.44, 0.58, and since 0.75¹⁶ ≈ 0.01 it is about 99% there after 16 frames, roughly
		// a quarter second.
		v += ((h ? 1f : 0f) - v) * 0.25f;
		hover.put(key, v);
		return v;
	}

	static Color mix(Color a, Color b, float t) {
		// t is clamped to 0..1 and every channel, alpha included, is interpolated linearly; mixing
		// black and white at 0.5 gives 127 per channel after truncation.
		t = Math.max(0, Math.min(1, t));
		return new Color(
			(int) (a.getRed() + (b.getRed() - a.getRed()) * t),
			(int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
			(int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t),
			(int) (a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
	}

	static Color alpha(Color c, int a) {
		// Replaces only the alpha channel; a is expected in 0..255.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
	}

	/** Segoe UI in the given style and size. */
	private static Font font(int style, float size) {
		// Created at size 1 and then derived with a float size, which allows fractional sizes such
		// as s * 0.42 in paintIceLogo.
		Font f = new Font("Segoe UI", style, 1);
		return f.deriveFont(size);
	}

	// ---- Main paint ----

	@Override
	protected void paintComponent(Graphics g0) {
		// Works on a copy so the hints, transforms and clips set here do not leak back into
		// Swing's graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Every painter adds its rectangles again below, so only what this frame draws stays
		// clickable.
		buttons.clear();
		long t = System.currentTimeMillis();

		int pw = Math.max(1, getWidth()), ph = Math.max(1, getHeight());

		// Fit-to-screen: one uniform scale keeps the design legible at any size.
		scale = Math.max(0.5, Math.min(pw / (double) W, (ph - TITLE_H) / (double) (H - TITLE_H)));
		// Centers the scaled design horizontally; the leftover width is split evenly on both
		// sides.
		offX = (pw - W * scale) / 2.0;
		// Subtracting TITLE_H × scale makes design y 34 land just below the raw title band plus
		// half the spare height, so the unscaled title bar and the scaled content line up.
		offY = TITLE_H + (ph - TITLE_H - (H - TITLE_H) * scale) / 2.0 - TITLE_H * scale;

		// Background gradient + soft ambient glow
		g.setPaint(new GradientPaint(0, 0, BG1, pw, ph, BG2));
		g.fillRect(0, 0, pw, ph);
		// The glow sits near the bottom-right corner and its radius follows the scale.
		g.setPaint(new RadialGradientPaint(new Point(pw - 180, ph - 120), (float) (420 * scale),
			new float[] { 0f, 1f }, new Color[] { alpha(PRIMARY, 70), alpha(PRIMARY, 0) }));
		g.fillRect(0, 0, pw, ph);

		// Rising particles
		for (int i = 0; i < 26; i++) {
			double sp = 0.018 + (i % 5) * 0.006;
			int y = ph - (int) ((t * sp + i * 97) % (ph + 40)) + 20;
			int x = (int) ((i * 211 % pw) + Math.sin(t / 900.0 + i) * 18);
			int sz = 2 + (i % 3);
			float life = Math.max(0f, Math.min(1f, (float) y / ph));
			g.setColor(alpha(i % 4 == 0 ? PRIMARY_LIGHT : GOLD, (int) (30 + 110 * life)));
			g.fillOval(x, y, sz, sz);
		}

		// Custom title bar
		paintTitleBar(g, pw);

		// Everything below the title bar is drawn in design coordinates, scaled to fit.
		Graphics2D screen = g;
		// screen keeps raw pixels for the overlay dimming, the transition and the border, while g
		// gets the scaled design transform.
		g = (Graphics2D) screen.create();
		g.translate(offX, offY);
		g.scale(scale, scale);
		// Clipping out the title band keeps scaled content from drawing over the unscaled title
		// bar.
		g.clipRect(0, TITLE_H, W, H - TITLE_H);

		paintSidebar(g);
		Graphics2D design = g;
		// Content is drawn shifted past the sidebar, which matches pointFor subtracting SB for
		// every key that is not a window control or nav item.
		g = (Graphics2D) design.create();
		g.translate(SB, 0);

		// Read once so a background change mid-frame cannot mix two pages in one paint.
		String pg = page;
		if (pg.equals("home")) {
			paintIceHeader(g, t);
			paintIceNews(g, 410, 166, 510);
			paintPlayArea(g, t, 40, 166, 340);
			paintAccount(g, new Rectangle(40, 166 + 308, 340, 56));
		} else if (pg.equals("settings")) {
			paintSettingsPage(g);
		} else if (pg.equals("mods")) {
			paintModsPage(g);
		} else if (pg.equals("grabber")) {
			paintGrabberPage(g, t);
		} else {
			paintCosmeticsPage(g);
		}
		paintFooter(g);

		String ov = overlay;
		if (ov != null) {
			// Page buttons were registered while drawing the page behind; removing them leaves
			// only window controls, and the overlay adds its own buttons after this.
			buttons.keySet().removeIf(k -> !CHROME.contains(k)); // hidden page behind
			screen.setColor(alpha(Color.BLACK, 150)); // dim only the playable area, not the title bar
			screen.fillRect(0, TITLE_H, pw, ph - TITLE_H);
			// Drawn with the content graphics, so the overlay uses content coordinates like its
			// buttons.
			paintLoginOverlay(g);
		}

		g.dispose();
		design.dispose();

		// Page transition on top of everything
		paintTransition(screen, pw, ph);

		// Outer border
		if (!maximized) {
			screen.setColor(BORDER);
			screen.setStroke(new BasicStroke(1.5f));
			screen.drawRoundRect(0, 0, pw - 1, ph - 1, 18, 18);
		}
		screen.dispose();
	}

	/** Custom title bar with window controls. */
	private void paintTitleBar(Graphics2D g, int pw) {
		g.setColor(alpha(Color.BLACK, 70));
		g.fillRect(0, 0, pw, TITLE_H);

		// Brand text on the left
		g.setFont(font(Font.BOLD, 13));
		g.setColor(DIM);
		g.drawString("Ice Client", 16, TITLE_H / 2 + 5);

		// Window buttons on the right
		int bw = 46;
		// Three 46-pixel buttons flush right in raw pixels; their keys are the ones listed in
		// CHROME.
		buttons.put("min", new Rectangle(pw - bw * 3, 0, bw, TITLE_H));
		buttons.put("max", new Rectangle(pw - bw * 2, 0, bw, TITLE_H));
		buttons.put("close", new Rectangle(pw - bw, 0, bw, TITLE_H));

		float hm = hoverAnim("min"), hx = hoverAnim("max"), hc = hoverAnim("close");
		g.setColor(alpha(Color.WHITE, (int) (25 * hm)));
		g.fill(buttons.get("min"));
		g.setColor(alpha(Color.WHITE, (int) (25 * hx)));
		g.fill(buttons.get("max"));
		g.setColor(alpha(RED, (int) (200 * hc)));
		g.fill(buttons.get("close"));

		g.setColor(TEXT);
		g.setStroke(new BasicStroke(1.4f));
		// minimize
		g.drawLine(pw - bw * 3 + 17, 17, pw - bw * 3 + 29, 17);
		// maximize / restore
		if (maximized) {
			g.drawRect(pw - bw * 2 + 19, 13, 9, 9);
			g.drawLine(pw - bw * 2 + 22, 10, pw - bw * 2 + 31, 10);
			g.drawLine(pw - bw * 2 + 31, 10, pw - bw * 2 + 31, 19);
		} else {
			g.drawRect(pw - bw * 2 + 17, 11, 11, 11);
		}
		// close
		g.drawLine(pw - bw + 17, 11, pw - bw + 29, 23);
		g.drawLine(pw - bw + 29, 11, pw - bw + 17, 23);
	}

	private void paintHeader(Graphics2D g, long t) {
		int x = 40, y = 64;
		if (logo != null) {
			g.setColor(alpha(GOLD, 90));
			g.fillRoundRect(x - 3, y - 3, 78, 78, 16, 16);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			Shape clip = g.getClip();
			g.setClip(new RoundRectangle2D.Double(x, y, 72, 72, 12, 12));
			g.drawImage(logo, x, y, 72, 72, null);
			g.setClip(clip);
		}
		// A 0..1 sine pulse with a period of about 3.8 s (2π × 600 ms) that blends the word
		// between red and gold.
		float pulse = (float) ((Math.sin(t / 600.0) * 0.5) + 0.5);
		g.setFont(font(Font.BOLD, 38));
		g.setColor(mix(PRIMARY, GOLD, pulse));
		g.drawString("NOKK", x + 92, y + 40);
		// Measured with a trailing space so the second word starts after a gap.
		int nw = g.getFontMetrics().stringWidth("NOKK ");
		g.setColor(TEXT);
		g.drawString("CLIENT", x + 92 + nw, y + 40);
		g.setFont(font(Font.PLAIN, 14));
		g.setColor(DIM);
		g.drawString("PvP client fyrir Minecraft 26.3  •  250 mods", x + 94, y + 64);
	}

	/** The Ice Client logo, or null when it is missing. */
	private static final BufferedImage ICE_LOGO = loadImage("/ice_client_logo.png");

	private static BufferedImage loadImage(String path) {
		try (InputStream in = NokkLauncher.class.getResourceAsStream(path)) {
			return in == null ? null : ImageIO.read(in);
		} catch (Exception e) { return null; }
	}

	/** Window icon: the Ice Client logo, falling back to the launcher icon. */
	private BufferedImage windowIcon() {
		// Prefers the logo image and falls back to the launcher icon; both may be null.
		return ICE_LOGO != null ? ICE_LOGO : logo;
	}

	/** Ice Client banner: the logo plus title and server line, centered. */
	private void paintIceHeader(Graphics2D g, long t) {
		// cx is the horizontal center of the 960-pixel content area, and the logo is 116 pixels
		// tall.
		int cx = CW / 2, y = 40, lh = 116;
		float pulse = (float) ((Math.sin(t / 700.0) * 0.5) + 0.5);
		// Width follows the image's aspect ratio at height 116; for example, a 2:1 image gives
		// 232. Without an image the square 116 is used for layout.
		int lw = ICE_LOGO != null
			? Math.round((float) (lh * ICE_LOGO.getWidth()) / ICE_LOGO.getHeight()) : lh;

		String sub = "Survival client fyrir mc.game-server.example";
		String sub2 = "Minecraft 26.3  •  250 mods";
		g.setFont(font(Font.BOLD, 44));
		int tw = g.getFontMetrics().stringWidth("ICE CLIENT");
		g.setFont(font(Font.PLAIN, 13));
		// The text block is as wide as the wider of the title and first subtitle, so the whole
		// group centers on the longer line.
		tw = Math.max(tw, g.getFontMetrics().stringWidth(sub));

		// Centers logo, a 20-pixel gap and the text block together on cx.
		int x = cx - (lw + 20 + tw) / 2;
		if (ICE_LOGO != null) {
			// A radial gold glow behind the logo whose strength follows the pulse.
			g.setPaint(new RadialGradientPaint(new Point(x + lw / 2, y + lh / 2), lh * 0.62f,
				new float[] { 0f, 1f }, new Color[] { alpha(GOLD, (int) (40 + 40 * pulse)), alpha(GOLD, 0) }));
			g.fillRect(x - 30, y - 30, lw + 60, lh + 60);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(ICE_LOGO, x, y, lw, lh, null);
		} else {
			// The fallback mark is 76 pixels, drawn 20 pixels lower to sit within the 116-pixel
			// row.
			paintIceLogo(g, x, y + 20, 76, pulse);
		}

		int tx = x + lw + 20, ty = y + 62;
		g.setFont(font(Font.BOLD, 44));
		// A vertical gradient from a pulsing pale gold down to dark gold fills the title glyphs.
		g.setPaint(new GradientPaint(tx, ty - 36, mix(GOLD, new Color(0xFFF0B0), pulse), tx, ty + 4, new Color(0xC98A1A)));
		g.drawString("ICE CLIENT", tx, ty);
		g.setColor(PRIMARY);
		g.fillRect(tx + 2, ty + 10, 48, 3);
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(DIM);
		g.drawString(sub, tx + 2, ty + 34);
		g.setColor(FAINT);
		g.drawString(sub2, tx + 2, ty + 52);
	}

	/** Paints the Ice Client mark (rounded red tile with a gold "IC") into a rect. */
	private static void paintIceLogo(Graphics2D g, int x, int y, int s, float glow) {
		g.setColor(alpha(GOLD, (int) (50 + 60 * glow)));
		g.fillRoundRect(x - 4, y - 4, s + 8, s + 8, 18, 18);
		g.setPaint(new GradientPaint(x, y, new Color(0xE03A2A), x, y + s, new Color(0x7A0E0E)));
		g.fillRoundRect(x, y, s, s, 14, 14);
		g.setColor(GOLD);
		g.setStroke(new BasicStroke(2f));
		g.drawRoundRect(x + 3, y + 3, s - 6, s - 6, 11, 11);
		g.setStroke(new BasicStroke(1f));
		g.setFont(font(Font.BOLD, s * 0.42f));
		FontMetrics fm = g.getFontMetrics();
		g.setPaint(new GradientPaint(x, y + s * 0.3f, new Color(0xFFE9A0), x, y + s * 0.75f, new Color(0xD99A22)));
		// Centers "IC" both ways: half the spare height plus the ascent gives the baseline.
		g.drawString("IC", x + (s - fm.stringWidth("IC")) / 2, y + (s - fm.getHeight()) / 2 + fm.getAscent());
	}

	/** Built-in Ice Client news items shown on the home page. */
	private static final List<String[]> ICE_NEWS = List.of(
		new String[] { "Ice Client er kominn!", "Nýtt", "Rautt og gyllt útlit, mc.game-server.example í server listanum og 250 innbyggð mods." },
		new String[] { "Tengstu mc.game-server.example", "Server", "Ýttu á SPILA og svo á IceCraft í server listanum. Íslenskur survival með góðu samfélagi." },
		new String[] { "Vertu með á Discord", "Discord", "Fréttir, hjálp og spjall við aðra leikmenn. Ýttu á Discord takkann vinstra megin." });

	/** Right-side news panel showing up to three Ice Client news items. */
	private void paintIceNews(Graphics2D g, int x, int y, int w) {
		g.setColor(alpha(CARD, 200));
		int h = 364;
		g.fillRoundRect(x, y, w, h, 16, 16);
		g.setColor(BORDER);
		g.drawRoundRect(x, y, w, h, 16, 16);

		// Header band in a dark-to-bright red gradient
		g.setPaint(new GradientPaint(x, y, PRIMARY_DARK, x + w, y, PRIMARY));
		// The header band is a rounded rectangle plus a plain rectangle over its lower part, so
		// only the top corners stay rounded.
		g.fillRoundRect(x, y, w, 40, 16, 16);
		g.fillRect(x, y + 24, w, 16);
		g.setFont(font(Font.BOLD, 15));
		g.setColor(TEXT);
		g.drawString("NÝJUSTU FRÉTTIR", x + 34, y + 26);
		// diamond marker
		g.setColor(GOLD);
		// A gold diamond from four points around (x + 22, y + 20).
		g.fill(new Polygon(new int[] { x + 22, x + 27, x + 22, x + 17 }, new int[] { y + 14, y + 20, y + 26, y + 20 }, 4));

		int cy = y + 58;
		int shown = 0;
		// Items come from the built-in list above; the downloaded news list is drawn by paintNews.
		for (String[] n : ICE_NEWS) {
			if (shown == 3) break;
			if (shown > 0) { // faint divider between items
				g.setColor(alpha(GOLD, 50));
				g.fillRect(x + 18, cy - 12, w - 36, 1);
			}
			// tag pill
			g.setFont(font(Font.BOLD, 11));
			// The tag pill is 16 pixels wider than its text, leaving 8 pixels of padding on each
			// side.
			int dw = g.getFontMetrics().stringWidth(n[1]) + 16;
			g.setColor(alpha(GOLD, 40));
			g.fillRoundRect(x + 18, cy, dw, 20, 20, 20);
			g.setColor(GOLD);
			g.drawString(n[1], x + 26, cy + 14);
			// title
			g.setFont(font(Font.BOLD, 15));
			g.setColor(TEXT);
			g.drawString(n[0], x + 18 + dw + 10, cy + 15);
			// body
			g.setFont(font(Font.PLAIN, 13));
			g.setColor(DIM);
			drawWrapped(g, n[2], x + 18, cy + 42, w - 36, 2);
			// Each item takes 100 pixels, so three items end well inside the 364-pixel card.
			cy += 100;
			shown++;
		}
	}

	/** News column: dated headline cards, up to three items. */
	private void paintNews(Graphics2D g) {
		int x = 40, y = 172, w = 500;
		g.setFont(font(Font.BOLD, 15));
		g.setColor(TEXT);
		g.drawString("FRÉTTIR", x, y);
		g.setColor(PRIMARY);
		g.fillRect(x, y + 6, 40, 3);

		int cy = y + 22;
		int shown = 0;
		// Draws up to three items from the loaded news, each a 92-pixel card with its date
		// right-aligned.
		for (String[] n : news) {
			if (shown == 3) break;
			int ch = 92;
			g.setColor(alpha(CARD, 220));
			g.fillRoundRect(x, cy, w, ch, 12, 12);
			g.setColor(BORDER);
			g.drawRoundRect(x, cy, w, ch, 12, 12);
			g.setColor(PRIMARY);
			g.fillRoundRect(x, cy, 4, ch, 4, 4);

			g.setFont(font(Font.BOLD, 15));
			g.setColor(TEXT);
			g.drawString(n[0], x + 18, cy + 26);

			g.setFont(font(Font.PLAIN, 12));
			g.setColor(FAINT);
			int dw = g.getFontMetrics().stringWidth(n[1]);
			g.drawString(n[1], x + w - 16 - dw, cy + 26);

			g.setFont(font(Font.PLAIN, 13));
			g.setColor(DIM);
			drawWrapped(g, n[2], x + 18, cy + 48, w - 36, 2);
			cy += ch + 12;
			shown++;
		}
	}

	/**
	 * Greedy word wrap on single spaces with 18-pixel line spacing; when the text needs more than
	 * maxLines, the last allowed line gets an ellipsis and the rest is dropped.
	 */
	private static void drawWrapped(Graphics2D g, String text, int x, int y, int maxW, int maxLines) {
		FontMetrics fm = g.getFontMetrics();
		String[] words = text.split(" ");
		StringBuilder line = new StringBuilder();
		int lines = 0;
		for (int i = 0; i < words.length; i++) {
			String test = line.isEmpty() ? words[i] : line + " " + words[i];
			// A word that alone is wider than maxW is never split; it stays on its own line
			// because an empty line always accepts the next word.
			if (fm.stringWidth(test) > maxW && !line.isEmpty()) {
				if (lines == maxLines - 1) {
					g.drawString(line + "…", x, y + lines * 18);
					return;
				}
				g.drawString(line.toString(), x, y + lines * 18);
				lines++;
				line = new StringBuilder(words[i]);
			} else {
				line = new StringBuilder(test);
			}
		}
		// Draws whatever remains when the words run out before the line limit.
		if (!line.isEmpty()) g.drawString(line.toString(), x, y + lines * 18);
	}

	/** Server info card, the big play button and the progress bar. */
	private void paintPlayArea(Graphics2D g, long t, int px, int cy, int pw) {
		// Server info card
		g.setColor(alpha(CARD, 220));
		g.fillRoundRect(px, cy, pw, 132, 14, 14);
		g.setColor(BORDER);
		g.drawRoundRect(px, cy, pw, 132, 14, 14);
		g.setFont(font(Font.BOLD, 15));
		g.setColor(TEXT);
		g.drawString("Spilaðu á " + serverIp(), px + 18, cy + 30);
		// Status pill on the right: a colored dot and the live player count.
		String txt = onlineCount != null ? onlineCount.online() + " online" : onlineState < 0 ? "Offline" : "Athuga...";
		Color dot = onlineCount != null ? GREEN : onlineState < 0 ? new Color(0xE05A5A) : DIM;
		g.setFont(font(Font.BOLD, 12));
		int tw = g.getFontMetrics().stringWidth(txt);
		// The pill is 30 pixels wider than its text, leaving room for the dot on the left.
		int pwid = tw + 30, ph = 22;
		int pxx = px + pw - 14 - pwid, pyy = cy + 13;
		g.setColor(alpha(dot, 38));
		g.fillRoundRect(pxx, pyy, pwid, ph, ph, ph);
		g.setColor(alpha(dot, 120));
		g.drawRoundRect(pxx, pyy, pwid, ph, ph, ph);
		// Pulsing dot, radiating when online, steady when offline.
		float pulse = onlineCount != null ? (float) (0.5 + 0.5 * Math.sin(t / 300.0)) : 0;
		// The halo grows from 8 to 12 pixels while its alpha falls toward 0, giving a radiating
		// look.
		int r = 8 + (int) (pulse * 4f);
		g.setColor(alpha(dot, (int) (90 * (1 - pulse))));
		g.fillOval(pxx + 14 - r / 2, pyy + ph / 2 - r / 2, r, r);
		g.setColor(dot);
		g.fillOval(pxx + 10, pyy + ph / 2 - 4, 8, 8);
		g.setColor(TEXT);
		g.drawString(txt, pxx + 22, pyy + 15);
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(DIM);
		g.drawString(brand() + " Client setur serverinn sjálfkrafa", px + 18, cy + 54);
		g.drawString("efst í server listann þinn.", px + 18, cy + 72);
		Rectangle d = new Rectangle(px + 18, cy + 88, pw - 36, 32);
		buttons.put("discord", d);
		float hd = hoverAnim("discord");
		g.setColor(mix(new Color(0x4752C4), DISCORD_C, hd));
		g.fillRoundRect(d.x, d.y, d.width, d.height, 10, 10);
		g.setFont(font(Font.BOLD, 13));
		g.setColor(TEXT);
		centered(g, "Joinaðu Discord fyrir meiri fréttir", d);

		// BIG PLAY BUTTON
		Rectangle play = new Rectangle(px, cy + 158, pw, 74);
		buttons.put("play", play);
		float hp = hoverAnim("play");
		// outer glow when idle
		if (!busy) {
			g.setColor(alpha(GOLD, (int) (40 + 60 * hp)));
			g.fillRoundRect(play.x - 4, play.y - 4, play.width + 8, play.height + 8, 22, 22);
		}
		Color top = busy ? BUSY : mix(PRIMARY, PRIMARY_LIGHT, hp);
		Color bot = busy ? BUSY_DARK : mix(PRIMARY_DARK, PRIMARY, hp);
		g.setPaint(new GradientPaint(0, play.y, top, 0, play.y + play.height, bot));
		g.fillRoundRect(play.x, play.y, play.width, play.height, 18, 18);
		g.setColor(alpha(Color.WHITE, 60));
		g.drawRoundRect(play.x, play.y, play.width, play.height, 18, 18);
		g.setFont(font(Font.BOLD, 30));
		g.setColor(TEXT);
		centered(g, busy ? "SET UPP..." : "SPILA", play);

		// Progress + status
		int by = cy + 248;
		g.setColor(alpha(Color.BLACK, 120));
		g.fillRoundRect(px, by, pw, 8, 8, 8);
		// The bar is hidden at 0 and clamped to full width above 1.
		if (progress > 0) {
			g.setPaint(new GradientPaint(px, 0, PRIMARY, px + pw, 0, GOLD));
			g.fillRoundRect(px, by, (int) (pw * Math.min(1, progress)), 8, 8, 8);
		}
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(statusColor);
		// The status text may wrap onto two lines under the bar.
		drawWrapped(g, status, px, by + 28, pw, 2);
	}

	// ---- Sidebar ----

	/** Navigation targets, click routes through {@link #navigate}. */
	private static final String[][] NAV = {
		{ "home", "Heim", "home" },
		{ "mods", "Mods", "mods" },
		{ "cosmetics", "Skin & Cape", "cosmetics" },
		{ "grabber", "Skin grabber", "grabber" },
		{ "ram", "Stillingar", "settings" },
	};

	private void paintSidebar(Graphics2D g) {
		g.setColor(alpha(Color.BLACK, 90));
		// Covers the sidebar below the title band only; the band itself stays raw-pixel title bar.
		g.fillRect(0, TITLE_H, SB, H - TITLE_H);
		g.setColor(BORDER);
		g.drawLine(SB - 1, TITLE_H, SB - 1, H);

		// Section label
		g.setFont(font(Font.BOLD, 11));
		g.setColor(GOLD);
		g.drawString("VALMYND", 22, TITLE_H + 32);

		String pg = page;
		int y = TITLE_H + 46;
		for (String[] n : NAV) {
			String key = "nav:" + n[0];
			Rectangle r = new Rectangle(10, y, SB - 20, 40);
			buttons.put(key, r);
			// The active check uses the page name in n[2] while the key uses n[0], so the settings
			// item lights up on the settings page even though its key is "nav:ram".
			boolean active = pg.equals(n[2]);
			float hv = hoverAnim(key);

			if (active) {
				g.setPaint(new GradientPaint(0, r.y, alpha(PRIMARY, 170), 0, r.y + r.height, alpha(PRIMARY_DARK, 170)));
				g.fillRoundRect(r.x, r.y, r.width, r.height, 20, 20);
				g.setColor(alpha(GOLD, 200));
				g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 20, 20);
				g.setColor(GOLD);
				// Every active item gets a gold dot except the settings item, whose right side
				// shows the RAM value instead.
				if (!n[0].equals("ram")) g.fillOval(r.x + r.width - 16, r.y + r.height / 2 - 3, 6, 6);
			} else if (hv > 0.02f) {
				g.setColor(alpha(Color.WHITE, (int) (18 * hv)));
				g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
			}

			g.setFont(font(active ? Font.BOLD : Font.PLAIN, 14));
			g.setColor(active ? TEXT : mix(DIM, TEXT, hv));
			// Center the label vertically on the item.
			FontMetrics nfm = g.getFontMetrics();
			g.drawString(n[1], r.x + 18, r.y + (r.height - nfm.getHeight()) / 2 + nfm.getAscent());
			if (n[0].equals("ram")) {
				String gb = settings.ramGb + " GB";
				g.setFont(font(Font.PLAIN, 11));
				g.setColor(FAINT);
				g.drawString(gb, r.x + r.width - 12 - g.getFontMetrics().stringWidth(gb), r.y + 25);
			}
			// 40-pixel items with a 6-pixel gap.
			y += 46;
		}

		g.setFont(font(Font.PLAIN, 11));
		g.setColor(FAINT);
		g.drawString(brand() + " Launcher 1.0", 22, H - 22);
	}

	private void navigate(String key) {
		// The snapshot is taken before the page changes, so it shows the old page for the reveal.
		startTransition(mouseRaw);
		switch (key) {
			case "home" -> page = "home";
			// For example, "nav:mods" becomes click("mods"), which loads the catalog and focuses
			// the panel, and "nav:ram" becomes click("ram"), which opens settings.
			default -> click(key); // the other pages are opened through click
		}
	}

	// ---- Mods store page ----

	private void paintModsPage(Graphics2D g) {
		Rectangle c = pageFrame(g, "Mods", "Bara sanngjörn mods, ekkert sem gefur forskot í PvP");
		String working = modWorking;

		// Search field, click it and type.
		Rectangle field = new Rectangle(c.x, c.y, 360, 34);
		buttons.put("mod_search", field);
		g.setColor(alpha(Color.BLACK, 110));
		g.fillRoundRect(field.x, field.y, field.width, field.height, 10, 10);
		// The border turns gold while the panel holds keyboard focus, the same condition that
		// makes typing reach the query.
		g.setColor(isFocusOwner() ? GOLD : BORDER);
		g.drawRoundRect(field.x, field.y, field.width, field.height, 10, 10);
		g.setFont(font(Font.PLAIN, 14));
		String q = modSearch.toString();
		FontMetrics sfm = g.getFontMetrics();
		int sty = field.y + (field.height - sfm.getHeight()) / 2 + sfm.getAscent();
		g.setColor(q.isEmpty() ? FAINT : TEXT);
		// Long queries are shown truncated, and the caret below sits after the truncated text.
		g.drawString(q.isEmpty() ? "Leita að mod..." : fit(g, q, field.width - 24), field.x + 12, sty);
		// The caret blinks on a 500 ms cycle while focused.
		if (isFocusOwner() && System.currentTimeMillis() / 500 % 2 == 0) {
			g.setColor(GOLD);
			g.fillRect(field.x + 12 + sfm.stringWidth(fit(g, q, field.width - 24)) + 1, field.y + 8, 2, field.height - 16);
		}

		List<ModStore.Addon> all = ModStore.all();
		String ql = q.trim().toLowerCase(Locale.ROOT);
		List<ModStore.Addon> list = new ArrayList<>();
		// Case-insensitive matching on name and description; the slug is matched against the
		// lowercased query as stored.
		for (ModStore.Addon a : all)
			if (ql.isEmpty() || a.name().toLowerCase(Locale.ROOT).contains(ql)
				|| a.slug().contains(ql) || a.description().toLowerCase(Locale.ROOT).contains(ql)) list.add(a);

		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		String cs = ModStore.catalogStatus();
		// A non-empty catalog status replaces the count; otherwise it shows the total, or matches
		// out of total while filtering.
		String count = !cs.isEmpty() ? cs : (ql.isEmpty() ? all.size() + " mods"
			: list.size() + " af " + all.size() + " mods");
		g.drawString(count, field.x + field.width + 16, field.y + 22);

		// Grid: 3 columns
		int cols = 3, gap = 10;
		// With the 880-pixel card: (880 − 14 − 20) / 3 = 282 pixels per column, leaving 14 pixels
		// at the right for the scrollbar.
		int cw = (c.width - 14 - gap * (cols - 1)) / cols;
		int ch = 58;
		int rowH = ch + 8;

		// The list scrolls inside the card area; page chrome stays put.
		Rectangle area = new Rectangle(c.x, c.y + 46, c.width, c.height - 46 - 30);
		int rows = (list.size() + cols - 1) / cols;
		// Example: 30 mods fill 10 rows of 66 pixels, so 660 − 8 − 332 = 320 pixels of scroll.
		int maxScroll = Math.max(0, rows * rowH - 8 - area.height);
		// Clamped here and written back, so wheel or key overshoot never builds up.
		int scroll = Math.max(0, Math.min(modScroll, maxScroll));
		modScroll = scroll;

		Shape oldClip = g.getClip();
		g.clipRect(area.x, area.y, area.width, area.height);

		// Only rows near the view are drawn, with one extra row above and two below. Example:
		// scroll 320 gives first = (4 − 1) × 3 = 9 and last = min(30, 9 × 3 + 6) = 30.
		int first = Math.max(0, scroll / rowH - 1) * cols;
		int last = Math.min(list.size(), (scroll + area.height) / rowH * cols + cols * 2);
		for (int i = first; i < last; i++) {
			ModStore.Addon a = list.get(i);
			Rectangle r = new Rectangle(area.x + (i % cols) * (cw + gap), area.y + (i / cols) * rowH - scroll, cw, ch);
			boolean inst = Boolean.TRUE.equals(modInstalled.get(a.slug()));
			g.setColor(alpha(CARD, 220));
			g.fillRoundRect(r.x, r.y, r.width, r.height, 12, 12);
			g.setColor(inst ? alpha(GREEN, 160) : BORDER);
			g.drawRoundRect(r.x, r.y, r.width, r.height, 12, 12);
			if (inst) {
				g.setColor(GREEN);
				g.fillRoundRect(r.x, r.y, 4, r.height, 4, 4);
			}
			int tw = r.width - 14 - 92; // leave room for the button
			g.setFont(font(Font.BOLD, 13));
			g.setColor(TEXT);
			drawFit(g, a.name(), r.x + 14, r.y + 20, tw);
			g.setFont(font(Font.PLAIN, 11));
			g.setColor(DIM);
			drawFit(g, a.description(), r.x + 14, r.y + 36, tw);
			g.setFont(font(Font.PLAIN, 10));
			g.setColor(a.recommended() ? GOLD : FAINT);
			g.drawString(a.recommended() ? "Mælt með" : downloads(a.downloads()) + " niðurhöl", r.x + 14, r.y + 50);
			// buttons only clickable while fully inside the visible list
			Rectangle btn = new Rectangle(r.x + r.width - 82, r.y + 15, 70, 28);
			String key = "mod:" + a.slug();
			boolean busyThis = a.slug().equals(working);
			// Registered only while no store operation runs and only when the button lies fully
			// inside the visible list, so a half-clipped button cannot be clicked.
			if (working == null && btn.y >= area.y && btn.y + btn.height <= area.y + area.height)
				buttons.put(key, btn);
			// No hover animation while an operation runs, so all buttons look inert.
			float hv = working == null ? hoverAnim(key) : 0f;
			if (inst) {
				g.setColor(mix(CARD, alpha(RED, 200), hv));
				g.fillRoundRect(btn.x, btn.y, btn.width, btn.height, 9, 9);
				g.setColor(mix(BORDER, RED, hv));
			} else {
				g.setColor(working != null && !busyThis ? BUSY_DARK : mix(PRIMARY_DARK, PRIMARY, hv));
				g.fillRoundRect(btn.x, btn.y, btn.width, btn.height, 9, 9);
				g.setColor(mix(alpha(GOLD, 120), GOLD, hv));
			}
			g.drawRoundRect(btn.x, btn.y, btn.width, btn.height, 9, 9);
			g.setFont(font(Font.BOLD, 12));
			g.setColor(TEXT);
			centered(g, busyThis ? "..." : inst ? "Fjarlægja" : "Setja upp", btn);
		}
		g.setClip(oldClip);

		// The empty-list message appears only when the catalog reports no status of its own.
		if (list.isEmpty() && cs.isEmpty()) {
			g.setFont(font(Font.PLAIN, 14));
			g.setColor(DIM);
			g.drawString("Ekkert mod fannst. Mods sem gefa forskot eru ekki á listanum.", area.x + 4, area.y + 30);
		}

		// Scrollbar along the right edge of the list.
		if (maxScroll > 0) {
			int track = area.height;
			// Thumb size is the visible share of the list, at least 30 pixels. Example: 332 × 332
			// / 660 ≈ 167 pixels, moving over the remaining 165 pixels as scroll goes from 0 to
			// maxScroll.
			int thumb = Math.max(30, track * area.height / (rows * rowH));
			int ty = area.y + (int) ((long) (track - thumb) * scroll / maxScroll);
			g.setColor(alpha(Color.BLACK, 90));
			g.fillRoundRect(area.x + area.width - 6, area.y, 6, track, 6, 6);
			g.setColor(alpha(GOLD, 160));
			g.fillRoundRect(area.x + area.width - 6, ty, 6, thumb, 6, 6);
		}

		g.setFont(font(Font.PLAIN, 13));
		g.setColor(working != null ? GOLD : TEXT);
		String st = modStatus.isEmpty()
			? "Breytingar virka næst þegar þú opnar leikinn. Þín eigin mods fara í mods möppuna (Stillingar)."
			: modStatus;
		// The store status or the default hint is kept to one line.
		drawWrapped(g, st, c.x, area.y + area.height + 22, c.width, 1);
	}

	/** drawString fitted to a width, switching to the Dialog font when the current font can't show the text. */
	private static void drawFit(Graphics2D g, String s, int x, int y, int w) {
		Font f = g.getFont();
		// canDisplayUpTo returns -1 only when every character has a glyph; otherwise the logical
		// Dialog font in the same style and size is used.
		if (f.canDisplayUpTo(s) != -1) {
			g.setFont(new Font("Dialog", f.getStyle(), 1).deriveFont(f.getSize2D()));
		}
		g.drawString(fit(g, s, w), x, y);
		// The caller's font is restored so the fallback does not carry into later drawing.
		g.setFont(f);
	}

	/** Truncates a string with an ellipsis so it fits in a pixel width. */
	private static String fit(Graphics2D g, String s, int w) {
		FontMetrics fm = g.getFontMetrics();
		if (fm.stringWidth(s) <= w) return s;
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n) + "…") > w) n--;
		return s.substring(0, n) + "…";
	}

	private static String downloads(long n) {
		// Millions get one decimal with a comma, so 2,345,678 shows as "2,3M"; thousands are
		// whole, so 12,345 shows as "12þ"; smaller numbers are shown as they are.
		if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1e6).replace('.', ',');
		if (n >= 1000) return (n / 1000) + "þ";
		return String.valueOf(n);
	}

	// ---- Skin grabber page ----

	private void paintGrabberPage(Graphics2D g, long t) {
		Rectangle c = pageFrame(g, "Skin grabber", "Sæktu skin hvaða leikmanns sem er");

		// Left card: player name box and the actions for the fetched skin.
		Rectangle left = new Rectangle(c.x, c.y, 420, c.height);
		card(g, left);
		int x = left.x + 22, y = left.y + 34, w = left.width - 44;
		sectionTitle(g, "Nafn leikmanns", x, y);

		// Text field
		Rectangle field = new Rectangle(x, y + 24, w - 96, 40);
		buttons.put("grab_field", field);
		boolean focus = isFocusOwner();
		g.setColor(alpha(Color.BLACK, 110));
		g.fillRoundRect(field.x, field.y, field.width, field.height, 10, 10);
		g.setColor(focus ? GOLD : BORDER);
		g.drawRoundRect(field.x, field.y, field.width, field.height, 10, 10);
		g.setFont(font(Font.PLAIN, 16));
		String name = grabName.toString();
		FontMetrics fm = g.getFontMetrics();
		int ty = field.y + (field.height - fm.getHeight()) / 2 + fm.getAscent();
		if (name.isEmpty()) {
			g.setColor(FAINT);
			g.drawString("t.d. Notch", field.x + 12, ty);
		} else {
			g.setColor(TEXT);
			g.drawString(name, field.x + 12, ty);
		}
		// Blink timing uses the frame time passed in, a 500 ms cycle.
		if (focus && t / 500 % 2 == 0) { // blinking caret
			int cx = field.x + 12 + fm.stringWidth(name) + 1;
			g.setColor(GOLD);
			g.fillRect(cx, field.y + 10, 2, field.height - 20);
		}

		Rectangle go = new Rectangle(field.x + field.width + 8, field.y, 88, 40);
		buttons.put("grab_go", go);
		float hg = hoverAnim("grab_go");
		g.setPaint(new GradientPaint(0, go.y, mix(PRIMARY, PRIMARY_LIGHT, hg), 0, go.y + go.height, mix(PRIMARY_DARK, PRIMARY, hg)));
		g.fillRoundRect(go.x, go.y, go.width, go.height, 10, 10);
		g.setFont(font(Font.BOLD, 14));
		g.setColor(TEXT);
		centered(g, grabBusy ? "..." : "Sækja", go);

		g.setFont(font(Font.PLAIN, 13));
		g.setColor(grabBusy ? GOLD : TEXT);
		drawWrapped(g, grabStatus, x, y + 92, w, 2);

		var s = grabbed;
		int by = y + 140;
		// The use and save buttons exist only once a skin has been fetched.
		if (s != null) {
			Rectangle use = new Rectangle(x, by, w, 40);
			buttons.put("grab_use", use);
			float hu = hoverAnim("grab_use");
			g.setPaint(new GradientPaint(0, use.y, mix(PRIMARY, PRIMARY_LIGHT, hu), 0, use.y + use.height, mix(PRIMARY_DARK, PRIMARY, hu)));
			g.fillRoundRect(use.x, use.y, use.width, use.height, 12, 12);
			g.setFont(font(Font.BOLD, 14));
			g.setColor(TEXT);
			centered(g, "Nota þetta skin", use);

			Rectangle save = new Rectangle(x, by + 48, w, 34);
			buttons.put("grab_save", save);
			smallButton(g, "grab_save", save, "Vista í skins möppu");
		}

		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, account != null
			? "„Nota þetta skin“ setur það strax á Minecraft aðganginn þinn."
			: "Án innskráningar vistast skinið og þú velur það í leiknum (Right Shift → Cape & Skin).",
			x, left.y + left.height - 46, w, 2);

		// Right card: the skin itself, front and back.
		Rectangle right = new Rectangle(c.x + 436, c.y, c.width - 436, c.height);
		card(g, right);
		if (s == null) {
			g.setFont(font(Font.PLAIN, 14));
			g.setColor(FAINT);
			centered(g, "Skinið birtist hér", right);
			// Returns before the preview, so the empty state draws only the placeholder text.
			return;
		}
		g.setFont(font(Font.BOLD, 18));
		g.setColor(TEXT);
		centered(g, s.name(), new Rectangle(right.x, right.y + 14, right.width, 26));

		// Each skin pixel becomes 9 screen pixels, so a 16 by 32 body is drawn 144 by 288.
		int u = 9;
		int bw = 16 * u, bh = 32 * u;
		// Front and back views side by side with a 40-pixel gap, centered in the right card.
		int gx = right.x + (right.width - (2 * bw + 40)) / 2;
		int gy = right.y + 56;
		SkinGrabber.drawBody(g, s.image(), s.slim(), false, gx, gy, u);
		SkinGrabber.drawBody(g, s.image(), s.slim(), true, gx + bw + 40, gy, u);
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		centered(g, "Framan", new Rectangle(gx, gy + bh + 8, bw, 18));
		centered(g, "Aftan", new Rectangle(gx + bw + 40, gy + bh + 8, bw, 18));
	}

	// ---- Shared page layout ----

	/** Header for content pages. Returns the content card rectangle. */
	private Rectangle pageFrame(Graphics2D g, String title, String subtitle) {
		g.setFont(font(Font.BOLD, 26));
		g.setColor(TEXT);
		g.drawString(title, 40, 84);
		int tw = g.getFontMetrics().stringWidth(title);
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(DIM);
		g.drawString(subtitle, 40 + tw + 16, 83);
		g.setPaint(new GradientPaint(40, 0, PRIMARY, 920, 0, alpha(GOLD, 0)));
		g.fillRect(40, 104, 880, 2);
		// The shared content card: 880 by 408 at (40, 122), ending at y 530, above the footer
		// text.
		return new Rectangle(40, 122, 880, 408);
	}

	private void card(Graphics2D g, Rectangle r) {
		g.setColor(alpha(CARD, 220));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 14, 14);
		g.setColor(BORDER);
		g.drawRoundRect(r.x, r.y, r.width, r.height, 14, 14);
	}

	private void sectionTitle(Graphics2D g, String s, int x, int y) {
		g.setFont(font(Font.BOLD, 15));
		g.setColor(TEXT);
		g.drawString(s, x, y);
		g.setColor(PRIMARY);
		g.fillRect(x, y + 6, 36, 3);
	}

	// ---- Settings page ----

	private void paintSettingsPage(Graphics2D g) {
		Rectangle c = pageFrame(g, "Stillingar", "Hversu mikið minni Minecraft fær, og möppurnar þínar");
		Rectangle ramCard = new Rectangle(c.x, c.y, 540, c.height);
		card(g, ramCard);
		int x = ramCard.x + 22, y = ramCard.y + 34;
		sectionTitle(g, "Minni (RAM)", x, y);
		// A total of 0 or less means the memory size is unknown, so only the recommendation is
		// shown and no choice is marked too much.
		int total = Settings.totalMemoryGb(), rec = Settings.recommendedRam();
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(DIM);
		g.drawString(total > 0
			? "Tölvan þín er með " + total + " GB.  Mælt með: " + rec + " GB"
			: "Mælt með: " + rec + " GB", x, y + 30);

		int cols = 4, bw = 112, bh = 74, gap = 10;
		for (int i = 0; i < RAM_CHOICES.length; i++) {
			int gb = RAM_CHOICES[i];
			Rectangle r = new Rectangle(x + (i % cols) * (bw + gap), y + 48 + (i / cols) * (bh + gap), bw, bh);
			String key = "ram:" + gb;
			// A choice is too much when it exceeds the machine's memory minus 2 GB; on an 8 GB
			// machine, 8, 10, 12 and 16 are marked and 6 is still allowed.
			boolean tooMuch = total > 0 && gb > total - 2;
			boolean sel = settings.ramGb == gb;
			// Too-much choices are not clickable, except the one already selected.
			if (!tooMuch || sel) buttons.put(key, r);
			float hv = tooMuch ? 0f : hoverAnim(key);
			g.setColor(sel ? PRIMARY_DARK : mix(CARD, CARD_HOVER, hv));
			g.fillRoundRect(r.x, r.y, r.width, r.height, 12, 12);
			g.setColor(sel ? GOLD : mix(BORDER, GOLD, hv));
			g.setStroke(new BasicStroke(sel ? 2f : 1f));
			g.drawRoundRect(r.x, r.y, r.width, r.height, 12, 12);
			g.setStroke(new BasicStroke(1f));
			g.setFont(font(Font.BOLD, 22));
			g.setColor(tooMuch ? FAINT : TEXT);
			centered(g, gb + " GB", new Rectangle(r.x, r.y + 8, r.width, 36));
			g.setFont(font(Font.PLAIN, 11));
			g.setColor(tooMuch ? FAINT : gb == rec ? GREEN : DIM);
			String note = tooMuch ? "Of mikið fyrir tölvuna" : gb == rec ? "Mælt með" : gb < rec ? "Minna" : "Meira";
			centered(g, note, new Rectangle(r.x, r.y + 44, r.width, 20));
		}
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, "Meira RAM er ekki alltaf betra. Of mikið getur valdið hökti þegar Java hreinsar minnið. 4 GB dugar fyrir Ice Client með öllum mods.",
			x, ramCard.y + ramCard.height - 46, ramCard.width - 44, 2);

		// Folders card
		Rectangle fc = new Rectangle(c.x + 556, c.y, c.width - 556, c.height);
		card(g, fc);
		int fx = fc.x + 22, fy = fc.y + 34, fw = fc.width - 44;
		sectionTitle(g, "Mods mappa", fx, fy);
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, "Settu þín eigin mods (.jar) hér. Ice Client er nú þegar með 250 mods.",
			fx, fy + 30, fw, 3);
		Rectangle mods = new Rectangle(fx, fy + 76, fw, 40);
		buttons.put("mods_folder", mods);
		float hm = hoverAnim("mods_folder");
		g.setPaint(new GradientPaint(0, mods.y, mix(PRIMARY, PRIMARY_LIGHT, hm), 0, mods.y + mods.height, mix(PRIMARY_DARK, PRIMARY, hm)));
		g.fillRoundRect(mods.x, mods.y, mods.width, mods.height, 12, 12);
		g.setFont(font(Font.BOLD, 14));
		g.setColor(TEXT);
		centered(g, "Opna mods möppu", mods);
		g.setFont(font(Font.PLAIN, 11));
		g.setColor(FAINT);
		drawWrapped(g, Installer.modsDir().toString(), fx, fy + 136, fw, 2);

		sectionTitle(g, "Leikjamappa", fx, fy + 196);
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, "Heimar, skjámyndir, stillingar og resource packs.", fx, fy + 226, fw, 2);
		Rectangle game = new Rectangle(fx, fy + 252, fw, 34);
		buttons.put("folder", game);
		smallButton(g, "folder", game, "Opna leikjamöppu");
	}

	// ---- Account, login overlay, cosmetics ----

	/** Account badge shown on the home page. */
	private void paintAccount(Graphics2D g, Rectangle r) {
		// Signed out, the whole badge area becomes the sign-in button.
		if (account == null) {
			buttons.put("login", r);
			smallButton(g, "login", r, "Skrá inn með Microsoft");
			return;
		}

		g.setColor(alpha(CARD, 220));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 14, 14);
		g.setColor(BORDER);
		g.drawRoundRect(r.x, r.y, r.width, r.height, 14, 14);

		// Read again into a local because a background thread may clear the field between the null
		// check above and the drawing below.
		var a = account;
		if (a != null) {
			var h = head;
			int hx = r.x + 14, hy = r.y + 12;
			// Nearest-neighbour scaling keeps the 8x8 head sharp at 40 pixels.
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			if (h != null) g.drawImage(h, hx, hy, 40, 40, null);
			else {
				g.setColor(BUSY);
				g.fillRoundRect(hx, hy, 40, 40, 8, 8);
			}
			g.setFont(font(Font.BOLD, 16));
			g.setColor(TEXT);
			g.drawString(a.name, hx + 54, hy + 18);
			g.setFont(font(Font.PLAIN, 12));
			g.setColor(accountLoading ? DIM : GREEN);
			g.drawString(accountLoading ? "Skrái inn..." : "● Microsoft aðgangur", hx + 54, hy + 36);

			Rectangle out = new Rectangle(r.x + r.width - 92, r.y + 17, 78, 30);
			buttons.put("logout", out);
			smallButton(g, "logout", out, "Skrá út");
		}
	}

	/** Centered panel used by the overlays. */
	private Rectangle overlayPanel(Graphics2D g, int w, int h, String title) {
		// Centered in content coordinates with a 10-pixel downward nudge; a 480 by 290 panel lands
		// at (240, 155).
		Rectangle p = new Rectangle((CW - w) / 2, (H - h) / 2 + 10, w, h);
		g.setColor(PANEL);
		g.fillRoundRect(p.x, p.y, p.width, p.height, 18, 18);
		g.setColor(BORDER);
		g.drawRoundRect(p.x, p.y, p.width, p.height, 18, 18);
		g.setPaint(new GradientPaint(p.x, 0, PRIMARY, p.x + p.width, 0, GOLD));
		g.fillRect(p.x + 14, p.y, p.width - 28, 3);
		g.setFont(font(Font.BOLD, 20));
		g.setColor(TEXT);
		g.drawString(title, p.x + 24, p.y + 40);
		return p;
	}

	private void paintLoginOverlay(Graphics2D g) {
		Rectangle p = overlayPanel(g, 480, 290, "Skrá inn með Microsoft");
		var dc = deviceCode;

		g.setFont(font(Font.PLAIN, 14));
		g.setColor(DIM);
		g.drawString("1. Opnaðu síðuna  microsoft.com/link", p.x + 24, p.y + 76);
		g.drawString("2. Sláðu inn þennan kóða og skráðu þig inn:", p.x + 24, p.y + 100);

		// Code box
		Rectangle codeBox = new Rectangle(p.x + 24, p.y + 114, p.width - 48, 62);
		g.setColor(alpha(Color.BLACK, 110));
		g.fillRoundRect(codeBox.x, codeBox.y, codeBox.width, codeBox.height, 12, 12);
		g.setColor(BORDER);
		g.drawRoundRect(codeBox.x, codeBox.y, codeBox.width, codeBox.height, 12, 12);
		g.setFont(new Font("Monospaced", Font.BOLD, 32));
		// Placeholder dots until the login thread stores a code.
		g.setColor(dc == null ? FAINT : GOLD);
		centered(g, dc == null ? "· · · · · · · ·" : dc.userCode(), codeBox);

		g.setFont(font(Font.PLAIN, 13));
		g.setColor(TEXT);
		drawWrapped(g, loginStatus, p.x + 24, p.y + 200, p.width - 48, 2);

		int by = p.y + p.height - 54;
		Rectangle openB = new Rectangle(p.x + 24, by, 150, 34);
		Rectangle copyB = new Rectangle(p.x + 184, by, 120, 34);
		Rectangle cancel = new Rectangle(p.x + p.width - 24 - 120, by, 120, 34);
		// Registered after paintComponent removed the page keys, so these three and the window
		// controls are the only clickable targets.
		buttons.put("login_open", openB);
		buttons.put("login_copy", copyB);
		buttons.put("login_cancel", cancel);
		smallButton(g, "login_open", openB, "Opna síðuna");
		smallButton(g, "login_copy", copyB, "Afrita kóða");
		smallButton(g, "login_cancel", cancel, "Hætta við");
	}

	private void paintCosmeticsPage(Graphics2D g) {
		Rectangle area = pageFrame(g, "Skin & Cape", account != null ? "Skráður inn sem " + account.name
			: brand() + " cape sést hjá öllum með " + brand() + " Client");

		// Left card: capes
		Rectangle capeCard = new Rectangle(area.x, area.y, 560, area.height);
		Rectangle skinCard = new Rectangle(area.x + 576, area.y, area.width - 576, area.height);
		card(g, capeCard);
		card(g, skinCard);

		int cx = capeCard.x + 22, cy = capeCard.y + 34;
		sectionTitle(g, brand() + " Cape", cx, cy);
		List<String> ids = new ArrayList<>();
		// "No cape" always comes first; its key maps to a null cape in click.
		ids.add("none");
		// Only ids starting with "ice_" are offered, in the key order of the cape map.
		for (String id : Cosmetics.CAPES.keySet()) if (id.startsWith("ice_")) ids.add(id);

		int cw = 120, ch = 190, gap = 12;
		String sel = selectedCape;
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			// Four cards per row, 120 by 190 with 12-pixel gaps.
			Rectangle c = new Rectangle(cx + (i % 4) * (cw + gap), cy + 26 + (i / 4) * (ch + gap), cw, ch);
			String key = "cape:" + id;
			buttons.put(key, c);
			// "No cape" counts as selected when no cape is set.
			boolean isSel = id.equals("none") ? sel == null : id.equals(sel);
			float hv = hoverAnim(key);
			// The selected card is drawn as if fully hovered.
			g.setColor(mix(CARD, CARD_HOVER, Math.max(hv, isSel ? 1f : 0f)));
			g.fillRoundRect(c.x, c.y, c.width, c.height, 12, 12);
			g.setColor(isSel ? GOLD : mix(BORDER, GOLD, hv));
			g.setStroke(new BasicStroke(isSel ? 2f : 1f));
			g.drawRoundRect(c.x, c.y, c.width, c.height, 12, 12);
			g.setStroke(new BasicStroke(1f));

			// Cape preview, cut from the bundled texture.
			BufferedImage img = capeImages.get(id);
			int iw = 80, ih = 128;
			int ix = c.x + (c.width - iw) / 2, iy = c.y + 16;
			if (img != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Crops the 80 by 128 region starting at (8, 8) of the bundled texture and draws
				// it at that size.
				g.drawImage(img.getSubimage(8, 8, 80, 128), ix, iy, iw, ih, null);
			} else {
				g.setColor(FAINT);
				g.drawRoundRect(ix, iy, iw, ih, 6, 6);
				g.setStroke(new BasicStroke(2f));
				int mx = ix + iw / 2, my = iy + ih / 2;
				g.drawLine(mx - 7, my - 7, mx + 7, my + 7);
				g.drawLine(mx + 7, my - 7, mx - 7, my + 7);
				g.setStroke(new BasicStroke(1f));
			}
			g.setFont(font(Font.BOLD, 13));
			g.setColor(isSel ? GOLD : TEXT);
			centered(g, id.equals("none") ? "Ekkert cape" : Cosmetics.CAPES.get(id),
				new Rectangle(c.x, c.y + ch - 34, cw, 24));
		}
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, "Smelltu á cape til að setja það á. Það vistast strax og sést á þér í leiknum.",
			cx, capeCard.y + capeCard.height - 64, capeCard.width - 44, 2);
		// status line at the bottom of the cape card
		g.setFont(font(Font.PLAIN, 13));
		g.setColor(TEXT);
		drawWrapped(g, cosStatus, cx, capeCard.y + capeCard.height - 22, capeCard.width - 44, 1);

		// Right card: skin
		int sx = skinCard.x + 22, sy = skinCard.y + 34, sw = skinCard.width - 44;
		sectionTitle(g, "Skin", sx, sy);

		// The two toggles split the card width with an 8-pixel gap between them.
		Rectangle classic = new Rectangle(sx, sy + 22, sw / 2 - 4, 32);
		Rectangle slim = new Rectangle(sx + sw / 2 + 4, sy + 22, sw / 2 - 4, 32);
		buttons.put("skin_classic", classic);
		buttons.put("skin_slim", slim);
		toggleButton(g, "skin_classic", classic, "Classic", !slimSkin);
		toggleButton(g, "skin_slim", slim, "Slim", slimSkin);
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, "Classic = breiðar hendur (Steve), Slim = mjóar hendur (Alex).", sx, sy + 76, sw, 2);

		Rectangle pick = new Rectangle(sx, sy + 116, sw, 40);
		buttons.put("skin_pick", pick);
		float hp = hoverAnim("skin_pick");
		g.setPaint(new GradientPaint(0, pick.y, mix(PRIMARY, PRIMARY_LIGHT, hp), 0, pick.y + pick.height, mix(PRIMARY_DARK, PRIMARY, hp)));
		g.fillRoundRect(pick.x, pick.y, pick.width, pick.height, 12, 12);
		g.setFont(font(Font.BOLD, 14));
		g.setColor(TEXT);
		centered(g, "Velja skin skrá...", pick);

		Rectangle folder = new Rectangle(sx, sy + 164, sw, 32);
		buttons.put("skin_folder", folder);
		smallButton(g, "skin_folder", folder, "Opna skins möppu");

		g.setFont(font(Font.PLAIN, 12));
		g.setColor(DIM);
		drawWrapped(g, account != null
			? "Skinið breytist strax á Minecraft aðganginum þínum."
			: "Skinið vistast hér og þú velur það í leiknum.",
			sx, sy + 220, sw, 3);
	}

	private void toggleButton(Graphics2D g, String key, Rectangle r, String label, boolean on) {
		// The caller must register the rectangle before this call in the same frame, or the hover
		// never rises.
		float h = hoverAnim(key);
		g.setColor(on ? PRIMARY_DARK : mix(CARD, CARD_HOVER, h));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		g.setColor(on ? GOLD : mix(BORDER, GOLD, h));
		g.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		g.setFont(font(Font.BOLD, 13));
		g.setColor(TEXT);
		centered(g, label, r);
	}

	private void smallButton(Graphics2D g, String key, Rectangle r, String label) {
		// Same rule as toggleButton: the rectangle has to be in the button map already for this
		// frame's hover check.
		float h = hoverAnim(key);
		g.setColor(mix(CARD, CARD_HOVER, h));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		g.setColor(mix(BORDER, GOLD, h));
		g.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		g.setFont(font(Font.BOLD, 13));
		g.setColor(TEXT);
		centered(g, label, r);
	}

	private void paintFooter(Graphics2D g) {
		g.setFont(font(Font.PLAIN, 12));
		g.setColor(FAINT);
		// The hint changes with sign-in because the play button takes a different route when
		// signed in.
		g.drawString(account != null
			? "SPILA ræsir leikinn beint, án Minecraft Launcher"
			: "Án innskráningar opnar SPILA Minecraft Launcher", 40, H - 22);
		// website link, right-aligned
		String site = "game-server.example";
		int sw = g.getFontMetrics().stringWidth(site);
		// Right-aligned to x 920, the right edge of the content card from pageFrame.
		Rectangle web = new Rectangle(920 - sw, H - 36, sw, 20);
		buttons.put("web", web);
		g.setColor(mix(LINK, GOLD, hoverAnim("web")));
		g.drawString(site, web.x, H - 22);
	}

	private static void centered(Graphics2D g, String s, Rectangle r) {
		FontMetrics fm = g.getFontMetrics();
		// The baseline sits at half the spare height plus the ascent; for a 40-pixel box with a
		// 19-pixel line and ascent 15 that is 10 + 15 = 25.
		g.drawString(s, r.x + (r.width - fm.stringWidth(s)) / 2, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
	}
}
