import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host and presses keys as the
// phone does. The host keeps static state, so the MIDlet starts once and the
// tests run in name order, exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class phonefractalTest {

  static MIDlet midlet;
  static FractalCanvas canvas;
  static DisplayAccess host;

  // Starts the MIDlet as the phone does and waits for its first render
  @BeforeClass
  public static void startMidlet() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "phonefractal"});
    long deadline = System.currentTimeMillis() + 20000;
    // Polls every 50 ms, up to 20 s, until the current displayable is the fractal canvas.
    while (canvas == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet instanceof phonefractal
          && Display.getDisplay(midlet).getCurrent() instanceof FractalCanvas) {
        canvas = (FractalCanvas) Display.getDisplay(midlet).getCurrent();
      }
    }
    assertNotNull("the MIDlet shows its canvas", canvas);
    host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitForRender();
  }

  // Waits until the render thread has finished the whole view
  static void waitForRender() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    // Both flags are checked: ready alone can be set while a status message still shows.
    while (!(canvas.ready && canvas.status == null)) {
      assertTrue("render finishes", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }

  // Presses a key through the host, waits until the key was handled and
  // the render it started is done
  static void press(int keyCode) throws InterruptedException {
    final Object handled = new Object();
    // The lock is taken before the key is sent, so the notify from the event thread cannot run
    // before wait starts and be lost.
    synchronized (handled) {
      host.keyPressed(keyCode);
      // callSerially runs after the events already queued, so the notify means the key press has
      // been handled.
      Display.getDisplay(midlet).callSerially(new Runnable() {
        public void run() {
          synchronized (handled) {
            handled.notify();
          }
        }
      });
      // A timeout is not reported here; a stuck key shows up later as a failed render wait.
      handled.wait(20000);
    }
    waitForRender();
  }

  // Paints the canvas into an image and returns its RGB pixels
  static int[] screen() {
    int width = canvas.getWidth(), height = canvas.getHeight();
    Image image = Image.createImage(width, height);
    canvas.paint(image.getGraphics());
    int[] rgb = new int[width * height];
    image.getRGB(rgb, 0, width, 0, 0, width, height);
    // getRGB returns ARGB, so the alpha byte is dropped to compare plain 0xRRGGBB colours.
    for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
    return rgb;
  }

  @Test
  public void test1StartRendersTheMandelbrotView() {
    int width = canvas.getWidth(), height = canvas.getHeight();
    int[] rgb = screen();
    // (0,0) is -2.5-2.5i: it escapes at the first step, drawn green
    assertEquals(0x00FF00, rgb[0]);
    // So does the whole first row: the stride reaches every pixel
    for (int x = 1; x < width; x++) assertEquals(0x00FF00, rgb[x]);
    // The centre is -0.5+0i, inside the set: black
    assertEquals(0, rgb[height / 2 * width + width / 2]);
  }

  @Test
  public void test2PanKeysShiftTheViewByHalfAScreen() throws Exception {
    int[] before = screen();
    float minRe = canvas.minRe, minIm = canvas.minIm;
    press(Canvas.KEY_NUM6);
    // One pan moves the corner by centerX steps, half a screen; 1e-5 absorbs float rounding.
    assertEquals(minRe + canvas.centerX * canvas.stepRe, canvas.minRe, 1e-5);
    assertEquals(canvas.minRe + canvas.centerX * canvas.stepRe, canvas.originRe, 1e-5);
    press(canvas.getKeyCode(Canvas.LEFT));
    press(Canvas.KEY_NUM2);
    assertEquals(minIm - canvas.centerY * canvas.stepIm, canvas.minIm, 1e-5);
    press(canvas.getKeyCode(Canvas.DOWN));
    assertEquals(minRe, canvas.minRe, 1e-5);
    assertEquals(minIm, canvas.minIm, 1e-5);
    // Pixel-for-pixel equality shows the four pans cancel out exactly.
    assertArrayEquals(before, screen());
  }

  @Test
  public void test3ZoomKeysScaleAroundTheCentre() throws Exception {
    int[] before = screen();
    float step = canvas.stepRe, minRe = canvas.minRe;
    press(Canvas.KEY_NUM5);
    // Halving a float is exact, so the tolerance is 0.
    assertEquals(step / 2, canvas.stepRe, 0);
    assertEquals(canvas.originRe - canvas.centerX * canvas.stepRe, canvas.minRe, 1e-5);
    assertFalse(Arrays.equals(before, screen()));
    press(Canvas.KEY_NUM3);
    assertEquals(step, canvas.stepRe, 0);
    assertEquals(minRe, canvas.minRe, 1e-5);
    assertArrayEquals(before, screen());
  }

  @Test
  public void test4HelpShowsAndAnyKeyOnlyDismisses() throws Exception {
    float step = canvas.stepRe;
    press(Canvas.KEY_NUM1);
    assertEquals("Command keys:", canvas.messages[0]);
    assertEquals(6, canvas.messages.length);
    // The zoom key on a message screen only clears it
    press(Canvas.KEY_NUM5);
    assertNull(canvas.messages);
    assertEquals(step, canvas.stepRe, 0);
  }

  @Test
  public void test5LocationShowsCornersAndRenderTime() throws Exception {
    press(Canvas.KEY_NUM7);
    // These corners are the start view, so they hold only because tests 2 to 4 restore it.
    assertEquals("From: -2.5,-2.5", canvas.messages[0]);
    assertEquals("To: 1.5,2.5", canvas.messages[1]);
    assertTrue(canvas.messages[2].startsWith("Last time: "));
    press(Canvas.KEY_NUM0);
    assertNull(canvas.messages);
  }

  @Test
  public void test6FinishedRenderPlaysMiau() throws Exception {
    assertNotNull("a player was made", canvas.player);
    assertEquals("audio/midi", canvas.player.getContentType());
    InputStream stream = canvas.getClass().getResourceAsStream("/miau.mid");
    assertNotNull("/miau.mid is packaged", stream);
    assertEquals(1, MidiSystem.getSequence(stream).getTracks().length);
  }

  @Test
  public void test7ComplexArithmetic() {
    Complex a = new Complex();
    a.set(1, 2);
    Complex b = new Complex();
    b.set(3, -1);
    assertEquals("(4.0,1.0)", Complex.add(a, b).toString());
    // (1+2i)(3-i) = 3 - i + 6i - 2i^2 = 5+5i
    assertEquals("(5.0,5.0)", Complex.multiply(a, b).toString());
    assertEquals(5.0f, Complex.normSquared(a), 0);
  }

  @Test
  public void test8ExitKeyEndsTheMidlet() throws Exception {
    // press is not used: it would wait for a render after the MIDlet has ended.
    host.keyPressed(Canvas.KEY_NUM9);
    long deadline = System.currentTimeMillis() + 20000;
    // The context becomes null once the MIDlet has ended.
    while (MIDletBridge.getMIDletContext(midlet) != null) {
      assertTrue("the MIDlet ends", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }
}
