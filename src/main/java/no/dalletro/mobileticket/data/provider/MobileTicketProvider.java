/*
 * Serves the app's local SQLite tables through a content provider, with one URI per table and one
 * per row. A URI is matched to a UriType whose ordinal is its matcher code. The type supplies the
 * table name and MIME type, and for a row URI the _id from the path is put in front of the
 * selection and its arguments. The database is opened lazily and kept for the provider's lifetime.
 * Writes notify observers of the URI, query cursors listen for those notices, and bulkInsert and
 * applyBatch each run in one transaction.
 */
package no.dalletro.mobileticket.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBbus_stop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBcounty;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBfee_type;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBline;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBnb_timetable;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBproduct;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBuser;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBzone;

/**
 * The local database of the MobileTicketContent tables. Each table is reached through its own URI
 * (the base URI, "/", the table name), and one row through that URI followed by "/" and its _id.
 */
public class MobileTicketProvider extends ContentProvider {

    /**
     * The authority comes from MobileTicketContent's base URI, so the matcher and the content URIs
     * agree on it.
     */
    public static final String AUTHORITY = MobileTicketContent.CONTENT_URI.getAuthority();

    private static final String DATABASE_NAME = "MobileTicketProvider.db";
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade with the old and new versions
     * on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The order of these constants matters: the static block registers each constant under its
     * ordinal, and getUriType indexes values() by the match code. Each table has a directory
     * constant and a matching _ID constant for one row.
     */
    protected enum UriType {
        D_BNB_TIMETABLE(DBnb_timetable.TABLE_NAME, DBnb_timetable.CONTENT_TYPE_DIR),
        D_BNB_TIMETABLE_ID(DBnb_timetable.TABLE_NAME, DBnb_timetable.CONTENT_TYPE_ITEM),
        D_BCOUNTY(DBcounty.TABLE_NAME, DBcounty.CONTENT_TYPE_DIR),
        D_BCOUNTY_ID(DBcounty.TABLE_NAME, DBcounty.CONTENT_TYPE_ITEM),
        D_BZONE(DBzone.TABLE_NAME, DBzone.CONTENT_TYPE_DIR),
        D_BZONE_ID(DBzone.TABLE_NAME, DBzone.CONTENT_TYPE_ITEM),
        D_BLINE(DBline.TABLE_NAME, DBline.CONTENT_TYPE_DIR),
        D_BLINE_ID(DBline.TABLE_NAME, DBline.CONTENT_TYPE_ITEM),
        D_BBUS_STOP(DBbus_stop.TABLE_NAME, DBbus_stop.CONTENT_TYPE_DIR),
        D_BBUS_STOP_ID(DBbus_stop.TABLE_NAME, DBbus_stop.CONTENT_TYPE_ITEM),
        D_BPRODUCT(DBproduct.TABLE_NAME, DBproduct.CONTENT_TYPE_DIR),
        D_BPRODUCT_ID(DBproduct.TABLE_NAME, DBproduct.CONTENT_TYPE_ITEM),
        D_BFEE_TYPE(DBfee_type.TABLE_NAME, DBfee_type.CONTENT_TYPE_DIR),
        D_BFEE_TYPE_ID(DBfee_type.TABLE_NAME, DBfee_type.CONTENT_TYPE_ITEM),
        D_BTICKET(DBticket.TABLE_NAME, DBticket.CONTENT_TYPE_DIR),
        D_BTICKET_ID(DBticket.TABLE_NAME, DBticket.CONTENT_TYPE_ITEM),
        D_BUSER(DBuser.TABLE_NAME, DBuser.CONTENT_TYPE_DIR),
        D_BUSER_ID(DBuser.TABLE_NAME, DBuser.CONTENT_TYPE_ITEM);

        private final String tableName, type;

        UriType(String tableName, String type) {
            this.tableName = tableName;
            this.type = type;
        }

        public String getTableName() {
            return tableName;
        }

        public String getType() {
            return type;
        }

        /** The URI names one row: the table's URI followed by its _id. */
        boolean isItem() {
            // D_BZONE_ID gives true and is registered with "/#" after its table name, so it
            // matches only a numeric last segment. D_BZONE gives false and matches the bare table
            // path.
            return name().endsWith("_ID");
        }
    }

