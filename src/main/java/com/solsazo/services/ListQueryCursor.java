/*
 * Presents an in-memory list of CursorItem rows as a cursor with eight fixed string columns, so
 * results can be returned where a CrossProcessCursor is expected. It wraps a null cursor, so only
 * the methods overridden here can be called safely. getColumnIndex, getColumnName and
 * getColumnNames map the column names to the fixed indexes 0 to 7, and getString reads the
 * matching field of the row at _index. fillWindow copies rows into a CursorWindow by driving
 * moveToPosition and moveToNext. close and observer registration do nothing.
 */
package com.solsazo.services;

import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import java.util.ArrayList;

public class ListQueryCursor extends CursorWrapper implements CrossProcessCursor {

	/**
	 * May be null; the movement methods then return false. _index starts at 0, so getString reads
	 * the first row even before moveToFirst.
	 */
	private ArrayList<CursorItem> _internallist;
	private int _index;
	/**
	 * These indexes must match the order in getColumnNames, the cases in getColumnName and the
	 * count of 8 in getColumnCount.
	 */
	private static final int ORIGINAL_XML_CONTENT_ID_INDEX=0;
	private static final int SERVER_ORIGINAL_XML_CONTENT_INDEX=1;
	private static final int CREATE_BY_INDEX=2;
	private static final int CREATE_DATETIME_INDEX=3;
	private static final int CURRENT_TIMESTAMP_INDEX=4;
	private static final int SERVER_LIST_ID_INDEX=5;
	private static final int LIST_NAME_INDEX=6;
	private static final int ERROR_INDEX=7;

	public static class CursorItem{
		public String CREATE_BY;
		public String CREATE_DATETIME;
		public String ORIGINAL_XML_CONTENT_ID;
		public String SERVER_ORIGINAL_XML_CONTENT;
		public String CURRENT_TIMESTAMP;
		public String SERVER_LIST_ID;
		public String LIST_NAME;
		public String ERROR;
	}
	/**
	 * Keeps the caller's list itself, so later changes to it show through the cursor.
	 */
	public ListQueryCursor(ArrayList<CursorItem> items) {
		super(null);
		_internallist=items;
		_index=0;
	}
	@Override
	public boolean moveToFirst() {
		if(_internallist==null ||_internallist.size()==0)
			return false;
		_index=0;
		return true;
	}

	@Override
	public boolean moveToPosition(int pos) {
		if(_internallist==null ||_internallist.size()==0)
			return false;
		_index=pos;
		return true;
	}
	
	@Override
	public String getString( int columnIndex) {
		 switch(columnIndex){
		 case ORIGINAL_XML_CONTENT_ID_INDEX: return _internallist.get(_index).ORIGINAL_XML_CONTENT_ID;
		 case SERVER_ORIGINAL_XML_CONTENT_INDEX: return _internallist.get(_index).SERVER_ORIGINAL_XML_CONTENT;
		 case CREATE_BY_INDEX: return _internallist.get(_index).CREATE_BY;
		 case CREATE_DATETIME_INDEX: return _internallist.get(_index).CREATE_DATETIME;
		 case CURRENT_TIMESTAMP_INDEX: return _internallist.get(_index).CURRENT_TIMESTAMP;
		 case SERVER_LIST_ID_INDEX: return _internallist.get(_index).SERVER_LIST_ID;
		 case LIST_NAME_INDEX: return _internallist.get(_index).LIST_NAME;
		 case ERROR_INDEX: return _internallist.get(_index).ERROR;
	
		 }
		return null;
	}
	
