package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Title screen: the start, a refused unlock and the exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends HostTest {

    @Test
    public void a_startsOnTheTitle() throws Exception {
        assertEquals(5, canvas.state);
        paint();
    }

    @Test
    public void b_unpaidSendsReturnToTheTitle() throws Exception {
        // Above a phone's 6 MB the title ignores keys, and this test would prove nothing.
        assertTrue(Runtime.getRuntime().totalMemory() <= 6291456L);
        tap(-5);
        Thread.sleep(300);
        assertEquals(5, canvas.state);
        assertEquals(0, canvas.collected);
        RecordStore store = RecordStore.openRecordStore("sms", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void c_rightSoftKeyOnTheTitleEndsTheMidlet() throws Exception {
        press(-7);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
