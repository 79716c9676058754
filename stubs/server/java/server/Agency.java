/*
 * Stands in for the MiviVio agency back end's work (served by AgencyServer): accounts, auth tokens, device
 * registrations and device user names, tickets and their events, stored-value balances, saved payment cards and
 * app errors, kept in memory while the server runs; reference data (stations, fares, service day, encryption keys)
 * read from stubs/server/data. Hosts: api.mivivio.example (JSON API, images, the purchase's finished page),
 * ws.transitdev.example (device user names, stations hash), ws.stations.example (stations),
 * tickets.mivivio.example (the ticket purchase site).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import server.AgencyServer.Request;
import server.AgencyServer.Response;

/**
 * All state lives in these fields and is lost when the server stops; handle() is the only entry
 * point and holds this object's lock.
 */
class Agency {
	private static final String WS_HOST = "ws.transitdev.example";
	private static final String STATIONS_HOST = "ws.stations.example";
	private static final String TICKETS_HOST = "tickets.mivivio.example";
	private static final String API_URL = "https://" + AgencyServer.API_HOST + "/";
	private static final String TRANSIT_ID = "mnr";
	private static final String CARRIER = "MNRR"; // the stations service's name for mnr
	private static final String API_CREDENTIALS = "mivivio-app:mivivio-secret";
	private static final String WS_PATH = "MiviVioWS/REST/";
	private static final long NEVER_ACTIVATED = 946684800; // 2000-01-01, the app's "not activated yet"
	private static final String[] FARE_FIELDS = { "tickettypecode", "tickettypedesc", "tickettypenote", "ridertypecode", "ridertypedesc",
			"farecode", "sztype", "activationcountmax", "activationtime", "activationresettime", "activationtransitiontime", "expirationspan",
			"stored_value" };
	private static final String[] EVENT_FIELDS = { "ticketgroupid", "memberid", "eventdatetime", "eventtype", "eventdetail", "eventlat",
			"eventlon", "reportdevicetype", "reportdeviceid", "transitid" };
	private static final List<String> CARD_TYPES = Arrays.asList("Visa", "MasterCard", "American Express", "Discover");
	private static final DateTimeFormatter KEY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * The data folder comes from the server.data system property, else a path relative to the
	 * working directory; a missing file fails construction.
	 */
	private final Path data = Paths.get(System.getProperty("server.data", "stubs/server/data"));
	/**
	 * Kept as raw text because the stations hash is taken over these exact characters.
	 */
	private final String stationsText = read("stations.json");
	private final JsonObject stations = JsonParser.parseString(stationsText).getAsJsonObject();
	private final JsonArray fares = JsonParser.parseString(read("fares.json")).getAsJsonArray();
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by account id
	private final Map<String, String> authTokens = new HashMap<String, String>(); // token -> account id
	private final Map<String, List<JsonObject>> devices = new HashMap<String, List<JsonObject>>(); // account id -> registrations
	private final Map<String, String> userNames = new HashMap<String, String>(); // device id -> device user name
	private final List<JsonObject> tickets = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> transactions = new HashMap<String, JsonObject>(); // ticket group id -> buyer
	private final Map<String, String> groupAccounts = new HashMap<String, String>(); // ticket group id -> account id
	private final List<JsonObject> events = new ArrayList<JsonObject>();
	private final Set<String> eventKeys = new HashSet<String>();
	private final Map<String, List<JsonObject>> paymentTokens = new HashMap<String, List<JsonObject>>(); // account id -> cards
	private final List<JsonObject> appErrors = new ArrayList<JsonObject>();
	/**
	 * Ids are handed out in sequence from these starting values and never reused.
	 */
	private int nextAccount = 100001;
	private int nextGroup = 7000001;
	private int nextRegistration = 1;
	private int nextPaymentToken = 1;

	private static class Account {
		String id;
		String email;
		String password;
		String firstName;
		String lastName;
		String resetLink;
	}

