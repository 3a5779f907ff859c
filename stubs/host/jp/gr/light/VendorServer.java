// スタンドイン: ベンダーのサーバー (https://www.vendor.example/app/...)。127.0.0.1:443 で HTTPS を受け、
// 起動時に与えられたデータから version6.php と serial2.php の仕事をする。鍵はビルドで keytool が作り、
// JVM のトラストストア (javax.net.ssl.trustStore) と同じファイルから読む。
package jp.gr.light;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class VendorServer implements Closeable {
	private final JSONObject version;
	private final Map<String, String[]> serials = new HashMap<String, String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> supporters = new HashMap<String, String>();
	private final ServerSocket server;
	private boolean maintenance = false;

	// version: versionName, versionCode, appURL, data (URL, size, MD5 のリスト)。null ならバージョンチェックは 403
	public VendorServer(JSONObject version) throws Exception {
		this.version = version;
		String store = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "vendor-server");
		thread.setDaemon(true);
		thread.start();
	}

	// シリアルコード: ファイル、サポーター、理由つきの拒否
	public synchronized VendorServer file(String code, String filename, byte[] data) {
		serials.put(code, new String[] { "file", filename });
		files.put(filename, data);
		return this;
	}

	public synchronized VendorServer supporter(String code, String name) {
		serials.put(code, new String[] { "supporter", name });
		return this;
	}

	public synchronized VendorServer refuse(String code, String message) {
		serials.put(code, new String[] { "refuse", message });
		return this;
	}

	// メンテナンス中: version6.php は 503
	public synchronized VendorServer maintenance() {
		maintenance = true;
		return this;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Only the request line and headers are read; the method and any body are ignored,
				// so a POST is answered like a GET, and each connection serves one response and
				// closes, unlike a keep-alive HTTP/1.1 server.
				String target = in.readLine().split(" ")[1];
				String cookie = "";
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					if (line.regionMatches(true, 0, "Cookie:", 0, 7)) {
						// The whole Cookie header value is used as the session key rather than a
						// parsed name=value pair, so a second cookie in the header makes a
						// different key.
						cookie = line.substring(7).trim();
					}
				}
				respond(socket.getOutputStream(), target, cookie);
			} catch (Exception e) {
				// 次の接続へ
			}
		}
	}

	private synchronized void respond(OutputStream out, String target, String cookie) throws Exception {
		if (target.equals("/app/version6.php") && maintenance) {
			send(out, 503, "", null);
		} else if (target.equals("/app/version6.php") && version == null) {
			send(out, 403, "", null); // このアプリのバージョン情報が無い
		} else if (target.equals("/app/version6.php")) {
			String headers = "";
			if (cookie.isEmpty()) {
				cookie = "SESSION=" + UUID.randomUUID();
				headers = "Set-Cookie: " + cookie + "\r\n";
			}
			JSONObject json = new JSONObject(version.toString());
			if (supporters.containsKey(cookie)) {
				json.put("supporter", supporters.get(cookie));
			}
			send(out, 200, headers, json);
		} else if (target.startsWith("/app/serial2.php?code=")) {
			String[] serial = serials.get(target.substring(target.indexOf('=') + 1));
			if (serial == null) {
				send(out, 403, "", null);
			} else if (serial[0].equals("file")) {
				send(out, 200, "Content-type: image/jpeg\r\nContent-disposition: attachment; filename=" + serial[1] + "\r\n",
						files.get(serial[1]));
			} else if (serial[0].equals("supporter")) {
				if (!cookie.isEmpty()) {
					supporters.put(cookie, serial[1]);
				}
				send(out, 200, "", new JSONObject().put("result", "ok").put("supporter", serial[1]));
			} else {
				send(out, 200, "", new JSONObject().put("result", "ng").put("message", serial[1]));
			}
		} else {
			send(out, 404, "", null);
		}
	}

	private static void send(OutputStream out, int status, String headers, Object body) throws IOException {
		byte[] data = new byte[0];
		if (body instanceof JSONObject) {
			headers += "Content-type: application/json; charset=utf-8\r\n";
			data = body.toString().getBytes(StandardCharsets.UTF_8);
		} else if (body != null) {
			data = (byte[]) body;
		}
		// Every non-200 status gets the reason phrase Error rather than its standard one, such as
		// Forbidden for 403.
		String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n" + headers
				+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.flush();
	}
}
