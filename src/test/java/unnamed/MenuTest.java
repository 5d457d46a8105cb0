package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The paid unlock, then the main menu's rows, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends HostTest {

    @Test
    public void a_paidSendsOpenTheMenuAndAreKept() throws Exception {
        unlockToMenu();
        assertEquals(canvas.required, canvas.collected);
        RecordStore store = RecordStore.openRecordStore("sms", false);
        assertArrayEquals(new byte[] {(byte) canvas.required}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void b_selectionMovesAndWrapsOverRowsOneToFour() throws Exception {
        assertEquals(0, field("menuState"));
        assertEquals(1, canvas.menuIndex);
        paint();
        tap(-1);
        assertEquals(4, canvas.menuIndex);
        tap(-2);
        assertEquals(1, canvas.menuIndex);
        tap(-4);
        tap(-4);
        assertEquals(3, canvas.menuIndex);
        tap(-3);
        assertEquals(2, canvas.menuIndex);
    }

    @Test
    public void c_soundScreenTogglesAndReturns() throws Exception {
        tap(-5);
        assertEquals(1, field("menuState"));
        paint();
        boolean sound = (Boolean) field("soundOn");
        tap(-4);
        assertEquals(!sound, field("soundOn"));
        tap(-1);
        assertEquals(sound, field("soundOn"));
        tap(-6);
        assertEquals(0, field("menuState"));
        assertEquals(2, canvas.menuIndex);
    }

    @Test
    public void d_helpPagesTurnWrapAndRestart() throws Exception {
        tap(-2);
        tap(-5);
        assertEquals(2, field("menuState"));
        int last = (Integer) field("helpPageCount");
        assertTrue("help has more than one page", last >= 1);
        paint();
        tap(-2);
        assertEquals(1, field("helpPage"));
        tap(-1);
        tap(-1);
        assertEquals(last, field("helpPage"));
        paint();
        tap(-2);
        assertEquals(0, field("helpPage"));
        tap(-2);
        tap(-7);
        assertEquals(0, field("menuState"));
        tap(-5);
        assertEquals(0, field("helpPage"));
        tap(-6);
    }

    @Test
    public void e_exitRowEndsTheMidlet() throws Exception {
        tap(-2);
        assertEquals(4, canvas.menuIndex);
        press(-5);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
