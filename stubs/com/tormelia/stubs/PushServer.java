/*
 * Stand-in for the push (registration) server, which is the maker's and can't be had here:
 * a small HTTP server on 127.0.0.1 that keeps the registered devices by regId.
 * POST /register (regId, userIdKey, apppkg, pnum_crypt, chksum, pver) checks chksum against the
 * MD5 of regId, userIdKey, apppkg and pnum_crypt, in that order; POST /unregister (regId, chksum
 * of regId) removes the device. A missing field answers 400, a wrong checksum 403.
 */
package com.tormelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer
{
	/** The registered devices: regId to the fields it was registered with. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

	private final HttpServer server;

	public PushServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/register", exchange -> answer(exchange, register(form(exchange))));
		server.createContext("/unregister", exchange -> answer(exchange, unregister(form(exchange))));
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private int register(Map<String, String> form) throws IOException
	{
		if (form == null || !form.keySet().containsAll(List.of("regId", "userIdKey", "apppkg", "pnum_crypt", "chksum", "pver")))
			return 400;
		if (!md5(form.get("regId"), form.get("userIdKey"), form.get("apppkg"), form.get("pnum_crypt")).equals(form.get("chksum")))
			return 403;
		devices.put(form.get("regId"), form);
		return 200;
	}

	private int unregister(Map<String, String> form) throws IOException
	{
		if (form == null || form.get("regId") == null || form.get("chksum") == null)
			return 400;
		if (!md5(form.get("regId")).equals(form.get("chksum")))
			return 403;
		devices.remove(form.get("regId"));
		return 200;
	}

	/** The POST's form fields, or null for another method. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
			return null;
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String md5(String... parts) throws IOException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (String part : parts)
				digest.update(part.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest.digest());
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange exchange, int status) throws IOException
	{
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
