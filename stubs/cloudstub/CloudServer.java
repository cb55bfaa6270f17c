package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the MeltaVex cloud server, on this machine only (JDK HttpServer, JSON by Gson).
 * Its caller sets the accounts (password, rights and the state that may refuse them), the
 * maintenance switch, the database version, the shop products and the learn slots. A refusal
 * answers the name of the app's exception for it. It keeps per account the objects uploaded for
 * every sync resource and answers downloads from them, sessions, registered bundle apps and FCM
 * tokens. It cannot ask the store, so it refuses every purchase verification.
 */
public class CloudServer {
	public static class Account {
		public boolean activated = true;
		public boolean termsAccepted = true;
		public boolean roleExpired;
		public boolean author;
		public int maxDevices = Integer.MAX_VALUE;
		public int maxFilecards = Integer.MAX_VALUE;
		public long quotaBytes = Long.MAX_VALUE;
		Set<String> devices = new HashSet<>();
		String password;
		List<String> rights = new ArrayList<>();
		Map<String, Map<Long, JsonObject>> resources = new HashMap<>();
		Set<String> bundleApps = new HashSet<>();
		Map<String, String> firebaseTokens = new HashMap<>();
		JsonArray learnSlots = new JsonArray();
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final JsonArray shopProducts = new JsonArray();
	private volatile boolean maintenance;
	private volatile int dbVersion = 1;
	private long clock;

	public CloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/meltavex/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				answer(exchange, 500, String.valueOf(e));
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String username, String password, String... rights) {
		Account account = new Account();
		account.password = password;
		account.rights.addAll(List.of(rights));
		accounts.put(username, account);
	}

	public void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	public synchronized void changeAccount(String username, Consumer<Account> change) {
		change.accept(accounts.get(username));
	}

	/** The "in_app_shop_product" object of one product. */
	public synchronized void addShopProduct(String productJson) {
		JsonObject product = new JsonObject();
		product.add("in_app_shop_product", JsonParser.parseString(productJson));
		shopProducts.add(product);
	}

	public synchronized void addLearnSlot(String username, String uuid, String name, int learnStatus) {
		JsonObject slot = new JsonObject();
		slot.addProperty("uuid", uuid);
		slot.addProperty("name", name);
		slot.addProperty("learnStatus", learnStatus);
		accounts.get(username).learnSlots.add(slot);
	}

	/** Stores an object as an upload from another device would. */
	public synchronized void store(String username, String resource, String objectJson) {
		store(accounts.get(username), resource, JsonParser.parseString(objectJson).getAsJsonObject());
	}

	public synchronized List<JsonObject> stored(String username, String resource) {
		return new ArrayList<>(accounts.get(username).resources.getOrDefault(resource, Map.of()).values());
	}

	public synchronized Set<String> bundleApps(String username) {
		return new HashSet<>(accounts.get(username).bundleApps);
	}

	public synchronized Map<String, String> firebaseTokens(String username) {
		return new HashMap<>(accounts.get(username).firebaseTokens);
	}

