/*
 * Extends the app's content provider with special handling for bus stops and tickets, and hands
 * every other URI type to the parent. Bus stop queries are grouped by name and zone id, so
 * repeated stops collapse into one row. Bulk ticket inserts use INSERT OR IGNORE, so rows that
 * break a table constraint are skipped instead of aborting the batch. Bulk bus stop inserts write
 * the rows and then, in the same transaction, rebuild the search suggestions in
 * Bus_Stop_Virtual_Database from every stored stop.
 */
package no.dalletro.mobileticket.data.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import no.dalletro.android.searchable.Bus_Stop_Virtual_Database;

public class ExtendedMobileTicketProvider extends MobileTicketProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        final UriType type = getUriType(uri);
        Cursor result = null;
        switch (type) {
            case D_BBUS_STOP: {
                final SQLiteDatabase db = getDatabase(getContext());
                // Stops that share a name and zone id come back as a single row, while the
                // caller's sortOrder still sets the ordering.
                String orderByString = MobileTicketContent.DBbus_stop.Columns.NAME + ","
                        + MobileTicketContent.DBbus_stop.Columns.ZONE_ID;
                // passed as the GROUP BY clause
                result = db.query(type.getTableName(), projection, where, whereArgs, orderByString, null, sortOrder);
                // Registering the URI lets the notifyChange calls in bulkInsert refresh open
                // cursors; this is skipped for a temporary provider instance.
                if (result != null && !isTemporary()) {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            }
            default:
                result = super.query(uri, projection, where, whereArgs, sortOrder);
                break;
        }
        return result;
    }

    /**
     * Swapped into the generated insert SQL, so a statement containing INSERT INTO becomes INSERT
     * OR IGNORE INTO and the rest stays the same. This only works while getInsertSql contains
     * exactly that text, trailing space included.
     */
    public static String insertOrIgnorePrefix = "INSERT OR IGNORE INTO ";

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final UriType type = getUriType(uri);
        int nrOfInserts = 0;
        final SQLiteDatabase db = getDatabase(getContext());

        switch (type) {
            case D_BTICKET: {
                try {
                    db.beginTransaction();
                    // One statement is compiled and then reused for every row inside the
                    // transaction.
                    final SQLiteStatement insertStatement = db.compileStatement(MobileTicketContent.DBticket.getInsertSql().replace("INSERT INTO ", insertOrIgnorePrefix));
                    try {
                        for (ContentValues v : values) {
                            MobileTicketContent.DBticket.bindValues(insertStatement, v);
                            insertStatement.execute();
                            insertStatement.clearBindings();
                        }
                    } finally {
                        insertStatement.close();
                    }

                    db.setTransactionSuccessful();
                    // Counts every row submitted, including any that OR IGNORE skipped, so it is
                    // not the number of new rows.
                    nrOfInserts = values.length;
                } finally {
                    // If any execute throws, setTransactionSuccessful is never reached, so
                    // endTransaction rolls back the whole batch and the exception propagates.
                    db.endTransaction();
                }

                // Reached only after a committed transaction.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case D_BBUS_STOP: {
                try {
                    db.beginTransaction();
                    // A plain INSERT, without the OR IGNORE prefix.
                    final SQLiteStatement insertStatement = db.compileStatement(MobileTicketContent.DBbus_stop.getInsertSql());
                    try {
                        for (ContentValues v : values) {
                            MobileTicketContent.DBbus_stop.bindValues(insertStatement, v);
                            insertStatement.execute();
                            insertStatement.clearBindings();
                        }
                    } finally {
                        insertStatement.close();
                    }
                    nrOfInserts = values.length;
                    // The suggestions are built from every stored stop, one row per stop id, as
                    // the search index is replaced on each load.
                    Cursor stored = db.query(type.getTableName(), null, null, null, MobileTicketContent.DBbus_stop.Columns.WS_ID.getColumnName(), null, null);
                    // The array is sized from the cursor count and filled by cursor position, so
                    // index i holds the suggestion for row i.
                    ContentValues[] suggestValuesArray = new ContentValues[stored.getCount()];
                    while (stored.moveToNext()) {
                        ContentValues v = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(stored, v);
                        suggestValuesArray[stored.getPosition()] = toSuggestValues(v, stored.getPosition());
                    }
                    stored.close();
                    // An empty values array leaves the search index as it was.
                    if (nrOfInserts > 0 && suggestValuesArray.length > 0) {
                        Bus_Stop_Virtual_Database searchDb = new Bus_Stop_Virtual_Database(getContext());
                        searchDb.loadStops(suggestValuesArray);
                    }

                    // The commit comes after the search load, so a failure while loading
                    // suggestions also rolls back the inserted stops.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            default:
                nrOfInserts = super.bulkInsert(uri, values);

        }
        return nrOfInserts;
    }

    /**
     * Builds one search suggestion row from a stored stop, holding its ws id, the stop name as
     * suggest_text_1, and as suggest_text_2 the zone name, or the zone id when the zone name is
     * null or empty. For example, a stop with an empty zone name and zone id 3 gets a
     * suggest_text_2 of 3.
     */
    private ContentValues toSuggestValues(ContentValues busStopvalues, int suggestIndex) {
        ContentValues result = new ContentValues();
        result.put(Bus_Stop_Virtual_Database.wsIdColumn, busStopvalues.getAsLong(MobileTicketContent.DBbus_stop.Columns.WS_ID.getColumnName()));
        result.put("suggest_text_1", busStopvalues.getAsString(MobileTicketContent.DBbus_stop.Columns.NAME.getColumnName()));
        if (TextUtils.isEmpty(busStopvalues.getAsString(MobileTicketContent.DBbus_stop.Columns.ZONE_NAME.getColumnName()))) {
            result.put("suggest_text_2", busStopvalues.getAsString(MobileTicketContent.DBbus_stop.Columns.ZONE_ID.getColumnName()));
        } else {
            result.put("suggest_text_2", busStopvalues.getAsString(MobileTicketContent.DBbus_stop.Columns.ZONE_NAME.getColumnName()));
        }

        return result;

    }

}
