package no.dalletro.android.searchable;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;

/**
 * Full-text search index of bus stops, stored in a separate FTS3 database. Only the most recent
 * constructor's context is kept, and it is shared by all instances.
 */
public class Bus_Stop_Virtual_Database
{

	private static final String tag = Bus_Stop_Virtual_Database.class.getSimpleName();

	public static final String virtualBusStopsTable	= "virtual_bus_stops";
	private static final String ftsTableName		= "FTS"+ virtualBusStopsTable;
	public static final String wsIdColumn			= MobileTicketContent.DBbus_stop.Columns.WS_ID.getColumnName();
	public static final String suggestText1Column	= "suggest_text_1";
	public static final String suggestText2Column	= "suggest_text_2";

	/**
	 * Any version change drops and recreates the table in onUpgrade, so every loaded stop is lost
	 * until it is reloaded.
	 */
	private static final int databaseVersion			= 5; // bump when the columns change so onUpgrade recreates the table

	private static Context context;

	private static final HashMap<String, String> projectionMap = createProjectionMap();

	public Bus_Stop_Virtual_Database( Context context )
	{
		// Assigns the static field, so creating a new instance replaces the context used by every
		// existing instance.
		this.context = context;
	}

	public void close()
	{
		SearchableOpenHelper.getInstance( context ).close();
	}

	private static HashMap<String, String> createProjectionMap()
	{
		HashMap< String, String > map = new HashMap < > ();
		map.put( wsIdColumn, wsIdColumn );
		map.put( suggestText1Column, suggestText1Column );
		map.put( suggestText2Column, suggestText2Column );
		// FTS3 tables have no _id column, so rowid is aliased to provide the _id that cursors and
		// the search framework expect.
		map.put( BaseColumns._ID, "rowid AS " + BaseColumns._ID );
		map.put( SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID );
		// Requests for intent data are served from the intent extra data column name.
		map.put( SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA );
		return map;
	}

	/**
	 * The static extension of {@link SQLiteOpenHelper}.
	 */
	private static class SearchableOpenHelper extends SQLiteOpenHelper
	{
		private static final String createTableSql = "CREATE VIRTUAL TABLE "
			+ ftsTableName
			+ " USING fts3 ("
			+ wsIdColumn + ", "
			+ suggestText1Column + ", "
			+ suggestText2Column
			+ ");";

		private static SearchableOpenHelper instance	= null;
		private SQLiteDatabase database;

		/**
		 * Lazy singleton without synchronization; it holds the application context so no activity
		 * is retained.
		 */
		public static SearchableOpenHelper getInstance( Context context )
		{
			if ( instance == null )
				instance = new SearchableOpenHelper( context.getApplicationContext() );
			return instance;
		}

		SearchableOpenHelper( Context context )
		{
			super(context, virtualBusStopsTable, null, databaseVersion);
		}

		/**
		 * Load stops.
		 * @param context the Context to perform this in
		 * @param lines new input data to insert
		 */
		public void loadStops( Context context, ContentValues[] lines )
		{
			database = getDatabase( context );
			if ( database == null )
				return;
			// Returns immediately; the insert runs on another thread, so the table may still be
			// empty or partly filled when queries arrive.
			loadStopsAsync( context, database, lines );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			database = db;
			database.execSQL( createTableSql );
		}

		public synchronized SQLiteDatabase getDatabase( final Context context )
		{
			//if no database is found or the database is closed
			if ( database == null || !database.isOpen() )
			{
				//open a writable database with the application context
				//(onCreate and onUpgrade are called from here when needed)
				database = getWritableDatabase();

				// enable locking on the database
				if ( database != null )
					database.setLockingEnabled( true );
			}

			return database;
		}

		/**
		 * Load stops into the database on a background thread.
		 */
		private void loadStopsAsync( final Context context,  final SQLiteDatabase database, final ContentValues[] lines)
		{
			new Thread( new Runnable()
			{
				public void run()
				{
					try
					{
						insertStops( context, database, lines );
					}
					catch ( IOException e )
					{
						// Any IOException is rethrown unchecked, which ends the background thread
						// with an uncaught exception.
						throw new RuntimeException( e );
					}
				}
			} ).start();
		}

		private void insertStops( Context context, SQLiteDatabase database, ContentValues[] lines ) throws IOException
		{
			Log.d( tag, "Loading busstops..." );


			// With a null array the existing rows are kept and the data flag is not set.
			if ( lines != null ) //null safe
			{
				// The delete runs outside the transaction, so if the inserts fail the table is
				// left empty.
				database.delete( ftsTableName, null, null );
				database.beginTransaction(); //insert all stops in one transaction
				try
				{
					SQLiteStatement	stmt = database.compileStatement( buildInsertSql() );
					try
					{
						for ( ContentValues values: lines )
						{
							bindStop( stmt, values );
							stmt.execute();
							stmt.clearBindings();
							Log.d( tag, "Inserted " + values.get( suggestText1Column ) );
						}
					}
					finally
					{
						stmt.close();
					}
					database.setTransactionSuccessful();  //complete the transaction
				}
				finally
				{
					database.endTransaction();
				}
				// Only reached when the transaction committed, so the data flag is set only after a
				// successful load.
				new SharedPrefsConfig( context ).setData( true );
			}
			Log.d( tag, "DONE loading virtual bus stops." );
		}

