package com.torbelor.pos;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session, kept on the device so that a new start skips sign-in. */
final class TerminalSession {
  private TerminalSession() {}

  static SharedPreferences store(Context context) {
    return context.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  /** {token, role, username}, or null when nobody is signed in. */
  static String[] load(Context context) {
    SharedPreferences store = store(context);
    String token = store.getString("token", "");
    return token.isEmpty() ? null
        : new String[]{token, store.getString("role", ""), store.getString("username", "")};
  }

  static void save(Context context, String token, String role, String username) {
    store(context).edit().putString("token", token).putString("role", role)
        .putString("username", username).apply();
  }

  static void clear(Context context) { store(context).edit().clear().apply(); }

  /** Runs changed whenever the stored session changes; the Runnable returned stops watching. */
  static Runnable watch(Context context, Runnable changed) {
    SharedPreferences store = store(context);
    SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.run();
    store.registerOnSharedPreferenceChangeListener(listener);
    return () -> store.unregisterOnSharedPreferenceChangeListener(listener);
  }
}
