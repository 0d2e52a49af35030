/*
 * A stand-in for the app's HTTPS backend, which can't be had: a small working replacement on the
 * JDK's HttpsServer, reached through a JVM hosts file and trust store, never by editing the app's
 * URLs. It keeps real state (users, mobiles, balances, push ids, messages, transfers, uploads),
 * seeded from stubs/backend/seed.txt, and computes every reply from the request and that state.
 * The SMS gateway and the payment provider are plain stand-ins inside it: SMS texts are recorded
 * per mobile, and the payment provider answers unpaid.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend implements HttpHandler {

	public static class User {
		public int uid;
		public String mobile, name, aid = "";
		public int balance, active;
		public String code;	// last activation code sent by SMS
		User(int uid, String mobile, String name, int balance, int active) {
			this.uid = uid; this.mobile = mobile; this.name = name; this.balance = balance; this.active = active;
		}
		public String pic() { return "u" + uid + ".jpg"; }
		public String username() { return "user" + uid; }
	}

	public static class Channel {
		public int id, cost;
		public String name, description, image, typeId, shortCode;
	}

	public static class WallEntry {
		public String section, logoh, allowattach;
		public Channel channel;
	}

	public static class Card {
		public String number, password;
		public int balance;
	}

	public static class Message {
		public int uid;
		public String text, date;
	}

	/** A credit change of a user (purchase history): signed credit, what it was, when. */
	public static class Record {
		public int uid, credit;
		public String type, date;
	}

	/** Credit moved from user "from" to "to" (a mobile, or a card number when card is true). */
	public static class Transfer {
		public int from, amount;
		public String to;
		public boolean card;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Channel> channels = new LinkedHashMap<>();
	public final List<WallEntry> wall = new ArrayList<>();
	public final Map<String, Card> cards = new LinkedHashMap<>();
	public final Map<String, List<String>> sms = new HashMap<>();	// mobile -> SMS texts sent
	public final Map<Integer, List<Message>> messages = new HashMap<>();	// channel id -> received
	public final Map<String, byte[]> files = new HashMap<>();	// uploaded file name -> bytes
	public final List<Transfer> transfers = new ArrayList<>();
	public final List<Record> records = new ArrayList<>();

	private static Backend instance;
	private final SecureRandom random = new SecureRandom();

	public static synchronized Backend start() throws Exception {
		if (instance != null)
			return instance;
		System.setProperty("java.awt.headless", "true");
		Backend b = new Backend();
		b.reset();
		char[] pw = System.getProperty("test.keystore.password", "").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
			ks.load(in, pw);
		}
		// the JDK's own TLS, whatever providers a test sandbox has added
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		// listens where the hosts file puts the app's hosts (127.0.0.1)
		InetAddress address = InetAddress.getByName("service.example");
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", b);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		instance = b;
		return b;
	}

	/** Drops all state and loads the seed file again. */
	public synchronized void reset() throws IOException {
		users.clear(); channels.clear(); wall.clear(); cards.clear();
		sms.clear(); messages.clear(); files.clear(); transfers.clear(); records.clear();
		for (String line : Files.readAllLines(Paths.get("stubs/backend/seed.txt"), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("channel")) {
				Channel c = new Channel();
				c.id = Integer.parseInt(f[1]); c.name = f[2]; c.description = f[3]; c.image = f[4];
				c.typeId = f[5]; c.cost = Integer.parseInt(f[6]); c.shortCode = f[7];
				channels.put(c.id, c);
			} else if (f[0].equals("wall")) {
				WallEntry w = new WallEntry();
				w.section = f[1]; w.channel = channels.get(Integer.parseInt(f[2])); w.logoh = f[3]; w.allowattach = f[4];
				wall.add(w);
			} else if (f[0].equals("user")) {
				User u = new User(Integer.parseInt(f[1]), f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]));
				users.put(u.uid, u);
			} else if (f[0].equals("card")) {
				Card k = new Card();
				k.number = f[1]; k.password = f[2]; k.balance = Integer.parseInt(f[3]);
				cards.put(k.number, k);
			}
		}
	}

	// read access for tests

	public synchronized User user(int uid) { return users.get(uid); }

	public synchronized User userByMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile(mobile)))
				return u;
		return null;
	}

	public synchronized Card card(String number) { return cards.get(number); }

	public synchronized List<String> sms(String mobile) { return new ArrayList<>(sms.getOrDefault(mobile(mobile), List.of())); }

	public synchronized List<Message> messages(int channelId) { return new ArrayList<>(messages.getOrDefault(channelId, List.of())); }

	public synchronized byte[] file(String name) { return files.get(name); }

	// HTTP

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			if (path.startsWith("/images/media/")) {
				byte[] data = media(path.substring("/images/media/".length()));
				if (data == null)
					send(x, 404, "text/plain", "Not found".getBytes());
				else
					send(x, 200, type(path), data);
			} else if (path.startsWith("/images/channels/") || path.startsWith("/images/profiles/")) {
				send(x, 200, "image/png", placeholder(path.substring(path.lastIndexOf('/') + 1)));
			} else if (path.equals("/faq.htm")) {
				send(x, 200, "text/html; charset=utf-8", faq().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/tele/savefile.aspx") || path.equals("/api/savefile.aspx")) {
				send(x, 200, "application/json", save(x.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8));
			} else {
				Map<String, String> p = new HashMap<>();
				Charset cs = charset(x.getRequestHeaders().getFirst("Content-Type"));
				form(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
				form(new String(body, StandardCharsets.ISO_8859_1), cs, p);
				String reply = answer(path, p);
				if (reply == null)
					send(x, 404, "text/plain", "Not found".getBytes());
				else
					send(x, 200, reply.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String answer(String path, Map<String, String> p) {
		User me = users.get(num(p.get("u")));
		List<Map<String, Object>> rows = new ArrayList<>();
		switch (path) {
		case "/tele/getallchannelscost.aspx":
			for (Channel c : channels.values())
				rows.add(row("id", c.id, "channel", c.name, "description", c.description, "image", c.image, "typeId", c.typeId, "cost", c.cost));
			return json(rows);
		case "/api/getchannelscost.aspx": {
			int skip = num(p.get("start"));
			for (Channel c : channels.values())
				if (c.typeId.equals("1") && skip-- <= 0)
					rows.add(row("id", c.id, "channel", c.name, "description", c.description, "image", c.image, "cost", c.cost, "typeId", c.typeId));
			return json(rows);
		}
		case "/app/getwallcost.aspx": {
			int skip = num(p.get("start"));
			for (WallEntry w : wall) {
				Channel c = w.channel;
				if (skip-- <= 0)
					rows.add(row("id", c.id, "channel", c.name, "description", c.description, "image", c.image, "cost", c.cost,
							"service_type", w.section, "logoh", w.logoh, "typeId", c.typeId, "allowattach", w.allowattach));
			}
			return json(rows);
		}
		case "/tele/getchannelfromsc.aspx":
			for (Channel c : channels.values())
				if (c.shortCode.equals(String.valueOf(p.get("c")).trim())) {
					rows.add(row("Id", c.id, "channel", c.name, "description", c.description, "image", c.image, "cost", c.cost, "servicetype", c.typeId));
					return json(rows);
				}
			return "NO";
		case "/api/updateaid.aspx":
			if (me == null)
				return "0";
			me.aid = String.valueOf(p.get("aid"));
			return "1";
		case "/tele/getbalance.aspx":
			return String.valueOf(me == null ? 0 : me.balance);
		case "/tele/regmultinew.aspx":
			return register(p);
		case "/tele/sendsms.aspx": {
			User u = userByMobile(p.get("m"));
			if (u == null)
				return "NO";
			sendCode(u);
			return "OK";
		}
		case "/apps/channelsnew.aspx": {
			Channel c = channels.get(num(p.get("channelId")));
			User u = users.get(num(p.get("userId")));
			if (c == null)
				return "Unknown channel";
			if (u == null)
				return "Not registered";
			if (u.balance < c.cost)
				return "Insufficient balance";
			u.balance -= c.cost;
			if (c.cost > 0)
				record(u, -c.cost, "Message to " + c.name);
			Message m = new Message();
			m.uid = u.uid; m.text = p.get("message"); m.date = now();
			messages.computeIfAbsent(c.id, k -> new ArrayList<>()).add(m);
			return "OK";
		}
		case "/app/transfer.aspx": {
			User to = userByMobile(p.get("m"));
			int a = num(p.get("a"));
			if (to == null)
				return "0";
			if (me == null || me.balance < a)
				return "2";
			me.balance -= a;
			to.balance += a;
			record(me, -a, "Transfer to " + to.mobile);
			record(to, a, "Transfer from " + me.mobile);
			transfer(me, to.mobile, a, false);
			return "1";
		}
		case "/tele/zajelcardtransfer.aspx": {
			Card k = cards.get(String.valueOf(p.get("uname")).trim());
			int a = num(p.get("a"));
			if (k == null || !k.password.equals(p.get("pass")))
				return "0";
			if (me == null || me.balance < a)
				return "2";
			me.balance -= a;
			k.balance += a;
			record(me, -a, "Transfer to card " + k.number);
			transfer(me, k.number, a, true);
			return "1";
		}
		case "/service/purchasehistory.aspx": {
			int sent = 0;
			for (Transfer t : transfers)
				if (me != null && t.from == me.uid)
					sent += t.amount;
			for (int i = records.size() - 1; i >= 0; i--) {
				Record r = records.get(i);
				if (me != null && r.uid == me.uid)
					rows.add(row("credit", r.credit, "type", r.type, "transDate", r.date));
			}
			if (!rows.isEmpty()) {
				rows.get(0).put("balance", me.balance);
				rows.get(0).put("transpoints", sent);
			}
			return json(rows);
		}
		case "/api/lastpayment.aspx":
			// the payment provider stand-in never completes a payment
			rows.add(row("status", 0, "description", "- no payment was received", "points", 0));
			return json(rows);
		default:
			return null;
		}
	}

	// s=1: u=0 registers the mobile (or finds it), u>0 changes that user's mobile; s=2 activates u
	private String register(Map<String, String> p) {
		int uid = num(p.get("u"));
		String mobile = mobile(p.get("m"));
		User u = users.get(uid);
		List<Map<String, Object>> rows = new ArrayList<>();
		if ("2".equals(p.get("s"))) {
			if (u != null) {
				u.active = num(p.get("active"));
				u.aid = String.valueOf(p.get("a"));
				rows.add(row("uid", u.uid, "bal", u.balance, "name", u.name, "pic", u.pic(), "username", u.username()));
			}
			return json(rows);
		}
		User owner = userByMobile(mobile);
		String status = "1";
		if (uid == 0) {
			u = owner;
			if (u == null) {
				int next = 1;
				for (int id : users.keySet())
					next = Math.max(next, id + 1);
				u = new User(next, mobile, "", 0, 0);
				users.put(u.uid, u);
			}
			u.aid = String.valueOf(p.get("a"));
			if (u.active == 0)
				sendCode(u);
		} else if (u == null || (owner != null && owner != u)) {
			status = "0";
		} else {
			u.mobile = mobile;
		}
		if (u == null)
			rows.add(row("uid", uid, "status", status));
		else
			rows.add(row("uid", u.uid, "username", u.username(), "active", u.active, "bal", u.balance, "name", u.name, "pic", u.pic(), "status", status));
		return json(rows);
	}

	// the SMS gateway stand-in: records the text sent to the mobile
	private void sendCode(User u) {
		u.code = String.format("%04d", random.nextInt(10000));
		sms.computeIfAbsent(u.mobile, k -> new ArrayList<>()).add("Your activation code is " + u.code);
	}

	private void record(User u, int credit, String type) {
		Record r = new Record();
		r.uid = u.uid; r.credit = credit; r.type = type; r.date = now();
		records.add(r);
	}

	private void transfer(User from, String to, int amount, boolean card) {
		Transfer t = new Transfer();
		t.from = from.uid; t.to = to; t.amount = amount; t.card = card;
		transfers.add(t);
	}

	// multipart upload: every file part is stored under its file name
	private String save(String contentType, byte[] body) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!bm.find())
			return "{\"StatusID\":\"0\",\"Error\":\"Not multipart\"}";
		byte[] boundary = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		List<String> saved = new ArrayList<>();
		int pos = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
		while (pos >= 0) {
			int head = pos + boundary.length - 2;
			if (head + 2 > body.length || (body[head] == '-' && body[head + 1] == '-'))
				break;
			int data = indexOf(body, "\r\n\r\n".getBytes(), head) + 4;
			int end = indexOf(body, boundary, data);
			if (data < 4 || end < 0)
				break;
			Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, head, data - head, StandardCharsets.UTF_8));
			if (fm.find() && !fm.group(1).isEmpty()) {
				String name = fm.group(1).replaceAll(".*[/\\\\]", "");
				synchronized (this) {
					files.put(name, Arrays.copyOfRange(body, data, end));
				}
				saved.add(name);
			}
			pos = end + 2;
		}
		return saved.isEmpty() ? "{\"StatusID\":\"0\",\"Error\":\"No file\"}" : "{\"StatusID\":\"1\",\"Error\":\"\",\"Files\":\"" + esc(String.join(",", saved)) + "\"}";
	}

	// an upload, or "thumbs_<name>": a scaled copy of the uploaded image <name>
	private synchronized byte[] media(String name) throws IOException {
		if (files.containsKey(name) || !name.startsWith("thumbs_"))
			return files.get(name);
		byte[] src = files.get(name.substring("thumbs_".length()));
		if (src == null)
			return null;
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
		if (img == null)
			return src;
		int w = img.getWidth(), h = img.getHeight(), max = 160;
		if (w <= max && h <= max)
			return src;
		int tw = w >= h ? max : Math.max(1, w * max / h), th = w >= h ? Math.max(1, h * max / w) : max;
		BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < th; y++)
			for (int x = 0; x < tw; x++)
				t.setRGB(x, y, img.getRGB(x * w / tw, y * h / th));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String format = name.toLowerCase().endsWith(".png") ? "png" : name.toLowerCase().endsWith(".gif") ? "gif" : "jpeg";
		return ImageIO.write(t, format, out) ? out.toByteArray() : src;
	}

	// a plain 64x64 PNG of one colour, chosen by the name
	private static byte[] placeholder(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// FAQ page; a short code link opens the app's compose dialog (FAQ started with a data URI)
	private synchronized String faq() {
		StringBuilder s = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>FAQ</title></head><body>\n");
		s.append("<h3>How do I write to a channel?</h3><p>Open it from the list, or tap a short code below and type your message.</p><ul>\n");
		for (Channel c : channels.values())
			s.append("<li>").append(html(c.name)).append(": <a href=\"solberia://compose/").append(c.shortCode).append("\">")
					.append(c.shortCode).append("</a>").append(c.cost > 0 ? " (" + c.cost + (c.cost == 1 ? " point" : " points") + " a message)" : " (free)").append("</li>\n");
		s.append("</ul><h3>How do I get more points?</h3><p>Use Add Funds, or ask a friend to transfer credit to your mobile number.</p>\n");
		s.append("<h3>Can I move credit to my card?</h3><p>Yes: Add Funds, card transfer, with the card number and password (at least 10 points).</p>\n");
		return s.append("</body></html>\n").toString();
	}

	// helpers

	private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(data);
		}
	}

	private static String type(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif"
				: p.endsWith(".mp4") ? "video/mp4" : p.endsWith(".aac") ? "audio/aac" : p.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private static Charset charset(String contentType) {
		Matcher m = Pattern.compile("charset=\"?([^\";]+)").matcher(String.valueOf(contentType));
		return m.find() ? Charset.forName(m.group(1).trim()) : StandardCharsets.UTF_8;
	}

	private static void form(String s, Charset cs, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			p.put(URLDecoder.decode(k, cs), i < 0 ? null : URLDecoder.decode(pair.substring(i + 1), cs));
		}
	}

	private static int num(String s) {
		return s == null || s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	private static String mobile(String m) {
		return String.valueOf(m).replace("+", "").trim();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	// a JSON array of objects, every value as a string
	private static String json(List<Map<String, Object>> rows) {
		StringBuilder s = new StringBuilder("[");
		for (Map<String, Object> r : rows) {
			s.append(s.length() > 1 ? ",{" : "{");
			int n = 0;
			for (Map.Entry<String, Object> e : r.entrySet())
				s.append(n++ > 0 ? "," : "").append('"').append(esc(e.getKey())).append("\":\"").append(esc(String.valueOf(e.getValue()))).append('"');
			s.append('}');
		}
		return s.append(']').toString();
	}

	private static String esc(String v) {
		StringBuilder s = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\')
				s.append('\\').append(c);
			else if (c < 0x20)
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		}
		return s.toString();
	}

	private static String html(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
