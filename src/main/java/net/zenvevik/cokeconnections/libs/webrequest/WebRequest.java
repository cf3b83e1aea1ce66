/*
 * Sends one HTTP request described by fields set through chained setters, either synchronously
 * with makeRequest or on a worker thread with makeRequestAsync, and wraps the outcome in a
 * Response. makeRequest builds the final URL, opens an HttpURLConnection, applies the user agent,
 * cookies, headers, timeouts and an optional SSL socket factory, and writes a body for POST and
 * PUT. It then reads either the body or the error stream. Malformed URLs, timeouts and I/O errors
 * are logged and become Response statuses rather than thrown exceptions. The async path repeats
 * makeRequest while retries remain and posts the last Response to a Handler on the calling thread,
 * which passes it to the listener.
 */
package net.zenvevik.cokeconnections.libs.webrequest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.zenvevik.core.utils.Logger;
import net.zenvevik.core.utils.Manifest;

import org.json.JSONException;
import org.json.JSONTokener;

@SuppressWarnings("UnusedDeclaration")
public class WebRequest {

	/**
	 * The constructor checks these against the manifest when it is given a non-null context.
	 */
	private static final String[] requiredPermissions = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };

	public static final String UTF8 = "UTF-8";

	/**
	 * Durations in milliseconds: 60,000 for a minute, 3,600,000 for an hour and 86,400,000 for a
	 * day.
	 */
	public static final int CACHE_ONE_MINUTE = 1000 * 60;
	public static final int CACHE_ONE_HOUR = CACHE_ONE_MINUTE * 60;
	public static final int CACHE_ONE_DAY = CACHE_ONE_HOUR * 24;

	/**
	 * toString returns the verb that makeRequest passes to setRequestMethod.
	 */
	public static enum Method {

		GET("GET"),
		POST("POST"),
		PUT("PUT"),
		DELETE("DELETE");

		private String value;

		Method(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * The Handler built in makeRequestAsync calls these callbacks on the thread that started the
	 * request.
	 */
	public interface WebRequestListener {

		void onRequestSuccessful(Response response);

		void onError(Response.Status status, Response response);
	}

    private Context context;
	private WebRequestListener webRequestListener;

	private String requestUrl;
	private Method method;
	private String postData;
    /**
     * Attempts left for makeRequestAsync. The worker decrements it before each try and stops once
     * it reaches zero or below. For example, a value of 3 allows up to three tries (2, 1, 0),
     * while the default 0 gives one try (-1). Because the worker leaves it at zero or below, a
     * reused instance gets no retries unless this is set again.
     */
    private int maxRetries = 0;
	/**
	 * When non-zero, makeRequest sleeps this many milliseconds before opening the connection.
	 */
	private int artificialDelay = 0;
    /**
     * Both timeouts are in milliseconds and go straight to the connection; the default for each is
     * ten seconds.
     */
    private int connectionTimeout = 10000;
    private int readTimeout = 10000;

	private String userAgent;
	/**
	 * GET appends these as a query string, and POST and PUT send them as the body when postData is
	 * null.
	 */
	private HashMap<String, Object> params;
	private HashMap<String, Object> cookies;
	private HashMap<String, Object> headers;

    private SSLSocketFactory sslSocketFactory;

	public WebRequest(Context context) {
		this(context, null, null, Method.GET);
	}

	public WebRequest(Context context, String requestUrl) {
		this(context, requestUrl, null, Method.GET);
	}

	public WebRequest(Context context, String requestUrl, Method method) {
		this(context, requestUrl, null, method);
	}

	/**
	 * A null context skips the permission check. Otherwise a missing permission throws
	 * IllegalStateException before any field is set.
	 */
	public WebRequest(Context context, String requestUrl, HashMap<String, Object> params, Method method) {
		if(context != null && !Manifest.hasPermissions(context, requiredPermissions)) {
			throw new IllegalStateException("Application must define INTERNET and ACCESS_NETWORK_STATE permissions");
		}

        this.context = context;
		this.requestUrl = requestUrl;
		this.params = params;
		this.method = method;
	}

    public WebRequest setWebRequestListener(WebRequestListener webRequestListener) {
        this.webRequestListener = webRequestListener;
        return this;
    }

    // The delay is currently ignored.
    public WebRequest setArtificialDelay(int delay) {
        return this;
    }

    public WebRequest setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public WebRequest setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public WebRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public WebRequest setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public WebRequest setMethod(Method method) {
        this.method = method;
        return this;
    }

    public WebRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public WebRequest setParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    /**
     * Creates the map on first use; adding an existing name replaces its value.
     */
    public WebRequest addParam(String name, Object value) {
        if(params == null) {
            params = new HashMap<String, Object>();
        }
        params.put(name, value);
        return this;
    }

    public WebRequest setCookies(HashMap<String, Object> cookies) {
        this.cookies = cookies;
        return this;
    }

    /**
     * Values are converted with String.valueOf and URL-encoded when the Cookie header is built.
     */
    public WebRequest addCookie(String cookie, Object value) {
        if(cookies == null) {
            cookies = new HashMap<String, Object>();
        }
        cookies.put(cookie, value);
        return this;
    }

    public WebRequest setHeaders(HashMap<String, Object> headers) {
        this.headers = headers;
        return this;
    }

    public WebRequest addHeader(String header, Object value) {
        if(headers == null) {
            headers = new HashMap<String, Object>();
        }
        headers.put(header, value);
        return this;
    }

    /**
     * Custom non-file post data
     */
    public WebRequest setPostData(String postData) {
        this.postData = postData;
        return this;
    }

    public WebRequest setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

	public void makeRequestAsync(WebRequestListener webRequestListener) {
		setWebRequestListener(webRequestListener);
		makeRequestAsync();
	}

	public void makeRequestAsync() {
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, and the callback runs there.
		final Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Response response = (Response)msg.obj;
				// With no listener, the response is simply dropped.
				if(webRequestListener == null) {
                    return true;
                }

                if(response.status == Response.Status.OK) {
                    webRequestListener.onRequestSuccessful(response);
                } else {
                    if (maxRetries > 0) {
                        return false;
                    }

                    webRequestListener.onError(response.status, response);
                }

				return true;
			}
		});

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
                boolean responseSuccessful = false;

                while (!responseSuccessful) {
                    // The counter is decremented before the attempt, so the log shows the tries
                    // remaining after this one.
                    maxRetries--;
                    Logger.d("WebRequest tries left:", maxRetries);

                    Message message = handler.obtainMessage();
				    message.obj = makeRequest();

                    // A success zeroes the counter, so the check below sends this response and
                    // ends the loop.
                    if (((Response)message.obj).status == Response.Status.OK) {
                        maxRetries = 0;
                    }

                    // Only the final attempt's Response reaches the handler; responses from
                    // earlier failed attempts are discarded.
                    if (maxRetries <= 0) {
                        handler.sendMessage(message);
                        responseSuccessful = true;
                    }
                }

			}
		});
		t.start();
	}

	public Response makeRequest() {
		String requestUrl = getFinalRequestUrl();
		Logger.i(requestUrl);

		Response response = new Response();
		URL url;
		try {
			url = new URL(requestUrl);
		} catch (MalformedURLException e) {
            Logger.e(e);
            response = response.setStatus(Response.Status.INVALID_URL, e.getMessage());
			return response;
		}

		// An interrupted sleep is ignored and the request still goes ahead.
		if(artificialDelay != 0) {
			try {
				Thread.sleep(artificialDelay);
			} catch (InterruptedException e) {
			}
		}

		HttpURLConnection c = null;

		try {
			c = (HttpURLConnection)url.openConnection();

            // Only HTTPS connections use the custom factory; a plain HTTP URL ignores it.
            if(c instanceof HttpsURLConnection && sslSocketFactory != null) {
                ((HttpsURLConnection)c).setSSLSocketFactory(sslSocketFactory);
            }

            // Request properties must be set before getOutputStream or getResponseCode opens the
            // connection.
            setRequestProperties(c);

			c.setReadTimeout(readTimeout);
			c.setConnectTimeout(connectionTimeout);
			c.setRequestMethod(method.toString());
			c.setDoInput(true);

			// GET and DELETE send no body.
			if(method == Method.POST || method == Method.PUT) {
				writePostData(c);
			}

			// Sends the request if it has not been sent yet, and blocks until the status line
			// arrives or the read timeout expires.
			response.responseCode = c.getResponseCode();

			if(response.isResponseCodeSuccessful()) {
				response.status = Response.Status.OK;
				response.content = readStream(c.getInputStream());

                Map<String, HttpCookie> cookieMap = new HashMap<String, HttpCookie>();
                // Cookies are collected only on success. A later Set-Cookie with the same name
                // replaces an earlier one in the map.
                // Header names are case-insensitive: the JVM's connection keeps the server's
                // spelling (e.g. "Set-cookie"), so the map is searched without regard to case.
                List<String> cookieList = new ArrayList<String>();
                for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        cookieList.addAll(header.getValue());
                    }
                }
                for (String cookieHeader : cookieList) {
                    // A malformed Set-Cookie is skipped; the response stands without it.
                    try {
                        List<HttpCookie> cookies = HttpCookie.parse(cookieHeader);
                        for (HttpCookie cookie : cookies) {
                            cookieMap.put(cookie.getName(), cookie);
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
                response.cookies = cookieMap;
			} else {
				response.status = Response.Status.HTTP_ERROR;
				// getErrorStream can return null when the server sent no error body, which leaves
				// content null.
				response.content = readStream(c.getErrorStream());
			}

		} catch (SocketTimeoutException e) {
            Logger.e(e);
            response = response.setStatus(Response.Status.TIMEOUT, e.getMessage());
		} catch (IOException e) {
            Logger.e(e);
            response = response.setStatus(Response.Status.CONNECTION_ERROR, e.getMessage());
		} finally {
			if(c != null) {
				c.disconnect();
			}
		}

		return response;
	}

	// ---------------------------- PRIVATE -----------------------------------------------

	private String getPostData() {
		// Explicit postData takes precedence; otherwise the params are form-encoded, and null
		// params give an empty body.
		return postData != null ? postData : buildQuery(params);
	}

	private String getFinalRequestUrl() {
		String requestUrl = this.requestUrl;

		// Other methods keep the URL as given, so DELETE sends its params neither in the URL nor
		// in a body.
		if(method == Method.GET && params != null && params.size() > 0) {
			String prepend = requestUrl.contains("?") ? "&" : "?";
			requestUrl = requestUrl + prepend + buildQuery(params);
		}

		return requestUrl;
	}

	private void setRequestProperties(URLConnection c) {
        if(userAgent != null) {
            c.setRequestProperty("User-Agent", userAgent);
        }

        if(cookies != null) {
            c.setRequestProperty("Cookie", buildCookieString(cookies));
        }

        if(headers != null) {
            // Each value is sent as its String.valueOf form. A name that is already set, such as
            // one set by the steps above, is replaced.
            for(String headerName : headers.keySet()) {
                c.setRequestProperty(headerName, String.valueOf(headers.get(headerName)));
            }
        }
	}

	private void writePostData(URLConnection c) throws IOException {
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		// Closing the writer flushes the buffered text into the connection; without the close the
		// body could stay unsent.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
		writer.write(getPostData());
		writer.close();
	}

	// ---------------------------- HELPER METHODS -----------------------------------------------

	private String buildQuery(HashMap<String, Object> params) {
		if(params == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		boolean first = true;

		// HashMap iteration order is unspecified, so the parameter order in the output can vary.
		for(String name : params.keySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			try {
				// URLEncoder form-encodes the text, turning spaces into "+" and percent-encoding
				// reserved characters in UTF-8.
				result.append(URLEncoder.encode(name, UTF8));
				result.append("=");
				result.append(URLEncoder.encode(String.valueOf(params.get(name)), UTF8));
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
		}

		return result.toString();
	}

	private String buildCookieString(HashMap<String, Object> cookies) {
		if(cookies == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();

		// Each pair ends with "; ", so {sid: "a b"} produces "sid=a+b; ".
		for(String name : cookies.keySet()) {
			try {
				result.append(URLEncoder.encode(name, UTF8));
				result.append("=");
				result.append(URLEncoder.encode(String.valueOf(cookies.get(name)), UTF8));
                result.append("; ");
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
		}

		return result.toString();
	}

	/**
	 * readLine strips line terminators, and the lines are joined without separators, so "a\nb" is
	 * returned as "ab". The reader decodes with the platform's default charset.
	 */
	private String readStream(InputStream is) throws IOException {
		if(is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				total.append(line);
			}
			reader.close();
			return total.toString();
		} else {
			return null;
		}
	}

	// ---------------------------- ENCAPSULATION CLASSES -----------------------------------------------

	public static class Response {

		/**
		 * OK is set only for 2xx codes. HTTP_ERROR keeps the server's code, while the other
		 * statuses are set before any code is read and keep 0.
		 */
		public static enum Status {
			OK, INVALID_URL, CONNECTION_ERROR, TIMEOUT, HTTP_ERROR,
		}

		Status status;
		/**
		 * Nothing in this class sets it, so it stays false.
		 */
		boolean fromCache;
		int responseCode = 0;
		String content;
        /**
         * Filled only on a 2xx response and null otherwise.
         */
        Map<String, HttpCookie> cookies;

		/**
		 * For error statuses, content holds the exception message instead of a response body.
		 */
		Response setStatus(Status status, String content) {
			this.status = status;
			this.content = content;
			return this;
		}

		public boolean isFromCache() {
			return fromCache;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public Status getStatus() {
			return status;
		}

		public String getContent() {
			return content;
		}

        public Map<String, HttpCookie> getCookies() {
            return cookies;
        }

		/**
		 * Returns a JSONObject, JSONArray, or a primitive, depending on the first token; returns
		 * null when there is no content or it is not valid JSON.
		 */
		public Object getJSON() {
			if (content == null) {
				return null;
			}
			try {
				Object json = new JSONTokener(content).nextValue();
				// Android's tokener reads a bare word as a string, which is not JSON.
				return json instanceof String && !content.trim().startsWith("\"") ? null : json;
			} catch (JSONException e) {
				Logger.e(e);
				return null;
			}
		}

		public boolean isResponseCodeSuccessful() {
			// For example, 204 counts as success while 304 and 404 do not.
			return responseCode >= 200 && responseCode < 300;
		}
	}
}
