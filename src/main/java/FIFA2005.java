import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it makes the one GameCanvas current and hands it the
 * resources packed with the game.
 */
public class FIFA2005 extends MIDlet {
  private GameCanvas canvas;

  protected void startApp() {
    // After pauseApp the same canvas is shown again; its showNotify restarts the game thread. Setting
    // it while it is still current would queue its hideNotify after the showNotify and stop the game.
    if (canvas == null) {
      canvas = new GameCanvas(this);
    }
    Display display = Display.getDisplay(this);
    if (display.getCurrent() != canvas) {
      display.setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopThread();
  }

  /**
   * getResourceAsStream resolves a name beginning with "/" from the root of the jar, and gives
   * null when nothing is packed under that name.
   */
  public InputStream openResource(String name) {
    return getClass().getResourceAsStream(name);
  }
}
