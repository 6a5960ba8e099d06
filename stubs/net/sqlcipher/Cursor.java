package net.sqlcipher;

import android.database.CursorWrapper;

/**
 * Stand-in for SQLCipher for Android's cursor, whose library is served only with native libraries
 * for Android devices: a cursor of Android's own database, handed on unchanged.
 */
public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
