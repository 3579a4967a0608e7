/*
 * Sends XML requests to the list sync web services over HTTP and turns their XML replies into
 * MessageReturnData. Callers build a request body with one of the getWrapperFor methods and send
 * it with HttpPostMethod, HttpPutMethod or HttpGetMethod. Each of those attaches an optional
 * Authorization header and returns the body of a 200 reply, or null. That string then goes to
 * parseResponse or parseResponseForLists, which both go through getXmlDocument and
 * parseResponseHeader, so a reply without a passing flag on its root yields a failed result rather
 * than list data. No state is shared between calls, and each request builds its own HTTP client.
 */
package com.solsazo.services;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//This class is going to represent the low level restful operatoins
public class RestfulHelper
{
	/**
	 * Base address, read once when the class loads, from the listsync.server system property or a
	 * built-in default; the service URIs below append their path with no separator, so a
	 * replacement value needs its trailing slash.
	 */
	public static final String syncServerAddress = 
		System.getProperty("listsync.server", "https://www.listsync.example/");

	public static final Uri MANAGELIST_SERVICE_URI =
		Uri.parse(syncServerAddress + "Service_ManageList/");
	
	public static final Uri ANDROIDTESTSETUP_SERVICE_URI =
		Uri.parse(syncServerAddress + "Service_AndroidTestSetup/");
	
	public static final Uri MANAGESECURITY_SERVICE_URI =
		Uri.parse(syncServerAddress + "Service_ManageSecurity/");
	
	public static final Uri UPC_SERVICE_URI =
		Uri.parse(syncServerAddress + "Service_UPC/");

	public static String CLIENT_XML_CONTENT = "clientxmlcontent";

	public static String LIST_NAME = "listname";

	public static String USER_NAME = "username";

	public static String PASSWORD = "password";

	public static String ORIGINAL_XML_CONTENT_ID = "orginalxmlcontentid";

	public static String CREATED_BY_EMAIL = "createdbyemail";

	public static String LIST_TYPE = "listtype";

	
	/**
	 * Posts content as a UTF-8 application/xml body and returns the reply text. It returns null
	 * when the status is not 200 or when any step throws; failures are only logged, so callers
	 * must treat null as failure.
	 */
	@SuppressWarnings("deprecation")
	public static String HttpPostMethod(URI uri, String userName, String password, String content)
	{
		String responseString = null;

		try
		{

			HttpClient httpClient = null;
			
			// When isAndroidFroyo() reports true, the client gets an explicit scheme registry, a
			// thread-safe connection manager and params fixing HTTP/1.1 and a UTF-8 content
			// charset; otherwise it is the library's default client, as in the PUT and GET
			// methods.
			if (ApplicationUtility.isAndroidFroyo())
			{
	    		//for android 2.2 and above support post and get method for https		 
	            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	         
	            BasicHttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, "UTF-8");
	 
	            SchemeRegistry schReg = new SchemeRegistry();
	            // Ports 80 for http and 443 for https are used whenever the URI gives no port.
	            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            schReg.register(new Scheme("https", sslSocketFactory, 443));
	            ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	            
	    		httpClient = new DefaultHttpClient(conMgr, params);					
			}
			else
			{
				httpClient = new DefaultHttpClient();
				
			}
			
			HttpPost httppost = new HttpPost(uri);
			
			httppost.addHeader("Content-Type", "application/xml");
			

			// With a null userName no Authorization header is sent; setHeader replaces any earlier
			// header of that name.
			if (userName != null)
			{
				String b64Auth = getB64Auth(userName, password);
				httppost.setHeader("Authorization", b64Auth);
			}

			StringEntity requestEntity = new StringEntity(content, "UTF-8");
			
			httppost.setEntity(requestEntity);

			HttpResponse response = httpClient.execute(httppost);

			// Passing null as the fallback content makes any non-200 status come back to the
			// caller as null.
			responseString = getResponseString(null, response);

		}
		catch (Exception ex)
		{
			 // The exception itself is logged, so a null message cannot make the logger throw.
			 Log.w("exp from post",ex.getMessage(),ex);
		}


