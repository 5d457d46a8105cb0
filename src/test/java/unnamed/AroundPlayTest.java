package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause, suspend, death, stage advance, win and continue, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AroundPlayTest extends HostTest {

    @BeforeClass
    public static void startGame() throws Exception {
        unlockToMenu();
        newGame();
    }

    static void pause() throws Exception {
        tap(-7);
        waitFor("pause", () -> canvas.state == 70);
    }

    static void resume() throws Exception {
        tap(-7);
        waitFor("play", () -> canvas.state == 30);
    }

    static int savedStage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("soul", false);
        int stage = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return stage;
    }

    @Test
    public void a_theRightSoftKeyPausesAndResumesWithNoKeyLeftHeld() throws Exception {
        placeHero(col(13), GROUND);
        press(-4);
        pause();
        int x = canvas.hero.posX;
        Thread.sleep(400);
        assertEquals("the world stands still", x, canvas.hero.posX);
        paint();
        release(-4);
        resume();
        Thread.sleep(400);
        assertEquals("no key stays held", x, canvas.hero.posX);
    }

    @Test
    public void b_hidingTheCanvasPausesPlay() throws Exception {
        midlet.display.setCurrent(new Form("call"));
        waitFor("pause", () -> canvas.state == 70);
        midlet.display.setCurrent(canvas);
        resume();
    }

    @Test
    public void c_suspendingToTheMenuAndResumingKeepsTheWorld() throws Exception {
        hold(-4, 300);
        int x = canvas.hero.posX;
        int collected = canvas.hero.itemCount;
        int effects = canvas.effects.size();
        int monsters = canvas.monsters.size();
        tap(-6);
        waitFor("the menu", () -> canvas.state == 60);
        assertEquals("the resume row", 0, canvas.menuIndex);
        assertEquals(null, canvas.cell16Images);
        paint();
        tap(-5);
        waitFor("play", () -> canvas.state == 30);
        assertEquals(x, canvas.hero.posX);
        assertEquals(collected, canvas.hero.itemCount);
        assertEquals(effects, canvas.effects.size());
        assertEquals(monsters, canvas.monsters.size());
        assertNotNull(canvas.cell16Images);
        assertNotNull(canvas.mouseEnemies);
        paint();
    }

    @Test
    public void d_atNoLivesTheHeroDiesAndPlaysOnWithATryLess() throws Exception {
        pause();
        canvas.hero.lives = 0;
        resume();
        waitFor("a try less", () -> canvas.hero.tries == 2);
        assertEquals(5, canvas.hero.lives);
        assertEquals(30, canvas.state);
    }

    @Test
    public void e_theThirtiethItemAdvancesAndSavesTheStage() throws Exception {
        // The item at column 42 is the thirtieth.
        placeHero(col(41), GROUND);
        pause();
        canvas.hero.itemCount = 29;
        resume();
        hold(-4, 300);
        waitFor("stage 1", () -> canvas.stage == 1 && canvas.state == 30 && canvas.hero.itemCount < 30);
        assertEquals(0, canvas.hero.itemCount);
        assertEquals(1, savedStage());
    }

    @Test
    public void f_finishingStageThreeWins() throws Exception {
        while (canvas.stage < 3) {
            nextStage();
        }
        assertEquals(464, canvas.hero.posY);
        canvas.hero.itemCount = 30;
        waitFor("the win", () -> canvas.state == 50);
        paint();
        tap(-5);
        waitFor("the menu", () -> canvas.state == 60);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void g_newGameOffersToContinueTheSavedStage() throws Exception {
        assertEquals(3, savedStage());
        tap(-5);
        assertEquals(3, field("menuState"));
        assertEquals("continue is the default", 6, canvas.menuIndex);
        paint();
        tap(-2);
        assertEquals(5, canvas.menuIndex);
        tap(-1);
        assertEquals(6, canvas.menuIndex);
        tap(-7);
        assertEquals(0, field("menuState"));
        assertEquals(1, canvas.menuIndex);
        tap(-5);
        tap(-5);
        waitFor("play", () -> canvas.state == 30);
        assertEquals(3, canvas.stage);
        assertEquals(3, canvas.hero.tries);
    }

    @Test
    public void h_losingTheLastTryEndsTheGameAndTheNextGameStartsClean() throws Exception {
        tap(-6);
        waitFor("the menu", () -> canvas.state == 60);
        tap(-2);
        tap(-5);
        tap(-2);
        tap(-5);
        waitFor("stage 0", () -> canvas.stage == 0 && canvas.state == 30);
        // On a hint post, with no key pressed, the last try goes.
        pause();
        canvas.hero.posX = col(6);
        canvas.hero.lives = 0;
        canvas.hero.tries = 1;
        resume();
        waitFor("game over", () -> canvas.state == 40);
        assertTrue((Boolean) field("hintVisible"));
        paint();
        long start = System.currentTimeMillis();
        waitFor("the menu", () -> canvas.state == 60);
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals("no resume row", 1, canvas.menuIndex);
        tap(-5);
        tap(-2);
        tap(-5);
        waitFor("stage 0", () -> canvas.state == 30);
        assertFalse((Boolean) field("hintVisible"));
        paint();
    }
}
