package start;

import org.robolectric.annotation.Config;

/** CardAtLockTest at a KIC code lock (0c02), whose sync is protocol 08's: a two-byte SN, the FID before the flags. */
@Config(instrumentedPackages = "sandbox.cardatkic")   // a sandbox of its own: a fresh app process
public class CardAtKicLockTest extends CardAtLockTest {
    @Override
    int model() {
        return 0x0c02;
    }
}