		return responseString;
	}

	/**
	 * Joins name and password with a colon and encodes the bytes in Base64, using the URL-safe
	 * alphabet ('-' and '_' instead of '+' and '/') and no line breaks; for example "abc:pw"
	 * becomes "YWJjOnB3". The bytes use the platform default charset.
	 */
	private static String getB64Auth(String userName, String password) throws IOException
	{
		String source = userName + ":" + password;
		return Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * Same flow as HttpPostMethod but with PUT and always the default client: the body is sent as
	 * UTF-8 application/xml, and null comes back on a non-200 status or on any exception, which is
	 * logged.
	 */
	public static String HttpPutMethod(URI uri, String userName, String password, String content)
	{
		String responseString = null;
		
		try
		{
			HttpClient httpClient = new DefaultHttpClient();

			HttpPut httpPut = new HttpPut(uri);
			httpPut.addHeader("Content-Type", "application/xml");
			if (userName != null)
			{
				String b64Auth = getB64Auth(userName, password);
				httpPut.setHeader("Authorization", b64Auth);
			}

			StringEntity requestEntity = new StringEntity(content, "UTF-8");

			httpPut.setEntity(requestEntity);

			HttpResponse response = httpClient.execute(httpPut);

			responseString = getResponseString(null, response);

		}
		catch (Exception ex)
		{
			Log.w("exp from put",ex.getMessage(),ex);
		}

		return responseString;
	}

	/**
	 * Sends a GET with no body and returns the reply text under the same null rules as POST and
	 * PUT; any request parameters must already be part of the URI.
	 */
	public static String HttpGetMethod(URI uri, String userName, String password)
	{
		String responseString = null;

		try
		{

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri);

			if (userName != null)
			{
				String b64Auth = getB64Auth(userName, password);
				httpget.setHeader("Authorization", b64Auth);
			}

			HttpResponse response = httpClient.execute(httpget);

			responseString = getResponseString(null, response);

		}
		catch (Exception ex)
		{
			Log.w("exp from get",ex.getMessage(),ex);
		}


		return responseString;
	}

	/**
	 * Builds the AddListToServer request: a root element carrying list name, type and creator
	 * email as single-quoted attributes, with the list content in a child element. Every value
	 * goes through escapeXml, so quotes, ampersands and angle brackets cannot break the markup;
	 * content "<a>&" travels as the text "&lt;a&gt;&amp;", which an XML parser reads back as the
	 * original string.
	 */
	public static String getWrapperForInsert( String listName, String listType, String createdByEmail, String content )
	{
		String wrapper = String.format("<%s %s='%s' %s='%s' %s='%s'><%s>%s</%s></%s>",MessageXmlFormat.ElementName,
										MessageXmlFormat.RequestMessage.AddListToServer.ListNameAttribute, StringEscapeUtils.escapeXml(listName),
										MessageXmlFormat.RequestMessage.AddListToServer.ListTypeAttribute,  StringEscapeUtils.escapeXml(listType),
										MessageXmlFormat.RequestMessage.AddListToServer.CreatedByEmailAttribute,  StringEscapeUtils.escapeXml(createdByEmail),
										MessageXmlFormat.RequestMessage.AddListToServer.ListContentElement.ElementName, 
										StringEscapeUtils.escapeXml(content),
										MessageXmlFormat.RequestMessage.AddListToServer.ListContentElement.ElementName,
										MessageXmlFormat.ElementName
										);
	
		return wrapper;
	}

	/**
	 * Builds an empty root element whose single attribute holds the list type; the element and
	 * attribute names come from MessageXmlFormat.
	 */
	public static String getWrapperForGetLists( String listType )
	{
		String wrapper = String.format("<%s %s='%s'></%s>",MessageXmlFormat.ElementName,
				
				MessageXmlFormat.RequestMessage.GetSharedLists.ListTypeAttribute, listType,
									
				MessageXmlFormat.ElementName
				);
	
		return wrapper;
	}

	/**
	 * Same shape as getWrapperForGetLists, with the trip id as the single attribute.
	 */
	public static String getWrapperForGetListsByConcurTripId( String concurTripId )
	{
		String wrapper = String.format("<%s %s='%s'></%s>",MessageXmlFormat.ElementName,
				
				MessageXmlFormat.RequestMessage.GetSharedListsByConcurTripId.ConcurTripIdAttribute, concurTripId,
									
				MessageXmlFormat.ElementName
				);
	
		return wrapper;
	}

	public static String getWrapperForDownload( String serverListId, String serverCurrentCacheId )
	{
		String wrapper = String.format("<%s %s='%s' %s='%s'></%s>",MessageXmlFormat.ElementName,
				
				MessageXmlFormat.RequestMessage.DownloadSingleSharedList.ServerListIDAttribute, serverListId,
				MessageXmlFormat.RequestMessage.DownloadSingleSharedList.ServerListCacheIDAttribute,  serverCurrentCacheId == null ? "" : serverCurrentCacheId,
					
				MessageXmlFormat.ElementName
				);
	
		return wrapper;
	}
	
	

	/**
	 * Builds the MergeLocalToServer request with five attributes plus the escaped content element.
	 * Each null attribute value is replaced by an empty string before escaping, so a list with no
	 * server id yet still gives an empty id attribute.
	 */
	public static String getWrapperForUpdate( String listName, String listType, String serverListId,
			String createdByEmail, String serverCurrentCacheId,
			String content )
	{
		String wrapper = String.format("<%s %s='%s' %s='%s' %s='%s' %s='%s' %s='%s'><%s>%s</%s></%s>",MessageXmlFormat.ElementName,
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ListNameAttribute, StringEscapeUtils.escapeXml(listName == null ? "" : listName),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ListTypeAttribute,  StringEscapeUtils.escapeXml(listType == null ? "" : listType),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ServerListIDAttribute,  StringEscapeUtils.escapeXml(serverListId == null ? "" : serverListId),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.CreatedByEmailAttribute,  StringEscapeUtils.escapeXml(createdByEmail == null ? "" : createdByEmail),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ServerListCacheIDAttribute,  StringEscapeUtils.escapeXml(serverCurrentCacheId == null ? "" : serverCurrentCacheId),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ListContentElement.ElementName, 
				StringEscapeUtils.escapeXml(content),
				MessageXmlFormat.RequestMessage.MergeLocalToServer.ListContentElement.ElementName,
				MessageXmlFormat.ElementName
				);
	
		return wrapper;
	}
	
    
	/**
	 * Reads the whole entity into memory and decodes it with the platform default charset, but
	 * only for status 200. Any other status, including other 2xx codes such as 201 or 204, returns
	 * the content argument unchanged.
	 */
	private static String getResponseString(String content,
			HttpResponse response) throws IOException
	{
		String content_out = content;		
		
		int status = response.getStatusLine().getStatusCode();
		
		if (status == 200) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			response.getEntity().writeTo(os);
			os.close();
			content_out = os.toString();
		}else{
			
			//release the connection without reading the body
			response.getEntity().getContent().close();			
		}
		
		return content_out; 	
	}
	
	
	/**
	 * Parses a single-list reply. After a passing header it fills one ListContent from the root
	 * element's attributes and the text of the list content element, and stores it as the only
	 * entry of the result's list; an absent attribute just leaves its field unset. A null or empty
	 * string returns a result on which no setter was called, and any exception gives a failed
	 * result carrying the exception message, which may be null.
	 */
	public static MessageReturnData parseResponse( String responseString)
	{
		MessageReturnData retVal = new MessageReturnData();

		if (responseString != null && !responseString.equalsIgnoreCase(""))
		{
			try
			{
				Document document = getXmlDocument(responseString);

				boolean passed = parseResponseHeader(retVal, document);

				if (passed)
				{
					retVal.setListContents( new ArrayList<ListContent>());

					ListContent listContent = new ListContent();
					
					NamedNodeMap attributes = document.getDocumentElement().getAttributes();
					
					Node serverListId = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute);
					if (serverListId != null)
					{
						listContent.setListID(serverListId.getNodeValue());
					}
					
					Node serverListCacheId = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListCacheIDAttribute);
					if (serverListCacheId != null)
					{
						listContent.setListCacheID(serverListCacheId.getNodeValue());
					}
					
					Node listName = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ListNameAttribute);
					if (listName != null)
					{
						listContent.setListName(listName.getNodeValue());
					}
					
					Node createdby = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.CreatedByAttribute);
					if (createdby != null)
					{
						listContent.setCreatedBy(createdby.getNodeValue());
					}
					
					Node createddatetime = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.CreatedDateTimeAttribute);
					if (createddatetime != null)
					{
						// The creation time uses the LongDateTime format; if DateTime.parse
						// throws, the catch below turns the whole reply into a failure.
						listContent.setCreateDateTime(DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, createddatetime.getNodeValue()));
					}
					
					Node currentTimeStamp = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.CurrentTimeStampAttribute);
					if (currentTimeStamp != null)
					{
						listContent.setCurrentTimeStamp(currentTimeStamp.getNodeValue());
					}
					

					NodeList	listContentElements	=	document.getElementsByTagName(MessageXmlFormat.ReturnMessage.ListContent.ListContentElement.ElementName);
					
					String listContentString = null;
					if (listContentElements != null && listContentElements.getLength() > 0)
					{
						//only the first list content element is used
						listContentString = listContentElements.item(0).getTextContent();
						listContent.setListContent(listContentString);
					}
					
					retVal.getListContents().add(listContent);
				}

			}
			catch (Exception ex)
			{
				retVal.setPassFail(false);
				retVal.setFailedMessage(ex.getMessage());
			}
		}

		return retVal;
	}
	
	/**
	 * Parses a string into an in-memory DOM document. The disallow-doctype-decl feature makes the
	 * parser reject any DOCTYPE with an exception; a parser that lacks the feature carries on
	 * without it.
	 */
	public static Document getXmlDocument(String responseString)
			throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex)
		{
			//feature not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource inputSource = new InputSource();
		inputSource.setCharacterStream(new StringReader(responseString));
		Document document = builder.parse(inputSource);
		return document;
	}

	/**
	 * Records the root element's pass/fail attribute in retVal and returns true only when it
	 * equals PassedConst, ignoring case. On failure it also copies the fail-message attribute and
	 * the exception type of the first exception element anywhere in the document, each only if
	 * present. A root without the pass/fail attribute makes getNodeValue throw
	 * NullPointerException, which both parse methods catch as a failure.
	 */
	public static boolean parseResponseHeader(MessageReturnData retVal,
			Document document)
	{
		// normalize merges adjacent text nodes under the root, so later text reads see whole
		// values.
		document.getDocumentElement().normalize();
		
		NamedNodeMap attributes = document.getDocumentElement().getAttributes();
		Node passFailFlag = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.PassFailFlagAttribute);
		
		boolean passed = passFailFlag.getNodeValue().equalsIgnoreCase(MessageXmlFormat.ReturnMessage.PassedConst);
		
		if (passed)
		{
			retVal.setPassFail(true);
			return true;
		}

		
		retVal.setPassFail(false);

		
		Node failMessage = attributes.getNamedItem(MessageXmlFormat.ReturnMessage.FaileMessage.FailMessageAttribute);
		if (failMessage != null)
		{
			retVal.setFailedMessage(failMessage.getNodeValue());
		}
		
		
		//same for the case if there is some exception
		String exception_element = MessageXmlFormat.ReturnMessage.FaileMessage.ExceptionElement.ElementName;
		NodeList exceptions = document.getElementsByTagName(exception_element);
		if (exceptions != null && exceptions.getLength() > 0)
		{
			Node exceptionType = exceptions.item(0).getAttributes().getNamedItem(MessageXmlFormat.ReturnMessage.FaileMessage.ExceptionElement.ExceptionTypeAttribute);
			if (exceptionType != null)
			{
				retVal.setExceptionType(exceptionType.getNodeValue());
			}

		}
		
		return false;
	}

	/**
	 * Parses a shared-lists reply: each list element, at any depth and in document order, becomes
	 * one ListContent with id, name, creator and time stamp. All four attributes are required; a
	 * missing one throws, the catch marks the result failed, and entries added before it stay in
	 * the list. A passing reply with no list elements gives an empty list, not null.
	 */
	public static MessageReturnData parseResponseForLists(String responseString)
	{
		MessageReturnData retVal = new MessageReturnData();
		if (responseString != null && !responseString.equalsIgnoreCase(""))
		{
			try
			{
				Document document = getXmlDocument(responseString);

				boolean passed = parseResponseHeader(retVal, document);

				if (passed)
				{
					String elementName = MessageXmlFormat.ReturnMessage.GetSharedLists.ListElement.ElementName;
					NodeList sharedListElements = document.getElementsByTagName(elementName);

					retVal.setListContents( new ArrayList<ListContent>());

					for (int i = 0; i < sharedListElements.getLength(); i++)
					{
						  Node node = sharedListElements.item(i);
						  if (node.getNodeType() == Node.ELEMENT_NODE)
						  {
							  ListContent sharedList = new ListContent();
							  
							  NamedNodeMap attributes = node.getAttributes();
							  
							  sharedList.setListID(attributes.getNamedItem(MessageXmlFormat.ReturnMessage.GetSharedLists.ListElement.ServerListIDAttribute).getNodeValue());
							  
							  sharedList.setListName(attributes.getNamedItem(MessageXmlFormat.ReturnMessage.GetSharedLists.ListElement.ListNameAttribute).getNodeValue());
							  
							  sharedList.setCreatedBy(attributes.getNamedItem(MessageXmlFormat.ReturnMessage.GetSharedLists.ListElement.CreatedByEmailAttribute).getNodeValue());
							  
							  sharedList.setCurrentTimeStamp(attributes.getNamedItem(MessageXmlFormat.ReturnMessage.GetSharedLists.ListElement.CurrentTimeStampAttribute).getNodeValue());
							  
							  retVal.getListContents().add(sharedList);
						  }
					}
					
				}

			}
			catch (Exception ex)
			{
				retVal.setPassFail(false);
				
				// An exception such as a NullPointerException from a missing attribute may carry
				// no message, so a fixed text stands in.
				if (ex.getMessage() != null)
				{
					retVal.setFailedMessage(ex.getMessage());
				}
				else
				{
					retVal.setFailedMessage("Unknown error when getting lists from server");
				}

			}

		}

		return retVal;
	}

}
