import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The fractal canvas manages the entire fractal view
final class FractalCanvas extends Canvas implements Runnable {
  
  // Holds a reference to the MIDLet
  phonefractal midlet;
  
  // The Thread that runs the process (by extension executes 'run')
  protected Thread renderThread = null;

  // Initialization flag
  boolean initialized = false;
 
  // This is set as *another* screen
  String[] messages = null;
  
  // TODO: Draw operation should be done in the graphics of the Canvas
  // RGB color of each pixel
  private int[] pixels;
  
  // Rendering status (message indicating that current pixel data is
  // not complete)
  String status = "Wait...";
  
  // Render time counting
  long startTime;
  long endTime;
  String timeText = "No time recorded.";

  // Player used to play music
  Player player = null;

  // True if rendering finished
  boolean ready = true;

  // Mask used to tell rendered pixels apart
  byte colorMask = 0;

  // ----------------------------------
  //     Fractal configuration data
  // ----------------------------------
 
  // Maximum iterations per point
  byte maxIterations;
  
  // Used to allow panning on the fractal (by shifting the pixels) and
  // for centering the coordinates
  int centerX, centerY;

  // Fixed starting origin point. Used to correct coordinates during 
  // zoom operations
  float originRe;
  float originIm;

  // Upper left point of the region
  float minRe, minIm;

  // Pixel stepping
  float stepRe, stepIm;

  // Radius for fractal escaping
  float escapeRadiusSq;

  // Width and height
  private short width = 0;
  private short height = 0;

  // Constructor
  public FractalCanvas(phonefractal midlet) {
    this.midlet = midlet;
  }

  // Clears the entire canvas (fills black) or clears just one region
  // Specified by the given rectangle
  private void clearRegion(int x1, int y1, int x2, int y2) {
    for (short i = 0; i < height; i++)
    {
      // Limits are half-open: rows from y1 up to but not including y2, and columns from x1 up to
      // but not including x2.
      if (i < y1 || i >= y2) continue;
      for (short j = 0; j < width; j++)
        if (j >= x1 && j < x2) pixels[i * width + j] = 0;
    }
  }

  // Configures initial fractal state
  private void initialize() {
    // Enables full screen mode and configures the canvas
    setFullScreenMode(true);
    midlet.display.flashBacklight(5000);    
    width = (short) getWidth();
    height = (short) getHeight();
    // Only the first call allocates the buffer, sized from the dimensions read above.
    if (!initialized) {
      // If this is the first init
      pixels = new int[width * height];
    }
    clearRegion(0, 0, width, height);
    
    // Fractal configuration
    maxIterations = 20;
    escapeRadiusSq = 2 * 2;

    // Init with Mandelbrot set view
    centerX = width / 2;
    centerY = height / 2;
    // The view fits at least 4 units across and 3 down. The larger step is used on both axes so
    // pixels stay square. For 240x320, 4/240 ≈ 0.0167 beats 3/320 ≈ 0.0094, so both steps become
    // 0.0167.
    stepRe = 4f / width;
    stepIm = 3f / height;

    // Preserves the proportion
    if (stepIm > stepRe) stepRe = stepIm;
    else stepIm = stepRe;
    originRe = -0.5f;
    originIm = 0.0f;
    // The origin sits at the canvas centre. With the numbers above, minRe = -0.5 - 120 * 0.0167 =
    // -2.5.
    minRe = originRe - centerX * stepRe;
    minIm = originIm - centerY * stepIm;
    ready = false;
    startRender();
  }

