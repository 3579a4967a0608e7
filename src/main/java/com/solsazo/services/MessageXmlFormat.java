/*
 * Names the XML elements, attributes, exception type values and request path strings used in
 * messages with the list server. ReturnMessage covers replies and RequestMessage covers requests,
 * each grouped by operation. Many values come from CommonXmlFormatConstants, so both sides share
 * one spelling and one change renames it everywhere. All fields are public static and not final,
 * so any code that reassigns one changes what every reader sees.
 */
package com.solsazo.services;

public class MessageXmlFormat {
	 /**
	  * Several nested classes also declare ElementName, so always qualify it by its class.
	  */
	 public static String ElementName = "wrapper";
	 
	 public static class ReturnMessage {
		 /**
		  * Names the reply attribute that carries PassedConst or FailedConst.
		  */
		 public static String PassFailFlagAttribute = "is_passed";
		 public static String PassedConst = "passed";
		 /**
		  * The value is used exactly as spelled, so compare against this constant rather than a
		  * retyped literal.
		  */
		 public static String FailedConst = "faied";
		 
		 public static class UPCLookup{
			 /**
			  * Attribute names for each upc_item element in a UPC lookup reply.
			  */
			 public static class UPCItemElement {
				 public static String ElementName = "upc_item";
				 
				 public static String ProductNameAttribute= "product_name";
				 public static String ProductUrlAttribute= "product_url";
				 public static String ImageUrlAttribute= "image_url";
				 public static String StoreNameAttribute= "store_name";
				 public static String PriceAttribute= "price";
				 public static String SalePriceAttribute= "sale_price";
				 public static String CurrencyAttribute= "currency";
			 }
		 }
		 
		 public static class GetSharedLists
		 {
			 public static class ListElement
			 {
				 /**
				  * Same value as ListContent.ElementName and the request side's
				  * DownloadSharedLists.ListElement.ElementName, since all three read
				  * CommonXmlFormatConstants.List.
				  */
				 public static String ElementName = CommonXmlFormatConstants.List;
		 
				 public static String ServerListIDAttribute = CommonXmlFormatConstants.ListID;
				 public static String ListNameAttribute = CommonXmlFormatConstants.ListName;
				 public static String CreatedByEmailAttribute = CommonXmlFormatConstants.CreatedByEmail;		 
				 public static String CurrentTimeStampAttribute = CommonXmlFormatConstants.CurrentTimeStamp;		 
		 
		 	}
		 
		
		 };
		 
		 
		 /**
		  * Groups the list element's attributes with its list-content child and merge_conflict
		  * child element names.
		  */
		 public static class ListContent
		 {
				public static class ListContentElement
				{
					 public static String ElementName = CommonXmlFormatConstants.ListContent;
				  	}
		
				public static class ConflictContentElement
				{
					public static String ElementName = "merge_conflict";
				}
		
				public static String ElementName = CommonXmlFormatConstants.List;
		
				public static String ListNameAttribute = CommonXmlFormatConstants.ListName;
				public static String CreatedByAttribute = CommonXmlFormatConstants.CreatedByEmail;
				public static String ServerListIDAttribute = CommonXmlFormatConstants.ListID;
				public static String ServerListCacheIDAttribute = CommonXmlFormatConstants.ListCacheID;
				public static String CreatedDateTimeAttribute = CommonXmlFormatConstants.CreatedDateTime;
				public static String CurrentTimeStampAttribute = CommonXmlFormatConstants.CurrentTimeStamp;
		 };
		 
		 /**
		  * Failure replies carry an ExceptionElement whose exception_type attribute holds one of
		  * the per-operation values below.
		  */
		 public static class FaileMessage {
			 public static class ExceptionElement
			 {
				 public static String ElementName = "Exception";
				 public static String ExceptionTypeAttribute = "exception_type";
				
				 public static class AddListToServer
				 {
					public static String DuplicateNameException = CommonXmlFormatConstants.DuplicateNameException ;
				 	
					public static String ListNameAttribute = CommonXmlFormatConstants.ListName ;
					public static String CreatedByEmail = CommonXmlFormatConstants.CreatedByEmail ;
				 }
				 
				 public static class  UPCLookup
				 {
					 public static String NoUPCMatchException = "no_upc_maching_exception";
					 
				 }
				 
