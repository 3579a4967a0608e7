/*
 * Talks to one list content provider through a ContentResolver to fetch list names, download a
 * list's server XML, upload a list by insert or update, and read a locally cached list. Name
 * queries return an ArrayList of ListContent. downloadList and syncList instead report through the
 * ParameterHelper passed in, resetting its isSuccess and displayMessage first and filling
 * listContent or listId on success. Both call getListFromLocalDB before touching the provider, to
 * learn the cached copy's cache id, name and creator. Failures arrive as a non-empty "error"
 * column, a classified URI from insert, or a non-positive update count.
 */
package com.solsazo.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.NotificationUtility;
import com.solsazo.common.R;

import java.util.ArrayList;

public class ContentResolverHelper {
	private ContentResolver contentResolver;
	/**
	 * Base URI for every call; per-list calls append UriHelper.URI_ID + "/" + listId to it.
	 */
	private Uri CONTENT_URI;
	/**
	 * Used only to build the UriHelper that classifies the URI returned by insert.
	 */
	private String PROVIDER_NAME;
	private ApplicationUtility applicationUtility;
	
	public ContentResolverHelper(Context context, Uri contentUri,String providerName)
	{
	
		contentResolver =  context.getContentResolver();
		CONTENT_URI = contentUri;
		PROVIDER_NAME = providerName;
		
		// Resolves string resources into the text placed in displayMessage.
		applicationUtility= new ApplicationUtility(context);
	}
	
	
	/**
	 * Queries with selection args email, password and list type and builds one ListContent per row
	 * from fixed column names. A null cursor or zero rows gives an empty list, while an error on
	 * the first row gives null, so callers must tell null (failure) from empty (no lists).
	 */
	public ArrayList<ListContent>  getListsName(String emai,String pwd,String listType,String tripId) 
	{
		ArrayList<ListContent> listContentWithoutContent=new ArrayList<ListContent>();

		String[] selectionArgs= new String[]{emai,pwd,listType};
		// The provider alone interprets this single projection entry; the columns read below are
		// looked up by fixed names whatever it returns.
		String[] projection = new String[]{"namelistonly"};
		
		
	
		 Cursor cur=	contentResolver.query(CONTENT_URI, 
		         projection,
		         "",
		         selectionArgs,
		         "");
		
		 if (cur != null && cur.moveToFirst())
		 {
			 // Only the first row is checked for an error; any non-empty text discards the whole
			 // result.
			 String errorCode=cur.getString(cur.getColumnIndex("error"));
			 if(errorCode!=null && !errorCode.equalsIgnoreCase(""))//if it has exception, return null
			 {
				 cur.close();
				 return null;
			 }
			 do
			 {
				 ListContent aRow=new ListContent();
				 
				 aRow.setListID(cur.getString(cur.getColumnIndex("serverlistid")));
				 aRow.setListName(cur.getString(cur.getColumnIndex("listname")));
				 aRow.setCreatedBy(cur.getString(cur.getColumnIndex("createdby")));
				 
				 // The timestamp is copied only when getColumnIndex reports an index above 0; a
				 // standard cursor without the column reports -1, so the field stays null.
				 if(cur.getColumnIndex("currenttimestamp")>0)
					 aRow.setCurrentTimeStamp(cur.getString(cur.getColumnIndex("currenttimestamp")));

				 listContentWithoutContent.add(aRow);
			 }while (cur.moveToNext());
		 }
		 
		 if(cur!=null)
			 cur.close();
		return listContentWithoutContent;
	}
	
