/*
 * Drives PosActivity in Robolectric through whole jobs: sign-in, the floor board, bills, payments,
 * printer setup, language, reports, rates, tables, QR codes and the profile. It runs against a
 * PosServer and a Printer on loopback. setUp starts both on free ports and points Counter.server
 * and the "pos" preferences at them before any test builds the activity. Each test then calls
 * start or signIn and finds views by their text across the latest open dialog and the activity. It
 * clicks views and polls with until, because results that hang on the server or printer can take
 * more than one looper idle to show. tearDown ends the last activity and stops both servers.
 */
package com.torbelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.PosServer;
import stubs.Printer;

/** One test a job of the terminal, through PosActivity against the server and printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PosActivityTest {
  /**
   * Tests store this as the printer host, so they rely on it being dotted IPv4, the only form
   * Counter.validIP accepts.
   */
  static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
  PosServer server;
  Printer printer;
  Path paper;
  ActivityController<PosActivity> controller;
  PosActivity pos;

  /**
   * Port 0 lets the system pick a free port; the real port is read back through port() for
   * Counter.server and the printer preference.
   */
  @Before public void setUp() throws Exception {
    server = new PosServer(0);
    paper = Files.createTempFile("paper", ".bin");
    printer = new Printer(0, paper);
    Counter.server = "http://localhost:" + server.port();
    // apply() updates the in-memory preferences at once, so the activity built later in the test
    // finds this lang, host and port without waiting for the disk write.
    prefs().edit().putInt("lang", 1).putString("host", LOOPBACK).putInt("port", printer.port()).apply();
  }

  /**
   * Tests that restart the activity reassign controller, so this ends only the last one; earlier
   * ones were destroyed inside the test.
   */
  @After public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    server.stop();
    printer.stop();
  }

  /**
   * Tests use this preferences file to seed settings and to check ones the terminal keeps, such as
   * "user" after sign-in and "lang" across restarts.
   */
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("pos", 0); }

  /**
   * setup() takes the activity through create, start and resume; idle then runs the tasks this
   * posted to the main looper.
   */
  void start() {
    controller = Robolectric.buildActivity(PosActivity.class).setup();
    pos = controller.get();
    idle();
  }

  /**
   * Only fills the fields and clicks; callers must wait with until for the server's answer.
   */
  void login(String name, String password) {
    field("Username").setText(name);
    field("Password").setText(password);
    click("Sign in");
  }

  /**
   * Passwords follow the pattern name plus "-pass", which the owner and cashier accounts use. It
   * waits until the board data has loaded and "Live" is on screen.
   */
  void signIn(String name) {
    start();
    login(name, name + "-pass");
    until(() -> pos.data != null && shown("Live"));
  }

  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Lets the given seconds pass on the terminal's clock. */
  void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  /**
   * Lets a check throw checked exceptions, for example printed() reading the paper file; until
   * turns them into an AssertionError at once instead of retrying.
   */
  interface Check { boolean done() throws Exception; }

  /**
   * Up to 600 rounds of idle plus a 10 ms sleep, so at least about 6 s of real time, for replies
   * from the server threads to reach the looper. On timeout it fails with the whole screen and the
   * latest toast, to show what the terminal was showing instead.
   */
  void until(Check check) {
    for (int i = 0; i < 600; i++) {
      idle();
      try {
        if (check.done()) return;
        Thread.sleep(10);
      } catch (Exception exc) {
        throw new AssertionError(exc);
      }
    }
    fail("Timed out on: " + screen() + " / toast: " + toast());
  }

  /** Every text on the screen, the open sheet's first. */
  List<TextView> texts() {
    // The dialog's views come first, so named and field pick a sheet's control over one with the
    // same text behind it.
    List<TextView> found = new ArrayList<>();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // getLatestDialog can return a dialog that is already closed, so only a showing one is
    // searched.
    if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), found);
    collect(pos.getWindow().getDecorView(), found);
    return found;
  }

  /**
   * Depth-first, parent before children; EditText and CheckBox are TextViews, so fields and
   * checkboxes are collected too.
   */
  void collect(View view, List<TextView> found) {
    if (view instanceof TextView text) found.add(text);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
  }

  /**
   * Views are joined with " | ", so a phrase such as "Counter2" passed to shown has to occur
   * inside one view's text.
   */
  String screen() {
    StringBuilder all = new StringBuilder();
    for (TextView text : texts()) all.append(text.getText()).append(" | ");
    return all.toString();
  }

  boolean shown(String part) { return screen().contains(part); }

  /**
   * Whole-text match, unlike shown; the first match in texts() order wins.
   */
  TextView named(String text) {
    for (TextView view : texts()) if (view.getText().toString().equals(text)) return view;
    return null;
  }

  boolean has(String text) { return named(text) != null; }

  TextView find(String text) {
    TextView view = named(text);
    if (view == null) throw new AssertionError("No \"" + text + "\" on: " + screen());
    return view;
  }

  /**
   * String.valueOf turns a missing hint into "null", so field("") finds only a field whose hint is
   * set to the empty string.
   */
  EditText field(String hint) {
    for (TextView view : texts()) if (view instanceof EditText field && hint.equals(String.valueOf(field.getHint()))) return field;
    throw new AssertionError("No field " + hint + " on: " + screen());
  }

  void click(String text) { click(find(text)); }

  /**
   * Starts from the text and climbs to the nearest ancestor with a click listener, because a label
   * often sits inside a clickable row; idle then runs what the click posted.
   */
  void click(View view) {
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    idle();
  }

  /**
   * Gives "null" when no toast has been shown, so string comparisons never meet a null.
   */
  String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

  /**
   * The file grows with each print in a test, so earlier output stays in it; counting "PRE-BILL"
   * copies relies on that.
   */
  String printed() throws Exception { return new String(Files.readAllBytes(paper), StandardCharsets.UTF_8); }

  /**
   * The server appends payments, so the last entry is the newest.
   */
  JSONObject lastPayment() { return server.list("payments").get(server.list("payments").size() - 1); }

  /**
   * Adds open order 300 to the given table, priced 5000 satang for one item. It is created now in
   * Bangkok time, so key() files it under "t" plus the table, not under the earlier-bills "e" key.
   * Adding it changes that bill's version hash.
   */
  void addOrder(int table, String state) throws Exception {
    server.data.getJSONArray("orders").put(new JSONObject().put("id", 300).put("number", "A300").put("table", table)
        .put("created", OffsetDateTime.now(ZoneId.of("Asia/Bangkok")).toString())
        .put("items", new JSONArray().put(new JSONObject().put("names", new JSONObject().put("", "Satay"))
            .put("image", "").put("state", state).put("qty", 1).put("completed", 0).put("price", 5000))));
  }

  /** Pays a bill the way the terminal does, straight through the server. */
  void pay(String key, String channel, String reference) throws Exception {
    // The group's "" field is the version that preview and pay check against the server's current
    // bill.
    JSONObject bill = Counter.request("board", null, pos.token).getJSONObject("groups").getJSONObject(key);
    // The ticket is passed on to pay, which refuses a ticket other than the last preview for that
    // key.
    String ticket = Counter.request("preview", Counter.json("key", key, "", bill.getString("")), pos.token).getString("ticket");
    // received equals the total, and collected true closes the orders once they are paid.
    Counter.request("pay", Counter.json("key", key, "", bill.getString(""), "ticket", ticket, "channel", channel,
        "reference", reference, "received", bill.getLong("total"), "printed", true, "collected", true), pos.token);
  }

  /**
   * Prints the bill that is open on the terminal and waits for the payment controls.
   */
  void printBill() {
    click("Print bill first");
    until(() -> shown("Confirm payment"));
  }

  @Test public void startOpensTheSignInCard() {
    start();
    assertTrue(shown("PANDAROLL") && shown("Sign in to POS"));
    assertNotNull(field("Username"));
    assertNotNull(field("Password"));
  }

  @Test public void signInRefusesAWrongPasswordThenStoresTheSessionAndLoadsTheBoard() {
    start();
    login("owner", "wrong");
    // The server answers 401 with the word "login"; nothing may be stored.
    until(() -> shown("Check login or sign in again"));
    assertNull(TerminalSession.load(pos));
    login("owner", "owner-pass");
    until(() -> shown("Live") && shown("Printer online"));
    // load returns {token, role, username}, so index 1 is the role.
    assertEquals("owner", TerminalSession.load(pos)[1]);
    assertEquals("owner", prefs().getString("user", ""));
  }

  @Test public void aStoredSessionSkipsSignInAndItsChangeRefreshesTheBoard() throws Exception {
    signIn("cashier");
    controller.pause().stop().destroy();
    start();
    // Checked straight after start, before any wait, so the card is skipped without a server round
    // trip to decide it.
    assertFalse(shown("Sign in to POS"));
    until(() -> shown("Live"));
    addOrder(1, "queued");
    // login is handled before the token check, so an empty token works here.
    JSONObject other = Counter.request("login", Counter.json("username", "cashier", "password", "cashier-pass"), "");
    // Writing a new token into the "session" preferences is the change under test: the board must
    // reload and show the order added above.
    TerminalSession.save(pos, other.getString("token"), "cashier", "cashier");
    until(() -> shown("Ordered"));
  }

  @Test public void signOutAndAnExpiredSessionReturnToSignIn() {
    signIn("cashier");
    click("Cashiercashier");
    click("Sign out");
    // Sign-out is done once the server has dropped the token.
    until(() -> server.sessions.isEmpty());
    assertTrue(shown("Sign in to POS"));
    assertNull(TerminalSession.load(pos));
    login("cashier", "cashier-pass");
    until(() -> shown("Live"));
    // Dropping all sessions makes the next board request fail with 401, like an expired login;
    // later(2) moves the looper clock on so that request comes due.
    server.sessions.clear();
    later(2);
    until(() -> shown("Check login or sign in again"));
    assertNull(TerminalSession.load(pos));
  }

  @Test public void theBoardRedrawsOnChangesAndRetriesWhenTheServerIsGone() throws Exception {
    signIn("cashier");
    assertFalse(shown("Ordered"));
    addOrder(1, "queued");
    later(2);
    until(() -> shown("Ordered"));
    // With the server gone, requests throw an IOException rather than a Counter.Failure, which the
    // terminal shows as "Retrying".
    server.stop();
    later(2);
    until(() -> shown("Retrying"));
  }

  @Test public void theFloorShowsSeatsStatesTotalsAndCounts() throws Exception {
    signIn("cashier");
    assertTrue(shown("Counter2") && shown("Tables3") && !has("06"));
    assertTrue(shown("Cooking") && shown("Unpaid 360") && shown("Unpaid 430"));
    // The stored paid time carries the Bangkok offset, so formatting it keeps Bangkok's hour and
    // minute.
    String paid = OffsetDateTime.parse(server.list("tables").get(1).getString("paid")).format(DateTimeFormatter.ofPattern("HH:mm"));
    assertTrue(has(paid));
    assertTrue(shown("Unpaid 2") && shown("Paid 1") && shown("Free 2"));
  }

  @Test public void pickupQueueAndEarlierBillsListOnlyTheirOwnNewestFirst() {
    signIn("owner");
    click("Pickup 2");
    String screen = screen();
    // Newest first: #22 must come before #21 on screen.
    assertTrue(screen.indexOf("#22  Beam") >= 0 && screen.indexOf("#22  Beam") < screen.indexOf("#21  Nok"));
    assertTrue(shown("Delivery   30") && shown("150") && shown("Preparing") && !shown("Table 05"));
    // Back leaves the pickup list before the earlier bills are opened.
    pos.onBackPressed();
    click("Earlier 1");
    assertTrue(shown("Table 05") && !shown("#21"));
  }

  @Test public void theBillShowsItemsWithPhotosStatesAndTotal() {
    signIn("cashier");
    click("04");
    assertTrue(shown("Tom yum") && shown("Cooking  1/2") && shown("Mango sticky rice") && shown("Ordered"));
    assertTrue(has("360") && shown("Discount20") && shown("[\"A102\"]") && has("430.00"));
    // Photos are fetched by path; the server answers any /assets/ path with its PNG, and the cache
    // entry appears once it arrives.
    until(() -> pos.cache.get("/assets/menu/tom-yum.jpg") != null);
  }

  @Test public void thePreBillGoesToThePrinterAndAChangedBillIsRefused() throws Exception {
    signIn("cashier");
    printBill();
    assertTrue(printed().contains("PRE-BILL  TABLE 3") && printed().contains("TICKET"));
    // Clears the latest toast so the until below sees only a toast from the reprint.
    ShadowToast.reset();
    click("Print");
    assertTrue(shown("Reprint bill?"));
    click("Confirm");
    until(() -> toast().equals("Check printed bill and payment"));
    // Two copies of "PRE-BILL" split the file into three parts.
    assertEquals(3, printed().split("PRE-BILL").length);
    // The terminal still holds the old version of table 4's bill, so the server's version check
    // refuses the preview with 409 "changed" and nothing for table 4 is printed.
    addOrder(4, "queued");
    click("04");
    click("Print bill first");
    until(() -> toast().equals("Bill changed. Review and reprint."));
    assertFalse(printed().contains("TABLE 4"));
  }

  @Test public void aCardPaymentNeedsAnUnusedReference() throws Exception {
    signIn("cashier");
    printBill();
    click("PromptPay QRChange");
    click("Thai credit");
    click("Confirm payment");
    // Checked with no wait, so the empty reference is refused before any request.
    assertEquals("Enter reference. Use cash for zero.", toast());
    field("Transaction ID").setText("TX-1001");
    click("Confirm payment");
    assertTrue(shown("Printed bill checked and payment received?"));
    click("Confirm");
    until(() -> toast().startsWith("Payment recorded"));
    assertEquals("thai", lastPayment().getString("channel"));
    // 36000 satang is the 360.00 that the floor showed unpaid.
    assertEquals(36000, lastPayment().getLong("amount"));
    click("04");
    printBill();
    field("Transaction ID").setText("TX-1001");
    click("Confirm payment");
    click("Confirm");
    // The server finds TX-1001 among the recorded payments and answers 409 "reference_used".
    until(() -> toast().equals("Reference already recorded"));
  }

  @Test public void aCashPaymentShowsShortAndChange() throws Exception {
    signIn("cashier");
    click("04");
    printBill();
    click("Cash");
    field("430.00").setText("400");
    // 430.00 due, 400 received: short 30.00; 500 received gives change 70.00 below.
    assertTrue(shown("Short 30.00"));
    click("Confirm payment");
    // Too little cash is refused on the terminal, so the toast is there at once.
    assertEquals("Check cash", toast());
    field("430.00").setText("500");
    assertTrue(shown("Change 70.00"));
    click("Confirm payment");
    click("Confirm");
    until(() -> toast().startsWith("Payment recorded"));
    assertEquals("cash", lastPayment().getString("channel"));
    // Table 4 paid moves the counts from Paid 1 to Paid 2.
    until(() -> shown("Free 2") && shown("Paid 2"));
  }

  @Test public void aPaidReadyPickupLeavesTheQueueOnceHandedOver() {
    signIn("cashier");
    click("Pickup 2");
    click("#21  Nok");
    click("Confirm pickup");
    click("Confirm");
    // collect is refused for unpaid bills; once paid, #21's orders close and it drops out of the
    // groups.
    until(() -> !shown("#21") && shown("Pickup 1"));
  }

  @Test public void theOwnerSetsChecksAndVerifiesThePrinter() throws Exception {
    // With no host stored the printer check fails, so the status starts offline.
    prefs().edit().remove("host").apply();
    signIn("owner");
    until(() -> shown("Printer offline"));
    click("Printer offline");
    // 300 exceeds every octet pattern in validIP, so the address is refused on the terminal.
    field("").setText("300.1.1.1");
    click("Save and check");
    assertEquals("Invalid LAN IP / port", toast());
    field("").setText(LOOPBACK);
    click("Save and check");
    until(() -> shown("Printer online"));
    click("Printer online");
    click("Test print   " + LOOPBACK);
    until(() -> toast().equals("Check paper output"));
    // The paper holds Counter.testTicket(), which begins with "TEST PRINT".
    assertTrue(printed().contains("TEST PRINT"));
    click("Printer online");
    click("Verify by printed code");
    until(() -> shown("Check printed code"));
    // The six-digit code is read back from the paper, as a person would read it off the printout.
    Matcher code = Pattern.compile("CODE  ([0-9]{6})").matcher(printed());
    assertTrue(code.find());
    field("CODE").setText(code.group(1));
    click("Enable TCP mode");
    assertTrue(shown("TCP online"));
    // With the printer gone, a test print in this mode must report that it was not confirmed.
    printer.stop();
    click("TCP online");
    click("Test print   " + LOOPBACK);
    until(() -> shown("Print not confirmed"));
  }

  @Test public void theLanguageChoiceRedrawsAndIsKept() {
    start();
    List<TextView> unnamed = new ArrayList<>();
    // The controls with no text but a click listener are the language controls; the first opens
    // the picker.
    for (TextView view : texts()) if (view.getText().length() == 0 && view.hasOnClickListeners()) unnamed.add(view);
    click(unnamed.get(0));
    List<TextView> choices = new ArrayList<>();
    for (TextView view : texts()) if (view.getText().length() == 0 && view.hasOnClickListeners()) choices.add(view);
    assertTrue(shown("Language") && choices.size() == 5);
    // After picking index 2 the sign-in card no longer reads "Sign in to POS".
    click(choices.get(2));
    assertFalse(shown("Sign in to POS"));
    controller.pause().stop().destroy();
    start();
    // The choice survives a restart: setUp wrote 1, the activity now reads 2.
    assertEquals(2, pos.lang);
    assertFalse(shown("Sign in to POS"));
  }

  @Test public void reportsShowPeriodsRecordsAndMarkThemChecked() throws Exception {
    signIn("owner");
    pay("t3", "thai", "TX-2001");
    click("Reports");
    until(() -> shown("Receipts · THB") && shown("Thai credit   TX-2001owner"));
    click("Details");
    click("Mark checked");
    until(() -> shown("Checked") && !server.list("payments").get(2).getString("verified").isEmpty());
    click("All");
    LocalDate today = LocalDate.now(ZoneId.of("Asia/Bangkok"));
    // 690.00 minus 684.60 is 5.40, the fee report() gives for 36000 satang at 150 basis points
    // (36000 × 150 / 10000 = 540), the thai rate that the rates test finds left in place after it
    // refuses 150 %.
    until(() -> shown(today + "     2 entries") && has("690.00") && has("684.60"));
    click("Previous month");
    until(() -> has(today.withDayOfMonth(1).minusMonths(1).toString()));
    click(today.withDayOfMonth(1).minusMonths(1).toString());
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePickerDialog months start at 0, hence getMonthValue() - 1.
    picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
    picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    until(() -> shown("Thai credit   TX-2001owner"));
  }

  @Test public void ratesAcceptZeroToHundredPercentAndApplyToLaterPayments() throws Exception {
    signIn("owner");
    click("Reports");
    until(() -> shown("Receipts · THB"));
    click("Rates");
    List<EditText> rates = new ArrayList<>();
    // The fields follow the server's channel order, so index 1 is thai.
    for (TextView view : texts()) if (view instanceof EditText field && "%".equals(String.valueOf(field.getHint()))) rates.add(field);
    rates.get(1).setText("150");
    click("Save rates");
    // 150 % is above the 10000 basis-point limit, so the stored thai rate stays at 150.
    assertEquals(150, server.data.getJSONObject("rates").getInt("thai"));
    rates.get(1).setText("2.5");
    click("Save rates");
    // 2.5 % is stored as 250 basis points.
    until(() -> server.data.getJSONObject("rates").optInt("thai") == 250);
    pay("t3", "thai", "TX-3001");
    // A payment keeps the rate in force when it was made, under the key "".
    assertEquals(250, lastPayment().getInt(""));
  }

  @Test public void theOwnerAddsAndEditsTablesAndTheServerRefusesHidingAnOpenBill() {
    signIn("owner");
    click("Manage");
    click("Add table");
    field("Table name").setText("9");
    field("1-20").setText("4");
    click("Save");
    // The new table's name "9" is shown as "09".
    until(() -> has("09"));
    click("Manage");
    ViewGroup line = (ViewGroup) find("Table 03     2 seats").getParent();
    // The row's last child opens the edit sheet for table 3.
    click(line.getChildAt(line.getChildCount() - 1));
    CheckBox enabled = null;
    for (TextView view : texts()) if (view instanceof CheckBox box) enabled = box;
    enabled.setChecked(false);
    click("Save");
    // Table 3 has an open bill, so the server refuses to disable it with 409 "open".
    until(() -> toast().equals("该桌有未结订单 / Open bill"));
  }

  @Test public void qrCodesComeFromTheServerForATableAndForPickup() {
    signIn("owner");
    click("01");
    click("Table QR");
    until(() -> shown("/order/1"));
    ImageView image = null;
    // The QR image is the second child of the row that shows the URL.
    for (TextView view : texts()) if (view.getText().toString().endsWith("/order/1")) image = (ImageView) ((ViewGroup) view.getParent()).getChildAt(1);
    assertTrue(image.getDrawable() instanceof BitmapDrawable);
    click("Close");
    click("Pickup 2");
    click("Pickup QR");
    // Pickup QR asks for id 0, which skips the table lookup.
    until(() -> shown("/order/0"));
  }

  @Test public void theProfileShowsTheAccountAndBackReturnsToTheFloor() {
    signIn("owner");
    click("Ownerowner");
    assertTrue(shown("Sales & settlement") && shown("Tables & QR") && has(LOOPBACK) && shown("Sign out"));
    click("Close");
    click("Pickup 2");
    pos.onBackPressed();
    // Back from the pickup list returns to tab 0, the floor.
    assertEquals(0, pos.tab);
    assertTrue(shown("Counter2"));
    pos.onBackPressed();
    // A back press on the floor keeps the activity open.
    assertFalse(pos.isFinishing());
  }
}
