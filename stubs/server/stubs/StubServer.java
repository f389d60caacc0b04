/*
 * Backend replacement for the app's servers (server.example, service.example, forms-server.example,
 * forms.server.example, uploads.example), which cannot be had here. It serves HTTPS on port 443 of
 * this machine from the plain files under stubs/data and writes what it receives to an output folder.
 * Start: mvn -q test-compile exec:java -Dexec.args=OUTDIR (README); tests call start(OUTDIR).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class StubServer {

	private static StubServer running;
	private final File data;
	private final File out;
	private int nextRid = 1;
	private int nextUid = 1;
	/** uid of an m1 answer -> the assignment lines it carried */
	private final Map<String, List<String>> offered = new HashMap<String, List<String>>();
	private final Set<String> delivered = new HashSet<String>();

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/stub-out"));
		System.out.println("Stub server on https://127.0.0.1:443, writing to " + running.out.getAbsolutePath());
	}

	/** Starts the server once per JVM; a port already served by a stub is used as it is. */
	public static synchronized File start(File out) throws Exception {
		if (running != null) {
			return running.out;
		}
		StubServer s = new StubServer(new File(System.getProperty("stub.data", "stubs/data")), out);
		String ks = System.getProperty("stub.keystore", "target/stub-server.p12");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(ks), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		try {
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", s::handle);
			server.start();
		} catch (BindException e) {
			System.out.println("Port 443 is served already: " + e.getMessage());
		}
		running = s;
		return out;
	}

	StubServer(File data, File out) {
		this.data = data;
		this.out = out;
		out.mkdirs();
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		try {
			answer = route(ex);
		} catch (Exception e) {
			answer = ("error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(200, answer.length);
		OutputStream os = ex.getResponseBody();
		os.write(answer);
		os.close();
	}

	private synchronized byte[] route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String item = query(ex.getRequestURI().getRawQuery(), "item");
		Map<String, FileItem> p = parts(ex);
		String user = text(p, "uname").split(",")[0];
		String acc = p.containsKey("account") ? text(p, "account") : text(p, "acc");
		String[] account = findAccount(acc, user);
		switch (path) {
		case "/mobile/mreg":
			return utf(account != null && account[2].equals(text(p, "pword")) ? "success;https://service.example/mobile" : "Invalid user name, password or account.");
		case "/mobile/forgotpass":
			return utf(account != null ? "success" : "User not found.");
		case "/mobile/gcmid":
			if (account == null) return utf("Unknown user.");
			append("gcmids.txt", acc + "," + user + "," + text(p, "gcmid"));
			return utf("success");
		case "/mobile/Settings":
			return account == null ? utf("Unknown account.") : utf(settings(acc));
		case "/mobile/forms":
			return Files.readAllBytes(inside(new File(data, "forms"), item + ".htm").toPath());
		case "/mobile/datasets":
			return utf(dataset(inside(new File(data, "datasets"), item + ".csv"), item));
		case "/mobile/extras":
			return zip(inside(new File(data, "extras"), item));
		case "/mobile/logsync":
			return logsync(p, acc, user);
		case "/sync/dsync":
			return dsync(p, account);
		case "/sync/isync":
			return isync(p);
		case "/mobile/getwo":
			return account == null ? utf("Unknown account.") : getwo(p, acc);
		default:
			return utf("error: unknown path " + path);
		}
	}

	private byte[] logsync(Map<String, FileItem> p, String acc, String user) throws IOException {
		if ("filelog".equals(text(p, "type"))) {
			for (FileItem f : p.values()) {
				if (!f.isFormField()) {
					File dir = new File(out, "logfiles");
					dir.mkdirs();
					Files.write(inside(dir, new File(f.getFieldName()).getName()).toPath(), f.get());
				}
			}
		} else {
			append("logs.txt", acc + "," + user + " feedback=" + text(p, "feedback") + " log=" + text(p, "data").trim());
		}
		return utf("success");
	}

	private byte[] dsync(Map<String, FileItem> p, String[] account) throws IOException {
		if (account == null) {
			return utf("license error");
		}
		File dir = new File(out, "reports");
		dir.mkdirs();
		for (FileItem f : p.values()) {
			if (!f.isFormField()) {
				Files.write(inside(dir, new File(f.getFieldName()).getName()).toPath(), f.get());
			}
		}
		return utf("success," + (nextRid++));
	}

	private byte[] isync(Map<String, FileItem> p) throws IOException {
		FileItem filed = p.get("filed");
		String rid = text(p, "rid");
		String name = new File(filed.getName()).getName();
		if ("missing".equals(text(p, "token"))) {
			append("missing.txt", rid + "," + filed.getName());
			return utf("success");
		}
		File dir = new File(new File(out, "pictures"), new File(rid).getName());
		dir.mkdirs();
		int size = Integer.parseInt(text(p, "size"));
		RandomAccessFile raf = new RandomAccessFile(inside(dir, name), "rw");
		raf.seek(Long.parseLong(text(p, "offset")));
		raf.write(filed.get(), 0, size);
		raf.close();
		append("chunks.txt", rid + "," + name + "," + text(p, "offset") + "," + size + "," + text(p, "bStatus"));
		return utf("success");
	}

	private byte[] getwo(Map<String, FileItem> p, String acc) throws IOException {
		if ("m2".equals(text(p, "mode"))) {
			List<String> lines = offered.remove(text(p, "uid"));
			if (lines != null) {
				delivered.addAll(lines);
			}
			return utf("success");
		}
		List<String> lines = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (String line : readLines(new File(data, "assignments.txt"))) {
			String[] f = line.split("\\|", 2);
			if (f.length == 2 && f[0].equals(acc) && !delivered.contains(line)) {
				lines.add(line);
				sb.append(sb.length() > 0 ? "," : "").append(f[1]);
			}
		}
		if (lines.isEmpty()) {
			return utf("no work");
		}
		String uid = Integer.toString(nextUid++);
		offered.put(uid, lines);
		return utf("success;" + uid + ";{\"data\":[" + sb + "]}");
	}

	/**
	 * settings-ACCOUNT.txt where the account has one, else settings.txt: lines "form,NAME,FTYPE",
	 * "dataset,NAME", "extras,NAME" and "tracker,SECONDS".
	 */
	private String settings(String acc) throws IOException {
		File own = inside(data, "settings-" + acc + ".txt");
		StringBuilder forms = new StringBuilder();
		StringBuilder sets = new StringBuilder();
		String extras = "NA";
		String tracker = "";
		for (String line : readLines(own.exists() ? own : new File(data, "settings.txt"))) {
			String[] f = line.split(",");
			if (f[0].equals("form")) {
				forms.append(forms.length() > 0 ? "," : "").append("{\"Name\":\"" + f[1] + "\",\"FType\":\"" + f[2] + "\"}");
			} else if (f[0].equals("dataset")) {
				sets.append(sets.length() > 0 ? "," : "").append("{\"Name\":\"" + f[1] + "\"}");
			} else if (f[0].equals("extras")) {
				extras = f[1];
			} else if (f[0].equals("tracker")) {
				tracker = f[1];
			}
		}
		return "{\"forms\":[" + forms + "],\"datasets\":[" + sets + "],\"extras\":\"" + extras + "\",\"tracker\":\"" + tracker + "\"}";
	}

	/** A CSV file whose first line names the columns becomes <data><NAME><column>value</column>...</NAME>...</data>. */
	private static String dataset(File csv, String name) throws IOException {
		List<String> lines = readLines(csv);
		String[] cols = lines.get(0).split(",");
		StringBuilder sb = new StringBuilder("<data>");
		for (String line : lines.subList(1, lines.size())) {
			String[] vals = line.split(",");
			sb.append("<").append(name).append(">");
			for (int i = 0; i < cols.length; i++) {
				sb.append("<").append(cols[i]).append(">").append(escape(vals[i])).append("</").append(cols[i]).append(">");
			}
			sb.append("</").append(name).append(">");
		}
		return sb.append("</data>").toString();
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (File f : dir.listFiles()) {
			zos.putNextEntry(new ZipEntry(f.getName()));
			zos.write(Files.readAllBytes(f.toPath()));
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}

	/** accounts.txt: lines "account,user,password". */
	private String[] findAccount(String acc, String user) throws IOException {
		for (String line : readLines(new File(data, "accounts.txt"))) {
			String[] f = line.split(",");
			if (f.length >= 3 && f[0].equals(acc) && f[1].equals(user)) {
				return f;
			}
		}
		return null;
	}

	private Map<String, FileItem> parts(final HttpExchange ex) throws Exception {
		Map<String, FileItem> map = new HashMap<String, FileItem>();
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/")) {
			return map;
		}
		RequestContext ctx = new RequestContext() {
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return type; }
			public int getContentLength() { return -1; }
			public InputStream getInputStream() { return ex.getRequestBody(); }
		};
		for (FileItem fi : new FileUpload(new DiskFileItemFactory()).parseRequest(ctx)) {
			map.put(fi.getFieldName(), fi);
		}
		return map;
	}

	private static String text(Map<String, FileItem> p, String name) {
		FileItem f = p.get(name);
		return f == null ? "" : new String(f.get(), StandardCharsets.UTF_8);
	}

	private static String query(String q, String key) {
		if (q != null) {
			for (String kv : q.split("&")) {
				if (kv.startsWith(key + "=")) {
					return java.net.URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	/** Refuses a name that leaves its folder. */
	private static File inside(File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("not found: " + name);
		}
		return f;
	}

	private static List<String> readLines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (l.trim().length() > 0 && !l.startsWith("#")) {
				lines.add(l.trim());
			}
		}
		return lines;
	}

	private void append(String file, String line) throws IOException {
		Files.write(new File(out, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] utf(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
