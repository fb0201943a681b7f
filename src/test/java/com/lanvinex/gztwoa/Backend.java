package com.lanvinex.gztwoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.ui.main.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: starts stubs/server once per test run and points the app at it through the proxy
 * settings, trusting the certificate it made; reads the codes it prints; waits on the main looper;
 * types into the screens.
 */
public final class Backend {

	private static Process process;
	private static int port;
	private static int httpsPort;
	private static final List<String> output = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized void start() throws Exception {
		if (process == null) {
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/server/MobileApiServer.java", "0").redirectErrorStream(true).start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			String https = null;
			while ((line = reader.readLine()) != null && !line.contains("listening on")) {
				https = line.contains("HTTPS proxy on") ? line : https;
			}
			port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
			httpsPort = Integer.parseInt(https.substring(https.lastIndexOf(':') + 1, https.indexOf(',')));
			trust(https.substring(https.indexOf("certificate ") + 12));
			Thread pump = new Thread(() -> {
				try {
					String next;
					while ((next = reader.readLine()) != null) {
						output.add(next);
					}
				} catch (Exception ignored) {
				}
			});
			pump.setDaemon(true);
			pump.start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(httpsPort));
	}

	/** HTTPS connections trust the certificate the server made. */
	private static void trust(String certificate) throws Exception {
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		keys.load(null, null);
		try (InputStream in = new FileInputStream(certificate)) {
			keys.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Points the app at a closed port, as if the server were down. */
	public static void down() {
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
	}

	/** The newest line the server printed that contains the text, waiting up to 10 s. */
	public static String line(String text) throws Exception {
		for (int i = 0; i < 500; i++) {
			synchronized (output) {
				for (int j = output.size() - 1; j >= 0; j--) {
					if (output.get(j).contains(text)) {
						return output.get(j);
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("server printed no line with " + text);
	}

	/** The newest code sent to the address. */
	public static String code(String address) throws Exception {
		String line = line(" to " + address + ": ");
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	/** Runs the main looper until the condition holds, 20 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the latest toast to show the text. */
	public static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The intent of the next screen the activity opens, letting the main looper's clock run, 20 s at most. */
	public static Intent next(Activity activity) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (shadowOf(activity).peekNextStartedActivity() != null) {
				return shadowOf(activity).getNextStartedActivity();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no screen opened");
	}

	/** The requests in the owner's Volley queue (its mQueue) whose answers have not been handled yet. */
	public static int pending(Object owner) throws Exception {
		Field queue = owner.getClass().getDeclaredField("mQueue");
		queue.setAccessible(true);
		final int[] count = {0};
		((RequestQueue) queue.get(owner)).cancelAll(request -> {
			count[0]++;
			return false;
		});
		return count[0];
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Registers a user as a client would: code, then register. Real name and ID make it confirmed. */
	public static void register(String nick, String mobile, String password, String realName, String idCard) throws Exception {
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		post("/Mobile/Api/getmobilecode", "strMobile=" + mobile + "&nTime=" + time
				+ "&strSafeCode=" + Md5Encode.generatePassword(mobile + time));
		post("/Mobile/Api/register", "strNickName=" + URLEncoder.encode(nick, "UTF-8") + "&strMobile=" + mobile
				+ "&strPassWord=" + password + "&strMobileCode=" + code(mobile)
				+ "&strRealName=" + URLEncoder.encode(realName, "UTF-8") + "&strIDCard=" + idCard);
	}

	private static void post(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("https://server.example" + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		con.getInputStream().close();
	}

	private static int users;

	/** Starts the server, registers a confirmed user, logs in as it through LoginActivity and returns its name. */
	public static String loggedIn() throws Exception {
		start();
		RequestFactory.cleanCache(RuntimeEnvironment.getApplication());
		String nick = "u" + System.nanoTime() % 100000000 + "_" + ++users;
		register(nick, String.valueOf(15000000000L + System.nanoTime() % 1000000000L), "secret1", "赵六", "520102199404041234");
		login(nick, "secret1");
		return nick;
	}

	/** Logs in through LoginActivity and returns the intent of the screen it opens. */
	public static Intent login(String name, String password) throws Exception {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.et_username, name);
		type(activity, R.id.et_psw, password);
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.bt_login).performClick();
		return next(activity);
	}
}