	private void store(Account account, String resource, JsonObject object) {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		object.addProperty("lastModified", clock);
		account.resources.computeIfAbsent(resource, r -> new LinkedHashMap<>()).put(object.get("id").getAsLong(), object);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/meltavex".length());
		String method = exchange.getRequestMethod();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			query.put(pair.split("=")[0], pair.split("=", 2)[1]);
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/PreCallServiceCheck")) {
			answer(exchange, 200, String.valueOf(!maintenance));
			return;
		}
		if (maintenance) {
			answer(exchange, 503, "Server is in maintenance");
			return;
		}
		if (path.equals("/Shop/products")) {
			answer(exchange, 200, shopProducts.toString());
			return;
		}
		// Basic authorization: user and password, user and session cookie, or no user and a cookie.
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = authorization == null ? new String[] {"", ""}
				: new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		String sessionUser = sessions.get(credentials[1]);
		String username = credentials[0].isEmpty() ? sessionUser : credentials[0];
		Account account = accounts.get(username);
		if (sessionUser != null && !sessionUser.equals(username)) {
			answer(exchange, 409, "Wrong user");
			return;
		}
		if (account == null || (sessionUser == null && !account.password.equals(credentials[1]))) {
			answer(exchange, 401, "Unauthorized");
			return;
		}
		String refusal = path.equals("/User/login") ? loginRefusal(account, query)
				: path.startsWith("/Sync/") && account.author && !account.rights.contains("SafeSync") ? "BYAuthorNeedsSafeSyncException"
				: path.startsWith("/Sync/") && method.equals("POST") && !path.endsWith("/delete") ? uploadRefusal(account, path.substring("/Sync/".length()), body)
				: null;
		if (refusal != null) {
			answer(exchange, 403, refusal);
			return;
		}
		JsonObject answer = new JsonObject();
		if (path.equals("/User/login")) {
			account.devices.add(query.get("regId"));
			String session = sessions.entrySet().stream().filter(s -> s.getValue().equals(username)).map(Map.Entry::getKey)
					.findFirst().filter(s -> "true".equals(query.get("keepSession"))).orElse(UUID.randomUUID().toString());
			sessions.put(session, username);
			answer.addProperty("session", session);
			answer.add("rights", rights(account));
		} else if (path.equals("/User/username")) {
			answer(exchange, 200, username);
			return;
		} else if (path.equals("/User")) {
			answer.addProperty("username", username);
			answer.add("rights", rights(account));
		} else if (path.startsWith("/User/RegisterBundleApp/")) {
			account.bundleApps.add(path.substring("/User/RegisterBundleApp/".length()));
		} else if (path.equals("/User/FirebaseToken") && method.equals("DELETE")) {
			account.firebaseTokens.remove(query.get("regId"));
		} else if (path.equals("/User/FirebaseToken")) {
			JsonObject token = JsonParser.parseString(body).getAsJsonObject();
			account.firebaseTokens.put(token.get("regId").getAsString(), token.get("token").getAsString());
		} else if (path.equals("/Purchase/verify")) {
			answer(exchange, 402, "Purchase could not be verified");
			return;
		} else if (path.equals("/LearnSlots")) {
			answer(exchange, 200, account.learnSlots.toString());
			return;
		} else if (path.startsWith("/Sync/") && path.endsWith("/delete")) {
			Map<Long, JsonObject> objects = account.resources.getOrDefault(path.split("/")[2], Map.of());
			for (JsonElement id : JsonParser.parseString(body).getAsJsonArray()) {
				JsonObject deleted = objects.getOrDefault(id.getAsLong(), new JsonObject());
				deleted.addProperty("id", id.getAsLong());
				deleted.addProperty("deleted", true);
				store(account, path.split("/")[2], deleted);
			}
		} else if (path.startsWith("/Sync/") && method.equals("POST")) {
			for (JsonElement object : JsonParser.parseString(body).getAsJsonArray()) {
				store(account, path.substring("/Sync/".length()), object.getAsJsonObject());
			}
		} else if (path.startsWith("/Sync/")) {
			long since = Long.parseLong(query.getOrDefault("since", "0"));
			JsonArray objects = new JsonArray();
			account.resources.getOrDefault(path.substring("/Sync/".length()), Map.of()).values().stream()
					.filter(o -> o.get("lastModified").getAsLong() > since).forEach(objects::add);
			answer(exchange, 200, objects.toString());
			return;
		} else {
			answer(exchange, 404, "Not found");
			return;
		}
		answer(exchange, 200, answer.toString());
	}

	private String loginRefusal(Account account, Map<String, String> query) {
		if (!account.activated) {
			return "BYAccountNotActivatedException";
		} else if (!account.termsAccepted) {
			return "BYAgbNotAcceptedException";
		} else if (account.roleExpired) {
			return "BYAccessDeniedException";
		} else if (!String.valueOf(dbVersion).equals(query.get("dbVersion"))) {
			return "BYDbVersionIncompatibleException";
		} else if (!account.devices.contains(query.get("regId")) && account.devices.size() >= account.maxDevices) {
			return "BYMaxDevicesCountReachedException";
		}
		return null;
	}

	/** Counts the account's cards and stored bytes as they would be with the upload in place. */
	private static String uploadRefusal(Account account, String resource, String body) {
		Map<Long, JsonObject> stored = account.resources.getOrDefault(resource, Map.of());
		Map<Long, JsonObject> after = new HashMap<>(stored);
		for (JsonElement object : JsonParser.parseString(body).getAsJsonArray()) {
			after.put(object.getAsJsonObject().get("id").getAsLong(), object.getAsJsonObject());
		}
		long bytes = bytes(after.values()) - bytes(stored.values());
		for (Map<Long, JsonObject> objects : account.resources.values()) {
			bytes += bytes(objects.values());
		}
		long cards = after.values().stream().filter(o -> !o.has("deleted") || !o.get("deleted").getAsBoolean()).count();
		if (resource.equals("Filecard") && cards > account.maxFilecards) {
			return "BYFilescardExceededException";
		} else if (bytes > account.quotaBytes) {
			return "ByQuotaExceededException";
		}
		return null;
	}

	private static long bytes(Collection<JsonObject> objects) {
		return objects.stream().mapToLong(o -> o.toString().getBytes(StandardCharsets.UTF_8).length).sum();
	}

	private static JsonArray rights(Account account) {
		JsonArray rights = new JsonArray();
		account.rights.forEach(rights::add);
		return rights;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