				 public static class  MergeLocalWithServer
				 {
					 public static String NoMatchingServerListException = "no_maching_server_list_exception";
					 /**
					  * Same value as AddListToServer.DuplicateNameException, so the type alone
					  * does not tell which of these two operations raised it.
					  */
					 public static String DuplicateNameException = CommonXmlFormatConstants.DuplicateNameException ;
					 public static String ListNameAttribute = CommonXmlFormatConstants.ListName ;
					 public static String CreatedByEmail = CommonXmlFormatConstants.CreatedByEmail ;
				 }
				 
				 public static class DownloadSharedLists
				 {
					
					 /**
					  * Identical to DownloadSingleSharedList's value, so exception_type alone
					  * cannot tell these two operations apart.
					  */
					 public static String NoMatchingServerListIDException = "no_maching_server_list_id_exception";
				 }
				 
				 public static class DownloadSingleSharedList
				 {
					 public static String NoMatchingServerListIDException = "no_maching_server_list_id_exception";	
				 }
				 }
			
				 
			 /**
			  * Sits on FaileMessage itself, not on ExceptionElement, and names the attribute
			  * holding the failure text.
			  */
			 public static String FailMessageAttribute = "faile_message";
		
			
		 };	 
	 };
	 
	 /**
	  * For each operation, the attribute names a request sends plus RequestUrlPath, the path
	  * string for that request.
	  */
	 public static class RequestMessage
	 {
		 public static class AddListToServer
		 {
			 public static class ListContentElement
			 {
				 public static String ElementName = CommonXmlFormatConstants.ListContent;
				}
			 

			 public static String ListNameAttribute	= CommonXmlFormatConstants.ListName;
			 public static String ListTypeAttribute = CommonXmlFormatConstants.ListType;
			 public static String CreatedByEmailAttribute = CommonXmlFormatConstants.CreatedByEmail;
			 /**
			  * For example, adding a list uses the path AddListToServerFromMobileServerCache along
			  * with the name, type and creator email attributes.
			  */
			 public static String RequestUrlPath="AddListToServerFromMobileServerCache";
		 };
		 
	 
		 public static class GetSharedLists
		 {
			 public static String ListTypeAttribute = CommonXmlFormatConstants.ListType;
			 public static String RequestUrlPath="GetSharedListsFromMobile";
			};
	 
		 public static class GetSharedListsByConcurTripId
		 {
			 public static String ConcurTripIdAttribute = CommonXmlFormatConstants.ConcurTripId;
			 public static String RequestUrlPath="GetSharedListsByConcurTripIdFromMobile";
		 	};
	 
		/**
		 * Sends a list ID and cache ID on each list element, so one request can name several
		 * lists.
		 */
		public static class DownloadSharedLists
		{
			public static class ListElement
		 {
			
				 public static String ElementName = CommonXmlFormatConstants.List;
				 
				 public static String ServerListIDAttribute = CommonXmlFormatConstants.ListID;
				 public static String ServerListCacheIDAttribute = CommonXmlFormatConstants.ListCacheID;
					
			}
			public static String RequestUrlPath="DownloadSharedListsFromMobileServerCache";
		 };
	 
		public static class MergeLocalToServer
		{
			
			/**
			 * Request-side element named conflict_resolution; replies use merge_conflict instead.
			 */
			public static class ConflictResolutionContentElement
			{
				
				 public static String ElementName = "conflict_resolution";		
			}
			
			public static class ListContentElement{			 
				 public static String ElementName = CommonXmlFormatConstants.ListContent;
					 
				}
			 
			 public static String ListNameAttribute = CommonXmlFormatConstants.ListName;
			 public static String ServerListIDAttribute = CommonXmlFormatConstants.ListID;
			 public static String ListTypeAttribute = CommonXmlFormatConstants.ListType;
			 public static String CreatedByEmailAttribute = CommonXmlFormatConstants.CreatedByEmail; 
			 public static String ServerListCacheIDAttribute = CommonXmlFormatConstants.ListCacheID;
		 		 
			 public static String RequestUrlPath="MergeLocalWithserverFromMobileServerCache";
		}
		/**
		 * Carries the same ID and cache ID as DownloadSharedLists, but as attributes on the
		 * request itself rather than on per-list elements.
		 */
		public static class DownloadSingleSharedList
		{
			 public static String ServerListIDAttribute = CommonXmlFormatConstants.ListID;
			 public static String RequestUrlPath="DownloadSingleSharedListFromMobileServerCache";	
			 public static String ServerListCacheIDAttribute = CommonXmlFormatConstants.ListCacheID;
		 }	
		
		 
	 	};
}
