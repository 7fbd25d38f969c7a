/*
 * Checks the log manager after engine initialisation, with log expiration set to two days. A
 * day-named log file three days old must be deleted, while a one-day-old file and a file not named
 * by that pattern must stay. An error message must reach the registered listener with its content
 * intact. The line written to today's file must match it except that the content is emptied.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitParams;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMLogManagerTest extends MeetingTestBase {

    /**
     * Subtracts daysAgo whole days from now and formats the result as yyyy-MM-dd, the date part of
     * the am_<date>.log names used below. The 24L keeps the product a long. For example, 3
     * subtracts 259200000 ms.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000));
    }

    /**
     * Returns the first line containing "exception", or null if the file does not exist yet, has
     * no such line or cannot be read, so that waitFor can keep polling while the writer catches
     * up.
     */
    private static String exceptionLine(File file) {
        try {
            return file.exists() ? Files.readAllLines(file.toPath()).stream().filter(l -> l.contains("exception")).findFirst().orElse(null) : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void writesMaskedLinesToTheDayFileDropsOldFilesAndCallsTheListener() throws Exception {
        File logs = new File(folder.getRoot(), "AMLogs");
        logs.mkdirs();
        // Three days and one day old sit on either side of the two-day expiration set below;
        // other.txt does not follow the am_<date>.log pattern.
        File old = new File(logs, "am_" + day(3) + ".log");
        File kept = new File(logs, "am_" + day(1) + ".log");
        File other = new File(logs, "other.txt");
        for (File file : new File[]{old, kept, other}) {
            file.createNewFile();
        }
        AgoraMeetingInitParams params = initParams();
        params.setShowLog(true);
        params.setLogExpirationDays(2);
        engine().initialize(params);
        List<String> lines = new ArrayList<>();
        AMLogManager.getInstance().setLogListener(lines::add);

        AMLogManager.getInstance().sendErrorMessageWithStr("secret words", "Tag");
        File today = new File(logs, "am_" + day(0) + ".log");
        // Polls until the listener has the message and today's file holds an exception line, so
        // the checks below do not run before the asynchronous write.
        waitFor(() -> lines.stream().anyMatch(l -> l.contains("secret words")) && exceptionLine(today) != null);

        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(other.exists());
        // The listener line is the first one containing "exception", picked the same way as the
        // file line, so the two are comparable.
        String line = lines.stream().filter(l -> l.contains("exception")).findFirst().get();
        assertTrue(line.contains("\"content\":\"secret words\""));
        String written = exceptionLine(today);
        assertTrue(written.contains("\"content\":\"\""));
        // Deleting the secret text from the listener copy must give the written line exactly, so
        // the masking changes nothing but the content value.
        assertEquals(line.replace("secret words", ""), written);
    }
}