		public long insertStop( BusStop busStop )
		{
			ContentValues values = new ContentValues();
			values.put( wsIdColumn, busStop.busStopWsId );
			values.put( suggestText1Column, busStop.name );
			if ( !TextUtils.isEmpty( busStop.address ) )
			{
				values.put( suggestText2Column, busStop.address );
			}
			else
			{
				values.put( suggestText2Column, busStop.stopNumber );
			}

			// Uses the database field, which is null until loadStops or onCreate has run.
			return database.insert( ftsTableName, null, values );
		}

		/**
		 * This creates the SQL for inserting stops into the db
		 */
		static String buildInsertSql()
		{
			return "INSERT INTO "
				+ ftsTableName
				+ " ( "
				+ wsIdColumn + ", "
				+ suggestText1Column + ", "
				+ suggestText2Column
				+ " ) VALUES (?, ?, ?)";
		}

		/**
		 * Add a stop to the sqlite statements bind arguments.
		 *
		 * @param stmt Insert statement to add stops to
		 * @param values the stop
		 */
		static void bindStop( SQLiteStatement stmt, ContentValues values )
		{
			// bind the wsId
			stmt.bindLong( 1, values.getAsLong( wsIdColumn ));

			// bind the name
			String name = values.getAsString( suggestText1Column );
			//fall back to an empty string for null values
			if ( name == null )
				name = "";
			stmt.bindString( 2, name );

			// bind the address
			String address = values.getAsString( suggestText2Column );
			//fall back to an empty string for null values
			if ( address == null )
				address = "";
			stmt.bindString( 3, address );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Drops all data instead of migrating it; the stops must be loaded again afterwards.
			Log.w(tag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + ftsTableName);
			onCreate( db );
		}
	}

	/**
	 * Perform a database query by a given row id
	 *
	 * @return a cursor to the stop matching the row id
	 */
	public Cursor queryById( String query, String[] columns )
	{
		// Matches the rowid, not the wsId column, even when the caller passes a wsId.
		String selection = "rowid = ?";
		String[] selectionArgs =  new String[] { query };
		return query( selection, selectionArgs, columns );
	}

	/**
	 * Perform a prefix search on the first suggestion text
	 *
	 * @return a cursor to the stops matching the query
	 */
	public Cursor searchSuggestText1(String query, String[] columns)
	{
		String selection = suggestText1Column + " MATCH ?";
		// Appending * makes an FTS prefix match, so "sen" also matches "sentrum".
		String[] selectionArgs = new String[] { query + "*" };

		return query( selection, selectionArgs, columns );
	}

	/**
	 * Perform a prefix search on the second suggestion text
	 *
	 * @return a cursor to the stops matching the query
	 */
	public Cursor searchSuggestText2( String query, String[] columns )
	{
		String selection = suggestText2Column + " MATCH ?";
		String[] selectionArgs = new String[] { query + "*" };

		return query( selection, selectionArgs, columns );
	}

	/**
	 * Perform a database query.
	 *
	 * @param selection The selection clause
	 * @param selectionArgs Selection arguments for "?" components in the selection
	 * @return A Cursor over all rows matching the query
	 */
	private Cursor query( String selection, String[] selectionArgs, String[] columns )
	{

		/* The SQLiteBuilder provides a map for all possible columns requested to
		 * actual columns in the database, creating a simple column alias mechanism
		 * by which the ContentProvider does not need to know the real column names
		 */
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables( ftsTableName );
		builder.setProjectionMap( projectionMap );

		Cursor cursor = builder.query(
			SearchableOpenHelper.getInstance( context ).getReadableDatabase(), // get database
			columns,
			selection,
			selectionArgs,
			suggestText1Column + ',' + suggestText2Column,
			null,
			suggestText1Column + ',' + suggestText2Column);

		// A query with no rows returns null instead of an empty cursor, so callers must check for
		// null.
		if ( cursor == null )
		{
			return null;
		}
		else if ( !cursor.moveToFirst() )
		{
			cursor.close();
			return null;
		}
		return cursor;
	}

	public void loadStops( ContentValues[] stopsArray )
	{
		SearchableOpenHelper.getInstance( context ).loadStops( context, stopsArray );
	}
}
