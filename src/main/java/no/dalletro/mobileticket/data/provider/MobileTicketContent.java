/*
 * Defines the schema and the row-insert plumbing for nine SQLite tables that are served under one
 * content-provider authority, with one nested final class per table. Each nested class pairs a
 * Columns enum with static helpers that create the table, react to a database version change,
 * build a parameterised INSERT and bind one ContentValues row to it. The enum's declaration order
 * does double duty: it gives the cursor index under DEFAULT_PROJECTION and the bind position in
 * the INSERT. Callers in this package compile getInsertSql into an SQLiteStatement, then call
 * bindValues for each row before running it.
 */
package no.dalletro.mobileticket.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import no.dalletro.mobileticket.data.provider.util.ColumnMetadata;

/**
 * Abstract, with a private constructor, so only the nested table classes can extend it and nothing
 * can be instantiated. It serves purely as a namespace for per-table constants and static helpers.
 */
public abstract class MobileTicketContent {

    /**
     * Base content URI shared by every table. Each nested class appends "/" and a literal path
     * segment to it, giving for example the base string followed by "/dBzone" for the zone table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://no.dalletro.mobileticket.akt.provider.MobileTicketProvider");

    /**
     * Reachable only from the nested classes, because private access spans the whole top-level
     * class. Their own private constructors in turn keep them uninstantiable.
     */
    private MobileTicketContent() {

    }

    /**
     * Schema and insert helpers for the timetable table. A row ties a stop_id, name, direction and
     * day_type to an integer time, and day_type and time carry secondary indexes.
     */
    public static final class DBnb_timetable extends MobileTicketContent {

        /**
         * Used in the CREATE, DROP, INDEX and INSERT statements. CONTENT_URI below spells the same
         * segment as a separate literal, so renaming this constant does not change the URI.
         */
        public static final String TABLE_NAME = "dBnb_timetable";

        /**
         * MIME types for a single row and for a set of rows, in the vnd.android.cursor.item and
         * vnd.android.cursor.dir forms that content providers report from getType.
         */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbnb_timetable";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbnb_timetable";

        /**
         * Log tag taken from the simple class name, so it reads "DBnb_timetable" in logcat.
         */
        private static final String TAG = DBnb_timetable.class.getSimpleName();

        /**
         * Private, so the class is never instantiated; all of its useful members are static.
         */
        private DBnb_timetable() {
            super();
        }

