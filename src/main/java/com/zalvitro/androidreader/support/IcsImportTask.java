package com.zalvitro.androidreader.support;

import air.com.yudu.ReaderAIR3506203.R;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.zalvitro.androidreader.ReaderHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an .ics file off the main thread, builds one calendar insert intent per event, and
 * passes them to the host.
 */
public class IcsImportTask extends AsyncTask<String, Void, List<Intent>> {
    private static final String TAG = IcsImportTask.class.getName();
    private final ReaderHost listener;

    /**
     * Use start() instead.
     */
    private IcsImportTask(ReaderHost listener) {
        this.listener = listener;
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
            c.a.a.a.a_2 calendarBuilder = new c.a.a.a.a_2();

            for (Object o : calendarBuilder.a(icsSource).a()) {
                if (o instanceof c.a.a.b.a.h) {
                    intents.add(toIntent((c.a.a.b.a.h) o));
                }
            }
        } catch (IOException | c.a.a.a.g e) {
            // On failure the intents built so far, possibly none, are still returned and passed to
            // the host.
            Log.d(TAG, String.format("Failed to fetch .ics file from %s (%s)", url, e.getMessage()));
        } finally {
            org.apache.commons.c.b_2.a(icsSource);
        }

        return intents;
    }

    /**
     * Each field is added only if present. The time zone comes from the start, falling back to the
     * end. Text fields are trimmed.
     */
    private Intent toIntent(c.a.a.b.a.h e) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        c.a.a.b.a.k eventTz = null;

        if (e.e() != null) {
            c.a.a.b.c.q start = e.e();
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.d().getTime());

            if (start.e() != null) {
                if (start.e().a() != null) {
                    eventTz = start.e().a();
                }
            }
        }

        if (e.h() != null) {
            c.a.a.b.c.o end = e.h();
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.d().getTime());

            if (eventTz == null && end.e() != null) {
                if (end.e().a() != null) {
                    eventTz = end.e().a();
                }
            }
        }

        if (eventTz != null) {
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, eventTz.d().a());
        }

        if (e.g() != null) {
            intent.putExtra(CalendarContract.Events.TITLE, e.g().a().trim());
        }

        if (e.d() != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, e.d().a().trim());
        }

        if (e.f() != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, e.f().a().trim());
        }

        // UID_2445 exists only from API 17.
        if (e.j() != null && Build.VERSION.SDK_INT >= 17) {
            intent.putExtra(CalendarContract.Events.UID_2445, e.j().a());
        }

        return intent;
    }

    /**
     * Runs on the main thread, even when the list is empty.
     */
    @Override
    protected void onPostExecute(List<Intent> intents) {
        listener.startIntents(intents, R.string.calendar_intent_failure_message);
    }

    /**
     * A case-sensitive suffix check: "a.ics?x=1" does not match.
     */
    public static boolean isIcsUrl(String url) {
        return url.endsWith(".ics");
    }

    public static void start(ReaderHost host, String url) {
        IcsImportTask task = new IcsImportTask(host);
        task.execute(url);
    }
}