  // Run thread where everything happens
  public final void run() {
    // TODO: Test yield thread
    Thread currentThread = Thread.currentThread();
    startTime = (new Date()).getTime();
    // Holds current complex 
    Complex complex = new Complex();
    // Holds complex 'Z' that has the mandelbrot formula applied
    Complex z = new Complex();
    // Colors that will be used for each point, according to its
    // value when escaping from the Mandelbrot set.
    int[] colors = {0xFF, 0xFF00, 0xFF0000, 0xFFFF, 0xFF00FF, 0xFFFF00};

    // Render by pieces and request repaints from time to time
    // TODO: Create formula
    short stride = 5;
    // Stepping by a stride coprime with the pixel count visits every index exactly once per cycle,
    // in a scattered order. For 240x320 = 76800 pixels, 5 and 6 share factors with it, so the
    // stride becomes 7.
    while (gcd(pixels.length, stride) != 1) {
      stride++;
    }
    // pieceIndex is advanced before use, so index 0 is rendered last and marks the end of a full
    // cycle.
    for (int pieceIndex = 0; true; ) {
      pieceIndex += stride;
      // Each wrap shows the partial image. Subtracting once keeps the index in range while the
      // stride is below the pixel count.
      if (pieceIndex >= pixels.length) {
        repaint();
        pieceIndex -= pixels.length;
      }
      int pX = pieceIndex % width;
      int pY = pieceIndex / width;

      // A pixel without the mask bits has not been rendered yet
      if ((pixels[pY * width + pX] & colorMask) == 0) {
        // Gets the X, Y part of the complex
        complex.re = minRe + pX * stepRe;
        complex.im = minIm + pY * stepIm;
        // z = (0 + 0i)
        z.set(0.0f, 0.0f);
        // Points that never escape keep only the mask
        pixels[pY * width + pX] = colorMask;
        // Apply iterations
        byte i;
        for (i = 0; i < maxIterations; i++) {
          // Comparing |z|² with escapeRadiusSq (4) is the same as testing |z| >= 2. The escape
          // count picks the colour, cycling through the six entries.
          if (Complex.normSquared(z) >= escapeRadiusSq) {
            pixels[pY * width + pX] = 
              colors[i % colors.length] | colorMask;
            break;
          }
          // z = z² + c; each step allocates two new Complex objects.
          z = Complex.add(Complex.multiply(z, z), complex);
        }
      }
      // If necessary, set status to finish.
      if (currentThread != this.renderThread) {
        this.ready = true;
        return;
      }
      // If cycle done
      if (pieceIndex == 0) {
        endTime = (new Date()).getTime();
        status = null;
        repaint();
        Thread.yield();
        playMusic("resource:/miau.mid");
        // Elapsed milliseconds divided by 1000, truncated to whole seconds.
        timeText = "Last time: "+ String.valueOf((endTime - startTime) / 1000);
        this.ready = true;
        midlet.display.flashBacklight(10000);
        break;
      }
    }
  }

  // Updates the pixel data on screen
  public final void paint(Graphics graphics) {
    // Deferred to the first paint. initialize switches to full screen before reading the size.
    if (!initialized) {
      initialize();
      initialized = true;
    }
    // Fills black
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    // If messages, show only messages on black background
    if (this.messages == null) {
      // Rebuilt on every paint from the buffer the render thread is still writing, so partial
      // results appear. Alpha is ignored, so values are drawn as 0xRRGGBB.
      Image image = Image.createRGBImage(pixels, width, height, false);
      graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Draws status over the image
      if (status != null) {
        // Paints white pad
        graphics.setColor(255, 255, 255);
        // The pad spans eight 'm' widths, and the text starts one 'm' in.
        int dx = Font.getDefaultFont().charWidth('m');
        graphics.fillRect(15, 15, 
          dx * 8, Font.getDefaultFont().getHeight());
        // Draws status over the image
        graphics.setColor(0, 0, 0);     
        graphics.drawString(status, 
          15 + dx, 
          15, 
          Graphics.TOP | Graphics.LEFT);
      }
    } else {
      graphics.setColor(255, 255, 255);
      for (int i = 0; i < messages.length; i++)
      {
        graphics.drawString(messages[i],
          10,
          15 + i * 15,
          Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // Handles key pressed
  // TODO: ADD ITEMS
  protected final void keyPressed(int keyCode) {
    midlet.display.flashBacklight(5000);

    // If there are messages, clear them
    if (messages != null) {
      // While messages are shown, any key only dismisses them.
      messages = null;
      repaint();
      return;
    }
    
    // Handles normal input keys
    int action = getGameAction(keyCode);
    
    if (action == Canvas.UP || 
        keyCode == Canvas.KEY_NUM2) 
      this.panUp();
    else if (action == Canvas.DOWN 
              || keyCode == Canvas.KEY_NUM8)
      this.panDown();
    else if (action == Canvas.LEFT 
              || keyCode == Canvas.KEY_NUM4)
      this.panLeft();
    else if (action == Canvas.RIGHT
              || keyCode == Canvas.KEY_NUM6)
      this.panRight();
    else if (keyCode == Canvas.KEY_NUM5)
      this.zoomIn();
    else if (action == Canvas.GAME_B
              || keyCode == Canvas.KEY_NUM3)
      this.zoomOut();
    else if (keyCode == Canvas.KEY_NUM9) {
      // Exit command
      renderThread = null;
      // Clearing renderThread first lets the render thread stop at its next check.
      midlet.exitApp();
      return;
    } else if (keyCode == Canvas.KEY_NUM1) {
      // Help
      messages = new String[6];
      messages[0] = "Command keys:";
      messages[1] = "4,6,8,2 - shift";
      messages[2] = "5,3 - zoom in/out";
      messages[3] = "(c) Alex Sample";
      messages[4] = "For more info visit";
      messages[5] = "fractal.example";
    } else if (keyCode == Canvas.KEY_NUM7) {
      // Location
      messages = new String[3];
      messages[0] = "From: " + 
        Float.toString(minRe) + "," + 
        Float.toString(minIm);
      // The far corner is one step past the last pixel: the minimum plus step times size.
      messages[1] = "To: " + 
        Float.toString(minRe + stepRe * width) +
        "," + 
        Float.toString(minIm + stepIm * height);
      messages[2] = timeText;
    }
    repaint();
    Thread.yield();
  }

  // Pans the view up by half a screen
  private void panUp() {
    waitForRender();
    minIm -= centerY * stepIm;
    // The origin moves with the view, so later zooms stay centred on what is shown.
    originIm -= centerY * stepIm;
    status = "Wait...";
    // Shifts the pixels down by half of the canvas
    for (int y = height - 1; y >= height / 2; y--) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = pixels[(y - centerY) * width + x];
      }
    }
    clearRegion(0, 0, width, centerY);
    startRender();
  }

  // Pans the view down by half a screen
  private void panDown() {
    waitForRender();
    minIm += centerY * stepIm;
    originIm += centerY * stepIm;
    status = "Wait...";
    // Shifts the pixels up by half of the canvas
    for (int y = 0; y < height / 2; y++) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = pixels[(y + centerY) * width + x];
      }
    }
    clearRegion(0, centerY, width, height);
    startRender();
  }