        /**
         * Evaluated during class initialisation from the already-parsed base URI, whose string
         * form is concatenated with "/dBnb_timetable" and parsed again.
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBnb_timetable");

        /**
         * Lists every column in the same order as the Columns enum. A cursor opened with this
         * projection therefore has each column at Columns.X.getIndex(), for example TIME at index
         * 5.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.STOP_ID.getColumnName(),
            Columns.NAME.getColumnName(),
            Columns.DIRECTION.getColumnName(),
            Columns.DAY_TYPE.getColumnName(),
            Columns.TIME.getColumnName()

        };

        /**
         * Declaration order is load-bearing: ordinal 0 must stay _ID, and the remaining order must
         * match both getInsertSql and DEFAULT_PROJECTION. Inserting or reordering a constant
         * shifts every later bind position and cursor index.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                STOP_ID("stop_id","text"),
                NAME("name","text"),
                DIRECTION("direction","integer"),
                DAY_TYPE("day_type","text"),
                TIME("time","integer");

                /**
                 * Immutable per-constant metadata: the SQL column name and the SQLite type keyword
                 * that createTable splices into the DDL.
                 */
                private final String columnName, columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Returns the ordinal, which serves as two kinds of index. SQLiteStatement bind
                 * positions start at 1 and the INSERT leaves out _id (ordinal 0), so STOP_ID
                 * (ordinal 1) lands on the first placeholder and TIME (ordinal 5) on the fifth.
                 * Under DEFAULT_PROJECTION the same ordinal is the 0-based cursor column.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }
            }

        public static void createTable(SQLiteDatabase db) {

            // Column order here follows the enum. _id is "integer PRIMARY KEY AUTOINCREMENT", so
            // SQLite assigns it and does not reuse numbers of deleted rows. DEFAULT 1 on direction
            // only applies when an insert omits that column, and the prepared insert below always
            // binds it.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.STOP_ID.getColumnName() + " " + Columns.STOP_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() + ", " 
            + Columns.DIRECTION.getColumnName() + " " + Columns.DIRECTION.getColumnType() + " DEFAULT 1, " 
            + Columns.DAY_TYPE.getColumnName() + " " + Columns.DAY_TYPE.getColumnType() + ", " 
            + Columns.TIME.getColumnName() + " " + Columns.TIME.getColumnType() 
            + ");");

            //Creation of indexes to speedup queries:

            //Automatic data access optimization using indexes:
            db.execSQL("CREATE INDEX " + TABLE_NAME +"_day_type on " + TABLE_NAME + "(" + Columns.DAY_TYPE.getColumnName() + ");");
            // Index names are the table name plus a suffix, for example "dBnb_timetable_time".
            // Plain CREATE INDEX fails if the name already exists, so this method expects the
            // table to be absent; onUpgrade ensures that by dropping the table, which in SQLite
            // also drops its indexes.
            db.execSQL("CREATE INDEX " + TABLE_NAME +"_time on " + TABLE_NAME + "(" + Columns.TIME.getColumnName() + ");");

        }

        /**
         * Only three outcomes exist. With oldVersion 0 and newVersion 1, the table is dropped and
         * rebuilt empty. With 1 and 1, nothing happens. With 1 and 2, or a downgrade from 2 to 1,
         * an IllegalStateException is thrown, so any future schema version needs a new branch
         * here.
         */
        public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            if (oldVersion < 1) {

                // The info log is the only trace that existing rows are discarded; the DROP below
                // uses IF EXISTS, so it also succeeds on a database that never had the table.
                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                // Thrown for any version pair that is not a fresh build and not equal, which
                // aborts whatever upgrade pass called this method.
                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Names five columns and gives five placeholders, leaving out _id so SQLite assigns
            // it. The column order must match the enum ordinals 1 to 5, because bindValues
            // addresses placeholders by getIndex rather than by position in this string.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.STOP_ID.getColumnName() + ", " + 
            Columns.NAME.getColumnName() + ", " + 
            Columns.DIRECTION.getColumnName() + ", " + 
            Columns.DAY_TYPE.getColumnName() + ", " + 
            Columns.TIME.getColumnName() + 
            " ) VALUES (?, ?, ?, ?, ?)" );

        }

        /**
         * Binds one row to a statement compiled from getInsertSql of this same class. Every
         * placeholder is written on each call, so reusing one statement across rows leaves no
         * stale values behind.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            String val = values.getAsString(Columns.STOP_ID.getColumnName());
            // A missing or null string value is bound as an empty string rather than SQL NULL, so
            // text columns filled through this path are never NULL.
            stmt.bindString(Columns.STOP_ID.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != val)?val:"");
            // getAsLong returns a boxed Long that is unboxed here, so direction and time must be
            // present in the ContentValues and convertible to a number. A value of "3" or 3 yields
            // 3, while an absent key fails with a NullPointerException before anything is bound.
            long vall = values.getAsLong(Columns.DIRECTION.getColumnName());
            stmt.bindLong(Columns.DIRECTION.getIndex(), vall);
            val = values.getAsString(Columns.DAY_TYPE.getColumnName());
            stmt.bindString(Columns.DAY_TYPE.getIndex(), (null != val)?val:"");
            vall = values.getAsLong(Columns.TIME.getColumnName());
            stmt.bindLong(Columns.TIME.getIndex(), vall);

        }

    }

    /**
     * Schema and insert helpers for a two-field table of fee_id and name text values, each keyed
     * by an autoincremented _id.
     */
    public static final class DBcounty extends MobileTicketContent {

        /**
         * Same name that appears literally in the CONTENT_URI path and in the MIME subtype below,
         * in lower case there.
         */
        public static final String TABLE_NAME = "dBcounty";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbcounty";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbcounty";

        /**
         * Log tag resolving to "DBcounty".
         */
        private static final String TAG = DBcounty.class.getSimpleName();

        private DBcounty() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBcounty".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBcounty");

        /**
         * Cursor indices under this projection are _id 0, fee_id 1 and name 2, matching the enum
         * ordinals.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
            Columns._ID.getColumnName(),
            Columns.FEE_ID.getColumnName(),
            Columns.NAME.getColumnName()
        };

        /**
         * FEE_ID must keep ordinal 1 and NAME ordinal 2, because those ordinals are the 1-based
         * placeholder positions in the two-column INSERT.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                FEE_ID("fee_id","text"),
                NAME("name","text");

                private final String columnName,  columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Ordinal used as both the cursor index and the bind position; see how
                 * getInsertSql leaves out _ID so that the two line up.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }

        }

        public static void createTable(SQLiteDatabase db) {

            // Builds "CREATE TABLE dBcounty (_id integer PRIMARY KEY AUTOINCREMENT, fee_id text,
            // name text);". Unlike the timetable table, no secondary indexes are created.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.FEE_ID.getColumnName() + " " + Columns.FEE_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                      final int oldVersion,
                                        final int newVersion) {

            // Same rule as the other tables: drop and rebuild below version 1, ignore equal
            // versions, and throw on any other pair.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                // Stops the upgrade for any non-initial version mismatch, including downgrades.
                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);
            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Two columns and two placeholders; fee_id is bound at position 1 and name at position
            // 2.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.FEE_ID.getColumnName() + ", " + 
            Columns.NAME.getColumnName() + 
            " ) VALUES (?, ?)" );

        }

        /**
         * Both columns are text, so this method needs no numeric keys and cannot fail on absent
         * values. Each absent or null entry is stored as an empty string.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            String val = values.getAsString(Columns.FEE_ID.getColumnName());
            stmt.bindString(Columns.FEE_ID.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != val)?val:"");

        }

    }

    /**
     * Schema and insert helpers for zones, each with a textual zone_id, a name and a county column
     * that also holds text.
     */
    public static final class DBzone extends MobileTicketContent {

        public static final String TABLE_NAME = "dBzone";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbzone";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbzone";

        /**
         * Log tag resolving to "DBzone".
         */
        private static final String TAG = DBzone.class.getSimpleName();

        private DBzone() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBzone".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBzone");

        /**
         * Projection order matches the enum, so county is read at cursor index 3.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.ZONE_ID.getColumnName(),
            Columns.NAME.getColumnName(),
            Columns.COUNTY.getColumnName()

        };

        /**
         * In this table zone_id is declared as text, while DBbus_stop declares its zone_id as
         * integer. Code joining the two relies on SQLite type affinity for the comparison.
         */
        public enum Columns implements ColumnMetadata{

            _ID("_id","integer"),
            ZONE_ID("zone_id","text"),
            NAME("name","text"),
            COUNTY("county","text");

            private final String columnName, columnType;

            private Columns(final String columnName, final String columnType) {

                this.columnName = columnName;
                this.columnType = columnType;

            }

            /**
             * Ordinal as bind position: ZONE_ID 1, NAME 2 and COUNTY 3, matching the three
             * placeholders.
             */
            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getColumnName() {
                return columnName;
            }

            @Override
            public String getColumnType() {
                return columnType;
            }

        }

        public static void createTable(SQLiteDatabase db) {

            // Every column except _id is text here, so inserted rows carry no column defaults or
            // constraints beyond the primary key.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.ZONE_ID.getColumnName() + " " + Columns.ZONE_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() + ", " 
            + Columns.COUNTY.getColumnName() + " " + Columns.COUNTY.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                      final int oldVersion,
                                        final int newVersion) {

            // Rebuilds the table empty when coming from a version below 1 and rejects any other
            // version change.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Three columns and three placeholders, in the same order as ordinals 1 to 3.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.ZONE_ID.getColumnName() + ", " +
            Columns.NAME.getColumnName() + ", " +
            Columns.COUNTY.getColumnName() + 
            " ) VALUES (?, ?, ?)" );

        }

        /**
         * Binds all three text columns, turning a missing or null value into an empty string. This
         * method never throws for an absent key.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            String val = values.getAsString(Columns.ZONE_ID.getColumnName());
            stmt.bindString(Columns.ZONE_ID.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.COUNTY.getColumnName());
            stmt.bindString(Columns.COUNTY.getIndex(), (null != val)?val:"");

        }

    }

    /**
     * Schema and insert helpers for lines. A row carries an integer ws_id, a name, from and to
     * route ids and a product_ws_id, all integers except the name.
     */
    public static final class DBline extends MobileTicketContent {

        public static final String TABLE_NAME = "dBline";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbline";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbline";

        /**
         * Log tag resolving to "DBline".
         */
        private static final String TAG = DBline.class.getSimpleName();

        private DBline() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBline".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBline");

        /**
         * Six projected columns in enum order; product_ws_id is read at cursor index 5.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.NAME.getColumnName(),
            Columns.FROM_ROUTE_ID.getColumnName(),
            Columns.TO_ROUTE_ID.getColumnName(),
            Columns.PRODUCT_WS_ID.getColumnName()

        };

        /**
         * Five bindable columns follow _ID. Their ordinals 1 to 5 must keep matching the INSERT
         * column order.
         */
        public enum Columns implements ColumnMetadata{

            _ID("_id","integer"),
            WS_ID("ws_id","integer"),
            NAME("name","text"),
            FROM_ROUTE_ID("from_route_id","integer"),
            TO_ROUTE_ID("to_route_id","integer"),
            PRODUCT_WS_ID("product_ws_id","integer");

            private final String columnName, columnType;

            private Columns(final String columnName, final String columnType) {

                this.columnName = columnName;
                this.columnType = columnType;

            }

            /**
             * Ordinal as bind position, for example FROM_ROUTE_ID 3 and PRODUCT_WS_ID 5.
             */
            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getColumnName() {
                return columnName;
            }

            @Override
            public String getColumnType() {
                return columnType;
            }

        }

        public static void createTable(SQLiteDatabase  db) {

            // No defaults or indexes are declared, so the integer columns hold exactly what
            // bindValues supplies.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() + ", " 
            + Columns.FROM_ROUTE_ID.getColumnName() + " " + Columns.FROM_ROUTE_ID.getColumnType() + ", " 
            + Columns.TO_ROUTE_ID.getColumnName() + " " + Columns.TO_ROUTE_ID.getColumnType() + ", " 
            + Columns.PRODUCT_WS_ID.getColumnName() + " " + Columns.PRODUCT_WS_ID.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                      final int oldVersion,
                                        final int newVersion) {

            // Drops and rebuilds below version 1, does nothing when the versions are equal, and
            // otherwise throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // The five non-_id columns, paired with five placeholders in enum order.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.NAME.getColumnName() + ", " + 
            Columns.FROM_ROUTE_ID.getColumnName() + ", " + 
            Columns.TO_ROUTE_ID.getColumnName() + ", " + 
            Columns.PRODUCT_WS_ID.getColumnName() + 
            " ) VALUES (?, ?, ?, ?, ?)" );

        }

        /**
         * Four of the five values are unboxed from getAsLong, so ws_id, from_route_id, to_route_id
         * and product_ws_id must all be present and numeric. Only name tolerates absence, which it
         * records as an empty string.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            long val = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), val);
            String valS = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.FROM_ROUTE_ID.getColumnName());
            stmt.bindLong(Columns.FROM_ROUTE_ID.getIndex(), val);
            val = values.getAsLong(Columns.TO_ROUTE_ID.getColumnName());
            stmt.bindLong(Columns.TO_ROUTE_ID.getIndex(), val);
            val = values.getAsLong(Columns.PRODUCT_WS_ID.getColumnName());
            stmt.bindLong(Columns.PRODUCT_WS_ID.getIndex(), val);

        }

    }

    /**
     * Schema and insert helpers for stops, the widest table after the ticket table. It holds
     * coordinates as text, route, zone and line references, two favourite counters, several flags
     * and a sort order.
     */
    public static final class DBbus_stop extends MobileTicketContent {

        public static final String TABLE_NAME = "dBbus_stop";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbbus_stop";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbbus_stop";

        /**
         * Log tag resolving to "DBbus_stop".
         */
        private static final String TAG = DBbus_stop.class.getSimpleName();

        private DBbus_stop() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBbus_stop".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBbus_stop");

        /**
         * All sixteen columns in enum order; for example sort_order is read at cursor index 15 and
         * zone_name at index 7.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.NAME.getColumnName(),
            Columns.LONGITUDE.getColumnName(),
            Columns.LATITUDE.getColumnName(),
            Columns.ROUTE_ID.getColumnName(),
            Columns.ZONE_ID.getColumnName(),
            Columns.ZONE_NAME.getColumnName(),
            Columns.FAV_COUNTER_FROM.getColumnName(),
            Columns.FAV_COUNTER_TO.getColumnName(),
            Columns.LINE_ID.getColumnName(),
            Columns.SPECIAL.getColumnName(),
            Columns.PRODUCT_WS_ID.getColumnName(),
            Columns.ENTRY.getColumnName(),
            Columns.EXIT.getColumnName(),
            Columns.SORT_ORDER.getColumnName()

        };

        /**
         * Sixteen constants, of which the fifteen after _ID are bound by the INSERT. Adding a
         * column means extending this enum, the DDL, the projection, the INSERT column list and
         * the placeholder list together.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                WS_ID("ws_id","integer"),
                NAME("name","text"),
                /**
                 * Longitude and latitude are declared as text, so bindValues stores them as
                 * strings and readers must parse them.
                 */
                LONGITUDE("longitude","text"),
                LATITUDE("latitude","text"),
                ROUTE_ID("route_id","integer"),
                ZONE_ID("zone_id","integer"),
                ZONE_NAME("zone_name","text"),
                FAV_COUNTER_FROM("fav_counter_from","integer"),
                FAV_COUNTER_TO("fav_counter_to","integer"),
                LINE_ID("line_id","integer"),
                SPECIAL("special","integer"),
                PRODUCT_WS_ID("product_ws_id","integer"),
                ENTRY("entry","integer"),
                EXIT("exit","integer"),
                SORT_ORDER("sort_order","integer");

                private final String columnName, columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Ordinal as bind position: WS_ID 1, LONGITUDE 3, SORT_ORDER 15.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }

            }

        public static void createTable(SQLiteDatabase db) {

            // The fav_counter columns get DEFAULT 0, which takes effect only for inserts that omit
            // them. The prepared insert binds both, so for rows added that way the caller's values
            // decide.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() + ", " 
            + Columns.LONGITUDE.getColumnName() + " " + Columns.LONGITUDE.getColumnType() + ", " 
            + Columns.LATITUDE.getColumnName() + " " + Columns.LATITUDE.getColumnType() + ", " 
            + Columns.ROUTE_ID.getColumnName() + " " + Columns.ROUTE_ID.getColumnType() + ", " 
            + Columns.ZONE_ID.getColumnName() + " " + Columns.ZONE_ID.getColumnType() + ", " 
            + Columns.ZONE_NAME.getColumnName() + " " + Columns.ZONE_NAME.getColumnType() + ", " 
            + Columns.FAV_COUNTER_FROM.getColumnName() + " " + Columns.FAV_COUNTER_FROM.getColumnType() + " DEFAULT 0, " 
            + Columns.FAV_COUNTER_TO.getColumnName() + " " + Columns.FAV_COUNTER_TO.getColumnType() + " DEFAULT 0, " 
            + Columns.LINE_ID.getColumnName() + " " + Columns.LINE_ID.getColumnType() + ", " 
            + Columns.SPECIAL.getColumnName() + " " + Columns.SPECIAL.getColumnType() + ", " 
            + Columns.PRODUCT_WS_ID.getColumnName() + " " + Columns.PRODUCT_WS_ID.getColumnType() + ", " 
            + Columns.ENTRY.getColumnName() + " " + Columns.ENTRY.getColumnType() + ", " 
            + Columns.EXIT.getColumnName() + " " + Columns.EXIT.getColumnType() + ", "
            + Columns.SORT_ORDER.getColumnName() + " " + Columns.SORT_ORDER.getColumnType()
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                              final int oldVersion,
                                                final int newVersion) {

            // Drops and rebuilds below version 1, does nothing when the versions are equal, and
            // otherwise throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                // Any version pair other than a fresh build or equal versions reaches this throw.
                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Fifteen columns, from ws_id to sort_order, in enum order. The placeholder list must
            // stay exactly as long as the column list, or compiling the statement will fail.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.NAME.getColumnName() + ", " + 
            Columns.LONGITUDE.getColumnName() + ", " + 
            Columns.LATITUDE.getColumnName() + ", " + 
            Columns.ROUTE_ID.getColumnName() + ", " + 
            Columns.ZONE_ID.getColumnName() + ", " + 
            Columns.ZONE_NAME.getColumnName() + ", " + 
            Columns.FAV_COUNTER_FROM.getColumnName() + ", " + 
            Columns.FAV_COUNTER_TO.getColumnName() + ", " + 
            Columns.LINE_ID.getColumnName() + ", " + 
            Columns.SPECIAL.getColumnName() + ", " + 
            Columns.PRODUCT_WS_ID.getColumnName() + ", " + 
            Columns.ENTRY.getColumnName() + ", " + 
            Columns.EXIT.getColumnName() + ", "+ 
            Columns.SORT_ORDER.getColumnName() +
            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

        }

        /**
         * Eleven values pass through getAsLong and are unboxed, so each integer column, including
         * both favourite counters, must be present and convertible. The four text columns fall
         * back to an empty string.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            // Unboxing happens on assignment, so a missing ws_id throws here before any
            // placeholder is bound.
            long val = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), val);
            String valS = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.LONGITUDE.getColumnName());
            stmt.bindString(Columns.LONGITUDE.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.LATITUDE.getColumnName());
            stmt.bindString(Columns.LATITUDE.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.ROUTE_ID.getColumnName());
            stmt.bindLong(Columns.ROUTE_ID.getIndex(), val);
            val = values.getAsLong(Columns.ZONE_ID.getColumnName());
            stmt.bindLong(Columns.ZONE_ID.getIndex(), val);
            valS = values.getAsString(Columns.ZONE_NAME.getColumnName());
            stmt.bindString(Columns.ZONE_NAME.getIndex(), (null != valS)?valS:"");
            // The counters are bound like any other integer. A caller that wants the DEFAULT 0
            // behaviour has to put 0 into the ContentValues itself.
            val = values.getAsLong(Columns.FAV_COUNTER_FROM.getColumnName());
            stmt.bindLong(Columns.FAV_COUNTER_FROM.getIndex(), val);
            val = values.getAsLong(Columns.FAV_COUNTER_TO.getColumnName());
            stmt.bindLong(Columns.FAV_COUNTER_TO.getIndex(), val);
            val = values.getAsLong(Columns.LINE_ID.getColumnName());
            stmt.bindLong(Columns.LINE_ID.getIndex(), val);
            val = values.getAsLong(Columns.SPECIAL.getColumnName());
            stmt.bindLong(Columns.SPECIAL.getIndex(), val);
            val = values.getAsLong(Columns.PRODUCT_WS_ID.getColumnName());
            stmt.bindLong(Columns.PRODUCT_WS_ID.getIndex(), val);
            val = values.getAsLong(Columns.ENTRY.getColumnName());
            stmt.bindLong(Columns.ENTRY.getIndex(), val);
            val = values.getAsLong(Columns.EXIT.getColumnName());
            stmt.bindLong(Columns.EXIT.getIndex(), val);
            val = values.getAsLong(Columns.SORT_ORDER.getColumnName());
            stmt.bindLong(Columns.SORT_ORDER.getIndex(), val);

        }

    }

    /**
     * Schema and insert helpers for products. A row holds a modified text stamp, web-service ids
     * for the product, its type and its topology, descriptive text fields and a return_ticket
     * integer.
     */
    public static final class DBproduct extends MobileTicketContent {

        public static final String TABLE_NAME = "dBproduct";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbproduct";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbproduct";

        /**
         * Log tag resolving to "DBproduct".
         */
        private static final String TAG = DBproduct.class.getSimpleName();

        private DBproduct() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBproduct".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBproduct");

        /**
         * Ten projected columns in enum order; image_url is at cursor index 8 and return_ticket at
         * 9.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.MODIFIED.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.WS_PRODUCT_TYPE_ID.getColumnName(),
            Columns.TYPE_CODE.getColumnName(),
            Columns.WS_TOPOLOGY_ID.getColumnName(),
            Columns.TOPOLOGY_NAME.getColumnName(),
            Columns.TOPOLOGY_TYPE.getColumnName(),
            Columns.IMAGE_URL.getColumnName(),
            Columns.RETURN_TICKET.getColumnName()

        };

        /**
         * MODIFIED sits at ordinal 1, so it is the first placeholder even though it is text, while
         * ws_id follows at position 2.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                MODIFIED("modified","text"),
                WS_ID("ws_id","integer"),
                WS_PRODUCT_TYPE_ID("ws_product_type_id","integer"),
                TYPE_CODE("type_code","text"),
                WS_TOPOLOGY_ID("ws_topology_id","integer"),
                TOPOLOGY_NAME("topology_name","text"),
                TOPOLOGY_TYPE("topology_type","text"),
                IMAGE_URL("image_url","text"),
                RETURN_TICKET("return_ticket","integer");

                private final String columnName, columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Ordinal as bind position: MODIFIED 1, WS_ID 2, RETURN_TICKET 9.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }

            }

        public static void createTable(SQLiteDatabase db) {

            // Text and integer columns are interleaved; none has a default or constraint beyond
            // the primary key.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.MODIFIED.getColumnName() + " " + Columns.MODIFIED.getColumnType() + ", " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.WS_PRODUCT_TYPE_ID.getColumnName() + " " + Columns.WS_PRODUCT_TYPE_ID.getColumnType() + ", " 
            + Columns.TYPE_CODE.getColumnName() + " " + Columns.TYPE_CODE.getColumnType() + ", " 
            + Columns.WS_TOPOLOGY_ID.getColumnName() + " " + Columns.WS_TOPOLOGY_ID.getColumnType() + ", " 
            + Columns.TOPOLOGY_NAME.getColumnName() + " " + Columns.TOPOLOGY_NAME.getColumnType() + ", " 
            + Columns.TOPOLOGY_TYPE.getColumnName() + " " + Columns.TOPOLOGY_TYPE.getColumnType() + ", " 
            + Columns.IMAGE_URL.getColumnName() + " " + Columns.IMAGE_URL.getColumnType() + ", " 
            + Columns.RETURN_TICKET.getColumnName() + " " + Columns.RETURN_TICKET.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                        final int oldVersion,
                                          final int newVersion) {

            // Drops and rebuilds below version 1, does nothing when the versions are equal, and
            // otherwise throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Nine columns with nine placeholders, in the same order as ordinals 1 to 9.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.MODIFIED.getColumnName() + ", " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.WS_PRODUCT_TYPE_ID.getColumnName() + ", " + 
            Columns.TYPE_CODE.getColumnName() + ", " + 
            Columns.WS_TOPOLOGY_ID.getColumnName() + ", " + 
            Columns.TOPOLOGY_NAME.getColumnName() + ", " + 
            Columns.TOPOLOGY_TYPE.getColumnName() + ", " + 
            Columns.IMAGE_URL.getColumnName() + ", " + 
            Columns.RETURN_TICKET.getColumnName() + 
            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" );

        }

        /**
         * ws_id, ws_product_type_id, ws_topology_id and return_ticket are unboxed from getAsLong
         * and must be present. The five text fields become empty strings when missing.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            String val = values.getAsString(Columns.MODIFIED.getColumnName());
            stmt.bindString(Columns.MODIFIED.getIndex(), (null != val)?val:"");
            long vall = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), vall);
            vall = values.getAsLong(Columns.WS_PRODUCT_TYPE_ID.getColumnName());
            stmt.bindLong(Columns.WS_PRODUCT_TYPE_ID.getIndex(), vall);
            val = values.getAsString(Columns.TYPE_CODE.getColumnName());
            stmt.bindString(Columns.TYPE_CODE.getIndex(), (null != val)?val:"");
            vall = values.getAsLong(Columns.WS_TOPOLOGY_ID.getColumnName());
            stmt.bindLong(Columns.WS_TOPOLOGY_ID.getIndex(), vall);
            val = values.getAsString(Columns.TOPOLOGY_NAME.getColumnName());
            stmt.bindString(Columns.TOPOLOGY_NAME.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.TOPOLOGY_TYPE.getColumnName());
            stmt.bindString(Columns.TOPOLOGY_TYPE.getIndex(), (null != val)?val:"");
            val = values.getAsString(Columns.IMAGE_URL.getColumnName());
            stmt.bindString(Columns.IMAGE_URL.getIndex(), (null != val)?val:"");
            vall = values.getAsLong(Columns.RETURN_TICKET.getColumnName());
            stmt.bindLong(Columns.RETURN_TICKET.getIndex(), vall);

        }

    }

    /**
     * Schema and insert helpers for fee types. A row links route, line and product ids to a fee
     * type, and carries two real-valued prices and two text fields.
     */
    public static final class DBfee_type extends MobileTicketContent {

        public static final String TABLE_NAME = "dBfee_type";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbfee_type";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbfee_type";

        /**
         * Log tag resolving to "DBfee_type".
         */
        private static final String TAG = DBfee_type.class.getSimpleName();

        private DBfee_type() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBfee_type".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBfee_type");

        /**
         * Eleven projected columns in enum order; price is at cursor index 5 and price_roundtrip
         * at 6.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.ROUTE_ID.getColumnName(),
            Columns.FEE_TYPE_ID.getColumnName(),
            Columns.NAME.getColumnName(),
            Columns.PRICE.getColumnName(),
            Columns.PRICE_ROUNDTRIP.getColumnName(),
            Columns.NOW.getColumnName(),
            Columns.LINE_WS_ID.getColumnName(),
            Columns.PRODUCT_WS_ID.getColumnName(),
            Columns.FEE_TYPE_DESCRIPTION.getColumnName()

        };

        /**
         * PRICE and PRICE_ROUNDTRIP are declared as real, so bindValues stores them with
         * bindDouble rather than as text or integers.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                WS_ID("ws_id","integer"),
                ROUTE_ID("route_id","integer"),
                FEE_TYPE_ID("fee_type_id","integer"),
                NAME("name","text"),
                PRICE("price","real"),
                PRICE_ROUNDTRIP("price_roundtrip","real"),
                NOW("now","text"),
                LINE_WS_ID("line_ws_id","integer"),
                PRODUCT_WS_ID("product_ws_id","integer"),
                FEE_TYPE_DESCRIPTION("fee_type_description","text");

                private final String columnName, columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Ordinal as bind position: WS_ID 1, PRICE 5, FEE_TYPE_DESCRIPTION 10.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }

            }

        public static void createTable(SQLiteDatabase db) {

            // The only table besides DBticket with real columns; there are no defaults, indexes or
            // unique constraints.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.ROUTE_ID.getColumnName() + " " + Columns.ROUTE_ID.getColumnType() + ", " 
            + Columns.FEE_TYPE_ID.getColumnName() + " " + Columns.FEE_TYPE_ID.getColumnType() + ", " 
            + Columns.NAME.getColumnName() + " " + Columns.NAME.getColumnType() + ", " 
            + Columns.PRICE.getColumnName() + " " + Columns.PRICE.getColumnType() + ", " 
            + Columns.PRICE_ROUNDTRIP.getColumnName() + " " + Columns.PRICE_ROUNDTRIP.getColumnType() + ", " 
            + Columns.NOW.getColumnName() + " " + Columns.NOW.getColumnType() + ", " 
            + Columns.LINE_WS_ID.getColumnName() + " " + Columns.LINE_WS_ID.getColumnType() + ", " 
            + Columns.PRODUCT_WS_ID.getColumnName() + " " + Columns.PRODUCT_WS_ID.getColumnType() + ", " 
            + Columns.FEE_TYPE_DESCRIPTION.getColumnName() + " " + Columns.FEE_TYPE_DESCRIPTION.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                        final int oldVersion,
                                          final int newVersion) {

            // Drops and rebuilds below version 1, does nothing when the versions are equal, and
            // otherwise throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Ten columns and ten placeholders, in the same order as ordinals 1 to 10.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.ROUTE_ID.getColumnName() + ", " + 
            Columns.FEE_TYPE_ID.getColumnName() + ", " + 
            Columns.NAME.getColumnName() + ", " + 
            Columns.PRICE.getColumnName() + ", " + 
            Columns.PRICE_ROUNDTRIP.getColumnName() + ", " + 
            Columns.NOW.getColumnName() + ", " + 
            Columns.LINE_WS_ID.getColumnName() + ", " + 
            Columns.PRODUCT_WS_ID.getColumnName() + ", " + 
            Columns.FEE_TYPE_DESCRIPTION.getColumnName() +
            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

        }

        /**
         * Mixes three kinds of binding, long, double and string, and the boxed long and double
         * values are unboxed. ws_id, route_id, fee_type_id, line_ws_id, product_ws_id and both
         * prices must therefore be present and numeric.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            long val = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), val);
            val = values.getAsLong(Columns.ROUTE_ID.getColumnName());
            stmt.bindLong(Columns.ROUTE_ID.getIndex(), val);
            val = values.getAsLong(Columns.FEE_TYPE_ID.getColumnName());
            stmt.bindLong(Columns.FEE_TYPE_ID.getIndex(), val);
            String valS = values.getAsString(Columns.NAME.getColumnName());
            stmt.bindString(Columns.NAME.getIndex(), (null != valS)?valS:"");
            // getAsDouble accepts a number or a numeric string, so "12.5" binds as 12.5. An absent
            // price throws on unboxing instead of storing NULL.
            double valD = values.getAsDouble(Columns.PRICE.getColumnName());
            stmt.bindDouble(Columns.PRICE.getIndex(), valD);
            valD = values.getAsDouble(Columns.PRICE_ROUNDTRIP.getColumnName());
            stmt.bindDouble(Columns.PRICE_ROUNDTRIP.getIndex(), valD);
            valS = values.getAsString(Columns.NOW.getColumnName());
            stmt.bindString(Columns.NOW.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.LINE_WS_ID.getColumnName());
            stmt.bindLong(Columns.LINE_WS_ID.getIndex(), val);
            val = values.getAsLong(Columns.PRODUCT_WS_ID.getColumnName());
            stmt.bindLong(Columns.PRODUCT_WS_ID.getIndex(), val);
            valS = values.getAsString(Columns.FEE_TYPE_DESCRIPTION.getColumnName());
            stmt.bindString(Columns.FEE_TYPE_DESCRIPTION.getIndex(), (null != valS)?valS:"");

        }

    }

    /**
     * Schema and insert helpers for tickets, the widest table. A row holds identity and signing
     * text, prices, origin and destination stops and zones, status integers and counters, and
     * ws_id is unique across rows.
     */
    public static final class DBticket extends MobileTicketContent {

        public static final String TABLE_NAME = "dBticket";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbticket";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbticket";

        /**
         * Log tag resolving to "DBticket".
         */
        private static final String TAG = DBticket.class.getSimpleName();

        private DBticket() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBticket".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBticket");

        /**
         * Thirty-two projected columns in enum order, so getIndex doubles as the cursor index:
         * internal_current_state is at 21 and active_expiration_time at 31.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.CREATION.getColumnName(),
            Columns.PUBLIC_KEY.getColumnName(),
            Columns.USER_ID.getColumnName(),
            Columns.ACTIVATION.getColumnName(),
            Columns.HASH.getColumnName(),
            Columns.DEVICE_HASH.getColumnName(),
            Columns.PRICE.getColumnName(),
            Columns.TAX.getColumnName(),
            Columns.FROM_BUS_STOP_WS_ID.getColumnName(),
            Columns.TO_BUS_STOP_WS_ID.getColumnName(),
            Columns.FROM_ZONE_ID.getColumnName(),
            Columns.TO_ZONE_ID.getColumnName(),
            Columns.PAYLOAD.getColumnName(),
            Columns.ORDER_LINES.getColumnName(),
            Columns.FROM_BUS_STOP_NAME.getColumnName(),
            Columns.TO_BUS_STOP_NAME.getColumnName(),
            Columns.VALID.getColumnName(),
            Columns.ACTIVE.getColumnName(),
            Columns.TICKET_IS_ONLINE.getColumnName(),
            Columns.INTERNAL_CURRENT_STATE.getColumnName(),
            Columns.PRODUCT_ID.getColumnName(),
            Columns.TYPE_CODE.getColumnName(),
            Columns.LINE_ID.getColumnName(),
            Columns.ROUTE_ID.getColumnName(),
            Columns.SIGN.getColumnName(),
            Columns.IS_ROUNDTRIP.getColumnName(),
            Columns.COUNTER.getColumnName(),
            Columns.IS_TICKET_EXPIRED.getColumnName(),
            Columns.IS_TICKET_ACTIVATED.getColumnName(),
            Columns.ACTIVE_EXPIRATION_TIME.getColumnName()

        };

        /**
         * The last three column names are camelCase ("isTicketExpired", "isTicketActivated",
         * "activeExpirationTime"), unlike the snake_case names above. Queries must use the
         * getColumnName values rather than a derived spelling.
         */
        public enum Columns implements ColumnMetadata{

            _ID("_id","integer"),
            WS_ID("ws_id","integer"),
            CREATION("creation","text"),
            PUBLIC_KEY("public_key","text"),
            USER_ID("user_id","integer"),
            ACTIVATION("activation","text"),
            HASH("hash","text"),
            DEVICE_HASH("device_hash","text"),
            PRICE("price","real"),
            TAX("tax","real"),
            FROM_BUS_STOP_WS_ID("from_bus_stop_ws_id","integer"),
            TO_BUS_STOP_WS_ID("to_bus_stop_ws_id","integer"),
            FROM_ZONE_ID("from_zone_id","integer"),
            TO_ZONE_ID("to_zone_id","integer"),
            PAYLOAD("payload","text"),
            ORDER_LINES("order_lines","text"),
            FROM_BUS_STOP_NAME("from_bus_stop_name","text"),
            TO_BUS_STOP_NAME("to_bus_stop_name","text"),
            VALID("valid","integer"),
            ACTIVE("active","integer"),
            TICKET_IS_ONLINE("ticket_is_online","integer"),
            INTERNAL_CURRENT_STATE("internal_current_state","integer"),
            PRODUCT_ID("product_id","integer"),
            TYPE_CODE("type_code","text"),
            LINE_ID("line_id","integer"),
            ROUTE_ID("route_id","integer"),
            SIGN("sign","text"),
            IS_ROUNDTRIP("is_roundtrip","integer"),
            COUNTER("counter","integer"),
            /**
             * Column names are taken exactly as given here, including their case, so SQL built
             * elsewhere must match this spelling.
             */
            IS_TICKET_EXPIRED("isTicketExpired","integer"),
            IS_TICKET_ACTIVATED("isTicketActivated","integer"),
            ACTIVE_EXPIRATION_TIME("activeExpirationTime","text");

            private final String columnName, columnType;

            private Columns(final String columnName, final String columnType) {

                this.columnName = columnName;
                this.columnType = columnType;

            }

            /**
             * Ordinal as bind position: WS_ID 1, PRICE 8, ACTIVE_EXPIRATION_TIME 31.
             */
            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getColumnName() {
                return columnName;
            }

            @Override
            public String getColumnType() {
                return columnType;
            }

        }

        public static void createTable(SQLiteDatabase db) {

            // Several integer columns get defaults (ticket_is_online 0, internal_current_state 2,
            // product_id 0, line_id 0, route_id 0, counter 0, both isTicket flags 0). These apply
            // only to inserts that omit a column, and the prepared insert binds all of them. The
            // trailing UNIQUE clause makes a second row with the same ws_id fail under SQLite's
            // default ABORT conflict handling.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.CREATION.getColumnName() + " " + Columns.CREATION.getColumnType() + ", " 
            + Columns.PUBLIC_KEY.getColumnName() + " " + Columns.PUBLIC_KEY.getColumnType() + ", " 
            + Columns.USER_ID.getColumnName() + " " + Columns.USER_ID.getColumnType() + ", " 
            + Columns.ACTIVATION.getColumnName() + " " + Columns.ACTIVATION.getColumnType() + ", " 
            + Columns.HASH.getColumnName() + " " + Columns.HASH.getColumnType() + ", " 
            + Columns.DEVICE_HASH.getColumnName() + " " + Columns.DEVICE_HASH.getColumnType() + ", " 
            + Columns.PRICE.getColumnName() + " " + Columns.PRICE.getColumnType() + ", " 
            + Columns.TAX.getColumnName() + " " + Columns.TAX.getColumnType() + ", " 
            + Columns.FROM_BUS_STOP_WS_ID.getColumnName() + " " + Columns.FROM_BUS_STOP_WS_ID.getColumnType() + ", " 
            + Columns.TO_BUS_STOP_WS_ID.getColumnName() + " " + Columns.TO_BUS_STOP_WS_ID.getColumnType() + ", " 
            + Columns.FROM_ZONE_ID.getColumnName() + " " + Columns.FROM_ZONE_ID.getColumnType() + ", " 
            + Columns.TO_ZONE_ID.getColumnName() + " " + Columns.TO_ZONE_ID.getColumnType() + ", " 
            + Columns.PAYLOAD.getColumnName() + " " + Columns.PAYLOAD.getColumnType() + ", " 
            + Columns.ORDER_LINES.getColumnName() + " " + Columns.ORDER_LINES.getColumnType() + ", " 
            + Columns.FROM_BUS_STOP_NAME.getColumnName() + " " + Columns.FROM_BUS_STOP_NAME.getColumnType() + ", " 
            + Columns.TO_BUS_STOP_NAME.getColumnName() + " " + Columns.TO_BUS_STOP_NAME.getColumnType() + ", " 
            + Columns.VALID.getColumnName() + " " + Columns.VALID.getColumnType() + ", " 
            + Columns.ACTIVE.getColumnName() + " " + Columns.ACTIVE.getColumnType() + ", " 
            + Columns.TICKET_IS_ONLINE.getColumnName() + " " + Columns.TICKET_IS_ONLINE.getColumnType() + " DEFAULT 0, " 
            + Columns.INTERNAL_CURRENT_STATE.getColumnName() + " " + Columns.INTERNAL_CURRENT_STATE.getColumnType() + " DEFAULT 2, " 
            + Columns.PRODUCT_ID.getColumnName() + " " + Columns.PRODUCT_ID.getColumnType() + " DEFAULT 0, " 
            + Columns.TYPE_CODE.getColumnName() + " " + Columns.TYPE_CODE.getColumnType() + ", " 
            + Columns.LINE_ID.getColumnName() + " " + Columns.LINE_ID.getColumnType() + " DEFAULT 0, " 
            + Columns.ROUTE_ID.getColumnName() + " " + Columns.ROUTE_ID.getColumnType() + " DEFAULT 0, " 
            + Columns.SIGN.getColumnName() + " " + Columns.SIGN.getColumnType() + ", " 
            + Columns.IS_ROUNDTRIP.getColumnName() + " " + Columns.IS_ROUNDTRIP.getColumnType() + ", " 
            + Columns.COUNTER.getColumnName() + " " + Columns.COUNTER.getColumnType() + " DEFAULT 0, " 
            + Columns.IS_TICKET_EXPIRED.getColumnName() + " " + Columns.IS_TICKET_EXPIRED.getColumnType() + " DEFAULT 0, " 
            + Columns.IS_TICKET_ACTIVATED.getColumnName() + " " + Columns.IS_TICKET_ACTIVATED.getColumnType() + " DEFAULT 0, " 
            + Columns.ACTIVE_EXPIRATION_TIME.getColumnName() + " " + Columns.ACTIVE_EXPIRATION_TIME.getColumnType() + ", " +
            "UNIQUE (" + Columns.WS_ID.getColumnName() + ")" +
            ");");

        }

        public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            // Drops and rebuilds below version 1, which also discards every stored ticket. Equal
            // versions are left alone, and any other pair throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                // Any version pair other than a fresh build or equal versions reaches this throw.
                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Thirty-one columns from ws_id to activeExpirationTime, with a matching placeholder
            // list. Adding a ticket column means extending both lists and the enum in the same
            // order.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.CREATION.getColumnName() + ", " + 
            Columns.PUBLIC_KEY.getColumnName() + ", " + 
            Columns.USER_ID.getColumnName() + ", " + 
            Columns.ACTIVATION.getColumnName() + ", " + 
            Columns.HASH.getColumnName() + ", " + 
            Columns.DEVICE_HASH.getColumnName() + ", " + 
            Columns.PRICE.getColumnName() + ", " + 
            Columns.TAX.getColumnName() + ", " + 
            Columns.FROM_BUS_STOP_WS_ID.getColumnName() + ", " + 
            Columns.TO_BUS_STOP_WS_ID.getColumnName() + ", " + 
            Columns.FROM_ZONE_ID.getColumnName() + ", " + 
            Columns.TO_ZONE_ID.getColumnName() + ", " + 
            Columns.PAYLOAD.getColumnName() + ", " + 
            Columns.ORDER_LINES.getColumnName() + ", " + 
            Columns.FROM_BUS_STOP_NAME.getColumnName() + ", " + 
            Columns.TO_BUS_STOP_NAME.getColumnName() + ", " + 
            Columns.VALID.getColumnName() + ", " + 
            Columns.ACTIVE.getColumnName() + ", " + 
            Columns.TICKET_IS_ONLINE.getColumnName() + ", " + 
            Columns.INTERNAL_CURRENT_STATE.getColumnName() + ", " + 
            Columns.PRODUCT_ID.getColumnName() + ", " + 
            Columns.TYPE_CODE.getColumnName() + ", " + 
            Columns.LINE_ID.getColumnName() + ", " + 
            Columns.ROUTE_ID.getColumnName() + ", " + 
            Columns.SIGN.getColumnName() + ", " + 
            Columns.IS_ROUNDTRIP.getColumnName() + ", " + 
            Columns.COUNTER.getColumnName() + ", " + 
            Columns.IS_TICKET_EXPIRED.getColumnName() + ", " + 
            Columns.IS_TICKET_ACTIVATED.getColumnName() + ", " + 
            Columns.ACTIVE_EXPIRATION_TIME.getColumnName() +
            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

        }

        /**
         * Every one of the thirty-one placeholders is bound, so a reused statement carries nothing
         * over from the previous ticket. Because ws_id is unique, binding a ws_id that is already
         * stored makes the later execution fail rather than this method.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            // Unboxed from getAsLong, as are the eighteen other integer columns bound below, so
            // every one of those keys must be present and numeric or this method throws.
            long val = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), val);
            String valS = values.getAsString(Columns.CREATION.getColumnName());
            stmt.bindString(Columns.CREATION.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.PUBLIC_KEY.getColumnName());
            stmt.bindString(Columns.PUBLIC_KEY.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.USER_ID.getColumnName());
            stmt.bindLong(Columns.USER_ID.getIndex(), val);
            valS = values.getAsString(Columns.ACTIVATION.getColumnName());
            stmt.bindString(Columns.ACTIVATION.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.HASH.getColumnName());
            stmt.bindString(Columns.HASH.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.DEVICE_HASH.getColumnName());
            stmt.bindString(Columns.DEVICE_HASH.getIndex(), (null != valS)?valS:"");
            // price and tax are unboxed from getAsDouble and must both be present; the text fields
            // around them fall back to empty strings instead.
            double valD = values.getAsDouble(Columns.PRICE.getColumnName());
            stmt.bindDouble(Columns.PRICE.getIndex(), valD);
            valD = values.getAsDouble(Columns.TAX.getColumnName());
            stmt.bindDouble(Columns.TAX.getIndex(), valD);
            val = values.getAsLong(Columns.FROM_BUS_STOP_WS_ID.getColumnName());
            stmt.bindLong(Columns.FROM_BUS_STOP_WS_ID.getIndex(), val);
            val = values.getAsLong(Columns.TO_BUS_STOP_WS_ID.getColumnName());
            stmt.bindLong(Columns.TO_BUS_STOP_WS_ID.getIndex(), val);
            val = values.getAsLong(Columns.FROM_ZONE_ID.getColumnName());
            stmt.bindLong(Columns.FROM_ZONE_ID.getIndex(), val);
            val = values.getAsLong(Columns.TO_ZONE_ID.getColumnName());
            stmt.bindLong(Columns.TO_ZONE_ID.getIndex(), val);
            valS = values.getAsString(Columns.PAYLOAD.getColumnName());
            stmt.bindString(Columns.PAYLOAD.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.ORDER_LINES.getColumnName());
            stmt.bindString(Columns.ORDER_LINES.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.FROM_BUS_STOP_NAME.getColumnName());
            stmt.bindString(Columns.FROM_BUS_STOP_NAME.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.TO_BUS_STOP_NAME.getColumnName());
            stmt.bindString(Columns.TO_BUS_STOP_NAME.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.VALID.getColumnName());
            stmt.bindLong(Columns.VALID.getIndex(), val);
            val = values.getAsLong(Columns.ACTIVE.getColumnName());
            stmt.bindLong(Columns.ACTIVE.getIndex(), val);
            val = values.getAsLong(Columns.TICKET_IS_ONLINE.getColumnName());
            stmt.bindLong(Columns.TICKET_IS_ONLINE.getIndex(), val);
            // The caller must supply internal_current_state, because the DEFAULT 2 in the DDL
            // never applies to rows inserted through this statement.
            val = values.getAsLong(Columns.INTERNAL_CURRENT_STATE.getColumnName());
            stmt.bindLong(Columns.INTERNAL_CURRENT_STATE.getIndex(), val);
            val = values.getAsLong(Columns.PRODUCT_ID.getColumnName());
            stmt.bindLong(Columns.PRODUCT_ID.getIndex(), val);
            valS = values.getAsString(Columns.TYPE_CODE.getColumnName());
            stmt.bindString(Columns.TYPE_CODE.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.LINE_ID.getColumnName());
            stmt.bindLong(Columns.LINE_ID.getIndex(), val);
            val = values.getAsLong(Columns.ROUTE_ID.getColumnName());
            stmt.bindLong(Columns.ROUTE_ID.getIndex(), val);
            valS = values.getAsString(Columns.SIGN.getColumnName());
            stmt.bindString(Columns.SIGN.getIndex(), (null != valS)?valS:"");
            val = values.getAsLong(Columns.IS_ROUNDTRIP.getColumnName());
            stmt.bindLong(Columns.IS_ROUNDTRIP.getIndex(), val);
            val = values.getAsLong(Columns.COUNTER.getColumnName());
            stmt.bindLong(Columns.COUNTER.getIndex(), val);
            val = values.getAsLong(Columns.IS_TICKET_EXPIRED.getColumnName());
            stmt.bindLong(Columns.IS_TICKET_EXPIRED.getIndex(), val);
            val = values.getAsLong(Columns.IS_TICKET_ACTIVATED.getColumnName());
            stmt.bindLong(Columns.IS_TICKET_ACTIVATED.getIndex(), val);
            // The last placeholder, at position 31, is text and falls back to an empty string when
            // the value is missing.
            valS = values.getAsString(Columns.ACTIVE_EXPIRATION_TIME.getColumnName());
            stmt.bindString(Columns.ACTIVE_EXPIRATION_TIME.getIndex(), (null != valS)?valS:"");

        }

    }

    /**
     * Schema and insert helpers for users: an integer ws_id plus number and email text values.
     */
    public static final class DBuser extends MobileTicketContent {

        public static final String TABLE_NAME = "dBuser";

        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/mobileticket-dbuser";
        public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/mobileticket-dbuser";

        /**
         * Log tag resolving to "DBuser".
         */
        private static final String TAG = DBuser.class.getSimpleName();

        private DBuser() {
            super();
        }

        /**
         * Resolves to the base authority URI followed by "/dBuser".
         */
        public static final Uri CONTENT_URI = Uri.parse(MobileTicketContent.CONTENT_URI + "/dBuser");

        /**
         * Four projected columns in enum order; email is at cursor index 3.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {

            Columns._ID.getColumnName(),
            Columns.WS_ID.getColumnName(),
            Columns.NUMBER.getColumnName(),
            Columns.EMAIL.getColumnName()

        };

        /**
         * WS_ID, NUMBER and EMAIL take ordinals 1 to 3, which are their placeholder positions in
         * the INSERT.
         */
        public enum Columns implements ColumnMetadata{

                _ID("_id","integer"),
                WS_ID("ws_id","integer"),
                NUMBER("number","text"),
                EMAIL("email","text");

                private final String columnName, columnType;

                private Columns(final String columnName, final String columnType) {

                    this.columnName = columnName;
                    this.columnType = columnType;

                }

                /**
                 * Ordinal as bind position: WS_ID 1, NUMBER 2, EMAIL 3.
                 */
                @Override
                public int getIndex() {
                    return ordinal();
                }

                @Override
                public String getColumnName() {
                    return columnName;
                }

                @Override
                public String getColumnType() {
                    return columnType;
                }

            }

        public static void createTable(SQLiteDatabase db) {

            // Unlike DBticket, ws_id here carries no UNIQUE constraint, so the same ws_id can be
            // inserted repeatedly.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + Columns._ID.getColumnName() + " " + Columns._ID.getColumnType() + " PRIMARY KEY AUTOINCREMENT, " 
            + Columns.WS_ID.getColumnName() + " " + Columns.WS_ID.getColumnType() + ", " 
            + Columns.NUMBER.getColumnName() + " " + Columns.NUMBER.getColumnType() + ", " 
            + Columns.EMAIL.getColumnName() + " " + Columns.EMAIL.getColumnType() 
            + ");");

        }

        public static void onUpgrade(final SQLiteDatabase db,
                                      final int oldVersion,
                                        final int newVersion) {

            // Drops and rebuilds below version 1, does nothing when the versions are equal, and
            // otherwise throws.
            if (oldVersion < 1) {

                Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

            } else if (oldVersion != newVersion) {

                throw new IllegalStateException( "Error upgrading the database to version " + newVersion);

            }

        }

        /*
         * We optimize the insertion with the SQLiteStatement approach:
         */
        static String getInsertSql() {

            // Three columns and three placeholders, in the same order as ordinals 1 to 3.
            return( "INSERT INTO " +
            TABLE_NAME + " ( " + 
            Columns.WS_ID.getColumnName() + ", " + 
            Columns.NUMBER.getColumnName() + ", " + 
            Columns.EMAIL.getColumnName() +
            " ) VALUES (?, ?, ?)" );

        }

        /**
         * ws_id is unboxed from getAsLong and must be present and numeric; number and email fall
         * back to empty strings.
         */
        static void bindValues(final SQLiteStatement stmt, final ContentValues values) {

            long val = values.getAsLong(Columns.WS_ID.getColumnName());
            stmt.bindLong(Columns.WS_ID.getIndex(), val);
            String valS = values.getAsString(Columns.NUMBER.getColumnName());
            stmt.bindString(Columns.NUMBER.getIndex(), (null != valS)?valS:"");
            valS = values.getAsString(Columns.EMAIL.getColumnName());
            stmt.bindString(Columns.EMAIL.getIndex(), (null != valS)?valS:"");

        }

    }

}
