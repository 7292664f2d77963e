package com.fenvolia.towermadness2;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Drive v2 server (not reachable here): an in-memory Drive on 127.0.0.1
 * with what DriveClient sends through the served Drive client. Each account, the one a Bearer
 * token from GoogleAuthUtil was given for, has its own files; other requests get 401. One server
 * runs per JVM, and https://www.googleapis.com/ is routed to it.
 */
public class DriveServer implements HttpHandler
{
	private static final String kAddressProperty = "drive.standin.address";
	private static final String kFailListProperty = "drive.standin.fail_next_list";
	private static final String kPublic = "https://www.googleapis.com";
	private static final String kFiles = "/drive/v2/files";
	private static final String kUploads = "/upload/drive/v2/files";
	private static final String kFolder = "application/vnd.google-apps.folder";
	// Small pages, so that clients walk nextPageToken.
	private static final int kPageSize = 2;
	private static final Pattern kInParents = Pattern.compile("'([^']*)' in parents");
	private static final Pattern kMimeType = Pattern.compile("mimeType='([^']*)'");
	private static final Pattern kRange = Pattern.compile("bytes \\d+-(\\d+)/(\\d+|\\*)");

	/**
	 * One account's Drive: files by id in creation order (ids grow), and their content.
	 */
	private static class Drive
	{
		String appdata_;
		final Map<String, JsonObject> files_ = new LinkedHashMap<String, JsonObject>();
		final Map<String, byte[]> content_ = new HashMap<String, byte[]>();
	}

	/**
	 * A resumable upload: the file it updates, or null to create one with meta_.
	 */
	private static class Upload
	{
		Drive drive_;
		String file_id_;
		JsonObject meta_;
		final ByteArrayOutputStream bytes_ = new ByteArrayOutputStream();
	}

	// Requests are handled one at a time, on the server's thread.
	private final Map<String, Drive> drives_ = new HashMap<String, Drive>();
	private final Map<String, Upload> uploads_ = new HashMap<String, Upload>();
	private long next_id_ = 0;

