/*
 * Stand-in for Facebook's Graph API server, which can't be had here: a small HTTPS server on
 * 127.0.0.1 whose certificate (stubs/graph.p12) names graph.localhost. It answers
 * GET /<version>/<appId>/scores with {"data":[{"user":{"id":..,"name":..},"score":N},...]} built
 * from the scores it holds, highest first; anything else is 404. The SDK reaches it through
 * Settings.setFacebookDomain("localhost:" + port), with graph.localhost resolving to 127.0.0.1.
 */
package com.tormelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer
{
	private static final char[] PASSWORD = "graphstub".toCharArray();

	private final String appId;
	private final List<JSONObject> scores = new ArrayList<>();
	private final HttpsServer server;

	public GraphServer(String appId) throws Exception
	{
		this.appId = appId;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/graph.p12"))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Holds a score; with a null userId the entry has no user, as the Graph API gives for a hidden one. */
	public synchronized void addScore(String userId, String name, int score) throws JSONException
	{
		JSONObject entry = new JSONObject().put("score", score);
		if (userId != null)
			entry.put("user", new JSONObject().put("id", userId).put("name", name));
		scores.add(entry);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (!"GET".equals(exchange.getRequestMethod()) || path.length != 4 || !path[2].equals(appId) || !path[3].equals("scores"))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		List<JSONObject> sorted = new ArrayList<>(scores);
		sorted.sort(Comparator.comparingInt((JSONObject entry) -> entry.optInt("score")).reversed());
		byte[] body;
		try
		{
			body = new JSONObject().put("data", new JSONArray(sorted)).toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
