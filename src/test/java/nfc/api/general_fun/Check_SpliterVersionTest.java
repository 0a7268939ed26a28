package nfc.api.general_fun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Check_SpliterVersionTest {

    @Test
    public void aVersionPartThatIsNoNumberEndsTheComparison() {
        Check_SpliterVersion check = new Check_SpliterVersion(null);
        assertFalse(check.IsVersionSame("1.3.0", "1.2.9", 3));
        // "b" stops the walk before 9 > 0 is seen; nothing is parsed from it
        assertTrue(check.IsVersionSame("1.b.9", "1.2.0", 3));
    }
}
