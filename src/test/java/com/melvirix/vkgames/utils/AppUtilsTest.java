/*
 * Tests AppUtils.formatTime in English and Russian, and AppUtils.formatText on VK mention markup,
 * under Robolectric through AppTestBase. Before each test, the default Joda zone and the Calendar
 * in Utils' static mCalendar are moved to a zone where it is about noon. After each test, the
 * saved Joda zone and the JVM default TimeZone are put back. ago and at read the live clock, so
 * the relative cases leave some slack for the time spent formatting.
 */
package com.melvirix.vkgames.utils;

import static org.junit.Assert.assertEquals;

import com.calvotor.common_lib.utils.Utils;
import com.melvirix.vkgames.AppTestBase;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class AppUtilsTest extends AppTestBase {
    private DateTimeZone zone;
    private DateTime today;

    /** Days are counted in a zone where it is now about noon, so "today" and "yesterday" hold at any hour. */
    @Before
    public void noonZone() throws Exception {
        zone = DateTimeZone.getDefault();
        // The whole UTC hour h (0 to 23) gives an offset of 12 - h, which runs from -11 to +12.
        // For example, at 15:40 UTC h is 15, the offset is -3 and local time is 12:40.
        DateTimeZone noon = DateTimeZone.forOffsetHours(12 - (int) (System.currentTimeMillis() / 3600000 % 24));
        DateTimeZone.setDefault(noon);
        ((Calendar) getStatic(Utils.class, "mCalendar")).setTimeZone(noon.toTimeZone());
        today = new DateTime(noon).withTimeAtStartOfDay();
    }

    @After
    public void restoreZone() throws Exception {
        DateTimeZone.setDefault(zone);
        ((Calendar) getStatic(Utils.class, "mCalendar")).setTimeZone(TimeZone.getDefault());
    }

    private static String ago(long millis) {
        return at(System.currentTimeMillis() - millis);
    }

    private static String at(long millis) {
        return AppUtils.formatTime(RuntimeEnvironment.getApplication(), new Date(millis));
    }

    @Test
    public void formatTimeInEnglish() {
        // A time 5 s in the future is expected to read as one second ago.
        assertEquals("one second ago", ago(-5000));
        assertEquals("30 seconds ago", ago(30500));
        assertEquals("two minutes ago", ago(150000));
        // 90 minutes must read as one hour, so a partial hour is dropped, not rounded up.
        assertEquals("one hour ago", ago(5400000));
        assertEquals("two hours ago", ago(9000000));
        // 510 minutes after today's midnight is 08:30; the next case, 225 minutes before it, is
        // 20:15 of the day before.
        assertEquals("today at 08:30", at(today.plusMinutes(510).getMillis()));
        assertEquals("yesterday at 20:15", at(today.minusMinutes(225).getMillis()));
        assertEquals("1 June at 09:05", at(new DateTime(2024, 6, 1, 9, 5, today.getZone()).getMillis()));
    }

    @Test
    @Config(qualifiers = "ru")
    public void formatTimeInRussianUsesThreePluralForms() {
        Locale.setDefault(new Locale("ru"));
        // The form follows the last digits: 1 and 21 take секунду, 3 and 22 take секунды, and 5,
        // 11 and 12 take секунд.
        assertEquals("одну секунду назад", ago(1500));
        assertEquals("три секунды назад", ago(3500));
        assertEquals("пять секунд назад", ago(5500));
        assertEquals("12 секунд назад", ago(12500));
        assertEquals("21 секунду назад", ago(21500));
        assertEquals("22 секунды назад", ago(22500));
        assertEquals("11 минут назад", ago(690000));
        assertEquals("две минуты назад", ago(150000));
        assertEquals("один час назад", ago(5400000));
        assertEquals("два часа назад", ago(9000000));
        assertEquals("сегодня в 08:30", at(today.plusMinutes(510).getMillis()));
        assertEquals("вчера в 20:15", at(today.minusMinutes(225).getMillis()));
        assertEquals("1 июня в 09:05", at(new DateTime(2024, 6, 1, 9, 5, today.getZone()).getMillis()));
    }

    @Test
    public void formatTextShowsNamesOfEveryMention() {
        assertEquals("Иван and Ann, Game news!", AppUtils.formatText("[id1|Иван] and [id2|Ann], [club5|Game news]!"));
    }
}
