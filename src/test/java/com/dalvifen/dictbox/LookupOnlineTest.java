/*
 * Runs the app against a fake translation host. startLocalTranslator makes or reuses a self-signed
 * key pair and opens a loopback socket that answers every HTTP CONNECT with a TLS endpoint holding
 * that key. It then points the JVM trust store and the default ProxySelector at that socket and
 * clears OkHttp's cached factory; stopLocalTranslator undoes each step. Each connection runs serve
 * on its own thread, which returns the answer field's text for translation requests and an empty
 * body for anything else. The first test follows that answer into the word list and the meaning
 * page; the second drives the translator WebView's error callbacks directly.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.TranslatorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The translate row filled from an answer of the translation service, served over TLS on this
 * machine: the app reaches it as its proxy, with a certificate the test makes and trusts (the JDK's
 * TLS reads the trust store setting; Robolectric's Conscrypt does not).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LookupOnlineTest {

	/**
	 * Password for both the generated key store and its key; it is used again when loading the
	 * store and when setting the trust store password.
	 */
	static final String PASS = "localtest";
	ServerSocket proxy;
	ProxySelector oldSelector;
	String oldTrustStore;
	String oldTrustPass;
	/**
	 * Written by the test thread and read by the serve threads, hence volatile; each test sets it
	 * before the app sends any request.
	 */
	volatile String answer;

	static File keyStore() throws Exception {
		// The file has a fixed name in the temp directory, so the key pair is made once and reused
		// by later tests and runs; delete the file to get a new one.
		File file = new File(System.getProperty("java.io.tmpdir"), "lookup-online-local.p12");
		if (!file.exists()) {
			// keytool from the running JDK writes a PKCS12 store with one RSA key whose subject
			// and subject alternative name match the translation host, as the client's hostname
			// check needs.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
					"local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=clients4.google.com", "-ext", "SAN=dns:clients4.google.com", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
			// Waits so the file is complete before startLocalTranslator loads it.
			p.waitFor();
		}
		return file;
	}

	static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		// Reads one byte at a time so nothing after the blank line is consumed; in serve, the
		// bytes that follow the CONNECT head belong to the TLS handshake. At end of stream it
		// returns whatever was read, which may be empty.
		while ((c = in.read()) >= 0) {
			head.append((char) c);
			// Stops after the CRLF CRLF that ends an HTTP head, e.g. right after "CONNECT host:443
			// HTTP/1.1\r\nHost: host:443\r\n\r\n".
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
				break;
			}
		}
		return head.toString();
	}

	void serve(Socket socket, SSLContext tls) {
		try {
			String head = readHead(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// The client starts its TLS handshake only after this reply, so the reply must be
			// flushed before the socket is wrapped.
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// Wraps the already open socket in server-mode TLS; "CONNECT host:443 HTTP/1.1" splits
			// to host:443 and then to host. The true flag closes the plain socket along with the
			// TLS one.
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket,
					head.split(" ")[1].split(":")[0], 443, true);
			secure.setUseClientMode(false);
			String request = readHead(secure.getInputStream());
			// Only the translate path gets the answer; any other request through the proxy gets an
			// empty body. The length is counted in UTF-8 bytes, not characters.
			byte[] body = (request.contains("/translate_a/t") ? answer : "").getBytes(StandardCharsets.UTF_8);
			OutputStream sout = secure.getOutputStream();
			// An exact Content-Length with Connection: close lets the client read the whole body
			// without waiting for more on this socket.
			sout.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			sout.write(body);
			sout.flush();
			secure.close();
		} catch (Exception e) {
			// a client that gave up
		}
	}

	@Before
	public void startLocalTranslator() throws Exception {
		File file = keyStore();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loads the store made by keyStore; a missing or unreadable file fails setup here.
		ks.load(new FileInputStream(file), PASS.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// Key managers only, so the server presents the generated certificate; the null trust
		// managers and random source fall back to the defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back below for the proxy address.
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			// Runs until stopLocalTranslator closes the socket; accept then throws and the loop
			// returns. Each connection gets its own thread, so one slow client never holds up the
			// next.
			while (!proxy.isClosed()) {
				try {
					final Socket s = proxy.accept();
					new Thread(() -> serve(s, tls)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// Daemon, so a leftover accept thread never keeps the JVM alive.
		accept.setDaemon(true);
		accept.start();

		// The old values are kept so stopLocalTranslator can restore them, or clear them if they
		// were unset.
		oldTrustStore = System.getProperty("javax.net.ssl.trustStore");
		oldTrustPass = System.getProperty("javax.net.ssl.trustStorePassword");
		// The key store doubles as the trust store, since the certificate it holds is the one
		// serve presents.
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		// Must come after the property changes, so the factory OkHttp makes next reads the new
		// trust store.
		resetOkHttpSslFactory();
		final Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort()));
		oldSelector = ProxySelector.getDefault();
		// Every URI is sent to the local proxy, so each HTTPS request from the app becomes a
		// CONNECT handled by serve.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(local);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	/** OkHttp keeps the first TLS factory it makes; the next call makes one that trusts this test's. */
	static void resetOkHttpSslFactory() throws Exception {
		Field f = com.squareup.okhttp.OkHttpClient.class.getDeclaredField("defaultSslSocketFactory");
		f.setAccessible(true);
		// The owner argument is null because the field is static.
		f.set(null, null);
	}

	@After
	public void stopLocalTranslator() throws Exception {
		// Undoes setup in reverse: the selector and trust properties first, then another reset so
		// the next factory reads the restored store, and closing the socket last ends the accept
		// loop.
		ProxySelector.setDefault(oldSelector);
		if (oldTrustStore == null) {
			System.clearProperty("javax.net.ssl.trustStore");
		} else {
			System.setProperty("javax.net.ssl.trustStore", oldTrustStore);
		}
		if (oldTrustPass == null) {
			System.clearProperty("javax.net.ssl.trustStorePassword");
		} else {
			System.setProperty("javax.net.ssl.trustStorePassword", oldTrustPass);
		}
		resetOkHttpSslFactory();
		proxy.close();
	}

	@Test
	public void theTranslateRowsAreFilledFromTheServicesAnswer() {
		// Set before startMain, so every translation request the app makes is answered with it.
		answer = "{\"sentences\":[{\"trans\":\"zwei Worte\"}]}";
		MainActivity activity = AppDriver.startMain();

		// Types qwzxv character by character; settle runs the lookups this starts, including the
		// request through the local proxy.
		LookupJobsTest.typeSlowly(activity, "qwzxv");
		AppDriver.settle();
		ListView list = activity.findViewById(R.id.listViewWords);
		// Measure and layout make the ListView create its row views, which textOf reads.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		String rows = LookupJobsTest.textOf(list);
		assertTrue(rows, rows.contains("zwei Worte"));

		AppDriver.typeAndEnter(activity, "qwzxv");
		// The last showOnlineDict call run on the meaning page must target the online_translator
		// row and carry the answer's text.
		String filled = AppDriver.lastCall(LookupJobsTest.meaningPage(activity), "showOnlineDict");
		assertTrue(String.valueOf(filled), filled != null && filled.contains("online_translator")
				&& AppDriver.pageText(filled).contains("zwei Worte"));

		// The page loaded once more renders the same rows, and the same answer fills the row again.
		WebView page = LookupJobsTest.meaningPage(activity);
		AppDriver.RecordingWebView shadow = Shadow.extract(page);
		// Only loads after this count are checked, so the replayed onPageFinished alone has to
		// bring the row back.
		int before = shadow.loaded.size();
		shadow.getWebViewClient().onPageFinished(page, activity.getMeaningPageUrl());
		AppDriver.settle();
		String again = String.valueOf(shadow.loaded.subList(before, shadow.loaded.size()));
		assertTrue(again, again.contains("showOnlineDict('online_translator-def'") && again.contains("zwei Worte"));
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so the name of an inherited field
		// throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static WebResourceRequest request(final boolean mainFrame) {
		// Only isForMainFrame differs between the two requests; the URL and every other value stay
		// fixed.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("https://translate.google.com/x.js"); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	@Test
	public void theWebPageFallbackKeepsOneViewAndFailsOnceOnlyWhenItsMainPageFails() throws Exception {
		// With an empty answer, the service's translation request gets an empty body.
		answer = "";
		final List<String> heard = new ArrayList<String>();
		// heard records each result text, and the word "error" for each error, in the order they
		// arrive.
		TranslatorService service = new TranslatorService(RuntimeEnvironment.getApplication());
		service.setListener(new GoogleTranslator.TranslateListener() {
			public void onTranslationStart(int service) {}
			public void onTranslationResult(int service, String text, boolean isLoaded) { heard.add(text); }
			public void onTranslationError(int service) { heard.add("error"); }
		});
		service.translate("qwzxv", "en", "de");
		AppDriver.settle();
		// translator and webView are private fields read by reflection; the WebView seen after the
		// first translate must be the same object after the second.
		Object translator = field(service, "translator");
		WebView web = (WebView) field(translator, "webView");
		service.translate("qwzxv", "en", "de");
		AppDriver.settle();
		assertSame(web, field(translator, "webView"));

		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// A failed sub-resource load reports nothing. heard is still empty, which also shows that
		// neither translate call delivered a result.
		client.onReceivedError(web, request(false), error);
		assertEquals(new ArrayList<String>(), heard);
		// A failed main-frame load reports exactly one error.
		client.onReceivedError(web, request(true), error);
		assertEquals(List.of("error"), heard);
	}
}
