package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage play from "new game": the hero is placed beside each part of stage 0's course while the
 * game stands paused, then moved with the keys a player would press.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends HostTest {

    @BeforeClass
    public static void startGame() throws Exception {
        unlockToMenu();
        newGame();
    }

    @Test
    public void a_newGameStartsStageZeroAtTheSpawnWithTheHud() throws Exception {
        assertEquals(0, canvas.stage);
        assertEquals(48, canvas.hero.posX);
        assertEquals(GROUND, canvas.hero.posY);
        assertEquals(3, canvas.hero.tries);
        assertEquals(0, canvas.hero.itemCount);
        assertEquals(5, canvas.hero.lives);
        Image screen = paint();
        assertEquals("ground", 0x785028, pixel(screen, 120, 295));
        assertEquals("sky", 0xAADCFF, pixel(screen, 120, 100));
        assertEquals("fifth hp icon", 0xE61E3C, pixel(screen, 4 * 12 + 6, 6));
        // A stage's first paint can come before the hero's first update.
        Player2 hero = new Player2(canvas);
        hero.reset();
        hero.posX = 120;
        hero.posY = GROUND;
        hero.draw(screen.getGraphics());
        assertEquals("the hero", 0x1E90FF, pixel(screen, 120, GROUND - 10));
    }

    @Test
    public void b_walkingMovesEightPixelsATickAndScrolls() throws Exception {
        placeHero(col(13), GROUND);
        int x = canvas.hero.posX;
        hold(-4, 500);
        int walked = canvas.hero.posX - x;
        assertTrue("walked " + walked, walked >= 8 && walked % 8 == 0);
        int onScreen = canvas.hero.posX - GameCanvas.level.viewX;
        assertTrue("hero at " + onScreen + " on screen", onScreen >= 112 && onScreen <= 128);
        hold(52, 500);
        assertTrue(canvas.hero.posX < x + walked);
    }

    @Test
    public void c_aWallStopsTheHero() throws Exception {
        // The block at column 17, row 17.
        placeHero(col(14), GROUND);
        hold(-4, 800);
        assertEquals(17 * 16 - 8, canvas.hero.posX);
    }

    @Test
    public void d_jumpsRiseFallAndLand() throws Exception {
        placeHero(col(15), GROUND);
        int x = canvas.hero.posX;
        tap(-1);
        waitFor("the rise", () -> canvas.hero.posY < GROUND - 32);
        waitStanding();
        assertEquals(GROUND, canvas.hero.posY);
        assertEquals(x, canvas.hero.posX);
        // 3 jumps right, over the block.
        tap(51);
        waitFor("the rise", () -> canvas.hero.posY < GROUND);
        waitStanding();
        assertEquals(GROUND, canvas.hero.posY);
        assertTrue(canvas.hero.posX >= 18 * 16 + 7);
        tap(49);
        waitFor("the rise", () -> canvas.hero.posY < GROUND);
        waitStanding();
        assertTrue(canvas.hero.posX < 17 * 16 - 7);
    }

    @Test
    public void e_crouchCrawlsUnderTheWallAndStandsWhereThereIsRoom() throws Exception {
        placeHero(col(47), GROUND);
        hold(-4, 300);
        int stopped = canvas.hero.posX;
        tap(-2);
        assertEquals(1, canvas.hero.mode);
        press(-4);
        waitFor("the crawl under the wall", () -> canvas.hero.posX > stopped + 16);
        release(-4);
        tap(-1);
        assertEquals("no room to stand in the tunnel", 1, canvas.hero.mode);
        press(-4);
        waitFor("the tunnel's end", () -> canvas.hero.posX >= 55 * 16 + 7);
        release(-4);
        tap(-1);
        assertEquals(0, canvas.hero.mode);
    }

    @Test
    public void f_laddersClimbUpAndDown() throws Exception {
        placeHero(col(25), GROUND);
        press(-1);
        waitFor("the ladder's top", () -> canvas.hero.mode == 0 && canvas.hero.posY == 12 * 16);
        release(-1);
        press(-2);
        waitFor("the ladder's foot", () -> canvas.hero.mode == 0 && canvas.hero.posY == GROUND);
        release(-2);
    }

    @Test
    public void g_aJumpCatchesTheRopeWhichCarriesAndDrops() throws Exception {
        placeHero(col(38), GROUND);
        tap(-1);
        waitFor("the rope", () -> canvas.hero.mode == 4);
        int y = canvas.hero.posY;
        int x = canvas.hero.posX;
        hold(-4, 300);
        assertEquals(4, canvas.hero.mode);
        assertEquals(y, canvas.hero.posY);
        assertTrue(canvas.hero.posX > x);
        tap(-2);
        waitStanding();
        assertEquals(GROUND, canvas.hero.posY);
    }

    @Test
    public void h_upOnAPortalMovesHeroAndViewToTheOther() throws Exception {
        placeHero(col(32), 12 * 16);
        tap(-1);
        assertEquals(col(44), canvas.hero.posX);
        assertEquals(GROUND, canvas.hero.posY);
        assertEquals(col(44) - GameCanvas.level.cameraOffset, GameCanvas.level.viewX);
    }

    @Test
    public void i_aHintPostShowsItsHintOnceAndAKeyHidesIt() throws Exception {
        int posts = canvas.effects.size();
        placeHero(col(6), GROUND);
        assertTrue((Boolean) field("hintVisible"));
        assertEquals(posts - 1, canvas.effects.size());
        paint();
        tap(-3);
        assertFalse((Boolean) field("hintVisible"));
        hold(-3, 400);
        hold(-4, 400);
        assertFalse((Boolean) field("hintVisible"));
    }

    @Test
    public void j_fireAndTntCostALifeAndKnockBack() throws Exception {
        placeHero(col(87), GROUND);
        press(-4);
        waitFor("the burn", () -> canvas.hero.lives == 4);
        release(-4);
        waitStanding();
        assertTrue(canvas.hero.posX < col(88));
        // The blink after a hit spares the hero.
        Thread.sleep(1100);
        placeHero(col(91), GROUND);
        press(-4);
        waitFor("the blast", () -> canvas.hero.lives == 4);
        release(-4);
        waitStanding();
        assertTrue(canvas.hero.posX < col(92));
        // The TNT image spans x 1488..1503; the hero's 14 px body stands over its right half.
        Thread.sleep(1100);
        placeHero(1503, GROUND);
        waitFor("the blast from the right half", () -> canvas.hero.lives == 4);
    }

    @Test
    public void k_theHeartRestoresFiveLives() throws Exception {
        placeHero(col(95), GROUND);
        canvas.hero.lives = 2;
        hold(-4, 300);
        assertEquals(5, canvas.hero.lives);
    }

    @Test
    public void l_theSpringThrowsAFallingHeroUpToTheHighRope() throws Exception {
        placeHero(col(76), GROUND);
        tap(-1);
        waitFor("the high jump", () -> canvas.hero.state == 3);
        waitFor("the high rope", () -> canvas.hero.mode == 4);
        assertEquals(12 * 16, canvas.hero.posY);
    }

    @Test
    public void m_touchingAnItemCollectsIt() throws Exception {
        int items = canvas.effects.size();
        int count = canvas.hero.itemCount;
        placeHero(col(41), GROUND);
        hold(-4, 400);
        assertEquals(count + 1, canvas.hero.itemCount);
        assertEquals(items - 1, canvas.effects.size());
    }

    @Test
    public void n_aMapSmallerThanTheScreenStaysDrawnFromItsCorner() throws Exception {
        // Test map 9 is 10 x 12 tiles, 160 x 192 px, with ground in its two bottom rows.
        tap(-7);
        waitFor("pause", () -> canvas.state == 70);
        GameCanvas.level.loadMap(9);
        tap(-7);
        waitFor("play", () -> canvas.state == 30);
        // Past the middle of the screen, where a wider map scrolls right.
        placeHero(150, 160);
        Thread.sleep(200);
        assertEquals(0, GameCanvas.level.viewX);
        assertEquals(0, GameCanvas.level.viewY);
        assertEquals("sky", 0xAADCFF, pixel(paint(), 80, 100));
    }
}
