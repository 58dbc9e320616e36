/*
 * Fetches an iCalendar file on a background thread and turns each VEVENT into an insert Intent for
 * the Android calendar provider. It then hands the list to the host on the main thread. start is
 * the only way in, because the constructor is private. Fetch or parse failures are logged and give
 * an empty or partial list, so the host is always called.
 */
package com.zalvitro.androidreader.support;

import air.com.yudu.ReaderAIR3506203.R;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.zalvitro.androidreader.ReaderHost;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class IcsImportTask extends AsyncTask<String, Void, List<Intent>> {
    private static final String TAG = IcsImportTask.class.getName();
    private final ReaderHost host;

    private IcsImportTask(ReaderHost host) {
        this.host = host;
    }

    @Override
    protected List<Intent> doInBackground(String... sources) {
        List<Intent> intents = new ArrayList<>();

        InputStream icsSource = null;
        // Only the first source is used.
        String url = sources[0];

        if (url.startsWith("webcal")) {
            url = url.replaceFirst("webcal", "http");
        }

        try {
            icsSource = new URL(url).openStream();
            CalendarBuilder calendarBuilder = new CalendarBuilder();

            // Components other than VEVENT, such as time zones, are skipped.
            for (Object o : calendarBuilder.build(icsSource).getComponents()) {
                if (o instanceof VEvent) {
                    intents.add(toIntent((VEvent) o));
                }
            }
        } catch (IOException | ParserException e) {
            Log.d(TAG, String.format("Failed to fetch .ics file from %s (%s)", url, e.getMessage()));
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(icsSource);
        }

        return intents;
    }

    private Intent toIntent(VEvent e) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        // The start time's zone is preferred, and the end time's zone is used only if the start
        // has none.
        VTimeZone eventTz = null;

        if (e.getStartDate() != null) {
            DtStart start = e.getStartDate();
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getDate().getTime());

            if (start.getTimeZone() != null) {
                if (start.getTimeZone().getVTimeZone() != null) {
                    eventTz = start.getTimeZone().getVTimeZone();
                }
            }
        }

        if (e.getEndDate() != null) {
            DtEnd end = e.getEndDate();
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getDate().getTime());

            if (eventTz == null && end.getTimeZone() != null) {
                if (end.getTimeZone().getVTimeZone() != null) {
                    eventTz = end.getTimeZone().getVTimeZone();
                }
            }
        }

        if (eventTz != null) {
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, eventTz.getTimeZoneId().getValue());
        }

        if (e.getSummary() != null) {
            intent.putExtra(CalendarContract.Events.TITLE, e.getSummary().getValue().trim());
        }

        if (e.getDescription() != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, e.getDescription().getValue().trim());
        }

        if (e.getLocation() != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, e.getLocation().getValue().trim());
        }

        // UID_2445 is only set on API level 17 or higher.
        if (e.getUid() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            intent.putExtra(CalendarContract.Events.UID_2445, e.getUid().getValue());
        }

        return intent;
    }

    @Override
    protected void onPostExecute(List<Intent> intents) {
        host.startIntents(intents, R.string.calendar_intent_failure_message);
    }

    /**
     * The check is case-sensitive and needs ".ics" at the very end, so a URL with a query string
     * after it does not match.
     */
    public static boolean isIcsUrl(String url) {
        return url.endsWith(".ics");
    }

    public static void start(ReaderHost host, String url) {
        IcsImportTask task = new IcsImportTask(host);
        task.execute(url);
    }
}
