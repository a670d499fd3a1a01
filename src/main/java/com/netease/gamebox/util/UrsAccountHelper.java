package com.netease.gamebox.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Completes the account field with mail domains in a dropdown.
 */
public class UrsAccountHelper {
    private static final String[] DOMAINS = {"mail.example"};

    /**
     * Gives the field an adapter over itemLayout/textViewId and attaches the returned watcher,
     * which offers "name@domain" for each domain matching what follows the typed "@", after any
     * of the known accounts that start with the text. domains null means the built-in list;
     * accounts may be null.
     */
    public static TextWatcher createAccountWatcher(Activity activity, final AutoCompleteTextView input,
                                                   int itemLayout, int textViewId,
                                                   String[] domains, final String[] accounts) {
        final String[] domainList = domains != null ? domains : DOMAINS;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, itemLayout, textViewId);
        input.setThreshold(1);
        input.setAdapter(adapter);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                adapter.clear();
                if (text.length() > 0) {
                    if (accounts != null) {
                        for (String account : accounts) {
                            if (account.startsWith(text) && !account.equals(text)) {
                                adapter.add(account);
                            }
                        }
                    }
                    int at = text.indexOf('@');
                    String name = at < 0 ? text : text.substring(0, at);
                    String typed = at < 0 ? "" : text.substring(at + 1);
                    for (String domain : domainList) {
                        String account = name + "@" + domain;
                        if (name.length() > 0 && domain.startsWith(typed) && !account.equals(text)
                                && adapter.getPosition(account) < 0) {
                            adapter.add(account);
                        }
                    }
                }
                adapter.getFilter().filter(text, input);
            }
        };
        input.addTextChangedListener(watcher);
        return watcher;
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Closes the suggestion dropdown.
     */
    public static void dismissKeyboard(AutoCompleteTextView input) {
        input.dismissDropDown();
    }
}
