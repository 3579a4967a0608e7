/*
 * Shared tag names, attribute names and integer result codes for the list services.
 * ListContentXmlFormat reuses the name strings, and ContentResolverHelper compares an update count
 * against the negative codes to pick an error message.
 */
package com.solsazo.services;

public class CommonXmlFormatConstants  {
	
	
	public static String List = "list";
	public static String ListContent = "list_content";
	
	public static String ItemElement = "item";
	public static String CategoryElement = "category";
	public static String NameAttribute = "name";
	public static String ServerID = "l_sicid";
	
	public static String ListID = "list_guid";
	public static String ListCacheID = "list_cache_guid";
	public static String ConcurTripId = "concur_trip_id";
	public static String ListName ="list_name"; 
	public static String CreatedByEmail = "created_by_email";
	public static String NoTracking = "nt";
	public static String CreatedDateTime = "created_datetime";
	public static String CurrentTimeStamp = "current_time_stamp";
	public static String ListType = "list_type";
	
	public static String DuplicateNameException = "duplicate_name_exception";
	
	/**
	 * These codes are negative so they can never be confused with a successful positive update
	 * count; syncList treats anything above 0 as success and matches these values to choose the
	 * failure text.
	 */
	public static int NoMatchingExceptionInt = -2;
	public static int DuplicateNameExceptionInt = -3;
	public static int InvalidEmailPasswordInt = -4;
	public static int UnknowErrorInt = -100;
}
