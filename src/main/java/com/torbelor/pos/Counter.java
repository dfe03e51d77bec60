package com.torbelor.pos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The terminal's link to the POS server and to the LAN receipt printer. */
final class Counter {
  /** The POS server; by default the one on this machine. */
  static String server = "http://localhost:8080";

  private Counter() {}

  /** A refusal of the server: the HTTP status and the server's error word. */
  static class Failure extends Exception {
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  static JSONObject json(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
    } catch (JSONException exc) {
      throw new IllegalArgumentException(exc);
    }
    return object;
  }

  static HttpURLConnection open(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
    connection.setConnectTimeout(5_000);
    connection.setReadTimeout(15_000);
    return connection;
  }

  /** The reply's body (ok) or its error body, at most max bytes of it. */
  static byte[] read(HttpURLConnection connection, boolean ok, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while (in != null && out.size() < max
          && (count = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) > 0) {
        out.write(buffer, 0, count);
      }
    }
    return out.toByteArray();
  }

  static JSONObject request(String action, JSONObject body, String token) throws Exception {
    HttpURLConnection connection = open("/api/" + action);
    try {
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      String text = new String(read(connection, code < 400, 8_000_000), StandardCharsets.UTF_8);
      if (code / 100 == 2) return new JSONObject(text);
      String word = "";
      try { word = new JSONObject(text).optString("error"); } catch (JSONException ignore) {}
      throw new Failure(code, word);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Sends bytes (null: none) to the ESC/POS printer at host:port. Unless compatible, the printer
   * must first answer its real-time status (DLE EOT) as online with paper.
   */
  static void printer(String host, int port, byte[] bytes, boolean compatible) throws IOException {
    if (!validIP(host)) throw new IOException("No printer address");
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), 3_000);
      socket.setSoTimeout(3_000);
      OutputStream out = socket.getOutputStream();
      if (!compatible) {
        out.write(new byte[]{16, 4, 1, 16, 4, 4});
        out.flush();
        InputStream in = socket.getInputStream();
        int state = in.read(), paper = in.read();
        if (state < 0 || paper < 0) throw new IOException("Printer did not answer");
        if ((state & 8) != 0) throw new IOException("Printer offline");
        if ((paper & 96) != 0) throw new IOException("Paper out");
      }
      if (bytes != null) {
        out.write(bytes);
        out.flush();
      }
    }
  }

  static boolean validIP(String host) {
    return host != null && host.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
  }

  static byte[] testTicket() {
    return ("\u001b@\u001ba\u0001TEST PRINT\r\nESC/POS 80 mm\r\n0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ\r\n"
        + "\u001bd\u0004\u001dV\u0001").getBytes(StandardCharsets.US_ASCII);
  }
}