	/**
	 * Same flow as getListsName, differing only in the projection entry sent to the provider.
	 */
	public ArrayList<ListContent>  getListsNameByConcurTripId(String emai,String pwd,String listType,String concurTripId) 
	{
		ArrayList<ListContent> listContentWithoutContent=new ArrayList<ListContent>();

	
		String[] selectionArgs= new String[]{emai,pwd,listType};
		String[] projection = new String[]{"concurnamelistonly"};
		
		
	
		 Cursor cur=	contentResolver.query(CONTENT_URI, 
		         projection,
		         "",
		         selectionArgs,
		         "");
		
		 if (cur != null && cur.moveToFirst())
		 {
			 String errorCode=cur.getString(cur.getColumnIndex("error"));
			 if(errorCode!=null && !errorCode.equalsIgnoreCase(""))//if it has exception, return null
			 {
				 cur.close();
				 return null;
			 }
			 do
			 {
				 ListContent aRow=new ListContent();
				 
				 aRow.setListID(cur.getString(cur.getColumnIndex("serverlistid")));
				 aRow.setListName(cur.getString(cur.getColumnIndex("listname")));
				 aRow.setCreatedBy(cur.getString(cur.getColumnIndex("createdby")));
				 
				 if(cur.getColumnIndex("currenttimestamp")>0)
					 aRow.setCurrentTimeStamp(cur.getString(cur.getColumnIndex("currenttimestamp")));

				 listContentWithoutContent.add(aRow);
			 }while (cur.moveToNext());
		 }
		 
		 if(cur!=null)
			 cur.close();
		return listContentWithoutContent;
	}
	
	
	
	 /**
	  * Refuses to download when the list would clash by name with someone else's list, otherwise
	  * fetches the server XML into parameterHelper.listContent and returns isSuccess. With a local
	  * copy, a clash means the local name equals the server name ignoring case but the creators
	  * differ, e.g. a local "Groceries" by user A against a server "groceries" by user B. Without
	  * a local copy, a clash means parameterHelper.pos >= 0 and the signed-in user is not the
	  * server list's creator.
	  */
	 public boolean downloadList(String userName,String password,ListContent listContent,ParameterHelper parameterHelper){
		 String listCacheId="";
		 parameterHelper.fileName=listContent.getListName();
		 parameterHelper.listName="";
		 parameterHelper.displayMessage="";
		 parameterHelper.isSuccess=false;
		 
			///check to see whether the list is local or not			
			ListContent localList=getListFromLocalDB(listContent.getListID());
			boolean hasDuplicatedName=false;
			
			if(localList!=null)
			{
				listCacheId=localList.getListCacheID();
				parameterHelper.listName=localList.getListName();
				
				String userNameOfLocalList=localList.getCreatedBy();
				
				if(parameterHelper.listName.equalsIgnoreCase(parameterHelper.fileName) && !userNameOfLocalList.equalsIgnoreCase(listContent.getCreatedBy()))
					hasDuplicatedName=true;
			}
			else if(parameterHelper.pos>=0 && !userName.equalsIgnoreCase(listContent.getCreatedBy()))
				hasDuplicatedName=true;
			
			
			if(hasDuplicatedName)
			{
				 parameterHelper.displayMessage=applicationUtility.getText(R.string.messageDuplicateListName);
			}
			else
			{
					
		         
		         // listCacheId stays empty when there is no local copy, so the provider receives
		         // "" as the fourth argument.
		         String[] selectionArgs= new String[]{userName,password,listContent.getListID(),listCacheId};
		         Cursor cur=	contentResolver.query(CONTENT_URI, null,"" ,selectionArgs,"");
			
				 if (cur != null && cur.moveToFirst())
				 {
					 // Success means only that a first row came back; the error column is not
					 // consulted here.
					 parameterHelper.isSuccess=true;
					 parameterHelper.listContent=cur.getString(cur.getColumnIndex("serveroriginalxmlcontent"));
					 
				 }
				 
				 if(cur!=null)
					 cur.close();
			} 
		 return parameterHelper.isSuccess;
	 }
	
