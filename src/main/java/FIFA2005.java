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
    // After pauseApp the same canvas is shown again; its showNotify restarts the game thread.
    if (canvas == null) {
      canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopThread();
  }

  public InputStream openResource(String name) {
    return getClass().getResourceAsStream(name);
  }
}