    /**
     * A URI without an entry returns NO_MATCH (-1), which getUriType turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (UriType type : UriType.values()) {
            URI_MATCHER.addURI(AUTHORITY, type.isItem() ? type.getTableName() + "/#" : type.getTableName(), type.ordinal());
        }
    }

    /**
     * One handle is shared by every call. It is opened once under getDatabase's lock and is not
     * closed in this class.
     */
    private SQLiteDatabase database;

    protected UriType getUriType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return UriType.values()[match];
    }

    /**
     * synchronized so that two threads making the first call do not both open a helper.
     */
    protected synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            database = new DatabaseHelper(context).getWritableDatabase();
        }
        return database;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DBnb_timetable.createTable(db);
            DBcounty.createTable(db);
            DBzone.createTable(db);
            DBline.createTable(db);
            DBbus_stop.createTable(db);
            DBproduct.createTable(db);
            DBfee_type.createTable(db);
            DBticket.createTable(db);
            DBuser.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DBnb_timetable.onUpgrade(db, oldVersion, newVersion);
            DBcounty.onUpgrade(db, oldVersion, newVersion);
            DBzone.onUpgrade(db, oldVersion, newVersion);
            DBline.onUpgrade(db, oldVersion, newVersion);
            DBbus_stop.onUpgrade(db, oldVersion, newVersion);
            DBproduct.onUpgrade(db, oldVersion, newVersion);
            DBfee_type.onUpgrade(db, oldVersion, newVersion);
            DBticket.onUpgrade(db, oldVersion, newVersion);
            DBuser.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database. Opening waits until the first query or write
        // calls getDatabase.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return getUriType(uri).getType();
    }

    /** For a one-row URI, the selection is narrowed to that row's _id, the first of argsWithId. */
    private static String whereWithId(UriType type, String where) {
        if (!type.isItem()) {
            return where;
        }
        // Example: a row URI ending in "/7" with where "name = ?" and args {"x"} becomes "_id = ?
        // AND (name = ?)" with args {"7", "x"}. The parentheses keep an OR in the caller's where
        // from getting past the _id test.
        return TextUtils.isEmpty(where) ? "_id = ?" : "_id = ? AND (" + where + ")";
    }

    private static String[] argsWithId(UriType type, Uri uri, String[] whereArgs) {
        if (!type.isItem()) {
            return whereArgs;
        }
        String[] args = new String[whereArgs == null ? 1 : whereArgs.length + 1];
        // ContentUris.parseId reads the last path segment, which the matcher's "#" has already
        // required to be numeric.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (whereArgs != null) {
            System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        // Temporary provider instances send no change notices.
        if (!isTemporary()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        UriType type = getUriType(uri);
        Cursor cursor = getDatabase(getContext()).query(type.getTableName(), projection, whereWithId(type, where), argsWithId(type, uri, whereArgs), null, null, sortOrder);
        // With a notification URI set, the cursor hears the notifyChange that a later write on
        // this URI sends.
        if (cursor != null && !isTemporary()) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UriType type = getUriType(uri);
        // insertOrThrow throws SQLException on a failed insert instead of returning -1, so the
        // returned URI always carries a real row id.
        long id = getDatabase(getContext()).insertOrThrow(type.getTableName(), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        UriType type = getUriType(uri);
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A failing row throws before setTransactionSuccessful, so endTransaction rolls
                // back every row of this call and no notice is sent.
                db.insertOrThrow(type.getTableName(), null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notice is sent for the whole batch, not one per row.
        notifyChange(uri);
        // This is the input count. An empty array gives 0 and still sends a notice.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        UriType type = getUriType(uri);
        // For a row URI, only that _id can match. The notice is sent even when count is 0.
        int count = getDatabase(getContext()).update(type.getTableName(), values, whereWithId(type, where), argsWithId(type, uri, whereArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        UriType type = getUriType(uri);
        // Deletes use the same _id narrowing as update. A null where on a table URI deletes every
        // row of that table.
        int count = getDatabase(getContext()).delete(type.getTableName(), whereWithId(type, where), argsWithId(type, uri, whereArgs));
        notifyChange(uri);
        return count;
    }

    /** All operations in one transaction: one that fails undoes the others. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            // super.applyBatch runs each operation through this provider's insert, update and
            // delete. Those methods reuse the same database handle and so join this transaction.
            // An exception skips setTransactionSuccessful, and endTransaction rolls back the whole
            // batch.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
