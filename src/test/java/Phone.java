import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The test host: MicroEmulator's device without a window, and the game's MIDlet started in it. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static FIFA2005 midlet;
  private static NoUiDisplayComponent screen;

  private Phone() {
  }

  /** Starts the MIDlet once, or again after it ended, and waits for the main menu. */
  static synchronized FIFA2005 start() throws Exception {
    // The emulator is built once per JVM and reused by every later start.
    if (screen == null) {
      screen = new NoUiDisplayComponent();
      final J2SEInputMethod input = new J2SEInputMethod();
      // The context has to return the display, but the display is built from the context, so it
      // goes through a one-slot array.
      final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
      final J2SEFontManager fonts = new J2SEFontManager();
      EmulatorContext context = new EmulatorContext() {
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display[0]; }
        public FontManager getDeviceFontManager() { return fonts; }
        // Resources come from the current MIDlet's class, which is why setCurrentMIDlet runs
        // before startApp.
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
      };
      display[0] = new J2SEDeviceDisplay(context);
      Common common = new Common(context);
      // Record stores live only in memory, so each JVM starts with none.
      common.setRecordStoreManager(new MemoryRecordStoreManager());
      DeviceImpl device = DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
      common.setDevice(device);
      ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 176, 208));
    }
    // A new MIDlet is made when none exists or the last one was destroyed by Exit.
    if (midlet == null || destroyed(midlet)) {
      midlet = new FIFA2005();
      MIDletBridge.setCurrentMIDlet(midlet);
      MIDletBridge.getMIDletAccess(midlet).startApp();
      waitFor(2, 15000);
    }
    return midlet;
  }

  /** The colour of one pixel of the last frame. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops alpha so colours compare as 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }

  /** Runs `job` in the event thread, between two frames of the game, and returns its result. */
  static <T> T betweenFrames(final Callable<T> job) throws Exception {
    // result[0] holds the value and result[1] an exception from job, rethrown on the test thread.
    final Object[] result = new Object[2];
    final CountDownLatch done = new CountDownLatch(1);
    // callSerially runs the job after pending paints, between frames on the event thread.
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        result[0] = job.call();
      } catch (Exception e) {
        result[1] = e;
      }
      done.countDown();
    });
    if (!done.await(5, TimeUnit.SECONDS)) {
      throw new AssertionError("no frame in 5 s");
    }
    if (result[1] != null) {
      throw (Exception) result[1];
    }
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /** Waits up to 5 s for a frame drawn while GameCanvas's field `name` holds `value`, and returns its pixel. */
  static int pixelWhen(final String name, final Object value, final int x, final int y) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      // value must box to the field's own type: (byte) 2 never equals an Integer 2.
      Integer rgb = betweenFrames(() -> value.equals(get(GameCanvas.class, name)) ? Integer.valueOf(pixel(x, y)) : null);
      if (rgb != null) {
        return rgb.intValue();
      }
      Thread.sleep(5);
    }
    throw new AssertionError(name + " never " + value);
  }

  /** From the main menu: picks row `row` of the main menu, then row `start` of that screen. */
  static void choose(int row, int start) throws Exception {
    for (int i = 0; i < row; i++) {
      press(DOWN);
    }
    press(FIRE);
    for (int i = 0; i < start; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** In play: pause, Quit, then a key on the result screen back to the main menu. */
  static void quitToMenu() throws Exception {
    // Pause (state 3), down to Quit, then the result screen (state 2), and a key back to the menu.
    press(SOFT_LEFT);
    waitFor(3, 5000);
    press(DOWN);
    press(FIRE);
    waitFor(2, 5000);
    press(FIRE);
  }

  /** Waits until a private int of GameCanvas, read between frames, has the value given, pressing `key` (0: none) outside open play. */
  static void waitUntil(String name, int value, int key, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (betweenFrames(() -> getInt(name)).intValue() != value) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(name + " " + getInt(name) + ", expected " + value);
      }
      // No key is pressed during open play, so play runs undisturbed.
      if (key != 0 && getInt("gameMode") != 12) {
        press(key);
      } else {
        Thread.sleep(20);
      }
    }
  }

  static void press(int key) throws InterruptedException {
    // The key is held and then released with a gap, so the game sees each press as a separate
    // press.
    hold(key, 120);
    Thread.sleep(80);
  }

  static void hold(int key, long millis) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    Thread.sleep(millis);
    // After Exit the MIDlet has no display left to release the key on.
    if (MIDletBridge.getMIDletAccess().getDisplayAccess() != null) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }
  }

  /** Waits until GameCanvas's screen state, read between frames, is the one given; fails after the timeout. */
  static void waitFor(int screenState, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (betweenFrames(() -> getInt("screenState")).intValue() != screenState) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("screen state " + getInt("screenState") + ", expected " + screenState);
      }
      Thread.sleep(20);
    }
  }

  /** Private state of GameCanvas or GameEngine, read for the checks. */
  static Object get(Class<?> owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    // Static fields only: the receiver is null.
    return field.get(null);
  }

  /** Calls a private static method of GameCanvas. */
  static Object call(String name, Object... args) throws Exception {
    // The first method matching the name and argument count is used. getDeclaredMethods returns
    // them in no fixed order, so two with the same count are ambiguous.
    for (Method method : GameCanvas.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void set(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static int getInt(String name) throws Exception {
    return ((Integer) get(GameCanvas.class, name)).intValue();
  }

  static boolean destroyed(MIDlet m) throws Exception {
    // The emulator's MIDlet class keeps this private flag.
    Field field = MIDlet.class.getDeclaredField("destroyed");
    field.setAccessible(true);
    return field.getBoolean(m);
  }
}
