/*
 * Wraps AsyncQueryHandler with shortcut methods that run queries, inserts, updates and deletes on
 * the ContentResolver in the background. Query results go to a listener held by a weak reference,
 * so the handler does not keep that listener alive. Only onQueryComplete is overridden, so
 * completions of insert, update and delete are not passed on to the listener.
 */
package no.dalletro.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

	private WeakReference<AsyncQueryListener> listenerRef;

	public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
		super(resolver);
		setListener(listener);
	}

	public void setListener(AsyncQueryListener listener) {
		listenerRef = new WeakReference<AsyncQueryListener>(listener);
	}

	public void clearListener() {
		listenerRef = null;
	}

	public void query(Uri uri, String[] projection) {
		// Token -1 and a null cookie are used by every shortcut except queryWithToken, so their
		// results carry the same token.
		startQuery(-1, null, uri, projection, null, null, null);
	}

	public void queryWithToken(int token, Uri uri, String[] projection) {
		startQuery(token, null, uri, projection, null, null, null);
	}

	public void queryWithSelection(Uri uri, String[] projection, String sortOrder) {
		startQuery(-1, null, uri, projection, null, null, sortOrder);
	}

	public void queryWithSelectionArgs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		startQuery(-1, null, uri, projection, selection, selectionArgs, sortOrder);
	}

	public void update(Uri uri, ContentValues values) {
		startUpdate(-1, null, uri, values, null, null);
	}

	public void insert(Uri uri, ContentValues values) {
		startInsert(-1, null, uri, values);
	}

	public void delete(Uri uri) {
		startDelete(-1, null, uri, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A cleared or collected listener leaves nobody to own the cursor, so it is closed here.
		// When a listener exists, closing the cursor is left to it.
		AsyncQueryListener listener = listenerRef == null ? null : listenerRef.get();

		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public interface AsyncQueryListener {
		public void onQueryComplete(int token, Object cookie, Cursor cursor);
	}
}