	@Override
	public int getColumnIndex( String columnName) {
		if("createdby".equalsIgnoreCase(columnName)){
			return CREATE_BY_INDEX;
		}else if("createddatetime".equalsIgnoreCase(columnName)){
			return CREATE_DATETIME_INDEX;
		}else if("currenttimestamp".equalsIgnoreCase(columnName)){
			return CURRENT_TIMESTAMP_INDEX;
		}else if("originalxmlcontentid".equalsIgnoreCase(columnName))
			return ORIGINAL_XML_CONTENT_ID_INDEX;
		else if("serverlistid".equalsIgnoreCase(columnName))
			return SERVER_LIST_ID_INDEX;
		else if("serveroriginalxmlcontent".equalsIgnoreCase(columnName))
			return SERVER_ORIGINAL_XML_CONTENT_INDEX;
		else if("listname".equalsIgnoreCase(columnName))
			return LIST_NAME_INDEX;
		else if("error".equalsIgnoreCase(columnName))
			return ERROR_INDEX;
		return 0;
	}
	@Override
	public String[] getColumnNames() {
		return new String[]{"originalxmlcontentid","serveroriginalxmlcontent","createdby","createddatetime","currenttimestamp","serverlistid","listname","error"} ;
	}
	@Override
	public int getCount() {
		
		return _internallist.size();
	}
	@Override
	public int getPosition() {
		return _index;
	}
	@Override
	public boolean moveToNext() {
		if(_internallist==null ||_internallist.size()==0)
			return false;
		else
		{
			// Stops at the last row: with 3 items, index 2 returns false. From -1 it advances to
			// row 0.
			if(_index==_internallist.size()-1)
				return false;
			else{
				_index++;
				return true;
			}
		}
	}

	@Override
	public int  getColumnCount() {
		return 8;
	}
	@Override
	public String getColumnName(int columnIndex) {
		 switch(columnIndex){
		 case ORIGINAL_XML_CONTENT_ID_INDEX: return "originalxmlcontentid" ;
		 case SERVER_ORIGINAL_XML_CONTENT_INDEX: return "serveroriginalxmlcontent";
		 case CREATE_BY_INDEX: return "createdby";
		 case CREATE_DATETIME_INDEX: return "createddatetime";
		 case CURRENT_TIMESTAMP_INDEX: return "currenttimestamp";
		 case SERVER_LIST_ID_INDEX: return "serverlistid";
		 case LIST_NAME_INDEX: return "listname";
		 case ERROR_INDEX: return "error";
		 }
	return null;
	}
	/**
	 * Releases nothing; the list stays readable after close.
	 */
	@Override
	public void close() {
		
	}
	@Override
	public CursorWindow getWindow() {
		 return null;
	}
	
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return true;
	}
	@Override
	public void fillWindow(int pos, CursorWindow window) {
		  // A start position past the row count copies nothing; pos equal to the count passes this
		  // check but copies nothing either, because moveToNext from the last row returns false.
		  // For example, with 3 items and pos 1, rows 1 and 2 are written to a window that starts
		  // at 1.
		  if (pos < 0 || pos > getCount()) {
	            return;
	        }
	        // The reference is held for the whole copy and released in finally, even when an
	        // exception ends it early.
	        window.acquireReference();
	        try {
	            moveToPosition(pos - 1);
	            window.clear();
	            window.setStartPosition(pos);
	            int columnNum = getColumnCount();
	            window.setNumColumns(columnNum);

	            while (moveToNext() && window.allocRow()) {
	                for (int i = 0; i < columnNum; i++) {
	                    String field = getString(i);

	                    if (field != null) {
	                        // Cells go in at the absolute row from getPosition(). A cell that does
	                        // not fit frees the partly written row and leaves this row's column
	                        // loop.
	                        if (!window.putString(field, getPosition(), i)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    } else {
	                        // Null fields are stored as nulls so they read back as null, not as
	                        // empty text.
	                        if (!window.putNull(getPosition(), i)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    }
	                }
	            }
	        } catch (IllegalStateException e){
	            // simply ignore it
	        } finally {
	            window.releaseReference();
	        }
	}
	/**
	 * Accepts every move without loading anything, since all rows are already in memory.
	 */
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		return true;
	}
	@Override
	public void registerContentObserver(ContentObserver observer) {
		
	}
	@Override
	public void unregisterContentObserver(ContentObserver observer) {

	}

	
}
