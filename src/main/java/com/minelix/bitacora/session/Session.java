/*
 * Holds the current session's id, user id and token, loading them from private shared preferences
 * named "s" on construction and writing them back whenever they change. open, close, setToken and
 * invalidateToken update the fields and persist them; open, close and invalidateToken also notify
 * listeners. Listeners are kept by weak reference and called later on Bitacora.handler's thread,
 * where cleared references are pruned.
 */
package com.minelix.bitacora.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.minelix.bitacora.Bitacora;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Session {

    private long id;
    private long userId;
    private String token;
    private Context context;
    /**
     * Weak references let a registered listener be garbage collected, so callers must keep their
     * own strong reference or it stops being notified.
     */
    List<WeakReference<OnStateChangedListener>> onStateChangedListeners = new ArrayList<>();

    public Session(Context context) {
        this.context = context;
        readFromPreferences();
    }

    public void open(long id, long userId, String token) {
        this.id = id;
        this.userId = userId;
        this.token = token;
        saveToPreferences();
        stateDidChange();
    }

    public void close() {
        this.id = 0;
        this.userId = 0;
        // close stores an empty token while invalidateToken stores null; hasToken is false for
        // both.
        this.token = "";
        saveToPreferences();
        stateDidChange();
    }

    /**
     * Depends only on userId, so a session whose token was invalidated still counts as open.
     */
    public boolean isOpen() {
        return userId > 0;
    }

    private void saveToPreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("s", id);
        editor.putLong("a", userId);
        editor.putString("b", token);
        // apply writes to disk in the background; the in-memory fields are already updated.
        editor.apply();
    }

    private void readFromPreferences() {
        SharedPreferences preferences = getPreferences();
        id = preferences.getLong("s", 0);
        userId = preferences.getLong("a", 0);
        // With nothing stored the defaults 0 and "" leave the session closed.
        token = preferences.getString("b", "");
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("s", Context.MODE_PRIVATE);
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        saveToPreferences();
    }

    public boolean hasToken() {
        return token != null && !token.isEmpty();
    }

    public void invalidateToken() {
        // Putting a null string into SharedPreferences removes the key, so a later load reads back
        // "".
        setToken(null);
        stateDidChange();
    }
    public void addOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListeners.add(new WeakReference<OnStateChangedListener>(listener));
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        // Iterating backwards lets entries be removed without skipping the next one; cleared
        // references are dropped too.
        for (int i = onStateChangedListeners.size() - 1; i >= 0; i--) {
            OnStateChangedListener l = onStateChangedListeners.get(i).get();
            if (l == null || l == listener) {
                onStateChangedListeners.remove(i);
            }
        }
    }

    public void stateDidChange() {
        // Posting defers the callbacks, so listeners run on the handler's thread after the caller
        // returns.
        Bitacora.handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = onStateChangedListeners.size() - 1; i >= 0; i--) {
                    OnStateChangedListener l = onStateChangedListeners.get(i).get();
                    if (l == null) {
                        onStateChangedListeners.remove(i);
                    } else {
                        l.onSessionStateChanged(Session.this);
                    }
                }
            }
        });
    }
    public interface OnStateChangedListener {
        void onSessionStateChanged(Session session);
    }
}
