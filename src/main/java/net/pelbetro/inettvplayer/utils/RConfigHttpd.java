/*
 * Runs a small password-protected HTTP server on its own thread, built on the HttpCore classes
 * from org.apache.http. The constructor binds the port and builds the service: response
 * interceptors, a handler registry, and an authentication check that wraps every dispatch. Callers
 * register static or dynamic pages by path through setPage and setDynamicPage, usually before
 * start(). The server thread and the registering thread share the registry. run() accepts one
 * connection at a time until the thread is interrupted, then closes the socket.
 */
package net.pelbetro.inettvplayer.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import android.util.Base64;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class RConfigHttpd extends Thread{
	private static final String TAG = "RConfigHttpd";
	private static final boolean DEBUG_ON = false;
	private HttpService mHttpService;
	private HttpRequestHandlerRegistry mRequestRegistry;
	private ServerSocket mServsock;
	private BasicHttpParams mParam;
	private int mPort;
	private String mUser, mPass;
	
	private String mSession = null;

	public RConfigHttpd(int port, String user, String pass) throws IOException{
		super("Remote Config Httpd");
		mPort = port;
		// Binding here makes the constructor throw IOException if the port is already taken. The 5
		// s timeout makes accept() return regularly, so run() can check for interruption.
		mServsock = new ServerSocket(mPort);
		mServsock.setSoTimeout(5000);
		
		// These settings apply to each accepted connection: a 5 s read timeout, 8 KiB buffers, no
		// stale-connection check and Nagle's algorithm off. ORIGIN_SERVER sets the value that
		// ResponseServer writes.
		mParam = new BasicHttpParams();
		mParam
			.setIntParameter (CoreConnectionPNames.SO_TIMEOUT, 5000)
			.setIntParameter (CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
			.setBooleanParameter (CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
			.setBooleanParameter (CoreConnectionPNames.TCP_NODELAY, true)
			.setParameter (CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
		
		mUser = user;
		mPass = pass;
		
		// The interceptors add Date, Server, the body-length headers and the Connection header to
		// every response.
		BasicHttpProcessor httpproc = new BasicHttpProcessor();
		httpproc.addInterceptor (new ResponseDate ());
		httpproc.addInterceptor (new ResponseServer ());
		httpproc.addInterceptor (new ResponseContent ());
		httpproc.addInterceptor (new ResponseConnControl ());
		
		mRequestRegistry = new HttpRequestHandlerRegistry ();
		// The "*" pattern catches any path that has no more specific registration.
		mRequestRegistry.register ("*", new DynamicPageBuilder (null));
		
		mHttpService = new HttpService (
				httpproc,
				new DefaultConnectionReuseStrategy (),
				new DefaultHttpResponseFactory ()
		) {
			// Every page, the default one too, is served only to a request that carries the user
			// and password (HTTP basic authentication); the browser asks for them.
			@Override
			protected void doService (HttpRequest request, HttpResponse response, HttpContext context)
					throws HttpException, IOException {
				if (isAuthorized (request)) {
					super.doService (request, response, context);
				} else {
					response.setStatusCode (HttpStatus.SC_UNAUTHORIZED);
					// The realm shown in the browser's login prompt is the thread name passed to
					// super, "Remote Config Httpd".
					response.addHeader ("WWW-Authenticate", "Basic realm=\"" + RConfigHttpd.this.getName () + "\"");
				}
			}
		};
		mHttpService.setHandlerResolver (mRequestRegistry);
	}
	
	public void run() {
		Socket socket = null;
		DefaultHttpServerConnection conn;
		
		while (!isInterrupted ()) {
			try {
				socket = mServsock.accept ();
				conn = new DefaultHttpServerConnection ();
				conn.bind (socket, mParam);
			} catch (InterruptedIOException exc) {
				// The accept timeout arrives as SocketTimeoutException, which is an
				// InterruptedIOException, so the loop goes round and checks isInterrupted() again.
				continue;
			} catch (IOException exc) {
				exc.printStackTrace();
				// Any other accept or bind failure ends the server; control falls through to
				// closing the listening socket.
				break;
			}
			
			// Each connection gets a fresh context, so nothing carries over between clients.
			HttpContext context = new BasicHttpContext (null);
			
			while (!isInterrupted () && conn.isOpen ()) {
				try {
					mHttpService.handleRequest (conn, context);
				} catch (ConnectionClosedException ex) {
					ex.printStackTrace();
					break;
				} catch (IOException ex) {
					ex.printStackTrace();
					break;
				} catch (HttpException ex) {
					ex.printStackTrace();
					break;
				} finally {
					// The connection is shut down after every handleRequest call, so the inner
					// loop serves one request and then the next accept begins.
					try {conn.shutdown ();} catch (IOException exc) {}
				}
			}
		}
		
		try {
			mServsock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The header must start with "Basic ". substring(6) drops that prefix and the rest is
	 * Base64-decoded as UTF-8. The result must equal user:pass exactly; for example, user "admin"
	 * and password "1234" must decode to "admin:1234". Malformed Base64 makes decode throw
	 * IllegalArgumentException, which counts as unauthorized.
	 */
	private boolean isAuthorized(HttpRequest request) throws IOException {
		Header authorization = request.getFirstHeader ("Authorization");
		if (authorization == null || !authorization.getValue ().startsWith ("Basic ")) {
			return false;
		}
		try {
			String credentials = new String (Base64.decode (authorization.getValue ().substring (6), Base64.DEFAULT), "UTF-8");
			return credentials.equals (mUser + ":" + mPass);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * Each request to the path gets the fixed content. Registering the same path again replaces
	 * the earlier handler.
	 */
	public void setPage(String path, String content) {
		StaticPageBuilder page_builder = new StaticPageBuilder (content);
		mRequestRegistry.register (path, page_builder);
	}
	
	public void setDynamicPage(String path, DynamicPageBuilder dynamicPageBuilder)
	{
		mRequestRegistry.register (path, dynamicPageBuilder);
	}
	
	public void setSession(String session_code){
		mSession = session_code;
	}
}
