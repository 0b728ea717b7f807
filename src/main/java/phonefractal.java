import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main class
public class phonefractal extends MIDlet {

  // Main Canvas
  private FractalCanvas fractalCanvas = null;

  // Display that will show the Canvas
  protected Display display;

  // Constructor
  public phonefractal() {
    // The Display is fetched once and shared with the canvas through this field.
    display = Display.getDisplay(this);
  }

  // Starts the application
  protected void startApp() {
    // If there is no active canvas, create one
    if (this.fractalCanvas == null) {
      // startApp can run again after a pause; reusing the canvas keeps the view and pixel buffer.
      this.fractalCanvas = new FractalCanvas(this);
    }
    // Display that canvas 
    display.setCurrent(fractalCanvas);
  }

  // Nothing to do on pause
  public void pauseApp() {
  }

  // No clean up needed
  public void destroyApp(boolean unconditional) {
  }
  
  // Exit method commands to the MIDLet to quit the emulator / device.
  protected final void exitApp() {
    // notifyDestroyed does not call destroyApp, so it is called here first.
    destroyApp(true);
    notifyDestroyed();
  }

}
