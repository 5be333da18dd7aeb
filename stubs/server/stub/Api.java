// Stand-in for the magazine's JSON API (https://www.testing-portal.example/api/mobilni/): every method the app calls, answered from the JSON files in stubs/data.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The API methods. Every answer is computed from the request and the data files: lists since the client's
 * lastupdate, entities by id, pages of products in the requested order, full-text and barcode search, login against
 * the stored users, receipt checks, nonces for purchases and payment orders.
 * <p>
 * Data conventions: a text may be {"cs": …, "sk": …} (chosen by the request's locale: "sk", else Czech) and a price
 * {"cz": …, "sk": …} (chosen by the request's region: "sk", else "cz"); paths starting with /img/ are the images the
 * image hosts serve; "bar" is a product's barcode and "lastupdate" the time (s) an item last changed.
 */
final class Api {

	/** The answer code the product loaders take for "receipt not valid". */
	private static final int INVALID_RECEIPT = -1;

	private final Map<String, JsonElement> data = new HashMap<>();
	private final Set<String> images = new HashSet<>();
	/** Nonce handed out by getNonce → the subcategory it was asked for. */
	private final Map<Long, Integer> nonces = new HashMap<>();
	private final List<JsonObject> orders = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	Api(Path dir) {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
			for (Path file : files) {
				String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				setData(file.getFileName().toString().replace(".json", ""), JsonParser.parseString(json));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void setData(String name, JsonElement json) {
		data.put(name, json);
		images.clear();
		data.values().forEach(this::collectImages);
	}

	boolean isImage(String path) {
		return images.contains(path);
	}

	/** The JSON-RPC answer object of one call. */
	static JsonObject answer(JsonElement id, JsonObject resultOrError) {
		JsonObject answer = resultOrError.deepCopy();
		answer.addProperty("jsonrpc", "2.0");
		answer.add("id", id == null ? JsonNull.INSTANCE : id);
		return answer;
	}

	static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		return answer;
	}

	/** {"result": …} or {"error": {code, message}}. */
	JsonObject call(String method, JsonObject p) {
		try {
			JsonObject answer = new JsonObject();
			answer.add("result", result(method, new Request(p)));
			return answer;
		} catch (Failure f) {
			return error(f.code, f.getMessage());
		}
	}

	private JsonElement result(String method, Request r) throws Failure {
		switch (method) {
		case "getAplicationState":
			return applicationState(r);
		case "getCategories":
			return since(r, "categories", "categories", item -> true);
		case "getProductSubcategories":
			find("categories", r.integer("categoryId"));
			return listOf(r, "productSubcategories", "subcategories", "categoryId", r.integer("categoryId"));
		case "getProducts":
			return products(r);
		case "getProductDetail":
			return productDetail(r);
		case "getAdviceCategories":
			return since(r, "adviceCategories", "advicecategories", item -> true);
		case "getAdviceArticles":
			int adviceCategory = find("advicecategories", r.integer("adviceCategoryId")).get("id").getAsInt();
			return since(r, "adviceArticles", "advicearticles", item -> is(item, "categoryId", adviceCategory));
		case "getInstruction":
			int category = find("categories", r.integer("categoryId")).get("id").getAsInt();
			return since(r, "instructions", "instructions", item -> is(item, "categoryId", category));
		case "findProductsFullText":
			return fullText(r);
		case "findProductsByBarCode":
			return barcode(r);
		case "getEmulgatorDetail":
			return emulgator(r);
		case "loginUser":
			return login(r);
		case "payYear":
			return payYear(r);
		case "paySMS":
			JsonObject smsUser = r.object("user");
			return new JsonPrimitive(isEmail(text(smsUser, "email")) && !r.text("phone").isEmpty());
		case "getNonce":
			return nonce(r);
		case "getDangerProductCategories":
			return since(r, "dangerProductCategories", "dangercategories", item -> true);
		case "getDangerProducts":
			return dangerProducts(r);
		case "getDangerProductDetail":
			return dangerDetail(r);
		case "registerFreeMagazine":
			return new JsonPrimitive(isEmail(r.text("email")) && !r.text("phone").isEmpty());
		default:
			throw new Failure(-32601, "Method not found: " + method);
		}
	}

	/** Prices of the region; an update is needed when the app's version is below the lowest supported one. */
	private JsonElement applicationState(Request r) {
		JsonObject state = data.get("state").getAsJsonObject();
		JsonObject result = r.local(state.get("prices")).getAsJsonObject();
		result.addProperty("needsUpdate", r.integer("version") < state.get("minVersion").getAsInt());
		return result;
	}

	/** The items changed after the client's lastupdate, and the newest stamp (the client's when nothing changed). */
	private JsonObject since(Request r, String key, String file, Predicate<JsonObject> filter) {
		long since = r.number("lastupdate");
		long last = since;
		JsonArray items = new JsonArray();
		for (JsonObject item : list(file)) {
			if (filter.test(item) && item.get("lastupdate").getAsLong() > since) {
				JsonObject local = r.local(item).getAsJsonObject();
				if (local.has("text")) { // instructions and advice articles: the app decodes their text as base64 HTML
					local.addProperty("text", base64(text(local, "text")));
				}
				items.add(local);
				last = Math.max(last, item.get("lastupdate").getAsLong());
			}
		}
		JsonObject result = new JsonObject();
		result.add(key, items);
		result.addProperty("lastupdate", last);
		return result;
	}

	private JsonObject listOf(Request r, String key, String file, String field, int value) {
		JsonObject result = new JsonObject();
		result.add(key, r.local(list(file).stream().filter(item -> is(item, field, value)).collect(toArray())));
		return result;
	}

	/** One page of a subcategory's products in the requested order, optionally only names matching searchString. */
	private JsonElement products(Request r) throws Failure {
		JsonObject sub = find("subcategories", r.integer("subcategoryId"));
		isOpen(r, sub);
		String query = norm(r.text("searchString"));
		List<JsonObject> products = productsOf(sub).stream().filter(p -> norm(text(p, "name")).contains(query))
				.sorted(order(r.integer("order"))).collect(Collectors.toList());
		JsonObject result = new JsonObject();
		result.add("products", r.local(page(products, r.integer("offset"), r.integer("limit"))));
		result.addProperty("totalCount", products.size());
		result.add("instructionId", instructionOf(sub));
		return result;
	}

	/**
	 * The product with its details (details.json), images, instruction, the subcategory's products by rating
	 * (rank) and betterRank (how many of them are rated lower). For a paid subcategory that the request's receipt
	 * does not open, the test texts and the ranking are left out.
	 */
	private JsonElement productDetail(Request r) throws Failure {
		JsonObject product = find("products", r.integer("productId"));
		JsonObject sub = find("subcategories", product.get("subCategoryId").getAsInt());
		boolean open = isOpen(r, sub);
		JsonObject detail = product.deepCopy();
		for (JsonObject extra : list("details")) {
			if (extra.get("id").equals(product.get("id"))) {
				extra.entrySet().forEach(e -> detail.add(e.getKey(), e.getValue()));
			}
		}
		if (!detail.has("imgUrls")) {
			JsonArray pictures = new JsonArray();
			pictures.add(product.get("imgUrl"));
			detail.add("imgUrls", pictures);
		}
		detail.addProperty("url", "https://www.testing-portal.example/testy/produkt/" + product.get("id"));
		detail.add("textFacebook", product.get("name"));
		detail.add("instructionId", instructionOf(sub));
		JsonObject local = r.local(detail).getAsJsonObject();
		if (open) {
			List<JsonObject> ranked = productsOf(sub).stream().sorted(order(6)).collect(Collectors.toList());
			int rating = product.get("ratingNum").getAsInt();
			local.addProperty("detail", base64(local.has("detail") ? text(local, "detail") : "<p>" + text(local, "name") + "</p>"));
			local.add("rank", r.local(page(ranked, 0, 10)));
			local.addProperty("betterRank", ranked.stream().filter(p -> p.get("ratingNum").getAsInt() < rating).count());
		} else {
			for (String key : new String[] { "detail", "reviewPositive", "reviewNegative", "reviewText" }) {
				local.remove(key);
			}
		}
		JsonObject result = new JsonObject();
		result.add("productDetail", local);
		return result;
	}

	/**
	 * Whether the subcategory is open to the request: free, or paid and covered by the request's receipt. A receipt
	 * the server does not know (or an expired one) is refused with code -1, which makes the app drop it, log in
	 * again and retry.
	 */
	private boolean isOpen(Request r, JsonObject sub) throws Failure {
		JsonElement receipt = r.params.get("receipt");
		boolean covered = receipt != null && receipt.isJsonObject() && covers(receiptCategory(receipt.getAsJsonObject()), sub);
		return isNull(sub, "storeProductId") || covered;
	}

	private static boolean covers(JsonElement category, JsonObject sub) {
		return category.isJsonNull() || category.equals(sub.get("id"));
	}

	/**
	 * The subcategory a valid receipt opens (JSON null: all). Web receipts are those of the stored users, valid
	 * until their expirationDate; a Google Play receipt is valid when its purchase carries, as developer payload, a
	 * nonce this server issued for the subcategory whose store product was bought.
	 */
	private JsonElement receiptCategory(JsonObject receipt) throws Failure {
		for (JsonObject user : list("users")) {
			for (JsonElement element : user.getAsJsonArray("receipt")) {
				JsonObject stored = element.getAsJsonObject();
				if (stored.get("receiptHash").equals(receipt.get("receiptHash"))
						&& stored.get("expirationDate").getAsLong() > System.currentTimeMillis() / 1000) {
					return stored.get("categoryId");
				}
			}
		}
		if ("android".equals(text(receipt, "originPlatform"))) {
			try {
				JsonObject purchase = JsonParser.parseString(text(receipt, "originalReceipt")).getAsJsonObject();
				Integer sub = nonces.get(Long.parseLong(text(purchase, "developerPayload")));
				if (sub != null && find("subcategories", sub).get("storeProductId").equals(purchase.get("productId"))) {
					return new JsonPrimitive(sub);
				}
			} catch (RuntimeException e) {
				// not a purchase of this app
			}
		}
		throw new Failure(INVALID_RECEIPT, "Receipt not valid");
	}

	/** Per category, the subcategories with the number of products whose names match; per danger category the same. */
	private JsonElement fullText(Request r) {
		String query = norm(r.text("searchString"));
		JsonArray tests = new JsonArray();
		for (JsonObject category : query.isEmpty() || r.bool("dangerProductsOnly") ? List.<JsonObject>of() : list("categories")) {
			JsonArray subs = new JsonArray();
			for (JsonObject sub : list("subcategories")) {
				long count = productsOf(sub).stream().filter(p -> norm(text(p, "name")).contains(query)).count();
				if (is(sub, "categoryId", category.get("id").getAsInt()) && count > 0) {
					JsonObject found = new JsonObject();
					found.add("productSubcategoryId", sub.get("id"));
					found.add("productSubcategoryName", r.local(sub.get("name")));
					found.addProperty("count", count);
					found.add("inAppPrice", r.local(sub.get("inAppPrice")));
					found.add("storeProductId", sub.get("storeProductId"));
					subs.add(found);
				}
			}
			if (subs.size() > 0) {
				JsonObject found = new JsonObject();
				found.add("categoryId", category.get("id"));
				found.add("categoryName", r.local(category.get("name")));
				found.add("productSubcategories", subs);
				tests.add(found);
			}
		}
		JsonArray dangers = new JsonArray();
		for (JsonObject category : query.isEmpty() ? List.<JsonObject>of() : list("dangercategories")) {
			long count = list("dangerproducts").stream().filter(p -> p.get("categoryId").equals(category.get("id"))
					&& norm(text(p, "name")).contains(query)).count();
			if (count > 0) {
				JsonObject found = new JsonObject();
				found.add("categoryId", category.get("id"));
				found.add("categoryName", r.local(category.get("name")));
				found.addProperty("count", count);
				dangers.add(found);
			}
		}
		JsonObject result = new JsonObject();
		result.add("searchProductByFullText", tests);
		result.add("searchDangerProductByFullText", dangers);
		return result;
	}

	/** The tested product with this barcode (unless only danger products are asked for), else the danger product. */
	private JsonElement barcode(Request r) throws Failure {
		JsonPrimitive bar = new JsonPrimitive(r.text("bar"));
		JsonObject result = new JsonObject();
		for (JsonObject product : r.bool("dangerProductsOnly") ? List.<JsonObject>of() : list("products")) {
			if (bar.equals(product.get("bar"))) {
				JsonObject sub = find("subcategories", product.get("subCategoryId").getAsInt());
				JsonObject category = find("categories", sub.get("categoryId").getAsInt());
				result.add("productId", product.get("id"));
				result.add("categoryId", category.get("id"));
				result.add("categoryName", r.local(category.get("name")));
				result.add("subcategoryId", sub.get("id"));
				result.add("subcategoryName", r.local(sub.get("name")));
				result.addProperty("danger", false);
				result.add("storeProductId", sub.get("storeProductId"));
				result.add("inAppPrice", r.local(sub.get("inAppPrice")));
				return result;
			}
		}
		for (JsonObject product : list("dangerproducts")) {
			if (bar.equals(product.get("bar"))) {
				JsonObject category = find("dangercategories", product.get("categoryId").getAsInt());
				result.add("productId", product.get("id"));
				result.add("categoryId", category.get("id"));
				result.add("categoryName", r.local(category.get("name")));
				result.addProperty("danger", true);
				return result;
			}
		}
		throw new Failure(404, r.sk() ? "Produkt nebol nájdený" : "Produkt nebyl nalezen");
	}

	private JsonElement emulgator(Request r) throws Failure {
		JsonObject emulgator = r.local(find("emulgators", r.integer("id"))).getAsJsonObject();
		List<String> groups = new ArrayList<>();
		emulgator.getAsJsonArray("groups").forEach(g -> groups.add(g.getAsString()));
		emulgator.addProperty("groupsString", String.join(", ", groups));
		emulgator.addProperty("url", "https://www.testing-portal.example/emulgatory/" + text(emulgator, "code"));
		emulgator.addProperty("textFacebook", text(emulgator, "code") + " " + text(emulgator, "name"));
		return emulgator;
	}

	/** The receipts of the stored user with this e-mail and password. */
	private JsonElement login(Request r) throws Failure {
		JsonObject user = r.object("user");
		for (JsonObject stored : list("users")) {
			if (text(stored, "email").equalsIgnoreCase(text(user, "email")) && text(stored, "pass").equals(text(user, "pass"))) {
				JsonObject result = new JsonObject();
				result.add("receipt", stored.get("receipt").deepCopy());
				return result;
			}
		}
		throw new Failure(401, "Nesprávný e-mail nebo heslo");
	}

	/** Opens an order and hands out the address of its payment page (see {@link StubServer}). */
	private JsonElement payYear(Request r) throws Failure {
		JsonObject user = r.object("user");
		int duration = r.integer("durationType");
		if (!isEmail(text(user, "email"))) {
			throw new Failure(400, "Neplatný e-mail");
		}
		if (duration < 3 || duration > 5) {
			throw new Failure(400, "Neznámé předplatné");
		}
		JsonObject order = user.deepCopy();
		order.addProperty("number", String.valueOf(1001 + orders.size()));
		order.addProperty("durationType", duration);
		orders.add(order);
		JsonObject result = new JsonObject();
		result.addProperty("url", "https://shop.example/platby/platba.php?objednavka=" + text(order, "number"));
		return result;
	}

	JsonObject order(String number) {
		return orders.stream().filter(o -> text(o, "number").equals(number)).findFirst().orElse(null);
	}

	/**
	 * Pays an open order: its user (created when new) gets a web receipt for all categories, for a month when the
	 * subscription recurs (durationType 5), else for a year.
	 */
	boolean pay(String number) {
		JsonObject order = order(number);
		if (order == null || order.has("paid")) {
			return false;
		}
		order.addProperty("paid", true);
		JsonObject user = list("users").stream().filter(u -> text(u, "email").equalsIgnoreCase(text(order, "email")))
				.findFirst().orElse(null);
		if (user == null) {
			user = new JsonObject();
			user.add("email", order.get("email"));
			user.add("pass", order.get("pass"));
			user.add("receipt", new JsonArray());
			data.get("users").getAsJsonArray().add(user);
		}
		boolean recurring = order.get("durationType").getAsInt() == 5;
		JsonObject receipt = new JsonObject();
		receipt.addProperty("originPlatform", "web");
		receipt.addProperty("expirationDate", System.currentTimeMillis() / 1000 + (recurring ? 31 : 365) * 86400L);
		receipt.addProperty("receiptHash", "web-order-" + number);
		receipt.addProperty("originalReceipt", "objednavka " + number);
		receipt.add("categoryId", JsonNull.INSTANCE);
		receipt.addProperty("renewable", recurring);
		user.getAsJsonArray("receipt").add(receipt);
		return true;
	}

	/** A fresh nonce for buying a paid subcategory in Google Play, with its price in the region. */
	private JsonElement nonce(Request r) throws Failure {
		JsonObject sub = find("subcategories", r.integer("categoryId"));
		if (isNull(sub, "storeProductId")) {
			throw new Failure(400, "Kategorie je zdarma");
		}
		long nonce = random.nextLong() & Long.MAX_VALUE;
		nonces.put(nonce, sub.get("id").getAsInt());
		JsonObject result = new JsonObject();
		result.addProperty("nonce", nonce);
		result.add("inAppPrice", r.local(sub.get("inAppPrice")));
		result.add("storeProductId", sub.get("storeProductId"));
		return result;
	}

	private JsonElement dangerProducts(Request r) throws Failure {
		int category = find("dangercategories", r.integer("dangerProductCategoryId")).get("id").getAsInt();
		String query = norm(r.text("searchString"));
		List<JsonObject> products = list("dangerproducts").stream()
				.filter(p -> is(p, "categoryId", category) && norm(text(p, "name")).contains(query))
				.sorted(order(r.integer("order"))).collect(Collectors.toList());
		JsonObject result = new JsonObject();
		result.add("dangerProducts", r.local(page(products, r.integer("offset"), r.integer("limit"))));
		result.addProperty("totalCount", products.size());
		return result;
	}

	private JsonElement dangerDetail(Request r) throws Failure {
		JsonObject detail = r.local(find("dangerproducts", r.integer("dangerProductId"))).getAsJsonObject();
		List<String> risks = new ArrayList<>();
		detail.getAsJsonArray("risks").forEach(risk -> risks.add(risk.getAsString()));
		detail.addProperty("info", "<p>" + String.join(", ", risks) + "</p>");
		detail.addProperty("detail", base64("<p><b>" + text(detail, "name") + "</b></p><p>" + String.join(", ", risks) + "</p>"));
		detail.addProperty("source", "RAPEX A12/" + detail.get("id"));
		detail.addProperty("url", "https://www.testing-portal.example/nebezpecne/" + detail.get("id"));
		detail.add("textFacebook", detail.get("name"));
		return detail;
	}

	// / helpers ////////////////////////////////

	private List<JsonObject> list(String file) {
		List<JsonObject> items = new ArrayList<>();
		data.get(file).getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
		return items;
	}

	private JsonObject find(String file, int id) throws Failure {
		for (JsonObject item : list(file)) {
			if (is(item, "id", id)) {
				return item;
			}
		}
		throw new Failure(404, "Not found: " + file + " " + id);
	}

	private List<JsonObject> productsOf(JsonObject sub) {
		return list("products").stream().filter(p -> p.get("subCategoryId").equals(sub.get("id"))).collect(Collectors.toList());
	}

	/** The first instruction (shopping guide) of the subcategory's category. */
	private JsonElement instructionOf(JsonObject sub) {
		return list("instructions").stream().filter(i -> i.get("categoryId").equals(sub.get("categoryId")))
				.map(i -> i.get("id")).findFirst().orElse(JsonNull.INSTANCE);
	}

	/** Orders of Product: 1 A-Z, 2 Z-A, 3 newest, 4 cheapest, 5 dearest, 6 best rated; ties by name. */
	private static Comparator<JsonObject> order(int order) {
		Comparator<JsonObject> byName = Comparator.comparing(o -> text(o, "name"), String.CASE_INSENSITIVE_ORDER);
		switch (order) {
		case 1:
			return byName;
		case 2:
			return byName.reversed();
		case 4:
			return Comparator.<JsonObject>comparingDouble(o -> o.get("price").getAsDouble()).thenComparing(byName);
		case 5:
			return Comparator.<JsonObject>comparingDouble(o -> -o.get("price").getAsDouble()).thenComparing(byName);
		case 6:
			return Comparator.<JsonObject>comparingInt(o -> -o.get("ratingNum").getAsInt()).thenComparing(byName);
		default:
			return Comparator.<JsonObject>comparingLong(o -> -o.get("date").getAsLong()).thenComparing(byName);
		}
	}

	private static JsonArray page(List<JsonObject> items, int offset, int limit) {
		return items.stream().skip(Math.max(offset, 0)).limit(limit > 0 ? limit : items.size()).collect(toArray());
	}

	private static java.util.stream.Collector<JsonObject, JsonArray, JsonArray> toArray() {
		return java.util.stream.Collector.of(JsonArray::new, JsonArray::add, (a, b) -> {
			a.addAll(b);
			return a;
		});
	}

	private void collectImages(JsonElement element) {
		if (element.isJsonArray()) {
			element.getAsJsonArray().forEach(this::collectImages);
		} else if (element.isJsonObject()) {
			element.getAsJsonObject().entrySet().forEach(e -> collectImages(e.getValue()));
		} else if (element.isJsonPrimitive() && element.getAsString().startsWith("/img/")) {
			images.add(element.getAsString());
		}
	}

	private static boolean is(JsonObject item, String key, int value) {
		return item.has(key) && !item.get(key).isJsonNull() && item.get(key).getAsInt() == value;
	}

	private static boolean isNull(JsonObject item, String key) {
		return !item.has(key) || item.get(key).isJsonNull();
	}

	private static String text(JsonObject item, String key) {
		return item == null || isNull(item, key) ? "" : item.get(key).getAsString();
	}

	private static boolean isEmail(String text) {
		return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Lower case without accents, for matching search texts. */
	private static String norm(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static String base64(String html) {
		return Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
	}

	/** The params of one call, with the language and region they ask for. */
	private static final class Request {

		final JsonObject params;
		final String language;
		final String region;

		Request(JsonObject params) {
			this.params = params;
			this.language = "sk".equals(text("locale")) ? "sk" : "cs";
			this.region = "sk".equals(text("region")) ? "sk" : "cz";
		}

		boolean sk() {
			return language.equals("sk");
		}

		String text(String key) {
			return Api.text(params, key);
		}

		JsonObject object(String key) {
			return params.has(key) && params.get(key).isJsonObject() ? params.getAsJsonObject(key) : null;
		}

		int integer(String key) {
			return isNull(params, key) ? 0 : params.get(key).getAsInt();
		}

		long number(String key) {
			return isNull(params, key) ? 0 : params.get(key).getAsLong();
		}

		boolean bool(String key) {
			return !isNull(params, key) && params.get(key).getAsBoolean();
		}

		/** A copy in the request's language and region, without the barcodes. */
		JsonElement local(JsonElement element) {
			if (element.isJsonArray()) {
				JsonArray copy = new JsonArray();
				element.getAsJsonArray().forEach(e -> copy.add(local(e)));
				return copy;
			}
			if (!element.isJsonObject()) {
				return element;
			}
			JsonObject object = element.getAsJsonObject();
			if (object.keySet().equals(Set.of("cs", "sk"))) {
				return local(object.get(language));
			}
			if (object.keySet().equals(Set.of("cz", "sk"))) {
				return local(object.get(region));
			}
			JsonObject copy = new JsonObject();
			object.entrySet().stream().filter(e -> !e.getKey().equals("bar")).forEach(e -> copy.add(e.getKey(), local(e.getValue())));
			return copy;
		}
	}

	/** An answer {code, message} instead of a result. */
	private static final class Failure extends Exception {

		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