	 /**
	  * Uploads unconditionally: no timestamp comparison and no notification.
	  */
	 public boolean syncList(String userName,String password,String listType, ParameterHelper parameterHelper){
		 return syncList( userName, password, listType,parameterHelper,false,null,null);
	 }
	 /**
	  * Uploads the XML, id and name held in parameterHelper. A null or empty listId inserts a new
	  * list on the server; any other id updates the existing one. The result is written to
	  * parameterHelper.isSuccess and displayMessage and also returned.
	  */
	 public boolean syncList(String userName,String password,String listType, ParameterHelper parameterHelper,boolean updateUnchangedFileToServer,ArrayList<ListContent> listContents,NotificationUtility notificationUtility){
		 parameterHelper.isSuccess=false;
		 parameterHelper.displayMessage="";
		 
		 String clientXmlContent=parameterHelper.listContent;
		 String listId=parameterHelper.listId;
		 String listName=parameterHelper.listName;
		 
		 ContentValues cv=new ContentValues();
		 cv.put(RestfulHelper.CLIENT_XML_CONTENT,clientXmlContent);
		 cv.put(RestfulHelper.LIST_NAME,listName);
		 cv.put(RestfulHelper.USER_NAME,userName);
		 cv.put(RestfulHelper.PASSWORD,password);
		 cv.put(RestfulHelper.LIST_TYPE, listType);
		
		 // New list path: the current user is recorded as creator, and the URI returned by insert
		 // decides the outcome; a null URI leaves isSuccess false and displayMessage empty.
		 if(listId==null || listId.equalsIgnoreCase("")){
			 cv.put(RestfulHelper.CREATED_BY_EMAIL,userName);
			  Uri uri=contentResolver.insert(CONTENT_URI, cv);
	      	  UriHelper uriMatcher=new UriHelper(PROVIDER_NAME);
	      	  if(uri!=null)
	      	  {
	      		  switch (uriMatcher.match(uri)){
		            case UriHelper.EXCEPTIOIN:
		            	String strErrorCode=uriMatcher.getValue(uri);
		            	parameterHelper.displayMessage =applicationUtility.getText(R.string.messageFailToUploadUnknownException);
		            	// A duplicate-name error code replaces the generic failure text with one
		            	// naming the list.
		            	if(strErrorCode.equalsIgnoreCase(MessageXmlFormat.ReturnMessage.FaileMessage.ExceptionElement.AddListToServer.DuplicateNameException)){
		            		parameterHelper.displayMessage = listName +applicationUtility.getText(R.string.messageDuplicateNameOnServer) ;
		            	}
		            	break;
		            case UriHelper.ERROR:
		            	parameterHelper.displayMessage=uriMatcher.getValue(uri);   
		            	break;
		            case UriHelper.LISTS_SERVER_ID:
		            	// The new server id is written back so later syncs of this list take the
		            	// update path.
		            	listId=uriMatcher.getValue(uri);
		            	parameterHelper.listId=listId;
		            	parameterHelper.displayMessage=listName+applicationUtility.getText(R.string.messageListIsUpdated);
		            	parameterHelper.isSuccess=true;
		            	break; 
	      		  }
		      	  
	      	  } 
	      	 
		 }else{
			 // Update path: a cached copy supplies the cache id sent as ORIGINAL_XML_CONTENT_ID
			 // and keeps the original creator; without one, the current user is sent as creator.
			 ListContent localList=getListFromLocalDB(listId);
			 boolean hasUploadedFile=false; 
			 if(localList!=null)
	         {
	              String originalFileId=	localList.getListCacheID();
	              cv.put(RestfulHelper.ORIGINAL_XML_CONTENT_ID,originalFileId);
				  cv.put(RestfulHelper.CREATED_BY_EMAIL,localList.getCreatedBy());
				
				  //skip the upload if the server already has the same time stamp for this list
				  if(updateUnchangedFileToServer && listContents!=null && listContents.size()>0){
						 
					   for(ListContent content:listContents){
						   if(content.getListID()!=null && content.getListID().equalsIgnoreCase(localList.getListID()))//found the same 
						   {
							  String currentLocalTimeStamp= localList.getCurrentTimeStamp();
							  String currentServerTimeStamp=content.getCurrentTimeStamp();
							  if(currentLocalTimeStamp!=null && currentServerTimeStamp!=null && currentLocalTimeStamp.equalsIgnoreCase(currentServerTimeStamp)){
								  hasUploadedFile=true;
								  break;
							  }
						   }
					 }	 
				 } 
	         }
	         else
	        	 cv.put(RestfulHelper.CREATED_BY_EMAIL,userName);
			 
			 // The notification appears only when an upload will actually be attempted.
			 if(!hasUploadedFile && notificationUtility!=null) 
				notificationUtility.showSyncNotification(listName);
			 
			 if(!hasUploadedFile)
			 {
			    Uri uri=Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID+"/"+listId);
				int iUpdateID=contentResolver.update(uri, cv ,"",null);
			
				// A positive count is success. Otherwise a base failure text gets a reason
				// appended: -2 shared list, -3 duplicate name, -4 invalid email or password,
				// anything else (0, -100 and so on) unknown error. For example, -3 for "Trip"
				// yields the failure text plus "Trip" plus the duplicate-name text.
				if(iUpdateID>0)
				{
					parameterHelper.displayMessage=listName+applicationUtility.getText(R.string.messageListIsUpdated);
					parameterHelper.isSuccess=true;
				}
				else 
				{
					 parameterHelper.displayMessage =applicationUtility.getText(R.string.messageFailToUploadList);
					if(iUpdateID==CommonXmlFormatConstants.NoMatchingExceptionInt)
						parameterHelper.displayMessage+=applicationUtility.getText(R.string.messageSharedListError);
					else if(iUpdateID==CommonXmlFormatConstants.DuplicateNameExceptionInt)
						parameterHelper.displayMessage+=listName +applicationUtility.getText(R.string.messageDuplicateNameOnServer);
					else if(iUpdateID==CommonXmlFormatConstants.InvalidEmailPasswordInt)
						parameterHelper.displayMessage+=applicationUtility.getText(R.string.messageInvalidEmailPassword);
					else
						parameterHelper.displayMessage+=applicationUtility.getText(R.string.messageUnknownError);
				}
			 }
			 else{
				 // A skipped upload counts as success but leaves displayMessage empty.
				 parameterHelper.isSuccess=true;
			 }
		 }
		 return parameterHelper.isSuccess;
		 
	 }
	
	 
	 /**
	  * Reads the cached copy of one list through the per-list URI with selection "cache='true'".
	  * Returns null when there is no row or when the query throws, in which case the exception
	  * message is logged as a warning.
	  */
	 public ListContent getListFromLocalDB(String listId)
	 {
		 //check to see whether the list is local or not	
		
		 
		Cursor cur=null;
		ListContent localList=null;
		 try{
			 
			  cur=contentResolver.query(Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID+"/"+listId),null,"cache='true'",null,"");
			 
			  if (cur != null && cur.moveToFirst()) {
					
				  localList=new ListContent();
				  localList.setListCacheID(cur.getString(cur.getColumnIndex("originalxmlcontentid")));
				  localList.setListContent(cur.getString(cur.getColumnIndex("serveroriginalxmlcontent")));
				  localList.setCreatedBy(cur.getString(cur.getColumnIndex("createdby")));
				  localList.setListName(cur.getString(cur.getColumnIndex("listname")));
				  
				  // As in getListsName, the timestamp is taken only when its index is above 0.
				  if(cur.getColumnIndex("currenttimestamp")>0)
					 localList.setCurrentTimeStamp(cur.getString(cur.getColumnIndex("currenttimestamp")));
			 }
			 if(cur!=null)
				 cur.close();
		 }
		 catch (Exception ex){
			 Log.w("ContentResolverHelper",ex.getMessage());
		 }
		 
		 return localList;
	 } 
	 
}
