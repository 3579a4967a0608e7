/*
 * Gives the app a content-provider interface to the list-sharing server. Query, insert and update
 * turn their arguments into REST posts through RestfulHelper, parse the reply into
 * MessageReturnData, and report the result as a ListQueryCursor, a result URI or an int code. Each
 * successful download, add or merge also writes the returned list into the SQLite mirror table
 * through saveToMirror, keyed by server list id. A query matched as a single server list id, an
 * update with the cache selection, and every delete read or write only that mirror and send
 * nothing. onCreate must run first, because it builds the UriHelper and the database helper that
 * every other method uses.
 */
package com.solsazo.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solsazo.common.DateTime;
import com.solsazo.common.R;

import java.net.URI;
import java.util.ArrayList;

//The cloud connector: answers the app's calls on content://com.solsazo.packinglistcloudconnector/lists
//from the sync server, and keeps the server's copy of each list in the local mirror (the cache)
public class CloudConnectorProvider extends ContentProvider
{
	/**
	 * Authority of the provider; both CONTENT_URI and the instance's UriHelper are built from it.
	 */
	public static final String PROVIDER_NAME = "com.solsazo.packinglistcloudconnector";

	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + UriHelper.URI_LIST);

	//the only list type this connector serves; login checks the credentials with a list-names request
	private static final String LIST_TYPE = "Packinglist";

	/**
	 * Exact selection text that update compares against to choose a local-only rename; any other
	 * selection, including null, sends a merge to the server.
	 */
	private static final String CACHE_SELECTION = "cache='true'";

	/**
	 * Where clause for one mirror row: the first argument is the server list id, the second the
	 * literal "true" matched against the cache column. Every mirror read, write and delete in this
	 * provider uses it.
	 */
	private static final String CACHE_WHERE = ServerListLocalMirrorDatabaseHelper.SERVER_LIST_ID + "=? AND cache=?";

	//exception type the server sends for a wrong e-mail or password
	public static final String InvalidEmailPasswordException = "invalid_email_password_exception";

	/**
	 * Gives the match code of an incoming URI and its trailing value, which every method here
	 * reads as the server list id.
	 */
	private UriHelper uriHelper;

	private ServerListLocalMirrorDatabaseHelper databaseHelper;

	@Override
	public boolean onCreate()
	{
		uriHelper = new UriHelper(PROVIDER_NAME);
		// Opens the mirror database with the helper's own name and version and the default cursor
		// factory (null).
		databaseHelper = new ServerListLocalMirrorDatabaseHelper(getContext(), ServerListLocalMirrorDatabaseHelper.DATABASE_NAME,
				null, ServerListLocalMirrorDatabaseHelper.DATABASE_VERSION);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// A URI naming one server list is answered from the mirror alone; the caller's selection
		// and selection arguments are replaced by that id and the cache flag.
		if (uriHelper.match(uri) == UriHelper.LISTS_SERVER_ID)
		{
			return databaseHelper.getReadableDatabase().query(ServerListLocalMirrorDatabaseHelper.SERVERLISTS_TABLE, projection,
					CACHE_WHERE, new String[] { uriHelper.getValue(uri), "true" }, null, null, sortOrder);
		}

		// The first projection column names the request mode; a null or empty projection leaves
		// mode null, which leads to the download path below.
		String mode = (projection != null && projection.length > 0) ? projection[0] : null;

		if ("login".equals(mode) || "namelistonly".equals(mode))
		{
			// selectionArgs carry the user name at 0 and the password at 1; namelistonly also
			// reads the list type at 2, while login always asks for the fixed LIST_TYPE. A shorter
			// array throws ArrayIndexOutOfBoundsException.
			String response = post(MessageXmlFormat.RequestMessage.GetSharedLists.RequestUrlPath, selectionArgs[0], selectionArgs[1],
					RestfulHelper.getWrapperForGetLists("login".equals(mode) ? LIST_TYPE : selectionArgs[2]));
			MessageReturnData returnData = RestfulHelper.parseResponseForLists(response);
			// A refused request becomes a one-row cursor whose ERROR holds the text, so callers
			// tell failure apart by a non-empty ERROR.
			if (!returnData.isPassFail())
				return errorCursor(returnData);

			ArrayList<ListQueryCursor.CursorItem> items = new ArrayList<ListQueryCursor.CursorItem>();
			// Login only proves the credentials, so it returns a single row built from an empty
			// ListContent with ERROR empty; namelistonly returns one row per list the server sent,
			// and no rows when it sent none.
			if ("login".equals(mode))
				items.add(toCursorItem(new ListContent()));
			else
				for (ListContent listContent : returnData.getListContents())
					items.add(toCursorItem(listContent));
			return new ListQueryCursor(items);
		}

		// Download is recognised by a null projection and exactly four selection arguments; any
		// other shape falls through to null.
		if (projection == null && selectionArgs != null && selectionArgs.length == 4)
		{
			//download: user, password, server list id, cache id of the local copy
			String response = post(MessageXmlFormat.RequestMessage.DownloadSingleSharedList.RequestUrlPath, selectionArgs[0], selectionArgs[1],
					RestfulHelper.getWrapperForDownload(selectionArgs[2], selectionArgs[3]));
			MessageReturnData returnData = RestfulHelper.parseResponse(response);
			ArrayList<ListQueryCursor.CursorItem> items = new ArrayList<ListQueryCursor.CursorItem>();
			// On failure the cursor has no rows and no error text. On success only the first list
			// content is used, and it is written to the mirror before it is returned.
			if (returnData.isPassFail())
			{
				ListContent listContent = returnData.getListContents().get(0);
				saveToMirror(listContent);
				items.add(toCursorItem(listContent));
			}
			return new ListQueryCursor(items);
		}

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// The ContentValues keys are RestfulHelper's constants; a missing key passes null into the
		// request wrapper.
		String response = post(MessageXmlFormat.RequestMessage.AddListToServer.RequestUrlPath,
				values.getAsString(RestfulHelper.USER_NAME), values.getAsString(RestfulHelper.PASSWORD),
				RestfulHelper.getWrapperForInsert(values.getAsString(RestfulHelper.LIST_NAME), values.getAsString(RestfulHelper.LIST_TYPE),
						values.getAsString(RestfulHelper.CREATED_BY_EMAIL), values.getAsString(RestfulHelper.CLIENT_XML_CONTENT)));
		MessageReturnData returnData = RestfulHelper.parseResponse(response);

		// The returned URI encodes the outcome in its path: the id segment with the new server
		// list id on success, the exception segment with the server's exception type, or the error
		// segment with a message, each value Uri-encoded.
		if (returnData.isPassFail())
		{
			ListContent listContent = returnData.getListContents().get(0);
			saveToMirror(listContent);
			return Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID + "/" + Uri.encode(listContent.getListID()));
		}
		if (returnData.getExceptionType() != null)
			return Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_EXCEPTION + "/" + Uri.encode(returnData.getExceptionType()));

		// Also reached when the reply carries neither a pass nor an exception type;
		// getErrorMessage keeps this segment from being empty.
		return Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ERROR + "/" + Uri.encode(getErrorMessage(returnData)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String serverListId = uriHelper.getValue(uri);

		//rename of the cached copy only: nothing goes to the server
		if (CACHE_SELECTION.equals(selection))
		{
			// Returns the number of mirror rows changed, which is 0 when the list is not cached.
			return databaseHelper.getWritableDatabase().update(ServerListLocalMirrorDatabaseHelper.SERVERLISTS_TABLE, values,
					CACHE_WHERE, new String[] { serverListId, "true" });
		}

		// The merge sends the server list id from the URI and the cached copy's
		// ORIGINAL_XML_CONTENT_ID alongside the new client content.
		String response = post(MessageXmlFormat.RequestMessage.MergeLocalToServer.RequestUrlPath,
				values.getAsString(RestfulHelper.USER_NAME), values.getAsString(RestfulHelper.PASSWORD),
				RestfulHelper.getWrapperForUpdate(values.getAsString(RestfulHelper.LIST_NAME), values.getAsString(RestfulHelper.LIST_TYPE),
						serverListId, values.getAsString(RestfulHelper.CREATED_BY_EMAIL),
						values.getAsString(RestfulHelper.ORIGINAL_XML_CONTENT_ID), values.getAsString(RestfulHelper.CLIENT_XML_CONTENT)));
		MessageReturnData returnData = RestfulHelper.parseResponse(response);

		// Success counts as one row updated and refreshes the mirror with the list the server
		// returns.
		if (returnData.isPassFail())
		{
			saveToMirror(returnData.getListContents().get(0));
			return 1;
		}

		// Known exception types map to CommonXmlFormatConstants codes; any other failure,
		// including a missing exception type, gives UnknowErrorInt.
		String exceptionType = returnData.getExceptionType();
		if (MessageXmlFormat.ReturnMessage.FaileMessage.ExceptionElement.MergeLocalWithServer.NoMatchingServerListException.equals(exceptionType))
			return CommonXmlFormatConstants.NoMatchingExceptionInt;
		if (MessageXmlFormat.ReturnMessage.FaileMessage.ExceptionElement.MergeLocalWithServer.DuplicateNameException.equals(exceptionType))
			return CommonXmlFormatConstants.DuplicateNameExceptionInt;
		if (InvalidEmailPasswordException.equals(exceptionType))
			return CommonXmlFormatConstants.InvalidEmailPasswordInt;

		return CommonXmlFormatConstants.UnknowErrorInt;
	}

	//removes the cached copy only
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// The selection arguments are ignored; the row is chosen by the URI's server list id and
		// the cache flag, and the count of deleted rows is returned.
		return databaseHelper.getWritableDatabase().delete(ServerListLocalMirrorDatabaseHelper.SERVERLISTS_TABLE,
				CACHE_WHERE, new String[] { uriHelper.getValue(uri), "true" });
	}

	private static String post(String requestUrlPath, String userName, String password, String content)
	{
		// The service URI and the request path are joined as plain strings, so the path must
		// supply any separator between them.
		return RestfulHelper.HttpPostMethod(URI.create(RestfulHelper.MANAGELIST_SERVICE_URI.toString() + requestUrlPath), userName, password, content);
	}

	//a failed reply, or no reply at all, has to come back with a non-empty error text
	private String getErrorMessage(MessageReturnData returnData)
	{
		String message = returnData.getFailedMessage();
		// Example: a failed reply whose message is null or "" yields the localized
		// messageUnknownError string instead.
		return (message == null || message.equals("")) ? getContext().getString(R.string.messageUnknownError) : message;
	}

	private ListQueryCursor errorCursor(MessageReturnData returnData)
	{
		ListQueryCursor.CursorItem item = new ListQueryCursor.CursorItem();
		item.ERROR = getErrorMessage(returnData);
		ArrayList<ListQueryCursor.CursorItem> items = new ArrayList<ListQueryCursor.CursorItem>();
		items.add(item);
		return new ListQueryCursor(items);
	}

	/**
	 * ERROR is set to "" here so that rows built from server data read as successful, unlike the
	 * rows errorCursor makes.
	 */
	private static ListQueryCursor.CursorItem toCursorItem(ListContent listContent)
	{
		ListQueryCursor.CursorItem item = new ListQueryCursor.CursorItem();
		item.ORIGINAL_XML_CONTENT_ID = listContent.getListCacheID();
		item.SERVER_ORIGINAL_XML_CONTENT = listContent.getListContent();
		item.CREATE_BY = listContent.getCreatedBy();
		item.CURRENT_TIMESTAMP = listContent.getCurrentTimeStamp();
		item.SERVER_LIST_ID = listContent.getListID();
		item.LIST_NAME = listContent.getListName();
		item.ERROR = "";
		return item;
	}

	//the server's copy of a list after a download, an add or a merge
	private void saveToMirror(ListContent listContent)
	{
		ContentValues values = new ContentValues();
		values.put(ServerListLocalMirrorDatabaseHelper.ORIGINAL_XML_CONTENT_ID, listContent.getListCacheID());
		values.put(ServerListLocalMirrorDatabaseHelper.SERVER_ORIGINAL_XML_CONTENT, listContent.getListContent());
		values.put(ServerListLocalMirrorDatabaseHelper.CREATE_BY, listContent.getCreatedBy());
		// A missing create time is stored as an empty string rather than null.
		values.put(ServerListLocalMirrorDatabaseHelper.CREATE_DATETIME, listContent.getCreateDateTime() == null ? ""
				: DateTime.format(DateTime.DateTimeFormatType.LongDateTime, listContent.getCreateDateTime()));
		values.put(ServerListLocalMirrorDatabaseHelper.SERVER_LIST_ID, listContent.getListID());
		values.put(ServerListLocalMirrorDatabaseHelper.LIST_NAME, listContent.getListName());
		values.put(ServerListLocalMirrorDatabaseHelper.CURRENT_TIMESTAMP, listContent.getCurrentTimeStamp());

		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		String[] whereArgs = new String[] { listContent.getListID(), "true" };
		// Rows matching the id with cache 'true' are updated first; insert runs only when that
		// update changed no row.
		if (database.update(ServerListLocalMirrorDatabaseHelper.SERVERLISTS_TABLE, values, CACHE_WHERE, whereArgs) == 0)
			database.insert(ServerListLocalMirrorDatabaseHelper.SERVERLISTS_TABLE, null, values);
	}
}
