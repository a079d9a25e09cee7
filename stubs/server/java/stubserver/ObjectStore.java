/*
 * Part of the stand-in for the app's servers (see StubServer): an S3-compatible object store on
 * this machine (port 9300), path-style (http://host:port/<bucket>/<key>), as the AWS Android SDK's
 * AmazonS3Client and TransferUtility use it: PUT/GET (with Range)/HEAD/DELETE object, ListObjects
 * (v1 and v2) with prefix and delimiter, multipart upload (initiate, part, complete, abort).
 * Requests are not authenticated. At start it holds one node config per invitation code of the
 * "codes" setting: config/<code>/config = Base64 of AES/ECB/PKCS5Padding (key: the "aes.key"
 * setting) of the JSON of the "node.*" settings (node.ip defaults to the host). Requests with an
 * X-Amz-Target header go to the translation stand-in (Translate).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class ObjectStore
{
	private static final class Obj
	{
		final byte[] data;
		final String contentType, etag;
		final Instant modified = Instant.now();

		Obj(byte[] data, String contentType, String etag)
		{
			this.data = data;
			this.contentType = contentType;
			this.etag = etag;
		}
	}

	private final StubServer server;
	/** "<bucket>/<key>" -> object */
	private final NavigableMap<String, Obj> objects = new TreeMap<>();
	/** upload id -> part number -> bytes */
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
	private HttpServer http;

	ObjectStore(StubServer server)
	{
		this.server = server;
	}

	void start(String host, int port) throws Exception
	{
		Map<String, String> node = new LinkedHashMap<>();
		node.put("ip", host);
		for (String key : server.settings.stringPropertyNames())
		{
			if (key.startsWith("node."))
				node.put(key.substring("node.".length()), server.settings.getProperty(key));
		}
		byte[] config = Base64.getEncoder().encode(server.aes(Cipher.ENCRYPT_MODE).doFinal(StubServer.GSON.toJson(node).getBytes(StandardCharsets.UTF_8)));
		for (String code : server.setting("codes", "test").split(","))
		{
			if (!code.trim().isEmpty())
				put(server.setting("bucket", "rbchat") + "/config/" + code.trim() + "/config", config, "text/plain");
		}
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(server.pool);
		http.start();
	}

	void stop()
	{
		http.stop(0);
	}

	int port()
	{
		return http.getAddress().getPort();
	}

	private synchronized Obj put(String path, byte[] data, String contentType)
	{
		Obj o = new Obj(data, contentType, hex(md5(data)));
		objects.put(path, o);
		return o;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			if (ex.getRequestHeaders().containsKey("X-Amz-Target"))
				Translate.handle(ex);
			else
				s3(ex);
		}
		catch (Exception e)
		{
			error(ex, 500, "InternalError", String.valueOf(e));
		}
	}

	private void s3(HttpExchange ex) throws Exception
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> q = StubServer.parseForm(ex.getRequestURI().getRawQuery());
		int slash = path.indexOf('/');
		String bucket = slash < 0 ? path : path.substring(0, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		// Bucket-level requests never check that the bucket exists: GET gives an empty listing and
		// any other method gives 200 with no body. S3 instead answers 404 NoSuchBucket for a
		// missing bucket, and its PUT bucket creates one.
		if (key.isEmpty())
		{
			if (method.equals("GET"))
				list(ex, bucket, q);
			else
				send(ex, 200, null); // HEAD bucket, PUT bucket
			return;
		}
		String full = bucket + "/" + key;
		if (method.equals("PUT") && q.containsKey("uploadId"))
		{
			byte[] data = body(ex);
			synchronized (this)
			{
				TreeMap<Integer, byte[]> parts = uploads.get(q.get("uploadId"));
				if (parts == null)
				{
					error(ex, 404, "NoSuchUpload", q.get("uploadId"));
					return;
				}
				parts.put(Integer.parseInt(q.get("partNumber")), data);
			}
			ex.getResponseHeaders().set("ETag", quote(hex(md5(data))));
			send(ex, 200, null);
		}
		else if (method.equals("PUT"))
		{
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Obj o = put(full, body(ex), type == null ? "application/octet-stream" : type);
			ex.getResponseHeaders().set("ETag", quote(o.etag));
			send(ex, 200, null);
		}
		else if (method.equals("POST") && q.containsKey("uploads"))
		{
			String id = UUID.randomUUID().toString();
			synchronized (this)
			{
				// Only the upload id is recorded, not the bucket and key it was initiated for. S3
				// ties an upload id to its key; here the later part and complete requests never
				// check the key.
				uploads.put(id, new TreeMap<>());
			}
			send(ex, 200, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>"
					+ xml(bucket) + "</Bucket><Key>" + xml(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		}
		else if (method.equals("POST") && q.containsKey("uploadId"))
			complete(ex, bucket, key, q.get("uploadId"));
		else if (method.equals("DELETE") && q.containsKey("uploadId"))
		{
			synchronized (this)
			{
				uploads.remove(q.get("uploadId"));
			}
			send(ex, 204, null);
		}
		else if (method.equals("DELETE"))
		{
			synchronized (this)
			{
				objects.remove(full);
			}
			send(ex, 204, null);
		}
		else if (method.equals("GET") || method.equals("HEAD"))
			get(ex, full, method.equals("HEAD"));
		else
			error(ex, 405, "MethodNotAllowed", method);
	}

	private void get(HttpExchange ex, String full, boolean head) throws IOException
	{
		Obj o;
		synchronized (this)
		{
			o = objects.get(full);
		}
		if (o == null)
		{
			error(ex, 404, "NoSuchKey", full);
			return;
		}
		int from = 0, to = o.data.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
		// The range is not checked against the object size. S3 answers 416 InvalidRange when the
		// start is past the end; here the reply is still 206.
		if (m != null && m.matches() && o.data.length > 0)
		{
			if (!m.group(1).isEmpty())
				from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
				to = Math.min(to, Integer.parseInt(m.group(2)));
			if (m.group(1).isEmpty()) // suffix range: the last n bytes
				from = Math.max(0, o.data.length - Integer.parseInt(m.group(2)));
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + o.data.length);
		}
		ex.getResponseHeaders().set("ETag", quote(o.etag));
		ex.getResponseHeaders().set("Content-Type", o.contentType);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.modified.atOffset(ZoneOffset.UTC)));
		int length = Math.max(0, to - from + 1);
		if (head)
		{
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(o.data, from, length);
		}
	}

	private void list(HttpExchange ex, String bucket, Map<String, String> q) throws IOException
	{
		String prefix = q.getOrDefault("prefix", "");
		String delimiter = q.getOrDefault("delimiter", "");
		String after = q.getOrDefault("start-after", q.getOrDefault("marker", ""));
		boolean v2 = "2".equals(q.get("list-type"));
		boolean url = "url".equals(q.get("encoding-type"));
		StringBuilder contents = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<>();
		int count = 0;
		synchronized (this)
		{
			for (Map.Entry<String, Obj> e : objects.tailMap(bucket + "/", false).entrySet())
			{
				if (!e.getKey().startsWith(bucket + "/"))
					break;
				String key = e.getKey().substring(bucket.length() + 1);
				if (!key.startsWith(prefix) || key.compareTo(after) <= 0)
					continue;
				int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
				if (d >= 0)
				{
					prefixes.add(key.substring(0, d + delimiter.length()));
					continue;
				}
				Obj o = e.getValue();
				contents.append("<Contents><Key>").append(enc(key, url)).append("</Key><LastModified>")
						.append(DateTimeFormatter.ISO_INSTANT.format(o.modified)).append("</LastModified><ETag>")
						.append(xml(quote(o.etag))).append("</ETag><Size>").append(o.data.length)
						.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
				count++;
			}
		}
		StringBuilder r = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
				.append(xml(bucket)).append("</Name><Prefix>").append(enc(prefix, url)).append("</Prefix>");
		if (v2)
			r.append("<KeyCount>").append(count + prefixes.size()).append("</KeyCount>");
		else
			r.append("<Marker>").append(enc(after, url)).append("</Marker>");
		// MaxKeys is always 1000, IsTruncated is always false, and every matching key is returned
		// at once. Any max-keys or continuation-token parameter is ignored. S3 stops at max-keys
		// and gives a NextMarker or NextContinuationToken to page on.
		r.append("<MaxKeys>1000</MaxKeys>");
		if (!delimiter.isEmpty())
			r.append("<Delimiter>").append(enc(delimiter, url)).append("</Delimiter>");
		if (url)
			r.append("<EncodingType>url</EncodingType>");
		r.append("<IsTruncated>false</IsTruncated>").append(contents);
		for (String p : prefixes)
			r.append("<CommonPrefixes><Prefix>").append(enc(p, url)).append("</Prefix></CommonPrefixes>");
		send(ex, 200, r.append("</ListBucketResult>").toString());
	}

	private void complete(HttpExchange ex, String bucket, String key, String uploadId) throws Exception
	{
		String request = new String(body(ex), StandardCharsets.UTF_8);
		TreeMap<Integer, byte[]> parts;
		synchronized (this)
		{
			parts = uploads.remove(uploadId);
		}
		if (parts == null)
		{
			error(ex, 404, "NoSuchUpload", uploadId);
			return;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream md5s = new ByteArrayOutputStream();
		Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(request);
		int n = 0;
		while (m.find())
		{
			// Parts are joined in the order they are listed, and their sizes are not checked. S3
			// refuses parts that are out of ascending order (InvalidPartOrder) and parts other
			// than the last that are under 5 MiB (EntityTooSmall).
			byte[] part = parts.get(Integer.parseInt(m.group(1)));
			if (part == null)
			{
				error(ex, 400, "InvalidPart", m.group(1));
				return;
			}
			data.write(part);
			md5s.write(md5(part));
			n++;
		}
		String etag = hex(md5(md5s.toByteArray())) + "-" + n;
		synchronized (this)
		{
			// The finished object always gets application/octet-stream. S3 keeps the Content-Type
			// given when the upload was initiated.
			objects.put(bucket + "/" + key, new Obj(data.toByteArray(), "application/octet-stream", etag));
		}
		send(ex, 200, "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Location>/"
				+ xml(bucket + "/" + key) + "</Location><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
				+ "</Key><ETag>" + xml(quote(etag)) + "</ETag></CompleteMultipartUploadResult>");
	}

	/** The request body; an aws-chunked (streaming SigV4) body is decoded to its payload. */
	private static byte[] body(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
		if (sha == null || !sha.startsWith("STREAMING-"))
			return in.readAllBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true)
		{
			StringBuilder header = new StringBuilder();
			int c;
			while ((c = in.read()) != '\n' && c != -1)
				header.append((char) c);
			String h = header.toString().trim();
			int size = Integer.parseInt(h.contains(";") ? h.substring(0, h.indexOf(';')) : h, 16);
			if (size == 0)
				return out.toByteArray();
			out.write(in.readNBytes(size));
			in.readNBytes(2); // CRLF after the chunk
		}
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException
	{
		send(ex, status, "<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>");
	}

	private static void send(HttpExchange ex, int status, String xmlBody) throws IOException
	{
		if (xmlBody == null || ex.getRequestMethod().equals("HEAD"))
		{
			ex.sendResponseHeaders(status, -1);
			ex.close();
		}
		else
			StubServer.reply(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xmlBody);
	}

	private static String enc(String s, boolean url)
	{
		return xml(url ? URLEncoder.encode(s, StandardCharsets.UTF_8) : s);
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String quote(String etag)
	{
		return "\"" + etag + "\"";
	}

	private static byte[] md5(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}
}
