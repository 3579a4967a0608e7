/*
 * Maps content URIs under one authority to the integer codes declared here, and reads the wildcard
 * segment of the three-segment forms.
 */
package com.solsazo.services;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.List;

public class UriHelper
{
	public static final int EXCEPTIOIN = 1;
	public static final int ERROR = 2;
	public static final int LISTS_SERVER_ID = 3;
	public static final int LISTS = 4;
	public static final int LISTS_NAME = 5;
	
	public static String URI_LIST = "lists";
	public static String URI_EXCEPTION = "exception";
	public static String URI_ERROR = "error";
	public static String URI_ID = "id";
	public static String URI_NAME = "name";
	
	private final UriMatcher uriMatcher;


	public UriHelper(String authority)
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// Each '*' matches exactly one segment: lists/id/42 gives LISTS_SERVER_ID and getValue
		// returns "42", bare lists gives LISTS, and anything else gives NO_MATCH (-1).
		uriMatcher.addURI(authority, URI_LIST + "/" + URI_EXCEPTION + "/*", EXCEPTIOIN);
		uriMatcher.addURI(authority, URI_LIST + "/" + URI_ERROR + "/*", ERROR);
		uriMatcher.addURI(authority, URI_LIST + "/" + URI_ID + "/*", LISTS_SERVER_ID);
		uriMatcher.addURI(authority, URI_LIST, LISTS);
		uriMatcher.addURI(authority, URI_LIST + "/" + URI_NAME + "/*", LISTS_NAME);
	}

	public int match(Uri uri)
	{
		return uriMatcher.match(uri);
	}

	/**
	 * Call only with a URI of at least three segments; for bare lists, get(2) throws
	 * IndexOutOfBoundsException.
	 */
	public String getValue(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		String value = path.get(2);  //0: lists, 1: kind, 2: *
		return value;
	}
}
