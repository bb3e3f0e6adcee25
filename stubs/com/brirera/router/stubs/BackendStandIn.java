// Stand-in for the backend, which can't be had here: its sign-in service (a plain token for the
// one user it is given) and its movement upload, served on loopback. It brings the two host names
// the app calls, login.example and api.backend.example, to its port inside this JVM through a URL
// stream handler for https; every other address goes where it would go anyway.
package com.brirera.router.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStandIn implements AutoCloseable
{
	public static final String SIGN_IN_HOST = "login.example";
	public static final String UPLOAD_HOST = "api.backend.example";
	private static final String PORT_PROPERTY = "backend.standin.port";

	static
	{
		try
		{
			// Made before the factory is set, this URL keeps the JDK's own https handler.
			final URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL u) throws IOException
				{
					String port = System.getProperty(PORT_PROPERTY);
					if(port != null && (u.getHost().equals(SIGN_IN_HOST) || u.getHost().equals(UPLOAD_HOST)))
					{
						return new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile()).openConnection();
					}
					return new URL(https, u.toExternalForm()).openConnection();
				}
			});
		}
		catch(Error | IOException x)
		{
			// Set already by another class loader of this JVM; it reads the same port property.
		}
	}

	private final String mUser;
	private final String mPassword;
	private final HttpServer mServer;
	private final Set<String> mTokens = new HashSet<String>();
	private final List<String> mSignedIn = new ArrayList<String>();
	private final List<JSONObject> mUploads = new ArrayList<JSONObject>();

	public BackendStandIn(String user, String password) throws IOException
	{
		mUser = user;
		mPassword = password;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/" + SIGN_IN_HOST + "/user/authenticate", this::signIn);
		mServer.createContext("/" + UPLOAD_HOST + "/movement", this::upload);
		mServer.start();
		System.setProperty(PORT_PROPERTY, Integer.toString(mServer.getAddress().getPort()));
	}

	private void signIn(HttpExchange exchange) throws IOException
	{
		try
		{
			JSONObject request = new JSONObject(body(exchange));
			String user = request.getString("username");
			if(!user.equals(mUser) || !request.getString("password").equals(mPassword))
			{
				reply(exchange, 401, "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			synchronized(this)
			{
				mTokens.add(token);
				mSignedIn.add(user);
			}
			reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
					.put("id", mSignedIn.size()).toString());
		}
		catch(Exception x)
		{
			reply(exchange, 400, "{\"error\":\"invalid_request\"}");
		}
	}

	private void upload(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		synchronized(this)
		{
			if(auth == null || !auth.startsWith("Bearer ") || !mTokens.contains(auth.substring(7)))
			{
				reply(exchange, 401, "");
				return;
			}
		}
		try
		{
			JSONObject movements = new JSONObject(body(exchange));
			movements.getString("library");
			movements.getString("sensor");
			JSONArray list = movements.getJSONArray("movements");
			for(int i = 0; i < list.length(); i++)
			{
				list.getJSONObject(i).getString("mov");
				list.getJSONObject(i).getLong("time");
			}
			synchronized(this)
			{
				mUploads.add(movements);
			}
			reply(exchange, 201, "{}");
		}
		catch(Exception x)
		{
			reply(exchange, 400, "");
		}
	}

	private static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * @return the user names that got a token, in order
	 */
	public synchronized List<String> signedIn()
	{
		return new ArrayList<String>(mSignedIn);
	}

	/**
	 * @return the movement bodies accepted, in order
	 */
	public synchronized List<JSONObject> uploads()
	{
		return new ArrayList<JSONObject>(mUploads);
	}

	@Override
	public void close()
	{
		System.clearProperty(PORT_PROPERTY);
		mServer.stop(0);
	}
}
