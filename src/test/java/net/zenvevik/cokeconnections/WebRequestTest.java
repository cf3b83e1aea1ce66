/*
 * Tests WebRequest against a local JDK HttpServer that is started before each test and stopped
 * after it. The handler records each request in seen and the last one's headers in headers. It
 * then answers by path: 500 errors, an empty 500, a malformed cookie, a 1.5 s delay, or else 200
 * with a small JSON body and a sid cookie. The tests compare what WebRequest sent, and what its
 * Response reports, with these.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenvevik.cokeconnections.libs.webrequest.WebRequest;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Method;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response.Status;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebRequestTest extends AppTestCase {

	private HttpServer server;
	/**
	 * Requests are handled on these pool threads, hence the synchronized block around seen and the
	 * volatile headers.
	 */
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private String base;
	/** What arrived: method, URI and body of each request; headers of the last one. */
	private final List<String> seen = new ArrayList<>();
	private volatile String headers;
	/**
	 * Counts /flaky requests and is never reset, so the first two fail and every later one
	 * succeeds.
	 */
	private final AtomicInteger flaky = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(threads);
		server.createContext("/", x -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			x.getRequestBody().transferTo(body);
			String path = x.getRequestURI().getPath();
			synchronized (seen) {
				seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + body);
			}
			headers = x.getRequestHeaders().getFirst("Cookie") + "|" + x.getRequestHeaders().getFirst("User-Agent")
					+ "|" + x.getRequestHeaders().getFirst("X-Test");
			int code = 200;
			String answer = "{\"ok\":true}";
			// && binds tighter than ||, so /fail always fails, while /flaky fails only while its
			// count stays below 3.
			if (path.equals("/fail") || path.equals("/flaky") && flaky.incrementAndGet() < 3) {
				code = 500;
				answer = "broken down";
			} else if (path.equals("/empty")) {
				// A length of -1 sends no body at all, which the test expects to read as null
				// content.
				x.sendResponseHeaders(500, -1);
				x.close();
				return;
			} else if (path.equals("/badcookie")) {
				x.getResponseHeaders().add("Set-Cookie", "broken");
			} else if (path.equals("/slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Every answer reaching this point sets sid=s1, including the 500 errors and the one
			// after the malformed cookie.
			x.getResponseHeaders().add("Set-Cookie", "sid=s1");
			byte[] bytes = answer.getBytes("UTF-8");
			x.sendResponseHeaders(code, bytes.length);
			x.getResponseBody().write(bytes);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		threads.shutdownNow();
	}

	/**
	 * Waits for the first callback and returns the list itself, so the caller can check after
	 * idle() that no second callback came.
	 */
	private List<Response> async(WebRequest request) {
		List<Response> answers = new ArrayList<>();
		request.makeRequestAsync(new WebRequest.WebRequestListener() {
			public void onRequestSuccessful(Response response) {
				answers.add(response);
			}

			public void onError(Status status, Response response) {
				assertEquals(status, response.getStatus());
				answers.add(response);
			}
		});
		waitFor("the answer", () -> !answers.isEmpty());
		return answers;
	}

	@Test
	public void sendsParamsCookiesAndHeadersAndReadsTheAnswer() throws Exception {
		Response response = async(new WebRequest(app, base + "/get?x=1").addParam("q", "a b").setUserAgent("Agent/1")
				.addCookie("c", "d").addHeader("X-Test", "t")).get(0);
		assertEquals(Status.OK, response.getStatus());
		assertTrue(((JSONObject) response.getJSON()).getBoolean("ok"));
		assertEquals("s1", response.getCookies().get("sid").getValue());
		assertEquals("c=d;|Agent/1|t", headers);

		new WebRequest(app, base + "/get").addParam("q", "1").makeRequest();
		new WebRequest(app, base + "/post", Method.POST).addParam("q", "1").makeRequest();
		new WebRequest(app, base + "/put", Method.PUT).addParam("q", "1").setPostData("raw").makeRequest();
		new WebRequest(app, base + "/delete", Method.DELETE).addParam("q", "1").makeRequest();
		// GET params join the URL's query (space as +), POST sends them as the body, PUT sends the
		// raw post data instead, and DELETE sends neither.
		assertEquals(List.of("GET /get?x=1&q=a+b ", "GET /get?q=1 ", "POST /post q=1", "PUT /put raw", "DELETE /delete "),
				seen);
		// A malformed cookie is passed over, not thrown.
		assertEquals("s1", new WebRequest(app, base + "/badcookie").makeRequest().getCookies().get("sid").getValue());
	}

	@Test
	public void statusesAndRetries() throws Exception {
		Response error = new WebRequest(app, base + "/fail").makeRequest();
		assertEquals(Status.HTTP_ERROR, error.getStatus());
		assertEquals(500, error.getResponseCode());
		assertEquals("broken down", error.getContent());
		assertNull(error.getJSON());
		assertNull(error.getCookies());
		Response empty = new WebRequest(app, base + "/empty").makeRequest();
		assertNull(empty.getContent());
		assertNull(empty.getJSON());

		assertEquals(Status.INVALID_URL, new WebRequest(app, "no url").makeRequest().getStatus());
		int closed;
		// Closing the socket frees a port with most likely no listener, for the connection error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(Status.CONNECTION_ERROR, new WebRequest(app, "http://127.0.0.1:" + closed).makeRequest().getStatus());
		// A 200 ms read timeout against the 1.5 s delay gives TIMEOUT.
		assertEquals(Status.TIMEOUT, new WebRequest(app, base + "/slow").setReadTimeout(200).makeRequest().getStatus());

		seen.clear();
		// The retry limit counts total attempts: /fail with 3 is requested 3 times, and /flaky
		// with 5 stops after its third, successful request, bringing seen to 6.
		List<Response> answers = async(new WebRequest(app, base + "/fail").setMaxRetries(3));
		assertEquals(3, seen.size());
		List<Response> flakyAnswers = async(new WebRequest(app, base + "/flaky").setMaxRetries(5));
		assertEquals(6, seen.size());
		// Idling lets any further callback run before checking that each listener was called
		// exactly once.
		idle();
		assertEquals(1, answers.size());
		assertEquals(Status.HTTP_ERROR, answers.get(0).getStatus());
		assertEquals(1, flakyAnswers.size());
		assertEquals(Status.OK, flakyAnswers.get(0).getStatus());
	}
}
