package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void signOn() throws Exception {
        Emu.signOn("200001,200002,200003", 1);
        Thread.sleep(1500);
        Account carol = ContactList.getInstance().findAccount("200001");
        assertTrue(carol.isOnline());
        assertFalse(ContactList.getInstance().findAccount("200003").isOnline());
    }
}
