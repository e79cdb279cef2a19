/*
 * Checks small helpers in CommonFunction, namely date text, the IP test, the pinyin initial and
 * the cookie file, along with MyCrashHandler's report-and-pass-on behaviour. Each test runs
 * against the app context from AppHost.
 */
package com.zenmetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.util.exceptionhandler.MyCrashHandler;

import java.io.File;
import java.util.Calendar;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Test;

public class CommonFunctionTest extends AppHost {

    @Test
    public void datesAreStoredAsSortableTextAndShownShort() throws Exception {
        String now = CommonFunction.getCurDateToStr();
        // Fixed-width, zero-padded fields make text order match time order, which the
        // month-boundary comparison below confirms.
        assertTrue(now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertTrue(Math.abs(DatabaseHelper.sqlitDateFormat.parse(now).getTime() - System.currentTimeMillis()) < 5000);
        assertTrue("2026-09-30 23:59:59".compareTo("2026-10-01 00:00:00") < 0);

        // A time from today is shown as hours and minutes, characters 11 to 15.
        assertEquals(now.substring(11, 16), CommonFunction.getTimeFromDate(now));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String earlier = DatabaseHelper.sqlitDateFormat.format(yesterday.getTime());
        // An earlier day is shown as month and day, characters 5 to 9.
        assertEquals(earlier.substring(5, 10), CommonFunction.getTimeFromDate(earlier));
        // Null input gives an empty string instead of an exception.
        assertEquals("", CommonFunction.getTimeFromDate(null));
    }

    @Test
    public void onlyDottedQuadsAreIPs() {
        assertTrue(CommonFunction.isIP("127.0.0.1"));
        assertFalse(CommonFunction.isIP("im.school-service.example"));
        // 256 is above the largest octet value, and three parts are too few, so both fail.
        assertFalse(CommonFunction.isIP("256.1.1.1"));
        assertFalse(CommonFunction.isIP("10.0.0"));
    }

    @Test
    public void contactsAreIndexedByPinyinInitial() {
        // The index is the uppercase pinyin initial of the first character.
        assertEquals("Z", CommonFunction.encodeHanZiToIndex("张老师"));
        assertEquals("L", CommonFunction.encodeHanZiToIndex("李老师"));
        assertEquals("W", CommonFunction.encodeHanZiToIndex("王芳"));
        assertEquals("C", CommonFunction.encodeHanZiToIndex("陈"));
        assertEquals("A", CommonFunction.encodeHanZiToIndex("安"));
        // A Latin first letter is uppercased.
        assertEquals("T", CommonFunction.encodeHanZiToIndex("tom"));
        // A leading digit or an empty string has no index and gives null.
        assertNull(CommonFunction.encodeHanZiToIndex("3班"));
        assertNull(CommonFunction.encodeHanZiToIndex(""));
    }

    @Test
    public void savedSessionCookieCountsUntilTheNextSessionReplacesIt() {
        // Before anything is saved, even the empty cookie is not found.
        assertFalse(CommonFunction.checkCookieIsInFile(app, ""));
        CommonFunction.setCookieStore(new BasicCookieStore());
        CommonFunction.addCookieToFile(app, "[name: session][value: one]");
        CommonFunction.addCookieToFile(app, "[name: lang][value: zh]");
        // Once cookies are saved, the empty string is reported as present.
        assertTrue(CommonFunction.checkCookieIsInFile(app, ""));
        assertTrue(CommonFunction.checkCookieIsInFile(app, "[name: session][value: one]"));
        assertTrue(CommonFunction.checkCookieIsInFile(app, "[name: lang][value: zh]"));

        // A new store followed by a new session cookie replaces the saved one, so the first
        // session no longer counts.
        CommonFunction.setCookieStore(new BasicCookieStore());
        CommonFunction.addCookieToFile(app, "[name: session][value: two]");
        assertFalse(CommonFunction.checkCookieIsInFile(app, "[name: session][value: one]"));
        assertTrue(CommonFunction.checkCookieIsInFile(app, "[name: session][value: two]"));
    }

    @Test
    public void crashIsReportedThenHandedOn() {
        // The current default handler is kept so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // Installed before the crash handler so the crash handler chains to it and the test can
        // see what was passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            new MyCrashHandler().init(app);
            RuntimeException crash = new IllegalStateException("broken on purpose");
            // Calls the installed default, which is now the crash handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // The same exception object must reach the previous handler.
            assertSame(crash, handedOn[0]);
            File[] reports = new File(DiskUtil.getProjectFolderPath()).listFiles((d, n) -> n.startsWith("crash-"));
            // Exactly one report file, named with the crash- prefix, is written to the project
            // folder.
            assertEquals(1, reports.length);
            assertTrue(DiskUtil.getContentFromFile(reports[0].getPath()).contains("broken on purpose"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