  // Pans the view left by half a screen
  private void panLeft() {
    waitForRender();
    minRe -= centerX * stepRe;
    originRe -= centerX * stepRe;
    status = "Wait...";
    // Shifts the pixels right by half of the canvas
    for (int y = 0; y < height; y++) {
      // Columns are copied right to left, so each source column is read before it is overwritten.
      for (int x = width - 1; x >= width / 2; x--) {
        pixels[y * width + x] = pixels[y * width + x - centerX];
      }
    }
    clearRegion(0, 0, centerX, height);
    startRender();
  }

  // Pans the view right by half a screen
  private void panRight() {
    waitForRender();
    minRe += centerX * stepRe;
    originRe += centerX * stepRe;
    status = "Wait...";
    // Shifts the pixels left by half of the canvas
    for (int y = 0; y < height; y++) {
      // Columns are copied left to right, since the sources lie to the right.
      for (int x = 0; x < width / 2; x++) {
        pixels[y * width + x] = pixels[y * width + x + centerX];
      }
    }
    clearRegion(centerX, 0, width, height);
    startRender();
  }

  // Zooms x2 times starting from the center of the canvas
  // (== centered).
  private void zoomIn() {
    waitForRender();
    stepRe /= 2;
    stepIm /= 2;
    // Recomputed from the origin so the canvas centre stays fixed. With the step halved from
    // 0.0167 to 0.0083 and centerX 120, minRe ≈ -0.5 - 1.0 = -1.5.
    minRe = originRe - centerX * stepRe;
    minIm = originIm - centerY * stepIm;
    status = "Wait...";
    repaint();
    // No pixels carry over at a new scale, so the whole canvas is cleared.
    clearRegion(0, 0, width, height);
    startRender();
  }

  // Zooms /2 times starting from the center of the canvas
  // (== centered)
  private void zoomOut() {
    waitForRender();
    stepRe *= 2;
    stepIm *= 2;
    minRe = originRe - centerX * stepRe;
    minIm = originIm - centerY * stepIm;
    status = "Wait...";
    repaint();
    clearRegion(0, 0, width, height);
    startRender();
  }

  // Adjust the thread and make sure its not running
  private void waitForRender() {
    renderThread = null;
    // Returns at once when no render is running, since ready is then already true. Polls every 200
    // ms and ignores interruptions.
    while (!ready) {
      try {
        Thread.sleep(200);
      } catch (Exception e) { }
    }
    // Marks a render as pending until the next thread finishes or exits.
    ready = false;
  }

  // Starts a new rendering thread
  private void startRender() {
    // Any older thread sees it is no longer renderThread and exits at its next check.
    renderThread = null;
    try {
      Thread.sleep(200);
    } catch (Exception e) { }
    renderThread = new Thread(this);
    renderThread.start();
  }
  
  // Greatest common divisor, so the stride visits every pixel
  private static int gcd(int a, int b) {
    // Euclid's algorithm, where gcd(a, 0) = a.
    return b == 0 ? a : gcd(b, a % b);
  }

  // Plays music
  // TODO: Move this to the main midlet
  private void playMusic(String locator) {
    try {
      // Releases the previous player before making a new one
      if (player != null) player.close();
      // Player plays a single time
      if (locator.startsWith("resource")) {
        // Drops everything up to the first ':', so "resource:/x.mid" loads "/x.mid" from the jar.
        String resName = locator.substring(locator.indexOf(':') + 1);
        InputStream stream = this.getClass().getResourceAsStream(resName);
        player = Manager.createPlayer(stream, "audio/midi");
      } else {
        player = Manager.createPlayer(locator);
      }
      // A loop count of 1 plays the tune once.
      if (player != null) player.setLoopCount(1);
      player.start();
    } catch (Exception e) {
      // Any failure closes and drops the player, so a missing sound is silent and rendering is
      // unaffected.
      if (player != null) player.close();
      player = null;
    }
  }

}
