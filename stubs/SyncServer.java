// A stand-in for the list sync server (RestfulHelper.syncServerAddress), NOT the real service: it keeps
// accounts and lists in memory and answers the Cloud Connector's requests (MessageXmlFormat's wire
// format over plain HTTP on localhost) so that cloud sync can be run and tested on this machine.
// Usage: java stubs/SyncServer.java <port> user@example.com:secret [more email:password accounts]
// then start the app with -Dlistsync.server=http://localhost:<port>/
// A user sees only the lists they created. A merge from a client holding the server's latest copy
// (list_cache_guid) makes the client's content and name the server's; an older copy gets the server's back.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SyncServer
{
	private static final String SERVICE = "/Service_ManageList/";

	private static class ServerList
	{
		String id, name, type, creator, content, cacheId, timeStamp, created;
	}

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, ServerList> lists = new LinkedHashMap<String, ServerList>();
	private long lastTimeStamp;

	public static void main(String[] args) throws IOException
	{
		final SyncServer syncServer = new SyncServer();
		for (int i = 1; i < args.length; i++)
		{
			int colon = args[i].indexOf(':');
			syncServer.accounts.put(args[i].substring(0, colon).toLowerCase(Locale.US), args[i].substring(colon + 1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(SERVICE, exchange -> syncServer.handle(exchange));
		server.start();
		System.out.println("SyncServer (stand-in) listening on http://localhost:" + args[0] + "/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String reply;
		try
		{
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			String user = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
			String operation = exchange.getRequestURI().getPath().substring(SERVICE.length());
			if (user == null)
				reply = failed("Invalid email or password", "invalid_email_password_exception");
			else if (operation.equals("GetSharedListsFromMobile"))
				reply = getLists(user, request.getAttribute("list_type"));
			else if (operation.equals("DownloadSingleSharedListFromMobileServerCache"))
				reply = download(user, request.getAttribute("list_guid"));
			else if (operation.equals("AddListToServerFromMobileServerCache"))
				reply = add(user, request);
			else if (operation.equals("MergeLocalWithserverFromMobileServerCache"))
				reply = merge(user, request);
			else
				reply = null;
		}
		catch (Exception ex)
		{
			reply = failed("Bad request: " + ex, null);
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	// Authorization: Base64 (URL safe) of "email:password", no "Basic " prefix; answers the e-mail or null
	private String signIn(String authorization)
	{
		if (authorization == null)
			return null;
		String credentials;
		try
		{
			credentials = new String(Base64.getUrlDecoder().decode(authorization.trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
		int colon = credentials.indexOf(':');
		String email = colon < 0 ? "" : credentials.substring(0, colon).toLowerCase(Locale.US);
		return colon >= 0 && credentials.substring(colon + 1).equals(accounts.get(email)) ? email : null;
	}

	private String getLists(String user, String listType)
	{
		StringBuilder reply = new StringBuilder("<wrapper is_passed='passed'>");
		for (ServerList list : lists.values())
		{
			if (list.creator.equals(user) && list.type.equalsIgnoreCase(listType))
				reply.append("<list list_guid='").append(list.id).append("' list_name='").append(escape(list.name))
						.append("' created_by_email='").append(escape(list.creator)).append("' current_time_stamp='").append(list.timeStamp).append("'/>");
		}
		return reply.append("</wrapper>").toString();
	}

	private String download(String user, String id)
	{
		ServerList list = find(user, id);
		if (list == null)
			return failed("No list with id " + id, "no_maching_server_list_id_exception");
		return listReply(list);
	}

	private String add(String user, Element request)
	{
		String name = request.getAttribute("list_name");
		if (findByName(user, name, null) != null)
			return failed(name + " already exists", "duplicate_name_exception");
		ServerList list = new ServerList();
		list.id = UUID.randomUUID().toString();
		list.name = name;
		list.type = request.getAttribute("list_type");
		list.creator = user;
		list.created = new SimpleDateFormat("EEE, MMM dd, yyyy h:mm aa", Locale.US).format(new Date());
		store(list, content(request));
		lists.put(list.id, list);
		return listReply(list);
	}

	private String merge(String user, Element request)
	{
		ServerList list = find(user, request.getAttribute("list_guid"));
		if (list == null)
			return failed("No matching list on the server", "no_maching_server_list_exception");
		// a client whose copy is older than the server's gets the server's copy back unchanged
		if (request.getAttribute("list_cache_guid").equals(list.cacheId))
		{
			String name = request.getAttribute("list_name");
			if (findByName(user, name, list) != null)
				return failed(name + " already exists", "duplicate_name_exception");
			list.name = name;
			store(list, content(request));
		}
		return listReply(list);
	}

	// every change gets a new cache id and a new time stamp
	private void store(ServerList list, String content)
	{
		list.content = content;
		list.cacheId = UUID.randomUUID().toString();
		lastTimeStamp = Math.max(lastTimeStamp + 1, System.currentTimeMillis());
		list.timeStamp = String.valueOf(lastTimeStamp);
	}

	private ServerList find(String user, String id)
	{
		ServerList list = lists.get(id);
		return list != null && list.creator.equals(user) ? list : null;
	}

	private ServerList findByName(String user, String name, ServerList except)
	{
		for (ServerList list : lists.values())
			if (list != except && list.creator.equals(user) && list.name.equalsIgnoreCase(name))
				return list;
		return null;
	}

	private static String content(Element request)
	{
		NodeList contents = request.getElementsByTagName("list_content");
		return contents.getLength() > 0 ? contents.item(0).getTextContent() : "";
	}

	private static String listReply(ServerList list)
	{
		return "<list is_passed='passed' list_guid='" + list.id + "' list_cache_guid='" + list.cacheId
				+ "' list_name='" + escape(list.name) + "' created_by_email='" + escape(list.creator)
				+ "' created_datetime='" + list.created + "' current_time_stamp='" + list.timeStamp
				+ "'><list_content>" + escape(list.content) + "</list_content></list>";
	}

	private static String failed(String message, String exceptionType)
	{
		return "<wrapper is_passed='faied' faile_message='" + escape(message) + "'>"
				+ (exceptionType == null ? "" : "<Exception exception_type='" + exceptionType + "'/>") + "</wrapper>";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
