/*
 * Round-trips access rights between their AccessData form and the 16 stored bytes. A period and a
 * week pattern survive AccessData2Byte followed by ToAccessData. The built-in all-time and
 * one-time patterns decode to their modes and pass through AR_Portion, with and without the mask.
 * A stored period's text names its begin and end, and a week pattern without COUNT is refused.
 * Each test runs in a fixed time zone that is put back afterwards.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.converter.AccessDataEncoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nfc.api.general_fun.String_Byte;

@RunWith(RobolectricTestRunner.class)
public class AccessRightTest {
    /**
     * A new converter per test, made after the zone has been set.
     */
    private NDK_Convert2AccessData convert;
    private TimeZone zone;

    // The converters work with the zone's current offset; a zone without summer time keeps the
    // dates below at that offset.
    @Before
    public void zone() {
        // The default zone is saved so that restore() can put it back; otherwise later tests in
        // the same JVM would keep the zone set here.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        convert = new NDK_Convert2AccessData();
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** "By period" as DurationManager hands it to the screen's confirm. */
    private AccessData byPeriod() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("MODE", Mode.BY_DURATION);
        params.put("BEGIN_DATE_TIME", new GregorianCalendar(2024, Calendar.JULY, 15, 8, 30));
        params.put("END_DATE_TIME", new GregorianCalendar(2024, Calendar.JULY, 17, 20, 0));
        return convert.getAccessData(params);
    }

    /** Days 1, 3 and 5, 09:00-18:00, as WeekManager gives them. */
    private Map<String, Object> byWeek() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("MODE", Mode.BY_WEEK);
        // Eight slots, with days set by index 1, 3 and 5 and slot 0 left false.
        boolean[] days = new boolean[8];
        days[1] = days[3] = days[5] = true;
        params.put("SELECTED_DAYS", days);
        params.put("BEGIN_DATE", new GregorianCalendar(2024, Calendar.JULY, 15));
        params.put("BEGIN_TIME", new GregorianCalendar(2024, Calendar.JULY, 15, 9, 0));
        params.put("END_TIME", new GregorianCalendar(2024, Calendar.JULY, 15, 18, 0));
        return params;
    }

    /**
     * Compares every time field and both marks; MonthMark is an array, so it is compared by its
     * contents. PrimitiveData is left out here because it names the mode.
     */
    private static void assertSameRight(AccessData chosen, AccessData back) {
        assertEquals(chosen.StartDate, back.StartDate);
        assertEquals(chosen.StartTime, back.StartTime);
        assertEquals(chosen.Duration, back.Duration);
        assertEquals(chosen.EndDate, back.EndDate);
        assertEquals(chosen.EndTime, back.EndTime);
        assertEquals(chosen.PatternNO, back.PatternNO);
        assertEquals(chosen.WeekMark, back.WeekMark);
        assertArrayEquals(chosen.MonthMark, back.MonthMark);
    }

    @Test
    public void byPeriodAndByWeekComeBackFromTheirBytes() {
        // Saved as the screen saves it, read back as the screens read a stored right.
        AccessData period = byPeriod();
        AccessData back = AccessRight.ToAccessData(convert.AccessData2Byte(period));
        assertSameRight(period, back);
        // For a period, even PrimitiveData matches after the round trip.
        assertEquals(period.PrimitiveData, back.PrimitiveData);

        Map<String, Object> params = byWeek();
        // NO_LIMIT makes the week pattern encodable; the last test shows that encode refuses it
        // without a COUNT.
        params.put("COUNT", Count.NO_LIMIT);
        AccessData week = new AccessDataEncoder().encode(params);
        // The grant bit and the three weekdays.
        assertEquals(0x2B, week.WeekMark);
        // The 16 bytes hold no mode: the week pattern comes back as a period with its weekdays.
        assertSameRight(week, AccessRight.ToAccessData(convert.AccessData2Byte(week)));
    }

    @Test
    public void allTimeAndOneTimeAreTheEncodersPatterns() {
        // modeOf takes the mode's name out of PrimitiveData, so each constant must decode to the
        // encoder's own mode.
        assertEquals(Mode.ALL_TIME.name(), modeOf(AccessRight.Std_AccessData));
        assertEquals(Mode.ONE_TIME.name(), modeOf(AccessRight.once_access));
        // In a frame the 16 bytes follow the type and length and precede the time stamp.
        AccessRight right = new AccessRight(null);
        byte[] portion = right.AR_Portion(AccessRight.once_access);
        // 22 bytes, which is the 16 access bytes plus 6 bytes for type, length and time stamp.
        assertEquals(22, portion.length);
        // The unmasked portion is read back with false and the masked one with true; the flag has
        // to match how the portion was made.
        assertArrayEquals(AccessRight.once_access, right.AR_PortionToAR(portion, false));
        assertArrayEquals(AccessRight.once_access, right.AR_PortionToAR(right.AR_Portion_mask(AccessRight.once_access), true));
    }

    private static String modeOf(byte[] ar) {
        String data = AccessRight.ToAccessData(ar).PrimitiveData;
        // Takes the text between the first :" and the last quote, which assumes the mode is the
        // last quoted value in PrimitiveData.
        return data.substring(data.indexOf(":\"") + 2, data.lastIndexOf('"'));
    }

    @Test
    public void theTextOfAStoredRightNamesItsPeriod() {
        // MyApp.mContext is set to the application before it is passed to AccessRight.
        MyApp.mContext = RuntimeEnvironment.getApplication();
        String hex = String_Byte.bytArrayToHex(convert.AccessData2Byte(byPeriod()));
        String text = new AccessRight(MyApp.mContext).Notification_AR_Info(hex);
        // The produced text is the failure message, so a miss shows what came out.
        assertTrue(text, text.contains("2024/7/15 08:30") && text.contains("2024/7/17 20:00"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aWeekPatternWithoutCountIsRefused() {
        // encode without COUNT throws IllegalArgumentException, and the expected attribute turns
        // that into a pass.
        new AccessDataEncoder().encode(byWeek());
    }
}
