/*
 * Exposes the bus stop full-text table of Bus_Stop_Virtual_Database through content URIs, serving
 * system search suggestions and direct stop lookups. query sends each URI through the static
 * UriMatcher to a helper, which picks a column set and calls searchSuggestText1 or queryById.
 * getType maps the same match codes to MIME types. onCreate must run first because it creates the
 * shared database wrapper. Insert, update and delete are refused, so rows only arrive through
 * Bus_Stop_Virtual_Database.loadStops.
 */
package no.dalletro.android.searchable;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

/**
 * Provides search access to a database of bus stops. To use this provider, you need
 * to specify the authority string which identifies the provider.
 */
public class SearchableProvider extends ContentProvider
{
    public static final String			mimeTypeDir			= ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.no.dalletro.android.searchable"; // many stops
    public static final String			mimeTypeItem		= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.no.dalletro.android.searchable"; // a single stop

    /**
     * The authority and content:// style URL for this table
     */
    public static String 		authority = "no.dalletro.mobileticket.searchable.SearchableProvider";
    public static final Uri		contentUri = Uri.parse( "content://" + authority + "/" + Bus_Stop_Virtual_Database.virtualBusStopsTable );

    /**
     * Constant to identify the requested operation
     */
    private static final int 	stopsCode				    = 0; //all rows
    private static final int 	stopIdCode				    = 1;
    private static final int 	suggestCode				    = 2;
    private static final int 	suggestShortcutCode		    = 3;

    private static final UriMatcher uriMatcher					= buildUriMatcher();

    private Context 				context;
    private Bus_Stop_Virtual_Database	database;
    String tag = SearchableProvider.class.getSimpleName(); // log tag

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher()
    {
        // URIs that match no pattern return NO_MATCH, which both query and getType turn into
        // IllegalArgumentException.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get stops...
        matcher.addURI( authority, Bus_Stop_Virtual_Database.virtualBusStopsTable, stopsCode );

        // to get a particular stop by id...
        matcher.addURI( authority, Bus_Stop_Virtual_Database.virtualBusStopsTable + "/#", stopIdCode );

        // to get suggestions...
        matcher.addURI( authority, SearchManager.SUGGEST_URI_PATH_QUERY, suggestCode );
        matcher.addURI( authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", suggestCode );

        // to get shortcuts...
        matcher.addURI( authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, suggestShortcutCode );
        matcher.addURI( authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", suggestShortcutCode );

        return matcher;
    }

    @Override
    public boolean onCreate()
    {
        context = getContext();
        database = new Bus_Stop_Virtual_Database( context );

        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        Cursor cursor;
        switch ( uriMatcher.match( uri ) )
        {
            case suggestCode:
                // A null array is rejected here. An empty array instead fails with
                // ArrayIndexOutOfBoundsException on the next line.
                if ( selectionArgs == null )
                    throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri );
                cursor = querySuggestions( selectionArgs[0] );
                break;
            case suggestShortcutCode:
                cursor = queryShortcut( uri );
                break;
            case stopsCode:
                if ( selectionArgs == null )
                    throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri );
                // Runs the same prefix search as suggestions, but leaves out the intent data id
                // column.
                cursor = queryStopSuggestions( selectionArgs[0] );
                break;
            case stopIdCode:
                cursor = queryStopById( uri );
                break;
            default:
                throw new IllegalArgumentException( "Unknown Uri: " + uri );
        }
        return cursor;
    }

    private Cursor querySuggestions( String query )
    {
        // The text is lowercased before searchSuggestText1 appends "*" to make an FTS prefix term,
        // so "Sent" is searched as "sent*".
        query = query.toLowerCase( Locale.getDefault()); // lowercase using the default Locale
        String[] columns = new String[]
        {
            BaseColumns._ID,
            Bus_Stop_Virtual_Database.wsIdColumn,
            Bus_Stop_Virtual_Database.suggestText1Column,
            Bus_Stop_Virtual_Database.suggestText2Column,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        // Returns null rather than an empty cursor when nothing matches, because
        // Bus_Stop_Virtual_Database.query closes empty cursors. The intent data id column is
        // aliased from rowid, so a chosen suggestion carries the row id that a later id lookup
        // matches.
        return database.searchSuggestText1( query, columns );
    }

    private Cursor queryStopSuggestions( String query )
    {
        query = query.toLowerCase( Locale.getDefault()); // lowercase using the default Locale
        String[] columns = new String[]
        {
            BaseColumns._ID,
            Bus_Stop_Virtual_Database.wsIdColumn,
            Bus_Stop_Virtual_Database.suggestText1Column,
            Bus_Stop_Virtual_Database.suggestText2Column
        };

        return database.searchSuggestText1(query, columns);
    }

    private Cursor queryStopById( Uri uri )
    {
        // The "#" pattern guarantees a numeric segment. queryById compares it with the table's
        // rowid, not with the wsIdColumn value.
        String wsId = uri.getLastPathSegment();
        String[] columns = new String[]
        {
            Bus_Stop_Virtual_Database.wsIdColumn,
            Bus_Stop_Virtual_Database.suggestText1Column,
            Bus_Stop_Virtual_Database.suggestText2Column
        };

        return database.queryById( wsId, columns );
    }

    /**
     * Handle a shortcut refresh request
     */
    private Cursor queryShortcut( Uri uri )
    {
        // For a bare shortcut URI with no trailing segment, this is the path word itself, which
        // matches no rowid, so the result is null.
        String refreshId = uri.getLastPathSegment();
        String[] columns = new String[]
        {
            BaseColumns._ID,
            Bus_Stop_Virtual_Database.suggestText1Column,
            Bus_Stop_Virtual_Database.suggestText2Column,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        // Gives null when no row has this rowid.
        return database.queryById( refreshId, columns );
    }

    @Override
    public String getType( Uri uri )
    {

        // Uses the same match codes as query, so any URI query accepts also has a MIME type here.
        switch ( uriMatcher.match( uri ))
        {
            case stopsCode:
                return mimeTypeDir;
            case stopIdCode:
                return mimeTypeItem;
            case suggestCode:
                return SearchManager.SUGGEST_MIME_TYPE;
            case suggestShortcutCode:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException( "Unknown URL " + uri );
        }
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        // The provider is read-only; this and the other write methods always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        throw new UnsupportedOperationException();
    }
}
