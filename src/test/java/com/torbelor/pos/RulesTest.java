/*
 * Tests Counter on its own, without the activity: request's mapping of server refusals, the
 * printer status check, and the address check. A fresh PosServer on loopback per test serves the
 * requests, and setUp signs the owner in for a token. Printer tests use one-shot socket listeners
 * that answer fixed status bytes and record what Counter sends.
 */
package com.torbelor.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.PosServer;

/** The rules that the jobs rest on: Counter's errors, its printer check and its address check. */
public class RulesTest {
  /**
   * Dotted IPv4 is needed, since Counter.printer refuses any host that validIP rejects.
   */
  static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
  PosServer server;
  String owner;

  @Before public void setUp() throws Exception {
    server = new PosServer(0);
    Counter.server = "http://localhost:" + server.port();
    owner = login("owner", "owner-pass");
  }

  @After public void tearDown() { server.stop(); }

  /**
   * Sent with an empty token, which login does not check.
   */
  static String login(String name, String password) throws Exception {
    return Counter.request("login", Counter.json("username", name, "password", password), "").getString("token");
  }

  /**
   * Runs the request and returns the Failure it must throw, failing the test otherwise.
   */
  Counter.Failure refused(String action, JSONObject body, String token) {
    return assertThrows(Counter.Failure.class, () -> Counter.request(action, body, token));
  }

  @Test public void requestsCarryTheStatusAndErrorWordAndALostServerIsNoFailure() throws Exception {
    Counter.Failure wrong = refused("login", Counter.json("username", "owner", "password", "nope"), "");
    assertEquals(401, wrong.code);
    // The message is the server's "error" word, here "login".
    assertEquals("login", wrong.getMessage());
    assertEquals(401, refused("board", null, "stale").code);
    Counter.Failure cashier = refused("rates", Counter.json("rates", Counter.json()), login("cashier", "cashier-pass"));
    assertEquals(403, cashier.code);
    // The cashier gets past the session check but not the owner check, so 403 with "owner".
    assertEquals("owner", cashier.getMessage());
    server.stop();
    Exception lost = assertThrows(Exception.class, () -> Counter.request("board", null, owner));
    // A refused connection gives an ordinary IOException, so callers can tell a lost server from a
    // server's refusal.
    assertFalse(lost instanceof Counter.Failure);
  }

  /** A printer on loopback that answers every connection with the given bytes and keeps what it gets. */
  static int printer(ByteArrayOutputStream received, int... answer) throws IOException {
    // Bound to loopback only. The try-with-resources below closes listener and client after the
    // first connection, so each call serves exactly one.
    ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() -> {
      try (listener; Socket client = listener.accept()) {
        for (int b : answer) client.getOutputStream().write(b);
        // transferTo returns only when Counter closes its socket, so everything Counter wrote is
        // kept.
        client.getInputStream().transferTo(received);
      } catch (IOException ignore) {
        // Test over.
      }
    });
    // Daemon, so a listener nobody connects to cannot keep the JVM running.
    thread.setDaemon(true);
    thread.start();
    return listener.getLocalPort();
  }

  @Test public void thePrinterMustAnswerOnlineWithPaperUnlessInCompatibleMode() throws Exception {
    ByteArrayOutputStream paper = new ByteArrayOutputStream();
    // Answer 18, 18: 18 & 8 is 0, so online; 18 & 96 is 0, so paper present; the byte 65 is then
    // sent.
    Counter.printer(LOOPBACK, printer(paper, 18, 18), new byte[]{65}, false);
    ByteArrayOutputStream refused = new ByteArrayOutputStream(), silent = new ByteArrayOutputStream();
    // 26 & 8 is 8, so "Printer offline"; next, 114 & 96 is 96, so "Paper out".
    assertThrows(IOException.class, () -> Counter.printer(LOOPBACK, printer(refused, 26, 18), null, false));
    assertThrows(IOException.class, () -> Counter.printer(LOOPBACK, printer(refused, 18, 114), null, false));
    // No answer: the read waits out the 3 s socket timeout and fails with an IOException.
    assertThrows(IOException.class, () -> Counter.printer(LOOPBACK, printer(refused), null, false));
    // Compatible mode skips the status query, so only 66 is sent.
    Counter.printer(LOOPBACK, printer(silent), new byte[]{66}, true);
    // "" fails validIP, so nothing is connected.
    assertThrows(IOException.class, () -> Counter.printer("", 9100, null, true));
    // The listener threads record bytes on their own, so this waits up to about 2 s for both.
    for (int i = 0; i < 200 && (paper.size() < 7 || silent.size() < 1); i++) Thread.sleep(10);
    // The six status-query bytes, then the job's byte.
    assertArrayEquals(new byte[]{16, 4, 1, 16, 4, 4, 65}, paper.toByteArray());
    assertArrayEquals(new byte[]{66}, silent.toByteArray());
  }

  @Test public void validIpTakesDottedIpv4Only() {
    for (String good : new String[]{"192.168.1.50", "10.0.0.255", "0.0.0.0"}) assertTrue(good, Counter.validIP(good));
    // matches needs the whole string to fit, so a leading space fails; 256 fits no octet pattern.
    for (String bad : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "printer.local", " 1.2.3.4", ""}) {
      assertFalse(bad, Counter.validIP(bad));
    }
  }
}
