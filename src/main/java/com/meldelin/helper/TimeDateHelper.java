package com.meldelin.helper;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeDateHelper
{


    /**
     * Converts milliseconds to human readable timer format
     * @param millis Time in milliseconds
     * @return Formatted time (H:M:S)
     */
    public static String millisToTime(final long millis)
    {
        // Each field is the remainder after removing the larger unit: 3,725,000 ms gives 01:02:05.
        // Hours do not wrap at 24, so 90,000,000 ms gives 25:00:00.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static Date delayHours(final int hours)
    {
        // Counted from now: 2 hours gives a Date 7,200,000 ms ahead of the current time.
        return new Date(System.currentTimeMillis() + hours * 60 * 60 * 1000L);
    }
}
