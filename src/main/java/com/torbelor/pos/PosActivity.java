package com.torbelor.pos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosActivity extends Activity {
  final int RED = -4585931, INK = -14607331, WHITE = -1, MUTE = -9410715,
      LINE = -2370095, BG = -329482, GREEN = -15570894, ORANGE = -6799351;
  final int W = LinearLayout.LayoutParams.MATCH_PARENT, A = LinearLayout.LayoutParams.WRAP_CONTENT;
  final Handler main = new Handler(Looper.getMainLooper());
  final ExecutorService net = Executors.newFixedThreadPool(3);
  final ExecutorService pictures = Executors.newFixedThreadPool(4);
  final ExecutorService printer = Executors.newSingleThreadExecutor();
  final LruCache<String, Bitmap> cache = new LruCache<>(56);
  final String[] languages = {"", "", "", ""}, langs = {"", "", "", ""};
  final String[] channels = {"promptpay", "thai", "foreign", "wallet"};
  SharedPreferences prefs;
  String token = "", username = "", role = "", selected = "", snapshot = "", printed = "",
      ticket = "", ref = "", received = "", channel = "promptpay", host;
  int lang, port, epoch, tab, screenW, screenH;
  float scale;
  LocalDate first, last;
  long clockSkew;
  long untilUpdate;
  JSONObject data, groups;
  JSONArray tables;
  ScrollView lines;
  LinearLayout root, left, right;
  TextView cta, welcome, status, device;
  Dialog popup;
  Runnable unwatch;
  boolean alive, fetching, checking, online, signing, busy, cash, compatible, connected;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    hide();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    prefs = getSharedPreferences("pos", MODE_PRIVATE);
    lang = prefs.getInt("lang", 0);
    host = prefs.getString("host", "");
    port = prefs.getInt("port", 9100);
    compatible = prefs.getBoolean("paperChecked", false);
    String[] stored = TerminalSession.load(this);
    if (stored != null) {
      token = stored[0];
      role = stored[1];
      username = stored[2];
    }
    unwatch = TerminalSession.watch(this, () -> { if (alive && !token.isEmpty()) refresh(); });
    FrameLayout frame = new FrameLayout(this);
    setContentView(frame);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    frame.addView(root, new FrameLayout.LayoutParams(W, W));
    frame.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
      int w = r - l, h = b - t;
      if (w < 1 || h < 1 || (w == screenW && h == screenH)) return;
      // Skip relayout when only the height shrinks sharply, as when the keyboard opens.
      if (w == screenW && h < screenH * 0.77) return;
      screenW = w;
      screenH = h;
      scale = Math.min(w / 1280f, h / 800f);
      if (token.isEmpty()) login();
      else if (data != null) draw();
      else loading();
    });
  }

  void hide() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  @Override public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    if (focus) hide();
  }

  @Override protected void onResume() {
    super.onResume();
    alive = true;
    main.removeCallbacks(tick);
    main.post(tick);
  }

  @Override protected void onPause() {
    alive = false;
    connected = false;
    main.removeCallbacks(tick);
    super.onPause();
  }

  @Override protected void onDestroy() {
    epoch++;
    if (unwatch != null) unwatch.run();
    if (popup != null) popup.dismiss();
    net.shutdownNow();
    pictures.shutdownNow();
    printer.shutdownNow();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (tab != 0) selectTab(0);
    else moveTaskToBack(true);
  }

  int px(int value) { return value < 0 ? value : Math.round(value * scale); }

  String t(String th, String en, String zh, String my) {
    return new String[]{th, en, zh, my}[lang];
  }

  String amount(long cents) { return String.format(Locale.US, "%.2f", cents / 100d); }
  String money(long cents) {
    return cents % 100 == 0 ? String.format(Locale.US, "%d", cents / 100) : amount(cents);
  }
  String number(String value) { return value.matches("[0-9]") ? "0" + value : value; }
  void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  boolean owner() { return "owner".equals(role); }
  String account() { return (owner() ? t("", "Owner",
      "", "") : t("", "Cashier", "", "")) + "" + username; }

  String table(String table) {
    if (lang == 0) return number(table) + "";
    return t("", "Table", "", "") + " " + number(table);
  }

  void pad(View view, int x, int y) { view.setPadding(px(x), px(y), px(x), px(y)); }

  LinearLayout box(boolean vertical) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  LinearLayout row() { return box(false); }
  LinearLayout col() { return box(true); }

  <T extends View> T put(LinearLayout parent, T child, int width, int height, float weight, int gap) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(width), px(height), weight);
    if (parent.getOrientation() == LinearLayout.VERTICAL) params.topMargin = px(gap);
    else params.leftMargin = px(gap);
    parent.addView(child, params);
    return child;
  }

  <T extends View> T add(LinearLayout parent, T child, int width, int height) {
    return put(parent, child, width, height, 0, 0);
  }

  <T extends View> T fill(LinearLayout parent, T child) {
    return parent.getOrientation() == LinearLayout.VERTICAL
        ? put(parent, child, W, 0, 1, 0) : put(parent, child, 0, W, 1, 0);
  }

  void spacer(LinearLayout parent) { fill(parent, new View(this)); }

  void rule(LinearLayout parent) {
    add(parent, new View(this), parent.getOrientation() == LinearLayout.VERTICAL ? W : 1,
        parent.getOrientation() == LinearLayout.VERTICAL ? 1 : W).setBackgroundColor(LINE);
  }

  void style(View view, int fill, int stroke, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(px(radius));
    if (stroke != 0) shape.setStroke(Math.max(1, px(stroke == RED ? 2 : 1)), stroke);
    view.setBackground(shape);
  }

  void click(View view, Runnable action) {
    view.setOnClickListener(ignored -> { if (!busy) action.run(); });
    view.setForeground(new RippleDrawable(ColorStateList.valueOf(539103505),
        null, new ColorDrawable(WHITE)));
    view.setFocusable(true);
  }

  TextView txt(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
    view.setIncludeFontPadding(lang >= 2);
    return view;
  }

  TextView one(String value, int size, int color, boolean bold) {
    TextView view = txt(value, size, color, bold);
    view.setSingleLine(true);
    view.setHorizontallyScrolling(false);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setAutoSizeTextTypeUniformWithConfiguration(Math.max(8, px(Math.min(14, size - 2))),
        Math.max(10, px(size)), 1, TypedValue.COMPLEX_UNIT_PX);
    return view;
  }

  TextView center(String value, int size, int color) {
    TextView view = one(value, size, color, true);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  void icon(TextView view, int id, int size, int color) {
    Drawable drawable = getDrawable(id).mutate();
    drawable.setBounds(0, 0, px(size), px(size));
    drawable.setTint(color);
    view.setCompoundDrawables(drawable, null, null, null);
    view.setCompoundDrawablePadding(px(7));
  }

  TextView button(String value, boolean primary, Runnable action) {
    TextView view = center(value, 23, primary ? WHITE : INK);
    pad(view, 10, 2);
    style(view, primary ? RED : WHITE, primary ? 0 : LINE, 11);
    click(view, action);
    return view;
  }

  EditText input(String hint, String value, int type) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setText(value);
    field.setSingleLine(true);
    field.setInputType(type);
    field.setTextColor(INK);
    field.setHintTextColor(MUTE);
    field.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(22));
    style(field, WHITE, LINE, 10);
    pad(field, 14, 4);
    field.setSelectAllOnFocus(true);
    return field;
  }

  void watch(EditText field, Consumer<String> callback) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        callback.accept(s.toString());
      }
      @Override public void afterTextChanged(Editable s) {}
    });
  }

  void brand(LinearLayout parent) {
    ImageView image = add(parent, new ImageView(this), 58, 62);
    image.setImageResource(R.drawable.panda);
    add(parent, one("PANDAROLL", 29, -15857141, true), 161, 60);
  }

  TextView language() {
    TextView view = button(languages[lang], false, () -> {
      LinearLayout content = sheet("Language");
      for (int i = 0; i < 4; i++) {
        int index = i;
        put(content, button(languages[i], lang == i, () -> {
          lang = index;
          prefs.edit().putInt("lang", index).apply();
          close();
          if (token.isEmpty()) login();
          else draw();
        }), W, 62, 0, 10);
      }
      show(content, 470);
    });
    icon(view, R.drawable.language, 24, INK);
    return view;
  }

  void loading() {
    root.removeAllViews();
    root.setGravity(Gravity.CENTER);
    add(root, txt(t("正在同步桌位…", "Syncing tables…",
        "", ""), 27, INK, true), A, 70);
    add(root, button(t("", "Sign in again", "", ""), false, this::logout), 270, 60);
  }

  void login() {
    root.removeAllViews();
    root.setGravity(Gravity.CENTER);
    LinearLayout card = add(root, col(), 530, A);
    style(card, WHITE, LINE, 20);
    pad(card, 34, 32);
    LinearLayout top = add(card, row(), W, 68);
    brand(top);
    spacer(top);
    add(top, language(), 148, 50);
    add(card, one(t("", "Sign in to POS", "", ""), 35, INK, true), W, 80);
    EditText name = put(card, input(t("", "Username", "", ""),
        prefs.getString("user", ""), InputType.TYPE_CLASS_TEXT), W, 68, 0, 8);
    EditText pass = put(card, input(t("", "Password", "", ""), "", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD), W, 68, 0, 14);
    welcome = add(card, one("", 18, RED, false), W, 44);
    TextView submit = add(card, button(t("", "Sign in", "", ""), true, () -> {
      if (signing) return;
      signing = true;
      welcome.setText(t("", "Connecting…", "", ""));
      api("login", Counter.json("username", name.getText().toString().trim(),
          "password", pass.getText().toString()), object -> {
        signing = false;
        token = object.optString("token");
        role = object.optString("role");
        username = object.optString("username");
        prefs.edit().putString("user", username).apply();
        TerminalSession.save(this, token, role, username);
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(pass.getWindowToken(), 0);
        loading();
        refresh();
        checkPrinter();
      });
    }), W, 70);
    pass.setOnEditorActionListener((view, action, event) -> {
      submit.performClick();
      return true;
    });
  }

  void logout() {
    String oldToken = token;
    epoch++;
    token = role = username = "";
    groups = null;
    data = null;
    snapshot = "";
    tab = 0;
    checking = fetching = signing = busy = connected = false;
    selected = "";
    clearPay();
    close();
    TerminalSession.clear(this);
    login();
    if (!oldToken.isEmpty()) net.execute(() -> {
      try { Counter.request("logout", Counter.json(), oldToken); } catch (Exception ignore) {}
    });
  }

  String error(Exception exc) {
    if (!(exc instanceof Counter.Failure)) return t("连接异常，请核对订单后重试",
        "Connection lost. Check the order before retrying.",
        "", "");
    return switch (exc.getMessage()) {
      case "login" -> t("账号或密码有误，或登录已过期", "Check login or sign in again",
          "", "");
      case "reference" -> t("请核对交易参考号", "Check reference",
          "", "\u1014\u1036\u1015\u102b\u1010\u103a \u1005\u1005\u103a\u1015\u102b");
      case "reference_used" -> t("交易参考号已用，请勿重复收款", "Reference already recorded",
          "", "\u1014\u1036\u1015\u102b\u1010\u103a \u1011\u1015\u103a\u1014\u1031\u101e\u100a\u103a");
      case "changed", "preview" -> t("账单有变动，请核对后重打", "Bill changed. Review and reprint.",
          "", "");
      case "duplicate" -> "";
      case "open" -> "该桌有未结订单 / Open bill";
      default -> t("", "Check input and refresh",
          "", "");
    };
  }

  void api(String action, JSONObject body, Consumer<JSONObject> then) {
    // Replies are dropped once the session epoch has moved on.
    int generation = epoch;
    String myToken = token;
    net.execute(() -> {
      try {
        JSONObject result = Counter.request(action, body, myToken);
        main.post(() -> {
          if (epoch == generation && !isDestroyed()) then.accept(result);
        });
      } catch (Exception exc) {
        main.post(() -> {
          if (epoch != generation || isDestroyed()) return;
          boolean expired = exc instanceof Counter.Failure failure && failure.code == 401;
          if (action.equals("board")) {
            fetching = connected = false;
            status();
          } else {
            signing = busy = false;
            if (action.equals("login")) welcome.setText(error(exc));
            else toast(error(exc));
          }
          if (expired && !token.isEmpty()) {
            logout();
            welcome.setText(error(exc));
          }
          if (action.equals("pay") || action.equals("preview")) {
            clearPay();
            close();
            connected = false;
            status();
            refresh();
          }
        });
      }
    });
  }

  void refresh() {
    if (token.isEmpty() || fetching) return;
    fetching = true;
    api("board", null, object -> {
      fetching = false;
      connected = true;
      clockSkew = instant(object.optString("now")).toEpochMilli() - System.currentTimeMillis();
      String layout = object.optJSONArray("tables").toString()
          + object.optJSONObject("groups").toString();
      String next = layout + ":" + today();
      data = object;
      tables = object.optJSONArray("tables");
      groups = object.optJSONObject("groups");
      if (!next.equals(snapshot) && screenW > 0 && !busy) {
        snapshot = next;
        JSONObject current = groups.optJSONObject(selected);
        if (!printed.isEmpty() && (current == null
            || !printed.equals(current.optString("")))) {
          clearPay();
          close();
          toast(t("账单已更新，请重新核对", "Bill updated",
              "", ""));
        }
        draw();
      }
      status();
    });
  }

  void status() {
    if (status != null) {
      status.setText(connected ? t("", "Live", "", "")
          : t("", "Retrying", "", ""));
      status.setTextColor(connected ? GREEN : RED);
      style(status, connected ? -1443860 : -5655, 0, 10);
    }
    if (device != null) {
      device.setText(online && compatible ? t("", "TCP online", "", "TCP online")
          : online ? t("", "Printer online", "",
              "\u1015\u101b\u1004\u103a\u1010\u102c \u1021\u101e\u1004\u1037\u103a")
              : t("", "Printer offline", "",
                  "\u1015\u101b\u1004\u103a\u1010\u102c \u1015\u102d\u1010\u103a"));
      device.setTextColor(online ? GREEN : RED);
      icon(device, R.drawable.print, 21, online ? GREEN : RED);
    }
    if (cta != null) {
      cta.setEnabled(connected && !busy);
      cta.setAlpha(connected && !busy ? 1 : .48f);
    }
  }

  Instant instant(String value) {
    try { return OffsetDateTime.parse(value).toInstant(); }
    catch (Exception exc) { return Instant.EPOCH; }
  }

  long now() { return System.currentTimeMillis() + clockSkew; }

  String clock(String value) {
    return instant(value).atZone(ZoneId.of("Asia/Bangkok"))
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.US));
  }

  boolean paidToday(JSONObject table) {
    return !table.isNull("paid") && instant(table.optString("paid"))
        .atZone(ZoneId.of("Asia/Bangkok")).toLocalDate().equals(today());
  }

  String stage(String state) {
    return switch (state) {
      case "ready" -> t("", "Ready", "", "");
      case "served" -> t("", "Served", "", "");
      case "preparing" -> t("", "Cooking", "", "");
      default -> t("", "Ordered", "", "");
    };
  }

  String phase(JSONObject group) {
    if (group.optBoolean("ready")) return t("", "", "", "");
    JSONArray items = group.optJSONArray("items");
    boolean serving = false;
    for (int i = 0; i < items.length(); i++) {
      String state = items.optJSONObject(i).optString("state");
      if ("preparing".equals(state)) return stage(state);
      if ("ready".equals(state) || "served".equals(state)) serving = true;
    }
    return serving ? t("", "Added", "", "")
        : stage("queued");
  }

  String unpaid() { return t("", "Unpaid", "", ""); }

  List<String> ids(String prefix) {
    ArrayList<String> list = new ArrayList<>();
    Iterator<String> it = groups.keys();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith(prefix)) list.add(key);
    }
    list.sort(Comparator.comparing((String key) -> groups.optJSONObject(key).optString("created"))
        .reversed());
    return list;
  }

  void clearPay() { received = ref = ticket = printed = ""; cash = false; channel = "promptpay"; }

  void selectTab(int index) {
    tab = index;
    selected = "";
    clearPay();
    draw();
  }

  void select(String id) {
    if (selected.equals(id)) return;
    selected = id;
    clearPay();
    if (lines != null) lines.scrollTo(0, 0);
    draw();
  }

  TextView nav(LinearLayout parent, int index, String label, int icon, int width) {
    LinearLayout item = add(parent, col(), width, W);
    TextView text = fill(item, center(label, 26, tab == index ? RED : INK));
    icon(text, icon, 31, tab == index ? RED : INK);
    View line = add(item, new View(this), W, 5);
    line.setBackgroundColor(tab == index ? RED : WHITE);
    click(item, () -> selectTab(index));
    return text;
  }

  void draw() {
    if (data == null || screenW == 0) return;
    int scroll = lines == null ? 0 : lines.getScrollY();
    lines = null;
    cta = null;
    root.removeAllViews();
    root.setGravity(Gravity.TOP);
    LinearLayout bar = add(root, row(), W, 72);
    pad(bar, 11, 0);
    bar.setBackgroundColor(WHITE);
    brand(bar);
    add(bar, new View(this), 16, W);
    rule(bar);
    nav(bar, 0, t("", "Tables", "", ""), R.drawable.point_of_sale, 148);
    nav(bar, 1, t("", "Pickup", "", "") + " " + ids("p").size(), R.drawable.shopping_bag, 128);
    if (owner()) icon(add(bar, button(t("", "Reports", "", ""), false, this::stats), 100, 50), R.drawable.assessment, 23, RED);
    spacer(bar);
    status = add(bar, center("", 18, GREEN), 105, 42);
    device = put(bar, button("", false, this::printerDialog), 166, 46, 0, 9);
    device.setAutoSizeTextTypeUniformWithConfiguration(px(12), px(19), 1, TypedValue.COMPLEX_UNIT_PX);
    put(bar, language(), 123, 46, 0, 9);
    TextView accountButton = put(bar, button(account(), false, this::profile), 213, 46, 0, 9);
    accountButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
    accountButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(lang != 0 ? 16 : 18));
    pad(accountButton, 5, 0);
    icon(accountButton, R.drawable.account_circle, 21, INK);
    rule(root);
    LinearLayout work = fill(root, row());
    left = put(work, col(), 0, W, 64, 0);
    pad(left, 16, 12);
    rule(work);
    right = put(work, col(), 0, W, 36, 0);
    pad(right, 14, 10);
    right.setBackgroundColor(WHITE);
    if (tab == 0) floor();
    else queue();
    bill();
    status();
    if (lines != null && scroll > 0) {
      ScrollView view = lines;
      view.post(() -> view.scrollTo(0, scroll));
    }
  }

  void floor() {
    List<JSONObject> counters = new ArrayList<>(), others = new ArrayList<>();
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      if (table.optInt("enabled") != 0 || groups.has(table.optString("key"))) {
        (table.optInt("seats") == 1 ? counters : others).add(table);
      }
    }
    if (selected.isEmpty()) {
      for (String id : ids("t")) if (groups.optJSONObject(id).optBoolean("ready")) { selected = id; break; }
      if (selected.isEmpty() && !ids("t").isEmpty()) selected = ids("t").get(0);
    }
    int paid = 0;
    for (JSONObject table : counters) if (paidToday(table) && !groups.has(table.optString("key"))) paid++;
    for (JSONObject table : others) if (paidToday(table) && !groups.has(table.optString("key"))) paid++;

    int rowCount = (counters.size() + 4) / 5 + (others.size() + 3) / 4;
    LinearLayout target = left;
    if (rowCount > 4) {
      ScrollView scroll = fill(left, new ScrollView(this));
      target = col();
      scroll.addView(target);
    }

    for (int section = 0; section < 2; section++) {
      List<JSONObject> source = section == 0 ? counters : others;
      int columns = section == 0 ? 5 : 4;
      LinearLayout heading = add(target, row(), W, section == 0 ? 67 : 77);
      String title = section == 0 ? t("", "Counter", "", "") : t("", "Tables", "", "");
      icon(add(heading, one(title + "" + source.size() + t("", "", "", ""), 30, INK, true), 300, W),
          section == 0 ? R.drawable.event_seat : R.drawable.restaurant, 34, INK);
      if (section == 1) {
        spacer(heading);
        add(heading, center(unpaid() + " " + ids("t").size(), 20, ORANGE), 153, 45);
        add(heading, center(t("", "Paid", "", "") + " " + paid, 20, INK), 142, 45);
        add(heading, center(t("", "Free", "", "") + " "
            + (counters.size() + others.size() - paid - ids("t").size()), 20, MUTE), 116, 45);
      }
      if (section == 0 && owner()) {
        spacer(heading);
        if (!ids("e").isEmpty()) add(heading, button(t("", "Earlier", "", "")
            + " " + ids("e").size(), false, () -> selectTab(2)), 140, 48);
        put(heading, button(t("", "Manage", "", ""),
            false, this::manage), 148, 48, 0, 8);
      }
      for (int start = 0; start < source.size(); start += columns) {
        LinearLayout squares = put(target, row(), W, rowCount > 4 ? 130 : 0,
            rowCount > 4 ? 0 : 1, start == 0 ? 0 : 10);
        for (int i = start; i < start + columns; i++) {
          if (i >= source.size()) { spacer(squares); continue; }
          JSONObject table = source.get(i);
          String key = table.optString("key");
          JSONObject group = groups.optJSONObject(key);
          String paidAt = table.isNull("paid") ? "" : table.optString("paid", "");
          boolean justPaid = group == null && paidToday(table);
          boolean ready = group != null && group.optBoolean("ready");
          int textColor = ready ? ORANGE : group != null ? GREEN : INK;
          int fillColor = ready ? -3878 : group != null ? -1574936
              : justPaid ? -1118740 : WHITE;
          LinearLayout square = put(squares, col(), 0, W, 1, i == start ? 0 : 10);
          square.setGravity(Gravity.CENTER);
          pad(square, 5, 4);
          style(square, fillColor, key.equals(selected) ? RED : -3620163, 15);
          click(square, () -> select(key));
          int count = table.optInt("seats");
          String label = count == 1 ? ""
              : "  " + (lang == 0 ? (count == 2 ? "" : count == 4 ? "" : count + "")
                  : count + t("", " seats", "", ""));
          String tableName = number(table.optString("name"));
          LinearLayout nameRow = put(square, row(), W, 0, 1.6f, 0);
          nameRow.setGravity(Gravity.CENTER);
          add(nameRow, center(tableName, section == 0 ? 47 : 41, -15462382),
              Math.min(tableName.length() > 2 ? 122 : 68, section == 0 ? 122 : 86), W);
          if (count != 1) add(nameRow, center(label, 19, INK), 84, W);
          TextView badge = put(square, center(group != null ? phase(group) : justPaid ? t("", "Paid", "", "")
              : t("", "Free", "", ""), 21, textColor), Math.min(127, lang == 0 ? justPaid ? 112 : 96 : 126), 0, 1, 0);
          style(badge, ready ? -8528 : group != null ? -3674163 : -1645341, 0, 10);
          if (justPaid) icon(badge, R.drawable.check_circle_outline, 21, INK);
          put(square, center(group != null ? unpaid() + " " + money(group.optLong("total"))
              : justPaid ? clock(paidAt) : "", 20, group != null ? ORANGE : INK), W, 0, 1, 0);
        }
      }
    }
  }

  void queue() {
    boolean history = tab == 2;
    LinearLayout heading = add(left, row(), W, 74);
    fill(heading, one(history ? t("", "Earlier bills", "", "") : t("", "Takeaway", "", ""), 32, INK, true));
    if (!history) add(heading, button(t("", "Pickup QR", "", ""), false, () -> qr(0)), 225, 55);
    List<String> list = ids(history ? "e" : "p");
    if (!list.contains(selected)) selected = list.isEmpty() ? "" : list.get(0);
    ScrollView scroll = fill(left, new ScrollView(this));
    LinearLayout inner = col();
    scroll.addView(inner);
    if (list.isEmpty()) add(inner, center(t("", "No orders", "", ""), 25, MUTE), W, 150);
    for (String id : list) {
      JSONObject group = groups.optJSONObject(id);
      LinearLayout item = put(inner, row(), W, 103, 0, 10);
      pad(item, 16, 4);
      click(item, () -> select(id));
      style(item, WHITE, id.equals(selected) ? RED : LINE, 12);
      LinearLayout content = fill(item, col());
      String source = group.optString("name");
      fill(content, one((history ? table(source) : "#" + source) + "  " + group.optString("customer"), 26, INK, true));
      fill(content, one(group.optString("created").substring(0, 10) + "   " + clock(group.optString("created"))
          + "    " + group.optJSONArray("numbers").optString(0), 17, MUTE, false));
      boolean cooked = group.optBoolean("ready"), paid = group.optBoolean("paid");
      add(item, center(cooked ? t("", "Ready", "", "") : t("", "Preparing", "", ""), 20, GREEN), 124, W);
      add(item, center(paid ? t("", "Paid", "", "") : t("", "Unpaid", "", ""), 20, paid ? GREEN : ORANGE), 118, W);
      add(item, center(money(group.optLong("total")), 25, INK), 131, W);
    }
  }

  void photo(ImageView image, String path) {
    image.setImageResource(R.drawable.panda);
    if (!path.matches("/(assets|uploads)/[A-Za-z0-9._/-]+")) return;
    Bitmap cached = cache.get(path);
    if (cached != null) { image.setImageBitmap(cached); return; }
    pictures.execute(() -> {
      try {
        HttpURLConnection connection = Counter.open(path);
        byte[] bytes;
        try { if (connection.getResponseCode() != 200) return; bytes = Counter.read(connection, true, 10_000_000); }
        finally { connection.disconnect(); }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 420) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) { cache.put(path, bitmap); main.post(() -> image.setImageBitmap(bitmap)); }
      } catch (Exception ignore) {}
    });
  }

  void bill() {
    JSONObject group = groups.optJSONObject(selected);
    if (group == null) {
      right.setGravity(Gravity.CENTER);
      ImageView face = add(right, new ImageView(this), 124, 138);
      face.setImageResource(R.drawable.panda);
      add(right, center(selected.isEmpty() ? t("选择桌位查看账单", "Select an order", "", "")
          : table(tableName(selected)), 29, INK), W, 65);
      for (int i = 0; i < tables.length(); i++) {
        JSONObject table = tables.optJSONObject(i);
        if (selected.equals(table.optString("key")) && paidToday(table))
          add(right, center(t("", "Paid", "", "") + "  " + clock(table.optString("paid")), 23, GREEN), W, 46);
      }
      add(right, center(t("暂无待收款订单", "No open bill", "", ""), 20, MUTE), W, 44);
      if (owner() && selected.startsWith("t")) put(right, button(t("", "Table QR", "", ""),
          false, () -> qr(Integer.parseInt(selected.substring(1)))), 210, 54, 0, 20);
      return;
    }
    boolean takeaway = selected.startsWith("p"), paid = group.optBoolean("paid"), ready = group.optBoolean("ready");
    LinearLayout header = add(right, row(), W, 58);
    String source = group.optString("name");
    fill(header, one(takeaway ? "#" + source : table(source), 45, INK, true));
    TextView badge = add(header, center(paid ? t("", "Paid", "", "") : unpaid(), 21, paid ? GREEN : ORANGE), 133, 44);
    style(badge, paid ? -1706265 : -4394, 0, 10);
    add(right, one((takeaway ? group.optString("customer") : seatLabel(selected)) + "     " + clock(group.optString("created")) + " "
        + t("", "opened", "", "") + "" + group.optJSONArray("ids").length()
        + t("", " order(s)", " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23", ""), 20, MUTE, true), W, 35);
    lines = fill(right, new ScrollView(this));
    lines.setScrollbarFadingEnabled(true);
    LinearLayout list = col();
    lines.addView(list);
    JSONArray items = group.optJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      JSONObject names = item.optJSONObject("names");
      String name = names.optString(langs[lang], "");
      if (name.isEmpty()) name = names.optString("", names.optString(""));
      LinearLayout line = put(list, row(), W, A, 0, 4);
      line.setMinimumHeight(px(57));
      pad(line, 8, 3);
      style(line, -461325, 0, 11);
      ImageView picture = add(line, new ImageView(this), 69, 51);
      picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
      style(picture, WHITE, 0, 9);
      picture.setClipToOutline(true);
      photo(picture, item.optString("image"));
      LinearLayout detail = put(line, col(), 0, A, 1, 9);
      add(detail, txt(name, lang == 0 ? 21 : 18, INK, true), W, A);
      String state = item.optString("state"), stateText = stage(state);
      if ("preparing".equals(state) && item.optInt("completed") > 0)
        stateText += "  " + item.optInt("completed") + "/" + item.optInt("qty");
      add(detail, one(stateText, 15, "preparing".equals(state) ? ORANGE : "queued".equals(state) ? MUTE : GREEN, true), W, 22);
      add(line, center(item.optInt("qty") + "", 21, INK), 50, 48);
      add(line, one(money(item.optLong("price") * item.optInt("qty")), 22, INK, true), 89, 48).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }
    if (group.optLong("discount") > 0) add(list, txt(t("", "Discount", "", "") + ""
        + money(group.optLong("discount")), 19, RED, true), W, 40);
    if (group.optLong("delivery") > 0) add(list, txt(t("", "Delivery", "", "") + "   "
        + money(group.optLong("delivery")), 19, INK, true), W, 40);
    JSONArray notes = group.optJSONArray("notes");
    for (int i = 0; i < notes.length(); i++) put(list, txt(notes.optString(i), 19, ORANGE, true), W, A, 0, 8);
    if (tab != 0 || items.length() != 4 || notes.length() != 0) {
      put(list, txt(group.optJSONArray("numbers").toString().replaceAll("", ""), 15, MUTE, false), W, A, 0, 7);
    }
    rule(right);
    LinearLayout total = add(right, row(), W, 74);
    add(total, one(paid ? t("", "Paid", "", "") : t("", "Total", "", ""), 31, INK, true), 145, W);
    fill(total, one(amount(group.optLong("total")), 44, RED, true)).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    if (paid) {
      cta = add(right, button(ready ? t("", "Confirm pickup", "", "")
          : t("等待后厨完成", "In preparation", "", ""), ready, () -> {
            if (ready) confirm(t("确认顾客已取餐？", "Handed over?", "", ""), () -> {
              busy = true;
              api("collect", order(group), done -> { busy = false; selected = ""; snapshot = ""; refresh(); });
            });
          }), W, 68);
      return;
    }
    LinearLayout methods = add(right, row(), W, 79);
    TextView cardButton = put(methods, button("", false, () -> { cash = false; redrawBill(); }), 0, W, 64, 0);
    style(cardButton, cash ? WHITE : -2570, cash ? LINE : RED, 12);
    icon(cardButton, cash ? R.drawable.payment : R.drawable.check_circle_outline, 26, cash ? MUTE : RED);
    TextView cashButton = put(methods, button(t("", "Cash", "", ""), false, () -> { cash = true; redrawBill(); }), 0, W, 36, 10);
    style(cashButton, cash ? -2570 : WHITE, cash ? RED : LINE, 12);
    if (cash) icon(cashButton, R.drawable.check_circle_outline, 24, RED);
    if (!cash) {
      TextView selector = put(right, button(channelName(channel) + "" + t("", "Change", "", ""), false, this::pickChannel), W, 46, 0, 8);
      selector.setTextColor(ORANGE);
      style(selector, -3613, 0, 8);
      icon(selector, R.drawable.arrow_drop_down, 23, INK);
    } else {
      TextView change = put(right, center("", 21, GREEN), W, 46, 0, 8);
      change.setTag("change");
      style(change, -1181201, 0, 8);
    }
    LinearLayout entry = put(right, row(), W, 57, 0, 8);
    add(entry, one(cash ? t("", "Received", "", "")
        : t("", "Reference", "", ""), 20, INK, true), 131, W);
    EditText field = fill(entry, input(cash ? amount(group.optLong("total")) : t("",
        "Transaction ID", "", ""), cash ? received : ref,
        cash ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
    if (cash) change(group);
    watch(field, value -> {
      if (cash) { received = value; change(group); }
      else ref = value;
    });
    boolean pre = printed.equals(group.optString(""));
    LinearLayout actions = put(right, row(), W, 70, 0, 12);
    if (pre) put(actions, button(t("", "Print", "", ""), false, () ->
        confirm(t("", "Reprint bill?", "\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07?", ""),
            () -> prebill(group))), 100, W, 0, 0);
    cta = put(actions, button(pre ? t("确认已收款 · 结账", "Confirm payment", "", "")
        : t("", "Print bill first", "", ""), true, () -> {
      if (pre) settle(group);
      else prebill(group);
    }), 0, W, 1, pre ? 8 : 0);
    if (!pre) icon(cta, R.drawable.print, 28, WHITE);
  }

  String tableName(String key) {
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      if (key.equals(table.optString("key"))) return table.optString("name");
    }
    return key;
  }

  String seatLabel(String key) {
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      if (!key.equals(table.optString("key"))) continue;
      if (table.optInt("seats") == 1) return t("", "Counter · 1",
          "\u0e40\u0e04\u0e32\u0e19\u0e4c\u0e40\u0e15\u0e2d\u0e23\u0e4c \u00b7 1",
          "\u1000\u1031\u102c\u1004\u103a\u1010\u102c \u00b7 1");
      return table.optInt("seats") + t("", " seats", "", "");
    }
    return t("", "Earlier", "", "");
  }

  void redrawBill() {
    int scroll = lines == null ? 0 : lines.getScrollY();
    right.removeAllViews();
    right.setGravity(Gravity.TOP);
    bill();
    status();
    ScrollView view = lines;
    if (view != null) view.post(() -> view.scrollTo(0, scroll));
  }

  long cents(String value) {
    try { return new BigDecimal(value.trim()).movePointRight(2).longValueExact(); }
    catch (Exception exc) { return -1; }
  }

  void change(JSONObject group) {
    TextView text = right.findViewWithTag("change");
    if (text == null) return;
    long cents = cents(received);
    text.setText(cents < 0 ? t("", "Enter cash", "", "") : cents < group.optLong("total")
        ? t("", "Short ", "", "")
            + amount(group.optLong("total") - cents)
        : t("", "Change ", "\u0e40\u0e07\u0e34\u0e19\u0e17\u0e2d\u0e19 ",
            "\u1021\u1019\u103a\u1038\u1004\u103d\u1031 ") + amount(cents - group.optLong("total")));
  }

  JSONObject order(JSONObject group) {
    return Counter.json("key", group.optString("key"), "", group.optString(""));
  }

  String channelName(String key) {
    return switch (key) {
      case "promptpay" -> "PromptPay QR";
      case "thai" -> t("", "Thai credit", "", "");
      case "foreign" -> t("", "Foreign card", "", "");
      case "wallet" -> t("", "E-wallet", "", "");
      case "cash" -> t("", "Cash", "", "");
      default -> key;
    };
  }

  void pickChannel() {
    LinearLayout content = sheet("");
    for (String item : channels) put(content, button(channelName(item), item.equals(channel), () -> {
      channel = item;
      close();
      redrawBill();
    }), W, 65, 0, 8);
    show(content, 500);
  }

  void checkPrinter() {
    if (checking) return;
    checking = true;
    untilUpdate = SystemClock.elapsedRealtime() + 14_000;
    String address = host;
    int gate = port;
    int generation = epoch;
    printer.execute(() -> {
      boolean ok;
      try { Counter.printer(address, gate, null, compatible); ok = true; }
      catch (Exception exc) { ok = false; }
      boolean reachable = ok;
      main.post(() -> {
        if (generation != epoch) return;
        checking = false;
        if (address.equals(host) && gate == port) { online = reachable; status(); }
      });
    });
  }

  void trial() {
    String code = String.valueOf(new SecureRandom().nextInt(900000) + 100000);
    int generation = epoch;
    String address = host;
    int gate = port;
    busy = true;
    close();
    printer.execute(() -> {
      try {
        byte[] bytes = ("\u001b@PANDAROLL GP-D801   TEST ONLY\r\nCODE  " + code
            + "").getBytes(StandardCharsets.US_ASCII);
        Counter.printer(address, gate, bytes, true);
        main.post(() -> {
          if (generation != epoch) return;
          busy = false;
          LinearLayout content = sheet(t("", "Check printed code",
              "", ""));
          add(content, txt(t("",
              "TCP check only. Verify paper each time.",
              "", "TCP only"), 19, MUTE, true), W, 65);
          EditText field = add(content, input("CODE", "", InputType.TYPE_CLASS_NUMBER), W, 63);
          put(content, button(t("启用兼容模式", "Enable TCP mode",
              "\u0e40\u0e1b\u0e34\u0e14\u0e42\u0e2b\u0e21\u0e14 TCP", "TCP"), true, () -> {
            if (code.equals(field.getText().toString())) {
              compatible = true;
              online = true;
              prefs.edit().putBoolean("paperChecked", true).apply();
              status();
              close();
            } else toast("Invalid code");
          }), W, 63, 0, 15);
          show(content, 570);
        });
      } catch (Exception exc) {
        main.post(() -> {
          if (generation != epoch) return;
          busy = false;
          toast(t("", "Check IP and port",
              "\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a IP", ""));
        });
      }
    });
  }

  void sendPaper(byte[] bytes, Runnable after) {
    int generation = epoch;
    String address = host;
    int gate = port;
    busy = true;
    status();
    printer.execute(() -> {
      try {
        Counter.printer(address, gate, bytes, compatible);
        main.post(() -> {
          if (generation != epoch) return;
          online = true;
          busy = false;
          status();
          after.run();
        });
      } catch (Exception exc) {
        main.post(() -> {
          if (generation != epoch) return;
          online = false;
          busy = false;
          status();
          LinearLayout content = sheet(t("", "Print not confirmed",
              "", ""));
          add(content, txt(t("\u8bf7\u68c0\u67e5\u6253\u5370\u673a\u3001\u7eb8\u5377\u548c\u5c40\u57df\u7f51\u3002\u5148\u770b\u662f\u5426\u5df2\u51fa\u7eb8\uff0c\u907f\u514d\u91cd\u590d\u6253\u5370\u3002\u8d26\u5355\u4ecd\u672a\u7ed3\u6e05\u3002",
              "Check paper and LAN. Check for output before retrying. Bill is unpaid.",
              "",
              "\u1015\u101b\u1004\u103a\u1010\u102c\u1014\u103e\u1004\u1037\u103a \u1005\u1000\u1039\u1000\u1030\u1000\u102d\u102f \u1005\u1005\u103a\u1015\u102b\u104b \u1004\u103d\u1031\u1019\u101b\u103e\u1004\u103a\u1038\u101b\u101e\u1031\u1038\u1015\u102b\u104b"),
              22, INK, false), W, A);
          put(content, button("" + address + ":" + gate, false,
              this::printerDialog), W, 61, 0, 15);
          show(content, 560);
        });
      }
    });
  }

  void printerDialog() {
    LinearLayout content = sheet("");
    add(content, txt(t("", "LAN printer IP and port",
        "", "\u1015\u101b\u1004\u103a\u1010\u102c IP \u1014\u103e\u1004\u1037\u103a port"), 21, MUTE, true), W, 53);
    LinearLayout rowLine = add(content, row(), W, 65);
    EditText address = fill(rowLine, input("", host, InputType.TYPE_CLASS_PHONE));
    EditText gate = put(rowLine, input("Port", port + "", InputType.TYPE_CLASS_NUMBER), 138, W, 0, 12);
    address.setEnabled(owner());
    gate.setEnabled(owner());
    add(content, txt("", 18, MUTE, false), W, 48);
    if (owner()) put(content, button(t("", "Save and check", "", ""), false, () -> {
      String nextHost = address.getText().toString().trim();
      int nextPort = 0;
      try { nextPort = Integer.parseInt(gate.getText().toString()); } catch (Exception ignore) {}
      if (!Counter.validIP(nextHost) || nextPort < 1 || nextPort > 65535) {
        toast("Invalid LAN IP / port");
        return;
      }
      host = nextHost;
      port = nextPort;
      compatible = false;
      prefs.edit().putBoolean("paperChecked", false).putString("host", host)
          .putInt("port", port).apply();
      close();
      online = false;
      untilUpdate = 0;
      status();
      checkPrinter();
    }), W, 62, 0, 9);
    put(content, button(t("", "Test print", "", "") + "   " + host,
        true, () -> {
          close();
          sendPaper(Counter.testTicket(), () -> toast(t("测试单已发送，请检查出纸",
              "Check paper output", "", "")));
        }), W, 64, 0, 12);
    if (owner() && !compatible)
      put(content, button(t("", "Verify by printed code",
          "", ""), false, this::trial), W, 56, 0, 12);
    show(content, 560);
  }

  void prebill(JSONObject group) {
    if (!connected || busy) return;
    busy = true;
    status();
    ticket = printed = "";
    api("preview", order(group), object -> sendPaper(Base64.decode(object.optString("bytes"),
        Base64.DEFAULT), () -> {
      JSONObject current = groups.optJSONObject(selected);
      if (current == null || !current.optString("").equals(group.optString(""))) {
        toast(error(new Counter.Failure(409, "changed")));
        draw();
        return;
      }
      printed = group.optString("");
      ticket = object.optString("ticket");
      redrawBill();
      toast(t("预结单已发送，请核对出纸和实收", "Check printed bill and payment",
          "", ""));
    }));
  }

  void settle(JSONObject group) {
    if (!connected || busy || !printed.equals(group.optString(""))) return;
    long total = group.optLong("total"), cents = cash ? cents(received) : 0;
    if (cash && (cents < total || cents > 100_000_000)) {
      toast(t("请核对实收现金", "Check cash", "", ""));
      return;
    }
    if (!cash && (total == 0 || !ref.trim().matches("[A-Za-z0-9-]{4,40}"))) {
      toast(t("",
          "Enter reference. Use cash for zero.",
          "", ""));
      return;
    }
    String bill = selected, payload = printed;
    JSONObject body = Counter.json("key", bill, "", payload, "ticket", ticket,
        "channel", cash ? "cash" : channel, "reference", cash ? "" : ref, "received", cents,
        "printed", true, "collected", true);
    boolean takeaway = bill.startsWith("p");
    String customer = group.optString("name");
    String name = takeaway ? "#" + customer : table(customer);
    String message = name + "    " + amount(total) + "\n"
        + (cash ? channelName("cash") + " " + amount(cents) + "   " + t("", "Change", "", "")
            + " " + amount(cents - total) : channelName(channel) + "   " + ref);
    confirm(message + "\n\n" + t("已出纸，并已核实实际收款成功？",
        "Printed bill checked and payment received?",
        "", ""), () -> {
      if (!connected || !payload.equals(printed)) return;
      busy = true;
      status();
      api("pay", body, object -> {
        busy = false;
        clearPay();
        selected = "";
        snapshot = "";
        connected = false;
        status();
        toast(t("", "Payment recorded", "", "") + "   " + amount(total));
        refresh();
      });
    });
  }

  LinearLayout sheet(String title) {
    LinearLayout content = col();
    content.setGravity(Gravity.TOP);
    pad(content, 23, 19);
    style(content, WHITE, 0, 18);
    LinearLayout heading = add(content, row(), W, 62);
    fill(heading, one(title, 28, INK, true));
    add(heading, button(t("", "Close", "", ""), false, this::close), 102, 49);
    return content;
  }

  void close() {
    if (popup != null) { popup.dismiss(); popup = null; }
    hide();
  }

  void show(LinearLayout content, int width) {
    close();
    popup = new Dialog(this);
    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
    ScrollView scroller = new ScrollView(this);
    scroller.addView(content);
    popup.setContentView(scroller);
    Window window = popup.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    popup.show();
    window.setLayout(px(width), WindowManager.LayoutParams.WRAP_CONTENT);
  }

  void confirm(String text, Runnable action) {
    LinearLayout content = sheet(t("", "Please check", "", ""));
    put(content, txt(text, 24, INK, true), W, A, 0, 18);
    LinearLayout actions = put(content, row(), W, 69, 0, 25);
    fill(actions, button(t("", "Back", "", ""), false, this::close));
    put(actions, button(t("", "Confirm", "", ""), true, () -> {
      close();
      action.run();
    }), 0, W, 1, 12);
    show(content, 590);
  }

  void profile() {
    LinearLayout content = sheet(account());
    if (owner()) {
      put(content, button(t("收款统计与对账", "Sales & settlement", "",
          ""), false, this::stats), W, 61, 0, 10);
      put(content, button(t("管理桌位和桌码", "Tables & QR",
          "", "\u1005\u102c\u1038\u1015\u103d\u1032\u1014\u103e\u1004\u1037\u103a QR"), false, this::manage), W, 61, 0, 10);
    }
    put(content, button("" + host, false, this::printerDialog), W, 61, 0, 10);
    put(content, button(t("退出并切换账号", "Sign out", "", ""), true, this::logout), W, 61, 0, 16);
    show(content, 510);
  }

  void qr(int tableNumber) {
    api("" + tableNumber, null, object -> {
      LinearLayout content = sheet(tableNumber == 0 ? t("外卖 · 每人独立下单", "Pickup · separate orders",
          "", "") : table(tableName("t" + tableNumber)));
      byte[] image = Base64.decode(object.optString("png"), Base64.DEFAULT);
      add(content, new ImageView(this), W, 435).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
      TextView url = add(content, txt(object.optString("url"), 17, MUTE, false), W, A);
      url.setTextIsSelectable(true);
      show(content, 570);
    });
  }

  void manage() {
    LinearLayout content = sheet(t("", "Tables", "", ""));
    put(content, button(t("", "Add table", "", ""), true, () -> editSeat(null)), W, 59, 0, 12);
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      boolean enabled = table.optInt("enabled") == 1;
      LinearLayout line = put(content, row(), W, 60, 0, 10);
      fill(line, one(table(table.optString("name")) + "     " + seatLabel(table.optString("key"))
          + (enabled ? "" : "  ·  OFF"), 21, enabled ? INK : MUTE, true));
      if (enabled) add(line, button(t("", "", "", ""), false, () -> qr(table.optInt(""))), 115, W);
      put(line, button(t("", "Edit", "", ""), false, () -> editSeat(table)), 120, W, 0, 10);
    }
    show(content, 750);
  }

  void editSeat(JSONObject seat) {
    LinearLayout content = sheet(t("", "Table", "", ""));
    EditText name = put(content, input(t("", "Table name", "", ""),
        seat == null ? "" : seat.optString("name"), InputType.TYPE_CLASS_TEXT), W, 63, 0, 15);
    add(content, txt(t("座位数 · 1 为吧台", "Seats · 1 for counter",
        "", ""), 19, MUTE, true), W, 50);
    EditText count = add(content, input("1-20",
        seat == null ? "2" : seat.optString("seats"), InputType.TYPE_CLASS_NUMBER), W, 63);
    CheckBox enabled = add(content, new CheckBox(this), W, 64);
    enabled.setChecked(seat == null || seat.optInt("enabled") == 1);
    enabled.setText(t("", "Enabled", "", ""));
    enabled.setVisibility(seat == null ? View.GONE : View.VISIBLE);
    put(content, button(t("", "Save", "", ""), true, () -> {
      JSONObject body = Counter.json("", seat == null ? 0 : seat.optInt(""),
          "name", name.getText().toString(), "seats", count.getText().toString(),
          "enabled", enabled.isChecked());
      busy = true;
      api("table", body, saved -> {
        busy = false;
        close();
        snapshot = "";
        refresh();
      });
    }), W, 65, 0, 17);
    show(content, 540);
  }

  LocalDate today() { return Instant.ofEpochMilli(now()).atZone(ZoneId.of("Asia/Bangkok")).toLocalDate(); }

  void stats() { period(today(), today()); }

  void period(LocalDate from, LocalDate to) {
    if (from != null && from.isAfter(to)) { toast(t("开始日期晚于结束日期",
        "Invalid dates", "", "")); return; }
    first = from;
    last = to;
    busy = true;
    api("report?start=" + (from == null ? "" : from) + "&end=" + to, null, object -> {
      busy = false;
      report(object);
    });
  }

  void datePicker(boolean start) {
    LocalDate seed = start && first != null ? first : last;
    new DatePickerDialog(this, (dialog, year, month, day) -> {
      LocalDate picked = LocalDate.of(year, month + 1, day);
      if (start) period(picked, picked.isAfter(last) ? picked : last);
      else period(first != null && picked.isBefore(first) ? picked : first, picked);
    }, seed.getYear(), seed.getMonthValue() - 1, seed.getDayOfMonth()).show();
  }

  void report(JSONObject result) {
    LocalDate today = today();
    LinearLayout content = sheet(t("", "Receipts · THB", "", ""));
    LinearLayout daysRow = put(content, row(), W, 59, 0, 10);
    for (int i = 0; i < 4; i++) {
      LocalDate from = switch (i) { case 0 -> today; case 1 -> today.minusDays(1);
        case 2 -> today.withDayOfMonth(1); default -> null; };
      LocalDate to = i == 1 ? from : today;
      String name = new String[]{t("", "Today", "", ""), t("", "Yesterday", "", ""),
          t("", "Month", "", ""), t("", "All", "", "")}[i];
      boolean active = Objects.equals(first, from) && last.equals(to);
      put(daysRow, button(name, active, () -> period(from, to)), 0, W, 1, 6);
    }
    put(daysRow, button(first == null ? "" : first.toString(), false, () -> datePicker(true)), 172, W, 0, 12);
    add(daysRow, center("", 21, MUTE), 25, W);
    add(daysRow, button(last.toString(), false, () -> datePicker(false)), 172, W);
    put(daysRow, button(t("", "Rates", "", ""), false, () -> editRates(result.optJSONObject("rates"))), 116, W, 0, 12);
    LinearLayout monthRow = put(content, row(), W, 47, 0, 9);
    LocalDate monthFirst = (first == null ? today : first).withDayOfMonth(1);
    add(monthRow, button(t("", "Previous month", "", ""), false,
        () -> period(monthFirst.minusMonths(1), monthFirst.minusDays(1))), 195, 47);
    fill(monthRow, center(t("点击起止日期选择任意时段", "Tap dates to choose a range", "", ""), 18, MUTE));
    TextView next = add(monthRow, button(t("", "Next month", "", ""), false,
        () -> period(monthFirst.plusMonths(1), monthFirst.plusMonths(2).minusDays(1))), 195, 47);
    if (!monthFirst.isBefore(today.withDayOfMonth(1))) { next.setEnabled(false); next.setAlpha(.42f); }

    JSONObject summary = result.optJSONObject("total");
    LinearLayout cards = put(content, row(), W, 103, 0, 16);
    String[] keys = {"gross", "refund", "", "", "net"};
    String[] labels = {t("", "Gross", "", ""), t("", "Refunds", "", ""),
        t("", "", "", ""), "",
        t("", "", "", "")};
    for (int i = 0; i < 5; i++) {
      LinearLayout card = put(cards, col(), 0, W, 1, 6);
      style(card, i == 4 ? -1574936 : BG, 0, 10);
      add(card, center(labels[i], 18, MUTE), W, 37);
      add(card, center(amount(summary.optLong(keys[i])), 25, i == 4 ? GREEN : INK), W, 46);
    }
    add(content, one(channelName("cash") + "  " + amount(summary.optLong("cash"))
        + "" + amount(summary.optLong("terminal"))
        + "      " + t("", "Other", "", "") + "  "
        + amount(summary.optLong("other")) + "      " + t("以实际结算单为准", "Check actual settlement",
        "", ""), 19, MUTE, true), W, 55);
    rule(content);
    JSONObject days = result.optJSONObject("days");
    List<String> dates = new ArrayList<>();
    Iterator<String> it = days.keys();
    while (it.hasNext()) dates.add(it.next());
    Collections.sort(dates, Collections.reverseOrder());
    if (dates.isEmpty()) add(content, center(t("该时段暂无收款", "No payments",
        "", ""), 22, MUTE), W, 90);
    if (!Objects.equals(first, last)) {
      add(content, one(t("按日汇总 · 点日期查看流水", "Daily · tap for details",
          "", ""), 22, INK, true), W, 52);
      for (String date : dates) {
        JSONObject day = days.optJSONObject(date);
        put(content, button(date + "     " + day.optInt("count") + t("", " entries", " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23", "")
            + "      " + labels[0] + " " + amount(day.optLong("gross")) + "     " + labels[1]
            + " " + amount(day.optLong("refund")) + "     " + labels[4] + " "
            + amount(day.optLong("net")), false, () -> period(LocalDate.parse(date), LocalDate.parse(date))), W, 56, 0, 6);
      }
    } else {
      JSONArray records = result.optJSONArray("records");
      for (int i = 0; i < records.length(); i++) {
        JSONObject record = records.optJSONObject(i);
        LinearLayout line = put(content, row(), W, 66, 0, 8);
        add(line, one(record.optString("stamp").substring(11) + "   " + record.optString("table"), 19, INK, true), 225, W);
        put(line, one(channelName(record.optString("channel")) + "   " + record.optString("reference")
            + "" + record.optString("actor"), 20, INK, false), 0, W, 1, 14);
        add(line, center(amount(record.optLong("amount")), 23, INK), 170, W);
        add(line, button(record.optString("verified").isEmpty() ? t("", "Details", "", "")
            : t("", "Checked", "", ""), false, () -> detail(record)), 146, 54);
        rule(content);
      }
    }
    show(content, 1120);
  }

  void detail(JSONObject record) {
    LinearLayout content = sheet(channelName(record.optString("channel")) + "   "
        + amount(record.optLong("amount")));
    add(content, txt(record.optString("stamp") + "    " + record.optString("actor") + "\n"
        + record.optJSONArray("numbers").toString() + "\n"
        + record.optString("reference") + "" + record.optInt("") / 100d
        + "%     " + amount(record.optLong("")) + ""
        + amount(record.optLong("")), 22, INK, false), W, A);
    if (record.optBoolean("pos") && record.optString("verified").isEmpty())
      put(content, button(t("确认已核对结算单", "Mark checked", "", ""), true, () -> {
        busy = true;
        api("verify", Counter.json("bill", record.optString("bill")), object -> {
          busy = false;
          period(first, last);
        });
      }), W, 62, 0, 15);
    put(content, button(t("", "Back", "", ""), false, () -> period(first, last)), W, 61, 0, 12);
    show(content, 670);
  }

  void editRates(JSONObject rates) {
    LinearLayout content = sheet("");
    EditText[] values = new EditText[4];
    for (int i = 0; i < 4; i++) {
      LinearLayout line = put(content, row(), W, 62, 0, 12);
      fill(line, one(channelName(channels[i]), 23, INK, true));
      values[i] = add(line, input("%", rates.optInt(channels[i]) / 100d + "",
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL), 160, W);
    }
    add(content, one(t("仅影响后续收款，手续费另计 7% VAT", "Future payments only · 7% VAT on fees",
        "", ""), 18, MUTE, false), W, 55);
    put(content, button(t("", "Save rates", "", ""), true, () -> {
      JSONObject body = Counter.json();
      for (int i = 0; i < 4; i++) {
        long bps = cents(values[i].getText().toString());
        if (bps < 0 || bps > 10_000) { toast(""); return; }
        try { body.put(channels[i], bps); } catch (Exception ignore) {}
      }
      busy = true;
      api("rates", Counter.json("rates", body), object -> { busy = false; period(first, last); });
    }), W, 68, 0, 10);
    show(content, 600);
  }

  final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!alive) return;
      if (!token.isEmpty()) {
        if (!fetching) refresh();
        // Printer checks never overlap and run at most once per update window.
        if (!checking && SystemClock.elapsedRealtime() > untilUpdate) checkPrinter();
      }
      main.postDelayed(this, 2_000);
    }
  };
}
