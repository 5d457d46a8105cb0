package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMidlet in MicroEmulator's headless host, as a phone would, and drives it with key
 * codes. Surefire gives each test class a fresh JVM, so each class starts the MIDlet once.
 */
public abstract class HostTest {
    protected static CatMidlet midlet;
    protected static GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--usesystemclassloader", "unnamed.CatMidlet"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof CatMidlet);
        midlet = (CatMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas is shown", () -> midlet.display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) midlet.display.getCurrent();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Key events reach the canvas on the host's event thread; each call gives it time to. */
    static void press(int code) throws InterruptedException {
        keys().keyPressed(code);
        Thread.sleep(50);
    }

    static void release(int code) throws InterruptedException {
        keys().keyReleased(code);
        Thread.sleep(50);
    }

    static void tap(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    /** Holds a key for the given time, then releases it. */
    static void hold(int code, long ms) throws InterruptedException {
        press(code);
        Thread.sleep(ms - 50);
        release(code);
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** Paints the current screen into an image, as the host would; a paint fault throws here. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Unlocks through the billing stand-in, the test's own call switching it to paid. */
    static void unlockToMenu() throws Exception {
        game.Billing.setPaid(true);
        tap(-5);
        waitFor("the menu", () -> canvas.state == 60);
    }

    /** From the menu's first screen, "new game" into stage play. */
    static void newGame() throws Exception {
        while (canvas.menuIndex != 1) {
            tap(-1);
        }
        tap(-5);
        waitFor("play", () -> canvas.state == 30);
    }

    /** The hero's feet on stage 0's ground (its top row is 18). */
    static final int GROUND = 288;

    /** Puts the hero standing at x, y with the view on it, while the world stands paused. */
    static void placeHero(int x, int y) throws Exception {
        tap(-7);
        waitFor("pause", () -> canvas.state == 70);
        canvas.hero.resetKeepingItemCount();
        canvas.hero.posX = x;
        canvas.hero.posY = y;
        GameCanvas.level.viewX = x - GameCanvas.level.cameraOffset;
        GameCanvas.level.viewY = y - GameCanvas.level.cameraOffset;
        GameCanvas.level.updateView();
        tap(-7);
        waitFor("play", () -> canvas.state == 30);
        Thread.sleep(150);
    }

    /** A count of thirty collected ends the stage; the next one loads with the count at 0. */
    static void nextStage() throws Exception {
        int stage = canvas.stage;
        canvas.hero.itemCount = 30;
        waitFor("the next stage", () -> canvas.stage == stage + 1 && canvas.state == 30 && canvas.hero.itemCount < 30);
    }

    static void waitStanding() throws Exception {
        waitFor("the hero stands", () -> canvas.hero.mode == 0 && canvas.hero.state == 0 && canvas.hero.ready);
    }

    /** The centre of map column col. */
    static int col(int col) {
        return col * 16 + 8;
    }
}
