package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The monsters of stages 0 to 2: patrols, sight, contact and the hero's attack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterTest extends HostTest {

    @BeforeClass
    public static void startGame() throws Exception {
        unlockToMenu();
        newGame();
    }

    static Monster monster(int kind) {
        for (int i = 0; i < canvas.monsters.size(); i++) {
            Monster m = (Monster) canvas.monsters.elementAt(i);
            if (m.kind == kind) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void a_theMousePatrolsAndTurnsAtWalls() throws Exception {
        Monster mouse = monster(1);
        int origin = mouse.x;
        placeHero(col(58), GROUND);
        int least = mouse.x;
        int most = mouse.x;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            least = Math.min(least, mouse.x);
            most = Math.max(most, mouse.x);
        }
        // The blocks at columns 61 (x 976..991) and 67 (x 1072..1087) turn it, its 32 px body
        // probing 4 px ahead.
        assertEquals(1008, least);
        assertEquals(1052, most);
        assertEquals(1, mouse.state);
    }

    @Test
    public void b_touchingAMonsterCostsALife() throws Exception {
        Monster mouse = monster(1);
        placeHero(mouse.x, GROUND);
        waitFor("the bite", () -> canvas.hero.lives == 4);
        waitStanding();
    }

    @Test
    public void c_aMouseThatSeesTheHeroStopsStunnedAndTheSwingKillsIt() throws Exception {
        Monster mouse = monster(1);
        // In front of the mouse, inside its sight, outside its reach.
        placeHero(mouse.x + (mouse.direction == 2 ? -28 : 28), GROUND);
        waitFor("the stun", () -> mouse.state == 2);
        int x = mouse.x;
        Thread.sleep(200);
        assertEquals(x, mouse.x);
        canvas.hero.direction = mouse.direction == 2 ? 3 : 2;
        tap(-5);
        waitFor("the death", () -> !canvas.monsters.contains(mouse));
        assertEquals(5, canvas.hero.lives);
    }

    @Test
    public void d_theBatFliesBackAndForth() throws Exception {
        nextStage();
        Monster bat = monster(2);
        int origin = bat.x;
        placeHero(origin, GROUND);
        boolean left = false;
        boolean right = false;
        for (int i = 0; i < 100 && !(left && right); i++) {
            Thread.sleep(50);
            left |= bat.x < origin - 40;
            right |= bat.x > origin + 40;
        }
        assertTrue(left && right);
    }

    @Test
    public void e_theSpiderClimbsUpAndDownItsThread() throws Exception {
        nextStage();
        Monster spider = monster(3);
        int top = spider.y;
        placeHero(spider.x - 100, GROUND);
        waitFor("the floor", () -> spider.y == GROUND);
        waitFor("the ceiling", () -> spider.y == top);
        assertFalse(canvas.monsters.isEmpty());
        paint();
    }
}