	/**
	 * One lock for every request keeps the plain maps and counters consistent. Any
	 * RuntimeException, such as bad JSON, a missing field or a malformed date, becomes a 400.
	 */
	synchronized Response handle(Request r) {
		try {
			if (r.host.equals(AgencyServer.API_HOST)) {
				return api(r);
			} else if (r.host.equals(WS_HOST)) {
				return ws(r);
			} else if (r.host.equals(STATIONS_HOST) && r.path.startsWith("StationsWS/REST/GetStationsForCarrier/")) {
				// The carrier is the last path segment, upper-cased to match the keys of
				// stations.json: ".../mnrr" looks up "MNRR".
				String carrier = r.path.substring(r.path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
				JsonObject result = new JsonObject();
				if (!stations.has(carrier)) {
					result.addProperty("error", "Unknown carrier");
					return json(404, result);
				}
				result.add(carrier, stations.get(carrier));
				return json(200, result);
			} else if (r.host.equals(TICKETS_HOST)) {
				return purchaseSite(r);
			}
			return json(404, error("No such site"));
		} catch (RuntimeException e) {
			return json(400, error("Malformed request"));
		}
	}

	private Response api(Request r) {
		String p = r.path;
		boolean get = r.method.equals("GET");
		boolean post = r.method.equals("POST");
		if (get && p.matches("ticketimages/[^/]+\\.png")) {
			// "ticketimages/ABC.png" gives the code "ABC". The hue is the low 8 bits of the code's
			// hash over 255, so a code always gets the same colour.
			JsonObject fare = fare(p.substring(p.indexOf('/') + 1, p.length() - 4));
			return fare == null ? json(404, error("No such image"))
					: png(str(fare, "tickettypedesc"), str(fare, "ridertypedesc"), (str(fare, "tickettypecode").hashCode() & 0xff) / 255f);
		} else if (get && p.matches("security-tokens/\\d{4}-\\d{2}-\\d{2}\\.png")) {
			LocalDate day = LocalDate.parse(p.substring(p.indexOf('/') + 1, p.length() - 4));
			// Consecutive days step the hue by 137 of 360 degrees, so neighbouring days look
			// clearly different: epoch day 2 gives 274/360.
			return png(day.toString(), "Metro-North security token", (day.toEpochDay() * 137 % 360) / 360f);
		} else if (get && p.equals("finished")) {
			return page(200, "Thank you", "<p>Your payment was accepted. Your ticket is waiting in My tickets.</p>"
					+ "<p><a href=\"mivivio://ticketshome/\">Go to My tickets</a></p>");
		} else if (!authorised(r)) {
			return json(401, error("Not authorised"));
		} else if (post && p.equals("useraccounts/add")) {
			return register(object(r));
		} else if (post && p.equals("useraccounts/login")) {
			return login(object(r));
		} else if (post && p.equals("useraccounts/update")) {
			return changeEmail(object(r));
		} else if (post && p.equals("useraccounts/changepassword")) {
			return changePassword(object(r));
		} else if (post && p.equals("useraccounts/requestpasswordreset")) {
			return requestPasswordReset(object(r));
		} else if (get && p.startsWith("device_registration/")) {
			String accountId = p.substring(p.indexOf('/') + 1);
			if (!accounts.containsKey(accountId)) {
				return json(200, error("No such account"));
			}
			return ok(array(devices.getOrDefault(accountId, new ArrayList<JsonObject>())));
		} else if (post && p.equals("device_registration")) {
			return registerDevice(object(r));
		} else if (get && p.startsWith("tickets/ticketwallet/")) {
			return wallet(p.substring(p.lastIndexOf('/') + 1));
		} else if (post && p.equals("ticketevents/add")) {
			return addEvents(JsonParser.parseString(r.body).getAsJsonArray());
		} else if (get && p.matches("ticketevents/[^/]+/[^/]+")) {
			// "ticketevents/{group}/{member}" splits into ["ticketevents", group, member].
			String[] ids = p.split("/");
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject event : events) {
				if (str(event, "ticketgroupid").equals(ids[1]) && str(event, "memberid").equals(ids[2])) {
					found.add(event);
				}
			}
			found.sort(Comparator.comparingLong((JsonObject event) -> event.get("eventdatetime").getAsLong()).reversed()); // newest first
			return ok(array(found));
		} else if (get && p.equals("security-tokens")) {
			JsonObject links = new JsonObject();
			// Links for today and the next two days, keyed by ISO date.
			for (int i = 0; i < 3; i++) {
				String day = LocalDate.now().plusDays(i).toString();
				links.addProperty(day, API_URL + "security-tokens/" + day + ".png");
			}
			return ok(links);
		} else if (get && p.equals("encryption-keys")) {
			// valid from yesterday for validDays days: the keys never run out while the server is used
			LocalDateTime from = LocalDate.now().minusDays(1).atStartOfDay();
			// Read afresh on each request, so removing validDays below never changes the file or a
			// later answer.
			JsonArray keys = JsonParser.parseString(read("encryption_keys.json")).getAsJsonArray();
			for (JsonElement key : keys) {
				JsonObject k = key.getAsJsonObject();
				k.addProperty("validFrom", from.format(KEY_DATE));
				// From yesterday's midnight to 1 + validDays days later, that is today's midnight
				// plus validDays: validDays 30 ends 30 days after today began.
				k.addProperty("validUntil", from.plusDays(1 + k.remove("validDays").getAsLong()).format(KEY_DATE));
				k.addProperty("created", from.format(KEY_DATE));
			}
			return ok(keys);
		} else if (get && p.equals("service_schedules")) {
			return ok(JsonParser.parseString(read("service_schedules.json")));
		} else if (get && p.startsWith("paymentinfo/accounttokens/")) {
			JsonArray active = new JsonArray();
			for (JsonObject card : paymentTokens.getOrDefault(p.substring(p.lastIndexOf('/') + 1), new ArrayList<JsonObject>())) {
				// Deactivated cards stay stored but are not listed.
				if (card.get("active").getAsBoolean()) {
					active.add(card);
				}
			}
			JsonObject transit = new JsonObject();
			transit.addProperty("code", TRANSIT_ID);
			transit.add("paymentTokens", active);
			JsonArray result = new JsonArray();
			result.add(transit);
			return ok(result);
		} else if (post && p.equals("paymentinfo/accounttokens/deactivate")) {
			return deletePaymentToken(object(r));
		} else if (post && p.startsWith("stored-value/")) {
			// The action is what follows "stored-value/": credit, debit or lookup.
			return storedValue(p.substring(p.indexOf('/') + 1), object(r));
		} else if (post && p.equals("apperror/addarray")) {
			for (JsonElement appError : JsonParser.parseString(r.body).getAsJsonArray()) {
				appErrors.add(appError.getAsJsonObject());
			}
			JsonObject answer = status("success");
			answer.addProperty("message", "error recorded successfully");
			return json(200, answer);
		}
		return json(404, error("No such service"));
	}

