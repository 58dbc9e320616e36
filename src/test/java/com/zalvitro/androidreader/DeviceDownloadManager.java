/*
 * Replaces Robolectric's DownloadManager query with a MatrixCursor that copies the id,
 * downloaded-bytes and total-size columns as long values, so code that reads them as ints works as
 * it does on a device.
 */
package com.zalvitro.androidreader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's download cursor reads sizes only as longs; a device's reads them as ints too.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Each row of the original cursor is copied column by column; the original is closed once
        // all rows are copied.
        Cursor rows = super.query(query);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        while (rows.moveToNext()) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = rows.getLong(rows.getColumnIndex(COLUMNS[i]));
            }
            cursor.addRow(row);
        }
        rows.close();
        return cursor;
    }
}
