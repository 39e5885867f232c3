/*
 * Wraps the parent FileProvider query so the returned cursor always lists the MediaStore DATA
 * column. Each row of the parent cursor is copied into a MatrixCursor as strings, then the parent
 * cursor is closed.
 */
package com.zendarel.entity;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

public class FileProvider extends androidx.core.content.FileProvider{
    public static final String AUTHORITY = "tw.com.lanleto.fileprovider";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String[] columnNames = cursor.getColumnNames();
        String[] newColumnNames = columnNamesWithData(columnNames);

        MatrixCursor matrixCursor = new MatrixCursor(newColumnNames, cursor.getCount());

        // Rewinds before the loop so copying starts at the first row. Values are read with
        // getString, so numeric columns come back as text, and no value is added for an appended
        // DATA column.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();

            for (int i = 0; i < columnNames.length; i++) {
                rowBuilder.add(cursor.getString(i));
            }
        }

        cursor.close();
        return matrixCursor;
    }

    /**
     * Returns the array unchanged when DATA is present, otherwise a copy one longer with DATA as
     * the last name.
     */
    private String[] columnNamesWithData(String[] columnNames) {
        for (String name : columnNames) {
            if (MediaStore.Images.ImageColumns.DATA.equals(name)) {
                return columnNames;
            }
        }

        int oldLength = columnNames.length;
        columnNames = Arrays.copyOf(columnNames, oldLength + 1);
        columnNames[oldLength] = MediaStore.Images.ImageColumns.DATA;
        return columnNames;
    }
}