	// ---- accounts

	private Response register(JsonObject in) {
		// E-mail addresses are unique ignoring case.
		if (account(str(in, "emailaddress")) != null) {
			return json(200, error("E-mail address already registered"));
		}
		Account a = new Account();
		a.id = String.valueOf(nextAccount++);
		a.email = str(in, "emailaddress");
		a.password = str(in, "password");
		a.firstName = str(in, "firstname");
		a.lastName = str(in, "lastname");
		accounts.put(a.id, a);
		// Registering also signs in, with a fresh token.
		return ok(session(a, newToken(a)));
	}

	private Response login(JsonObject in) {
		Account a = account(str(in, "emailaddress"));
		// With a password this is a login that issues a new token; without one it resumes a
		// session, and the token must belong to the account with that e-mail.
		if (in.has("password")) {
			if (a == null) {
				return json(200, error("No account with that e-mail address"));
			} else if (!a.password.equals(str(in, "password"))) {
				return json(200, error("Incorrect password"));
			}
			return ok(session(a, newToken(a)));
		}
		String token = str(in, "authtoken");
		// Tokens are never removed, so every token issued to an account stays valid.
		if (a == null || !a.id.equals(authTokens.get(token))) {
			return json(200, error("Your session has expired. Please log in again."));
		}
		return ok(session(a, token));
	}

	private Response changeEmail(JsonObject in) {
		Account a = accounts.get(str(in, "accountid"));
		// Looked up before the change, so an account may change only the case of its own address.
		Account holder = account(str(in, "emailaddress"));
		if (a == null) {
			return json(200, error("No such account"));
		} else if (!a.password.equals(str(in, "password"))) {
			return json(200, error("Incorrect password"));
		} else if (holder != null && holder != a) {
			return json(200, error("E-mail address already registered"));
		}
		a.email = str(in, "emailaddress");
		return ok(session(a, newToken(a)));
	}

