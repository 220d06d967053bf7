/*
 * Tests a Snow applet by running it inside a fake host and checking what it draws, prints and asks
 * the host to do. Each test builds a Host with a plain sky picture and a transparent foreground
 * that has an opaque ledge, starts the applet, paints frames offscreen and inspects their pixels
 * with isSnow and settled. Other tests check the shown documents, the status line, the captured
 * standard output, or whether a thread is still inside Snow.run. The @Before method sends
 * System.out into a buffer, and the @After method stops every started applet and restores the real
 * stream.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnowTest
{
	/**
	 * Both colours are opaque, but neither is snow for isSnow: SKY has red 0x00, and ROCK has red
	 * 0x80 with green 0x40.
	 */
	static final int W = 60, H = 40, LEDGE = 30, SKY = 0xff000040, ROCK = 0xff804020;
	static final String LINK = "http://localhost/more";
	/**
	 * Every started host is added here, so stopAll can end each applet's thread even when a test
	 * fails partway.
	 */
	final List<Host> hosts = new ArrayList<Host>();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	final PrintStream out = System.out;

	// Does the host's part: hands over parameters and pictures, records what Snow asks of it.
	class Host implements AppletStub, AppletContext
		{
		final Map<String, String> params = new HashMap<String, String>();
		final List<String> shown = new ArrayList<String>();
		/**
		 * Each host owns its own applet, so tests never share snow state.
		 */
		final Snow snow = new Snow();
		final BufferedImage sky = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		/**
		 * Not final, so a test can swap in another picture before start.
		 */
		Image foreground = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		BufferedImage frame;
		String status;

		// A transparent foreground with an opaque ledge on rows LEDGE and LEDGE+1, columns 10 to 49,
		// over a plain sky.
		Host(String link, String background) throws Exception
			{
			// Fills every pixel row by row: i=61 gives column 61 % 60 = 1 and row 61 / 60 = 1.
			for (int i=0;i<W*H;i++) sky.setRGB(i % W, i / W, SKY);
			for (int x=10;x<50;x++) {
				((BufferedImage) foreground).setRGB(x, LEDGE, ROCK);
				((BufferedImage) foreground).setRGB(x, LEDGE+1, ROCK);
				}
			params.put("foreground", "fg.png");
			params.put("background", background);
			params.put("link", link);
			}

		/**
		 * setStub must come before init, because Applet.getParameter and getImage work through the
		 * stub.
		 */
		Host start() throws Exception
			{
			snow.setStub(this);
			snow.setSize(W, H);
			snow.init();
			snow.start();
			hosts.add(this);
			Thread.sleep(300);
			return this;
			}

		void paint(int frames)
			{
			for (int i=0;i<frames;i++) {
				// Each frame is painted into a new, fully transparent image, so frame holds only
				// the latest one.
				frame = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
				snow.paint(frame.getGraphics());
				}
			}

		// Pixels in rows y0 to y1 and columns x0 to x1 that are snow in three frames running,
		// so flakes passing by are not counted.
		int settled(int x0, int x1, int y0, int y1)
			{
			int[][] f = new int[3][];
			// getRGB returns the pixels row by row with a scan width of W, so pixel (x, y) is at
			// index x+W*y.
			for (int i=0;i<3;i++) { paint(1); f[i] = frame.getRGB(0, 0, W, H, null, 0, W); }
			int n = 0;
			for (int y=y0;y<=y1;y++)
				for (int x=x0;x<=x1;x++)
					if (isSnow(f[0][x+W*y]) && isSnow(f[1][x+W*y]) && isSnow(f[2][x+W*y])) n++;
			return n;
			}

		public boolean isActive() { return true; }
		public URL getDocumentBase() { try { return new URL("http://localhost/"); } catch (Exception e) { throw new RuntimeException(e); } }
		public URL getCodeBase() { return getDocumentBase(); }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) {}
		public AudioClip getAudioClip(URL url) { return null; }
		/**
		 * A URL whose file part is /fg.png gets the foreground; any other URL, including the
		 * background's, gets the sky.
		 */
		public Image getImage(URL url) { return url.getFile().equals("/fg.png") ? foreground : sky; }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return null; }
		public void showDocument(URL url) { shown.add(url.toString()); }
		public void showDocument(URL url, String target) { showDocument(url); }
		public void showStatus(String text) { status = text; }
		public void setStream(String key, InputStream stream) {}
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return null; }
		}

	static boolean isSnow(int argb)
		{
		int r = (argb >> 16) & 0xff;
		// Only opaque grey pixels with all three channels at 224 or more count as snow: 0xffe0e0e0
		// passes, 0xffdfdfdf fails.
		return (argb >>> 24) == 0xff && r >= 224 && r == ((argb >> 8) & 0xff) && r == (argb & 0xff);
		}

	static boolean running()
		{
		// Checks the stacks of all live threads for a frame in Snow.run, so the applet's thread is
		// found without a reference to it.
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
			for (StackTraceElement e : trace)
				if (e.getClassName().equals("Snow") && e.getMethodName().equals("run")) return true;
		return false;
		}

	@Before public void capture() { System.setOut(new PrintStream(printed, true)); }

	@After public void stopAll()
		{
		for (Host h : hosts) h.snow.stop();
		System.setOut(out);
		}

	@Test public void startShowsFlakesOverTheBackgroundAndStopEndsTheThread() throws Exception
		{
		Host h = new Host(null, "bg.png").start();
		assertTrue(printed.toString().contains("Snow Applet Version 1.0"));
		assertTrue(running());
		h.paint(60);
		int snow = 0, sky = 0;
		for (int rgb : h.frame.getRGB(0, 0, W, H, null, 0, W)) {
			if (isSnow(rgb)) snow++;
			if (rgb == SKY) sky++;
			}
		// More than W*H/2 = 1200 pixels must still be plain sky, so the flakes cover less than
		// half the picture.
		assertTrue(snow > 0 && sky > W*H/2);
		h.snow.stop();
		// Gives the thread time to leave run before the check.
		Thread.sleep(200);
		assertFalse(running());
		}

	@Test public void snowSettlesOnTheLedgeAndLeavesItUnchanged() throws Exception
		{
		Host h = new Host(null, "bg.png").start();
		h.paint(600);
		// At least 20 of the 40 columns just above the ledge must hold snow that stays in place.
		assertTrue(h.settled(10, 49, LEDGE-1, LEDGE-1) >= 20);
		for (int y=LEDGE;y<LEDGE+2;y++)
			for (int x=10;x<50;x++) assertEquals(ROCK, h.frame.getRGB(x, y));
		}

	@Test public void noSnowClingsToTheSideEdges() throws Exception
		{
		Host h = new Host(null, "bg.png").start();
		h.paint(600);
		// Checks columns 0 and W-1 from the top down to the row just above the ledge.
		assertEquals(0, h.settled(0, 0, 0, LEDGE-1) + h.settled(W-1, W-1, 0, LEDGE-1));
		}

	@Test public void clicksOpenTheLinkAndTheHomePage() throws Exception
		{
		Host h = new Host(LINK, "bg.png").start();
		h.snow.mouseDown(new Event(h.snow, Event.MOUSE_DOWN, null), 5, 5);
		// The META_MASK click must open a different address than the plain click, and the order of
		// the two entries in shown is checked.
		h.snow.mouseDown(new Event(h.snow, 0, Event.MOUSE_DOWN, 5, 5, 0, Event.META_MASK), 5, 5);
		assertEquals(Arrays.asList(LINK, "http://www.snow.example"), h.shown);
		}

	@Test public void plainClickWithoutLinkWipesTheSnow() throws Exception
		{
		Host h = new Host(null, "bg.png").start();
		assertTrue(printed.toString().contains("no mouse link!"));
		h.paint(600);
		assertTrue(h.settled(10, 49, LEDGE-1, LEDGE-1) > 0);
		h.snow.mouseDown(new Event(h.snow, Event.MOUSE_DOWN, null), 5, 5);
		// After the click, nothing may stay settled anywhere from row 4 down to the bottom.
		assertEquals(0, h.settled(0, W-1, 4, H-1));
		assertTrue(h.shown.isEmpty());
		}

	@Test public void enteringShowsTheLinkInTheStatusLine() throws Exception
		{
		Host h = new Host(LINK, "bg.png").start();
		h.snow.mouseEnter(null, 5, 5);
		assertEquals(LINK, h.status);
		h.snow.mouseExit(null, 5, 5);
		assertEquals("", h.status);
		}

	@Test public void mistakesArePrintedAndSnowStillFalls() throws Exception
		{
		// Gives a link that is not a valid URL, no background parameter, and a foreground made
		// from one byte that cannot be decoded.
		Host h = new Host("no url", null);
		h.foreground = Toolkit.getDefaultToolkit().createImage(new byte[1]);
		h.start();
		h.snow.mouseDown(new Event(h.snow, Event.MOUSE_DOWN, null), 5, 5);
		assertTrue(h.shown.isEmpty());
		h.paint(600);
		// Snow must still come to rest on the bottom row.
		assertTrue(h.settled(0, W-1, H-1, H-1) > 0);
		String text = printed.toString();
		assertTrue(text, text.contains("url failed:no url") && text.contains("image not found null")
			&& text.contains("image  fetch  aborted  or  errored"));
		}
}