	/**
	 * Starts the server and the routing once per JVM (class loaders share the address through a
	 * system property) and returns the server's address.
	 */
	public static synchronized String start()
	{
		String address = System.getProperty(kAddressProperty);
		if (address != null)
		{
			return address;
		}
		try
		{
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new DriveServer());
			// The server's thread takes the daemon state of the thread that starts it, so it does
			// not keep the JVM alive.
			Thread starter = new Thread(new Runnable()
			{
				public void run()
				{
					server.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			address = "http://127.0.0.1:" + server.getAddress().getPort();
			route(address);
		}
		catch (IOException | InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
		System.setProperty(kAddressProperty, address);
		return address;
	}

	/**
	 * Sends https requests for www.googleapis.com to address; other https URLs keep the JDK's
	 * handler, which a URL made before the factory has and URLs made relative to it share.
	 */
	private static void route(final String address) throws IOException
	{
		final URL jdk_https = new URL("https://localhost/");
		final URLStreamHandler handler = new URLStreamHandler()
		{
			protected URLConnection openConnection(URL url) throws IOException
			{
				return openConnection(url, null);
			}

			protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
			{
				if (url.getHost().equalsIgnoreCase("www.googleapis.com"))
				{
					return new URL(address + url.getFile()).openConnection(Proxy.NO_PROXY);
				}
				URL other = new URL(jdk_https, url.toExternalForm());
				return proxy == null ? other.openConnection() : other.openConnection(proxy);
			}
		};
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
		{
			public URLStreamHandler createURLStreamHandler(String protocol)
			{
				return protocol.equalsIgnoreCase("https") ? handler : null;
			}
		});
	}

	/**
	 * A test's own call: the next listing answers 503, as the service does when its backend fails.
	 */
	public static void failNextList()
	{
		System.setProperty(kFailListProperty, "1");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String account = auth != null && auth.startsWith("Bearer ") ? GoogleAuthUtil.accountOf(auth.substring(7)) : null;
			if (account == null)
			{
				error(exchange, 401, "Invalid Credentials");
				return;
			}
			if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			{
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			Drive drive = drives_.get(account);
			if (drive == null)
			{
				drive = new Drive();
				drive.appdata_ = newId();
				JsonObject appdata = file(drive.appdata_, "Application Data", kFolder);
				appdata.add("parents", new JsonArray());
				drive.files_.put(drive.appdata_, appdata);
				drives_.put(account, drive);
			}
			route(exchange, drive, body);
		}
		catch (IllegalArgumentException e)
		{
			error(exchange, 400, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error(exchange, 500, e.toString());
		}
	}

	private void route(HttpExchange exchange, Drive drive, byte[] body) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI());
		String upload_id = query.get("upload_id");
		if (upload_id != null)
		{
			upload(exchange, drive, uploads_.get(upload_id), upload_id, body);
		}
		else if (path.startsWith(kUploads))
		{
			// Starts a resumable upload: a new file (POST) or new content for /{id} (PUT).
			if (!"resumable".equals(query.get("uploadType")))
			{
				// Drive also takes simple and multipart uploads, which get 400 here.
				throw new IllegalArgumentException("Only resumable uploads");
			}
			Upload upload = new Upload();
			upload.drive_ = drive;
			upload.meta_ = parse(body);
			if (path.length() > kUploads.length())
			{
				upload.file_id_ = resolve(drive, path.substring(kUploads.length() + 1));
				if (!drive.files_.containsKey(upload.file_id_))
				{
					error(exchange, 404, "File not found: " + upload.file_id_);
					return;
				}
			}
			else if (!parentsExist(drive, upload.meta_))
			{
				error(exchange, 404, "Parent not found");
				return;
			}
			String id = newId();
			uploads_.put(id, upload);
			exchange.getResponseHeaders().set("Location", kPublic + path + "?uploadType=resumable&upload_id=" + id);
			send(exchange, 200, null, null);
		}
		else if (path.equals(kFiles) && method.equals("GET") && System.clearProperty(kFailListProperty) != null)
		{
			error(exchange, 503, "Backend Error");
		}
		else if (path.equals(kFiles) && method.equals("GET"))
		{
			list(exchange, drive, query.get("q"), query.get("pageToken"));
		}
		else if (path.equals(kFiles) && method.equals("POST"))
		{
			JsonObject meta = parse(body);
			if (!parentsExist(drive, meta))
			{
				error(exchange, 404, "Parent not found");
				return;
			}
			json(exchange, 200, create(drive, meta, new byte[0]));
		}
		else if (path.startsWith(kFiles + "/"))
		{
			String id = resolve(drive, path.substring(kFiles.length() + 1));
			JsonObject f = drive.files_.get(id);
			if (f == null)
			{
				error(exchange, 404, "File not found: " + id);
			}
			else if (method.equals("GET"))
			{
				if ("media".equals(query.get("alt")))
				{
					send(exchange, 200, drive.content_.get(id), "application/octet-stream");
				}
				else
				{
					json(exchange, 200, f);
				}
			}
			else if (method.equals("DELETE"))
			{
				delete(drive, id);
				send(exchange, 204, null, null);
			}
			else
			{
				// PUT and PATCH of metadata, which Drive accepts at files/{id}, get 405 here.
				error(exchange, 405, method);
			}
		}
		else
		{
			error(exchange, 404, "Not found: " + path);
		}
	}

	/**
	 * Content of a resumable upload; the last part creates or updates the file.
	 */
	private void upload(HttpExchange exchange, Drive drive, Upload upload, String id, byte[] body) throws IOException
	{
		if (upload == null || upload.drive_ != drive)
		{
			error(exchange, 404, "No upload " + id);
			return;
		}
		upload.bytes_.write(body);
		Matcher range = kRange.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
		if (range.matches() && (range.group(2).equals("*") || Long.parseLong(range.group(1)) + 1 < Long.parseLong(range.group(2))))
		{
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes_.size() - 1));
			send(exchange, 308, null, null);
			return;
		}
		uploads_.remove(id);
		byte[] content = upload.bytes_.toByteArray();
		JsonObject f;
		if (upload.file_id_ == null)
		{
			f = create(drive, upload.meta_, content);
		}
		else if ((f = drive.files_.get(upload.file_id_)) == null)
		{
			error(exchange, 404, "File not found: " + upload.file_id_);
			return;
		}
		else
		{
			for (String key : upload.meta_.keySet())
			{
				if (!key.equals("id") && !key.equals("parents"))
				{
					f.add(key, upload.meta_.get(key));
				}
			}
			setContent(drive, f, content);
		}
		json(exchange, 200, f);
	}

	private JsonObject create(Drive drive, JsonObject meta, byte[] content)
	{
		String type = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
		JsonObject f = file(newId(), meta.has("title") ? meta.get("title").getAsString() : "Untitled", type);
		JsonArray parents = new JsonArray();
		for (String parent : parents(drive, meta))
		{
			JsonObject reference = new JsonObject();
			reference.addProperty("kind", "drive#parentReference");
			reference.addProperty("id", parent);
			parents.add(reference);
		}
		f.add("parents", parents);
		if (!type.equals(kFolder))
		{
			setContent(drive, f, content);
		}
		drive.files_.put(f.get("id").getAsString(), f);
		return f;
	}

	private static JsonObject file(String id, String title, String type)
	{
		JsonObject f = new JsonObject();
		f.addProperty("kind", "drive#file");
		f.addProperty("id", id);
		f.addProperty("title", title);
		f.addProperty("mimeType", type);
		return f;
	}

	private static void setContent(Drive drive, JsonObject f, byte[] content)
	{
		String id = f.get("id").getAsString();
		drive.content_.put(id, content);
		// Long numbers go out as JSON strings.
		f.addProperty("fileSize", String.valueOf(content.length));
		f.addProperty("downloadUrl", kPublic + kFiles + "/" + id + "?alt=media");
	}

	/**
	 * Deleting skips the trash; a folder takes its contents with it.
	 */
	private static void delete(Drive drive, String id)
	{
		drive.files_.remove(id);
		drive.content_.remove(id);
		for (JsonObject f : new ArrayList<JsonObject>(drive.files_.values()))
		{
			if (parents(drive, f).contains(id))
			{
				delete(drive, f.get("id").getAsString());
			}
		}
	}

	/**
	 * The page token is the number of the last id sent, so deleting listed files does not move
	 * the next page.
	 */
	private void list(HttpExchange exchange, Drive drive, String q, String page_token) throws IOException
	{
		// Drive's page tokens are opaque; here a token is an id number, and one that is not a
		// number fails parsing, which handle turns into 400.
		long after = page_token == null ? 0 : Long.parseLong(page_token);
		JsonArray items = new JsonArray();
		String next = null;
		for (JsonObject f : drive.files_.values())
		{
			long number = Long.parseLong(f.get("id").getAsString().substring(1));
			if (number <= after || !matches(drive, f, q))
			{
				continue;
			}
			if (items.size() == kPageSize)
			{
				next = String.valueOf(after);
				break;
			}
			items.add(f);
			after = number;
		}
		JsonObject result = new JsonObject();
		result.addProperty("kind", "drive#fileList");
		result.add("items", items);
		if (next != null)
		{
			result.addProperty("nextPageToken", next);
		}
		json(exchange, 200, result);
	}

	/**
	 * The query forms DriveClient writes: clauses joined by " and "; nothing is ever trashed.
	 */
	private static boolean matches(Drive drive, JsonObject f, String q)
	{
		boolean match = !f.get("id").getAsString().equals(drive.appdata_);
		// Only these three clause forms are read; other clauses Drive accepts, such as a condition
		// on title or any use of or, give 400 here.
		for (String clause : q == null ? new String[0] : q.split(" and "))
		{
			Matcher m;
			if ((m = kInParents.matcher(clause)).matches())
			{
				match &= parents(drive, f).contains(resolve(drive, m.group(1)));
			}
			else if ((m = kMimeType.matcher(clause)).matches())
			{
				match &= f.get("mimeType").getAsString().equals(m.group(1));
			}
			else if (!clause.equals("trashed=false"))
			{
				throw new IllegalArgumentException("Invalid query: " + clause);
			}
		}
		return match;
	}

	private static List<String> parents(Drive drive, JsonObject f)
	{
		List<String> ids = new ArrayList<String>();
		if (f.has("parents"))
		{
			for (JsonElement reference : f.getAsJsonArray("parents"))
			{
				ids.add(resolve(drive, reference.getAsJsonObject().get("id").getAsString()));
			}
		}
		return ids;
	}

	private static boolean parentsExist(Drive drive, JsonObject meta)
	{
		for (String parent : parents(drive, meta))
		{
			if (!drive.files_.containsKey(parent))
			{
				return false;
			}
		}
		return true;
	}

	private static String resolve(Drive drive, String id)
	{
		return id.equals("appdata") || id.equals("appDataFolder") ? drive.appdata_ : id;
	}

	private String newId()
	{
		return "f" + ++next_id_;
	}

	private static JsonObject parse(byte[] body)
	{
		return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static Map<String, String> query(URI uri)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null)
		{
			for (String pair : uri.getRawQuery().split("&"))
			{
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException
	{
		// Drive's errors also carry an errors list with domain and reason for each, which this
		// body lacks.
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject result = new JsonObject();
		result.add("error", error);
		json(exchange, code, result);
	}

	private static void json(HttpExchange exchange, int code, JsonObject json) throws IOException
	{
		// The fields parameter is ignored, so whole resources go out where Drive would send a
		// partial response.
		send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException
	{
		if (type != null)
		{
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null)
		{
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