	private Response changePassword(JsonObject in) {
		Account a = accounts.get(str(in, "accountid"));
		// Needs the session token, not the current password.
		if (a == null || !a.id.equals(authTokens.get(str(in, "authtoken")))) {
			return json(200, error("Your session has expired. Please log in again."));
		}
		a.password = str(in, "new_password");
		return json(200, status("success"));
	}

	private Response requestPasswordReset(JsonObject in) {
		Account a = account(str(in, "emailaddress"));
		if (a == null) {
			return json(200, error("No account with that e-mail address"));
		}
		// Appends 32 random hex characters to the client's reseturl; each request replaces the
		// previous link.
		a.resetLink = str(in, "reseturl") + hex(16);
		if (in.has("notify") && in.get("notify").getAsBoolean()) {
			// the e-mail it would send
			System.out.println("Password reset for " + a.email + ": " + a.resetLink);
		}
		return json(200, status("success"));
	}

	private Account account(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private String newToken(Account a) {
		// 32 random bytes, 64 hex characters.
		String token = hex(32);
		authTokens.put(token, a.id);
		return token;
	}

	private static JsonObject session(Account a, String token) {
		JsonObject s = new JsonObject();
		s.addProperty("authtoken", token);
		s.addProperty("accountid", a.id);
		s.addProperty("emailaddress", a.email);
		s.addProperty("firstname", a.firstName);
		s.addProperty("lastname", a.lastName);
		s.addProperty("emailverified", "no");
		return s;
	}

	// ---- devices

	private Response registerDevice(JsonObject in) {
		String accountId = str(in, "account_id");
		String deviceId = str(in, "device_id");
		if (!accounts.containsKey(accountId)) {
			return json(200, error("No such account"));
		} else if (deviceId.isEmpty()) {
			return json(200, error("This device has no id"));
		}
		List<JsonObject> registered = devices.computeIfAbsent(accountId, k -> new ArrayList<JsonObject>());
		for (JsonObject d : registered) {
			if (str(d, "device_id").equals(deviceId)) {
				return json(200, error("This device is already registered"));
			}
		}
		long now = now();
		JsonObject d = new JsonObject();
		d.addProperty("id", String.valueOf(nextRegistration++));
		d.addProperty("device_id", deviceId);
		// The name reserved through the device user name service, if any, copied now; a later name
		// change does not reach this registration.
		d.addProperty("device_name", userNames.getOrDefault(deviceId, "Android device"));
		d.addProperty("device_type", "Android");
		d.addProperty("active", true);
		// An account's first device is its primary one.
		d.addProperty("is_primary", registered.isEmpty());
		d.addProperty("registered_timestamp", now);
		d.addProperty("updated_timestamp", now);
		registered.add(d);
		return ok(d);
	}

	private Response ws(Request r) {
		if (r.path.startsWith(WS_PATH + "getStationHashForCarrier/")) {
			String carrier = r.path.substring(r.path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
			// The same SHA-1 of the whole stations.json text for any known carrier; it changes
			// only when the server restarts with a changed file.
			return stations.has(carrier) ? new Response(200, "text/plain; charset=utf-8", sha1(stationsText))
					: new Response(404, "text/plain; charset=utf-8", "Unknown carrier");
		} else if (r.path.startsWith(WS_PATH + "RegisterDeviceUserNameREST/")) {
			if (!authorised(r)) {
				return new Response(401, "text/plain; charset=utf-8", "Not authorised");
			}
			// Android+{device id}+{user name}: a name is held by one device; a device holds one name
			String[] parts = r.path.substring((WS_PATH + "RegisterDeviceUserNameREST/").length()).split("\\+", 3);
			// Refused when empty or held, ignoring case, by another device; the same device may
			// take a new name, which replaces its old one.
			boolean reserved = parts.length == 3 && !parts[2].isEmpty();
			for (Map.Entry<String, String> held : userNames.entrySet()) {
				if (reserved && held.getValue().equalsIgnoreCase(parts[2]) && !held.getKey().equals(parts[1])) {
					reserved = false;
				}
			}
			if (reserved) {
				userNames.put(parts[1], parts[2]);
			}
			return new Response(200, "application/xml; charset=utf-8",
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><RegisterDeviceUserNameRESTResult>" + reserved + "</RegisterDeviceUserNameRESTResult>");
		}
		return new Response(404, "text/plain; charset=utf-8", "No such service");
	}

	// ---- tickets

	private Response wallet(String deviceId) {
		// the device's own tickets and those of the accounts it is registered to
		Set<String> deviceAccounts = new HashSet<String>();
		for (Map.Entry<String, List<JsonObject>> registered : devices.entrySet()) {
			for (JsonObject d : registered.getValue()) {
				if (str(d, "device_id").equals(deviceId)) {
					deviceAccounts.add(registered.getKey());
				}
			}
		}
		JsonObject wallet = new JsonObject();
		for (String list : new String[] { "transactions", "active", "inactive", "history" }) {
			wallet.add(list, new JsonArray());
		}
		JsonObject images = new JsonObject();
		wallet.add("ticketimages", images);
		long now = now();
		for (JsonObject t : tickets) {
			String group = str(t, "ticketgroupid");
			// Guest purchases have no group account, and contains(null) is false, so they show
			// only on the buying device.
			if (str(t, "deviceid").equals(deviceId) || deviceAccounts.contains(groupAccounts.get(group))) {
				wallet.getAsJsonArray(state(t, now)).add(t);
				// One transaction entry per ticket, in ticket order.
				wallet.getAsJsonArray("transactions").add(transactions.get(group));
				images.addProperty(str(t, "tickettypecode"), API_URL + "ticketimages/" + str(t, "tickettypecode") + ".png");
			}
		}
		return ok(wallet);
	}

	/**
	 * Order matters: expiry wins over everything, then a running activation, then the activation
	 * limit, where a max of 0 means unlimited.
	 */
	private static String state(JsonObject t, long now) {
		int count = t.get("activationcount").getAsInt();
		int max = t.get("activationcountmax").getAsInt();
		if (now > t.get("expirationdatetime").getAsLong()) {
			return "history";
		} else if (count > 0 && now < t.get("activationdatetime").getAsLong() + 60L * t.get("activationtime").getAsInt()) {
			return "active";
		}
		return max != 0 && count >= max ? "history" : "inactive";
	}

	private Response addEvents(JsonArray posted) {
		for (JsonElement element : posted) {
			JsonObject in = element.getAsJsonObject();
			JsonObject event = new JsonObject();
			// Only the listed fields are kept; any others are dropped.
			for (String field : EVENT_FIELDS) {
				if (in.has(field)) {
					event.add(field, in.get(field));
				}
			}
			// a queue sent again is not counted twice
			if (!eventKeys.add(str(event, "ticketgroupid") + "/" + str(event, "memberid") + "/" + str(event, "eventtype") + "/" + str(event, "eventdatetime"))) {
				continue;
			}
			event.addProperty("createddatetime", now());
			events.add(event);
			// Events for unknown tickets are still stored. Only "activate" changes a ticket, and
			// its start is the device's event time, not the server's.
			JsonObject t = ticket(str(event, "ticketgroupid"), str(event, "memberid"));
			if (t != null && str(event, "eventtype").equals("activate")) {
				t.addProperty("activationcount", t.get("activationcount").getAsInt() + 1);
				t.addProperty("activationdatetime", event.get("eventdatetime").getAsLong());
				t.addProperty("activationtype", "App");
				t.addProperty("status", "Activated");
				t.addProperty("lastupdated", now());
			}
		}
		return json(200, status("success"));
	}

	private Response storedValue(String action, JsonObject in) {
		JsonObject t = ticket(str(in, "ticket_group_id"), str(in, "member_id"));
		// Only tickets whose stored_value is 1 hold a balance.
		if (t == null || t.get("stored_value").getAsInt() != 1) {
			return json(200, error("No stored-value ticket with that id"));
		}
		double balance = t.get("ticketamount").getAsDouble();
		// A missing value is 0, which credit and debit both refuse.
		double value = in.has("value") ? in.get("value").getAsDouble() : 0;
		if (action.equals("credit")) {
			if (value <= 0) {
				return json(200, error("Choose an amount to add"));
			} else if (!AgencyServer.paymentsAccepted()) {
				return json(200, error("Payment declined. No value was added."));
			}
			balance += value;
		} else if (action.equals("debit")) {
			if (value <= 0 || value > balance) {
				return json(200, error("Not enough stored value on this ticket"));
			}
			balance -= value;
		} else if (!action.equals("lookup")) {
			return json(404, error("No such service"));
		}
		// Rounded to cents against floating-point drift: 0.1 + 0.2 = 0.30000000000000004 gives
		// 0.3.
		balance = Math.round(balance * 100) / 100.0;
		// A lookup reports the balance without writing it.
		if (!action.equals("lookup")) {
			t.addProperty("ticketamount", balance);
			t.addProperty("lastupdated", now());
		}
		JsonObject result = new JsonObject();
		result.addProperty("ticketamount", balance);
		return ok(result);
	}

	private JsonObject ticket(String groupId, String memberId) {
		for (JsonObject t : tickets) {
			if (str(t, "ticketgroupid").equals(groupId) && str(t, "memberid").equals(memberId)) {
				return t;
			}
		}
		return null;
	}

	private JsonObject fare(String code) {
		for (JsonElement fare : fares) {
			if (str(fare.getAsJsonObject(), "tickettypecode").equals(code)) {
				return fare.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject station(String id) {
		// Station ids compare as strings; one id always yields the same object, which the from ==
		// to check in sell relies on.
		for (JsonElement station : stations.getAsJsonArray(CARRIER)) {
			if (str(station.getAsJsonObject(), "stationid").equals(id)) {
				return station.getAsJsonObject();
			}
		}
		return null;
	}

	// ---- saved payment cards

	private Response deletePaymentToken(JsonObject in) {
		JsonObject answer = new JsonObject();
		for (JsonObject card : paymentTokens.getOrDefault(str(in, "account_id"), new ArrayList<JsonObject>())) {
			// Only an active card matches, so a second deactivation answers success false.
			if (str(card, "transtoken").equals(str(in, "transaction_id")) && card.get("active").getAsBoolean()) {
				card.addProperty("active", false);
				card.addProperty("lastupdated", now());
				answer.addProperty("success", true);
				return json(200, answer);
			}
		}
		answer.addProperty("success", false);
		answer.addProperty("message", "No saved payment with that id");
		return json(200, answer);
	}

	private void savePaymentToken(Account a, String last4, String cardType, String cardName, long now) {
		List<JsonObject> cards = paymentTokens.computeIfAbsent(a.id, k -> new ArrayList<JsonObject>());
		for (JsonObject card : cards) {
			// An active card with the same last four digits and type is reused and its use
			// counted; a different name on the card makes no new entry.
			if (card.get("active").getAsBoolean() && str(card, "cclast4").equals(last4) && str(card, "cctype").equals(cardType)) {
				card.addProperty("usedcount", card.get("usedcount").getAsInt() + 1);
				card.addProperty("lastupdated", now);
				return;
			}
		}
		JsonObject card = new JsonObject();
		card.addProperty("id", nextPaymentToken++);
		card.addProperty("cclast4", last4);
		// With no name given, the account holder's full name.
		card.addProperty("accountname", cardName.isEmpty() ? (a.firstName + " " + a.lastName).trim() : cardName);
		card.addProperty("usedcount", 1);
		card.addProperty("created", now);
		card.addProperty("active", true);
		card.addProperty("lastupdated", now);
		card.addProperty("cctype", cardType);
		card.addProperty("accountid", a.id);
		// The deactivate service matches transaction_id against this token.
		card.addProperty("transtoken", hex(16));
		card.addProperty("transitid", TRANSIT_ID);
		cards.add(card);
	}

	// ---- the ticket purchase site

	private Response purchaseSite(Request r) {
		// A device id is required; an account is optional, so guests can buy.
		String deviceId = r.query.getOrDefault("deviceid", "");
		if (!r.path.equals(TRANSIT_ID)) {
			return page(404, "Not found", "<p>There is no such page.</p>");
		} else if (deviceId.isEmpty()) {
			return page(400, "Buy tickets", "<p>Open this page from the MiviVio app.</p>");
		}
		String token = r.query.get("authtoken");
		// A missing or unknown token gives a guest: authTokens.get returns null, and
		// accounts.get(null) returns null.
		Account a = token == null ? null : accounts.get(authTokens.get(token));
		if (r.method.equals("POST")) {
			return sell(deviceId, a, Request.form(r.body));
		}
		StringBuilder b = new StringBuilder("<p>").append(a == null ? "Buying as a guest" : "Signed in as " + esc(a.email)).append("</p>");
		// The form posts back with the same query, so the POST still carries the device id and
		// token.
		String action = "/" + TRANSIT_ID + "/?deviceid=" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8)
				+ (token == null ? "" : "&authtoken=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
		b.append("<form method=\"post\" action=\"").append(esc(action)).append("\">\n<p><label>Ticket <select name=\"fare\">");
		for (JsonElement element : fares) {
			JsonObject fare = element.getAsJsonObject();
			b.append(option(str(fare, "tickettypecode"), str(fare, "tickettypedesc") + ", " + str(fare, "ridertypedesc") + ": $"
					+ String.format(Locale.US, "%.2f", fare.get("price").getAsDouble()), false));
		}
		for (String end : new String[] { "from", "to" }) {
			b.append("</select></label></p>\n<p><label>").append(end.equals("from") ? "From" : "To").append(" <select name=\"").append(end).append("\">");
			JsonArray list = stations.getAsJsonArray(CARRIER);
			for (int i = 0; i < list.size(); i++) {
				JsonObject station = list.get(i).getAsJsonObject();
				// The first station is the default "from"; preselecting the second for "to" makes
				// the default pair valid.
				b.append(option(str(station, "stationid"), str(station, "stationname"), end.equals("to") && i == 1));
			}
		}
		b.append("</select></label></p>\n<p><label>Name on card <input name=\"cardname\"></label></p>")
				.append("\n<p><label>Card number <input name=\"cardnumber\" inputmode=\"numeric\"></label></p>\n<p><label>Card type <select name=\"cardtype\">");
		for (String type : CARD_TYPES) {
			b.append(option(type, type, false));
		}
		b.append("</select></label></p>\n<p><button type=\"submit\">Pay</button></p>\n</form>");
		return page(200, "Buy tickets", b.toString());
	}

	private Response sell(String deviceId, Account a, Map<String, String> form) {
		JsonObject fare = fare(form.get("fare"));
		JsonObject from = station(form.get("from"));
		JsonObject to = station(form.get("to"));
		// Spaces and dashes are dropped before the 12 to 19 digit check.
		String card = form.getOrDefault("cardnumber", "").replaceAll("[ -]", "");
		String cardType = form.getOrDefault("cardtype", "");
		String cardName = form.getOrDefault("cardname", "").trim();
		if (fare == null) {
			return alert("Ticket", "Choose a ticket type.");
		} else if (from == null || to == null || from == to) {
			return alert("Stations", "Choose two different stations.");
		} else if (!card.matches("\\d{12,19}") || !CARD_TYPES.contains(cardType)) {
			return alert("Card", "Check the card number and card type.");
		} else if (!AgencyServer.paymentsAccepted()) {
			return alert("Payment declined", "The payment was not accepted. No ticket was issued.");
		}
		long now = now();
		String group = String.valueOf(nextGroup++);
		JsonObject t = new JsonObject();
		t.addProperty("transitid", TRANSIT_ID);
		t.addProperty("ticketgroupid", group);
		// Each purchase is one ticket, member "1".
		t.addProperty("memberid", "1");
		t.addProperty("purchasedatetime", now);
		t.addProperty("status", "Purchased");
		t.addProperty("statuscode", 1);
		t.addProperty("invoiceid", "INV" + group);
		t.addProperty("deviceid", deviceId);
		t.addProperty("sellerid", "WEB");
		t.addProperty("ticketamount", fare.get("price").getAsDouble());
		for (String field : FARE_FIELDS) {
			t.add(field, fare.get(field));
		}
		// A non-numeric station id throws here and the request is answered 400.
		t.addProperty("departid", Integer.parseInt(str(from, "stationid")));
		t.addProperty("arriveid", Integer.parseInt(str(to, "stationid")));
		t.addProperty("departstationid", str(from, "stationid"));
		t.addProperty("arrivestationid", str(to, "stationid"));
		t.addProperty("farezonecode", str(from, "stationid") + "-" + str(to, "stationid"));
		t.addProperty("farezonedesc", str(from, "stationname") + " to " + str(to, "stationname"));
		t.addProperty("activationtype", "");
		// With activationcount 0, state() reports the ticket inactive until it is activated or
		// expires.
		t.addProperty("activationdatetime", NEVER_ACTIVATED);
		t.addProperty("activationcount", 0);
		t.addProperty("inspections", 0);
		t.addProperty("validstartdatetime", now);
		// validdays counts whole days from purchase: 1 gives now + 86400 s.
		t.addProperty("expirationdatetime", now + 86400L * fare.get("validdays").getAsInt());
		t.addProperty("lastupdated", now);
		tickets.add(t);

		// The number has at least 12 digits, so the last four always exist.
		String last4 = card.substring(card.length() - 4);
		int space = cardName.indexOf(' ');
		JsonObject buyer = new JsonObject();
		// A signed-in buyer's names come from the account; a guest's card name splits at the first
		// space: "Ana Maria Lopez" gives "Ana" and "Maria Lopez".
		buyer.addProperty("firstname", a != null ? a.firstName : space < 0 ? cardName : cardName.substring(0, space));
		buyer.addProperty("lastname", a != null ? a.lastName : space < 0 ? "" : cardName.substring(space + 1));
		buyer.addProperty("cclast4", last4);
		buyer.addProperty("ticketgroupid", group);
		transactions.put(group, buyer);
		// Only signed-in purchases are tied to the account and save the card.
		if (a != null) {
			groupAccounts.put(group, a.id);
			savePaymentToken(a, last4, cardType, cardName, now);
		}
		return redirect(API_URL + "finished");
	}

	/** The site's native command for an app alert: mivivio://alert/title=…&message=… ('+' for spaces). */
	private static Response alert(String title, String message) {
		return redirect("mivivio://alert/title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&message="
				+ URLEncoder.encode(message, StandardCharsets.UTF_8));
	}

	private static Response redirect(String url) {
		// The body link serves clients that do not follow Location.
		Response response = new Response(302, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><body><p><a href=\"" + esc(url) + "\">Continue</a></p></body></html>");
		response.location = url;
		return response;
	}

	private static Response page(int status, String title, String body) {
		return new Response(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>");
	}

	private static String option(String value, String label, boolean selected) {
		return "<option value=\"" + esc(value) + "\"" + (selected ? " selected" : "") + ">" + esc(label) + "</option>";
	}

	private static String esc(String s) {
		// '&' goes first so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- images: a coloured card with a title, drawn by the server

	private static Response png(String title, String line, float hue) {
		BufferedImage image = new BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(hue, 0.65f, 0.8f));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString(title, 24, 72);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
		g.drawString(line, 24, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Response(200, "image/png", out.toByteArray());
	}

	// ---- helpers

	private static boolean authorised(Request r) {
		String auth = r.headers.getOrDefault("authorization", "");
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet; a
		// malformed value throws and is answered 400.
		return auth.startsWith("Basic ")
				&& new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).equals(API_CREDENTIALS);
	}

	private static JsonObject object(Request r) {
		return JsonParser.parseString(r.body).getAsJsonObject();
	}

	private static String str(JsonObject o, String key) {
		// Missing or JSON null gives "", so callers compare without null checks; an object or
		// array here throws and becomes a 400.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return array;
	}

	private static JsonObject status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	private static JsonObject error(String message) {
		JsonObject o = status("error");
		o.addProperty("message", message);
		return o;
	}

	private static Response ok(JsonElement result) {
		JsonObject o = status("success");
		o.add("result", result);
		return json(200, o);
	}

	// errors are answered 200 with status "error": MyHttpClient sends a request again (3 times) on any other status
	private static Response json(int status, JsonObject body) {
		return new Response(status, "application/json; charset=utf-8", body.toString());
	}

	private static long now() {
		// Every timestamp here is in whole seconds.
		return System.currentTimeMillis() / 1000;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			// A negative byte still prints as two digits, so each byte gives exactly two
			// characters.
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String sha1(String text) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				s.append(String.format("%02x", x));
			}
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String read(String name) {
		try {
			return Files.readString(data.resolve(name));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
