// Stand-in for the POS server, not the real one: a small HTTP JSON server on this machine's
// loopback that does the work of every action the terminal calls, from its own state, which it
// loads from stubs/pos.json ("age" there is minutes before the start). Money is in satang.
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class PosServer {
  static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
  static final List<String> CARDS = List.of("promptpay", "thai", "foreign", "wallet");
  static final String REFERENCE = "[A-Za-z0-9-]{4,40}";
  public final JSONObject data;
  public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  final Map<String, String> previews = new HashMap<>();
  final HttpServer http;
  int serial = 100;

  /** A refusal: the HTTP status and the error word the terminal shows. */
  static class Refusal extends RuntimeException {
    final int code;

    Refusal(int code, String word) {
      super(word);
      this.code = code;
    }
  }

  public PosServer(int port) throws Exception {
    data = new JSONObject(Files.readString(Path.of("stubs/pos.json")));
    OffsetDateTime now = now();
    for (JSONObject order : list("orders")) order.put("created", now.minusMinutes(order.getLong("age")).toString());
    for (JSONObject payment : list("payments")) payment.put("stamp", stamp(now.minusMinutes(payment.getLong("age"))));
    for (JSONObject table : list("tables")) {
      table.put("key", "t" + table.getInt("")).put("paid", table.has("age")
          ? now.minusMinutes(table.getLong("age")).toString() : JSONObject.NULL);
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws Exception {
    PosServer server = new PosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("POS server stand-in on http://localhost:" + server.port());
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  static OffsetDateTime now() { return OffsetDateTime.now(BANGKOK).truncatedTo(ChronoUnit.SECONDS); }

  static String stamp(OffsetDateTime time) {
    return time.atZoneSameInstant(BANGKOK).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
  }

  public List<JSONObject> list(String name) {
    JSONArray array = data.optJSONArray(name);
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
    return list;
  }

  synchronized void handle(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath(), type = "application/json";
    int code = 200;
    byte[] reply;
    try {
      if (path.startsWith("/assets/") || path.startsWith("/uploads/")) {
        reply = Files.readAllBytes(Path.of("stubs/photo.png"));
        type = "image/png";
      } else if (path.startsWith("/api/")) {
        reply = api(path.substring(5), exchange).toString().getBytes(StandardCharsets.UTF_8);
      } else {
        throw new Refusal(404, "path");
      }
    } catch (Exception exc) {
      code = exc instanceof Refusal refusal ? refusal.code : 500;
      reply = ("{\"error\":\"" + (code == 500 ? "server" : exc.getMessage()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }
    try (exchange) {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, reply.length);
      exchange.getResponseBody().write(reply);
    } catch (Exception ignore) {
      // The terminal went away.
    }
  }

  JSONObject api(String action, HttpExchange exchange) throws Exception {
    byte[] raw = exchange.getRequestBody().readAllBytes();
    JSONObject body = new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8));
    if (action.equals("login")) return login(body);
    String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    JSONObject account = sessions.get(token);
    if (account == null) throw new Refusal(401, "login");
    if (action.matches("[0-9]+")) return qr(Integer.parseInt(action), exchange.getRequestHeaders().getFirst("Host"));
    switch (action) {
      case "logout": sessions.remove(token); return new JSONObject();
      case "board": return board();
      case "preview": return preview(body);
      case "pay": return pay(body, account);
      case "collect": return collect(body);
      default:
    }
    if (!account.getString("role").equals("owner")) throw new Refusal(403, "owner");
    switch (action) {
      case "table": return saveTable(body);
      case "rates": return rates(body);
      case "verify": return verify(body, account);
      case "report": return report(String.valueOf(exchange.getRequestURI().getQuery()));
      default: throw new Refusal(404, "action");
    }
  }

  JSONObject login(JSONObject body) throws Exception {
    for (JSONObject account : list("accounts")) {
      if (account.getString("username").equals(body.optString("username"))
          && account.getString("password").equals(body.optString("password"))) {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = String.format("%032x", new BigInteger(1, random));
        sessions.put(token, account);
        return new JSONObject().put("token", token).put("role", account.getString("role"))
            .put("username", account.getString("username"));
      }
    }
    throw new Refusal(401, "login");
  }

  JSONObject table(int id) {
    for (JSONObject table : list("tables")) if (table.optInt("") == id) return table;
    throw new Refusal(404, "table");
  }

  /** Table bills are "t" and the table id, those opened before today "e" and the table id, pickups "p" and the order id. */
  String key(JSONObject order) {
    int table = order.optInt("table");
    if (table == 0) return "p" + order.optInt("id");
    LocalDate opened = OffsetDateTime.parse(order.optString("created")).atZoneSameInstant(BANGKOK).toLocalDate();
    return (opened.isBefore(LocalDate.now(BANGKOK)) ? "e" : "t") + table;
  }

  List<JSONObject> orders(String key) {
    List<JSONObject> orders = new ArrayList<>();
    for (JSONObject order : list("orders")) if (!order.optBoolean("closed") && key(order).equals(key)) orders.add(order);
    return orders;
  }

  Map<String, JSONObject> groups() throws Exception {
    Map<String, JSONObject> groups = new LinkedHashMap<>();
    for (JSONObject order : list("orders")) {
      if (order.optBoolean("closed")) continue;
      String key = key(order), created = order.getString("created");
      JSONObject group = groups.get(key);
      if (group == null) {
        group = new JSONObject().put("key", key).put("customer", order.optString("customer"))
            .put("name", key.startsWith("p") ? order.getString("number") : table(order.getInt("table")).getString("name"))
            .put("created", created).put("ready", true).put("paid", true).put("total", 0L).put("discount", 0L)
            .put("delivery", 0L).put("items", new JSONArray()).put("notes", new JSONArray())
            .put("numbers", new JSONArray()).put("ids", new JSONArray());
        groups.put(key, group);
      }
      if (created.compareTo(group.getString("created")) < 0) group.put("created", created);
      group.put("paid", group.getBoolean("paid") && order.optBoolean("paid"));
      group.put("discount", group.getLong("discount") + order.optLong("discount"));
      group.put("delivery", group.getLong("delivery") + order.optLong("delivery"));
      JSONArray items = order.getJSONArray("items"), notes = order.optJSONArray("notes");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        group.getJSONArray("items").put(item);
        group.put("total", group.getLong("total") + item.getLong("price") * item.getInt("qty"));
        if (!item.getString("state").matches("ready|served")) group.put("ready", false);
      }
      for (int i = 0; notes != null && i < notes.length(); i++) group.getJSONArray("notes").put(notes.get(i));
      group.getJSONArray("numbers").put(order.getString("number"));
      group.getJSONArray("ids").put(order.getInt("id"));
    }
    for (JSONObject group : groups.values()) {
      group.put("total", group.getLong("total") - group.getLong("discount") + group.getLong("delivery"));
      group.put("", Integer.toHexString(group.toString().hashCode()));
    }
    return groups;
  }

  JSONObject board() throws Exception {
    return new JSONObject().put("now", now().toString()).put("tables", data.getJSONArray("tables"))
        .put("groups", new JSONObject(groups()));
  }

  /** The open bill that the body names, at the version it names. */
  JSONObject current(JSONObject body) throws Exception {
    JSONObject group = groups().get(body.optString("key"));
    if (group == null || !group.getString("").equals(body.optString(""))) throw new Refusal(409, "changed");
    return group;
  }

  static String money(long cents) { return String.format("%.2f", cents / 100d); }

  JSONObject preview(JSONObject body) throws Exception {
    JSONObject group = current(body);
    String key = group.getString("key"), ticket = "T" + ++serial;
    previews.put(key, group.getString("") + " " + ticket);
    StringBuilder paper = new StringBuilder("\u001b@\u001ba\u0001PRE-BILL  ")
        .append(key.startsWith("p") ? "#" : "TABLE ").append(group.getString("name")).append("\r\n\u001ba\u0000");
    JSONArray items = group.getJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      paper.append(String.format("%-26s%3d%11s\r\n", item.getJSONObject("names").optString(""), item.getInt("qty"),
          money(item.getLong("price") * item.getInt("qty"))));
    }
    if (group.getLong("discount") > 0) paper.append(String.format("%-29s%11s\r\n", "DISCOUNT", "-" + money(group.getLong("discount"))));
    if (group.getLong("delivery") > 0) paper.append(String.format("%-29s%11s\r\n", "DELIVERY", money(group.getLong("delivery"))));
    paper.append(String.format("\u001bE\u0001%-29s%11s\u001bE\u0000\r\nTICKET %s\r\n\u001bd\u0004\u001dV\u0001",
        "TOTAL", money(group.getLong("total")), ticket));
    return new JSONObject().put("ticket", ticket)
        .put("bytes", Base64.getEncoder().encodeToString(paper.toString().getBytes(StandardCharsets.UTF_8)));
  }

  JSONObject pay(JSONObject body, JSONObject account) throws Exception {
    JSONObject group = current(body);
    String key = group.getString("key"), channel = body.optString("channel"), reference = body.optString("reference").trim();
    if (!(group.getString("") + " " + body.optString("ticket")).equals(previews.get(key))) throw new Refusal(409, "preview");
    long total = group.getLong("total");
    if (channel.equals("cash")) {
      if (body.optLong("received") < total) throw new Refusal(400, "received");
      reference = "";
    } else if (!CARDS.contains(channel)) {
      throw new Refusal(400, "channel");
    } else if (!reference.matches(REFERENCE)) {
      throw new Refusal(400, "reference");
    } else {
      for (JSONObject payment : list("payments")) if (reference.equals(payment.optString("reference"))) throw new Refusal(409, "reference_used");
    }
    OffsetDateTime now = now();
    data.getJSONArray("payments").put(new JSONObject().put("stamp", stamp(now))
        .put("table", (key.startsWith("p") ? "#" : "") + group.getString("name")).put("channel", channel)
        .put("reference", reference).put("actor", account.getString("username")).put("amount", total)
        .put("verified", "").put("pos", true).put("bill", "B" + ++serial).put("numbers", group.getJSONArray("numbers"))
        .put("", data.getJSONObject("rates").optInt(channel)));
    for (JSONObject order : orders(key)) order.put("paid", true).put("closed", body.optBoolean("collected"));
    if (!key.startsWith("p")) table(Integer.parseInt(key.substring(1))).put("paid", now.toString());
    previews.remove(key);
    return new JSONObject();
  }

  JSONObject collect(JSONObject body) throws Exception {
    JSONObject group = current(body);
    if (!group.getBoolean("paid")) throw new Refusal(409, "unpaid");
    for (JSONObject order : orders(group.getString("key"))) order.put("closed", true);
    return new JSONObject();
  }

  JSONObject saveTable(JSONObject body) throws Exception {
    int id = body.optInt("");
    String name = body.optString("name").trim();
    int seats = body.optInt("seats");
    if (name.isEmpty() || seats < 1 || seats > 20) throw new Refusal(400, "table");
    for (JSONObject other : list("tables")) {
      if (other.getInt("") != id && other.getString("name").equals(name)) throw new Refusal(409, "duplicate");
    }
    JSONObject table;
    if (id == 0) {
      for (JSONObject other : list("tables")) id = Math.max(id, other.getInt(""));
      table = new JSONObject().put("", ++id).put("key", "t" + id).put("paid", JSONObject.NULL);
      data.getJSONArray("tables").put(table);
    } else {
      table = table(id);
      if (!body.optBoolean("enabled") && groups().containsKey("t" + id)) throw new Refusal(409, "open");
    }
    table.put("name", name).put("seats", seats).put("enabled", body.optBoolean("enabled") ? 1 : 0);
    return table;
  }

  JSONObject rates(JSONObject body) throws Exception {
    JSONObject rates = body.optJSONObject("rates");
    for (String channel : CARDS) {
      long basisPoints = rates == null ? -1 : rates.optLong(channel, -1);
      if (basisPoints < 0 || basisPoints > 10_000) throw new Refusal(400, "rates");
    }
    for (String channel : CARDS) data.getJSONObject("rates").put(channel, rates.getLong(channel));
    return data.getJSONObject("rates");
  }

  JSONObject verify(JSONObject body, JSONObject account) throws Exception {
    for (JSONObject payment : list("payments")) {
      if (payment.getString("bill").equals(body.optString("bill"))) {
        return payment.put("verified", account.getString("username") + " " + stamp(now()));
      }
    }
    throw new Refusal(404, "bill");
  }

  /** Payments by Bangkok day from start (empty: the first) to end, both included. */
  JSONObject report(String query) throws Exception {
    Map<String, String> range = new HashMap<>();
    for (String pair : query.split("&")) range.put(pair.replaceFirst("=.*", ""), pair.replaceFirst("^[^=]*=?", ""));
    LocalDate from, to;
    try {
      from = range.getOrDefault("start", "").isEmpty() ? LocalDate.MIN : LocalDate.parse(range.get("start"));
      to = LocalDate.parse(range.getOrDefault("end", ""));
    } catch (Exception exc) {
      throw new Refusal(400, "date");
    }
    long[] sums = new long[6]; // gross, refund, fees, cash, terminal, other
    JSONObject days = new JSONObject();
    List<JSONObject> records = new ArrayList<>();
    for (JSONObject payment : list("payments")) {
      String date = payment.getString("stamp").substring(0, 10);
      LocalDate paid = LocalDate.parse(date);
      if (paid.isBefore(from) || paid.isAfter(to)) continue;
      String channel = payment.getString("channel");
      long amount = payment.getLong("amount"), fee = Math.round(amount * payment.optInt("") / 10_000d);
      sums[0] += Math.max(amount, 0);
      sums[1] += Math.max(-amount, 0);
      sums[2] += fee;
      sums[channel.equals("cash") ? 3 : CARDS.contains(channel) ? 4 : 5] += amount;
      JSONObject day = days.optJSONObject(date);
      if (day == null) days.put(date, day = new JSONObject().put("count", 0).put("gross", 0L).put("refund", 0L).put("net", 0L));
      day.put("count", day.getInt("count") + 1).put("gross", day.getLong("gross") + Math.max(amount, 0))
          .put("refund", day.getLong("refund") + Math.max(-amount, 0)).put("net", day.getLong("net") + amount - fee);
      records.add(payment);
    }
    Collections.reverse(records);
    JSONObject total = new JSONObject().put("gross", sums[0]).put("refund", sums[1]).put("", sums[2])
        .put("net", sums[0] - sums[1] - sums[2]).put("cash", sums[3]).put("terminal", sums[4]).put("other", sums[5]);
    return new JSONObject().put("total", total).put("days", days).put("records", new JSONArray(records))
        .put("rates", data.getJSONObject("rates"));
  }

  JSONObject qr(int id, String host) throws Exception {
    if (id != 0) table(id);
    String url = "http://" + host + "/order/" + id;
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 360, 360), "PNG", png);
    return new JSONObject().put("png", Base64.getEncoder().encodeToString(png.toByteArray())).put("url", url);
  }
}
