/*
 * Process-wide holder of user settings kept in one private SharedPreferences file, plus the bridge
 * to native code that derives and checks the collection key. init must run once before getInstance
 * is used. The constructor loads the saved background index, derives the background drawable,
 * accent colour and dialog, action-mode and URL bar styles from it, and then calls nativeInit.
 * Theme and panic-gesture changes are pushed to weakly held listeners. Credential methods keep an
 * optional PIN and a hint in preferences alongside native key password changes, and setCredentials
 * opens the collection database with the derived key.
 */
package it.ixnenex.kyms.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import it.ixnenex.kyms.R;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsManager {
    /**
     * Accent colours for background indexes 0 to 3, in that order.
     */
    private static final int blueColor = Color.parseColor("#448AFF");
    private static final int amberColor = Color.parseColor("#FFAB00");
    private static final int redColor = Color.parseColor("#FF5252");
    private static final int purpleColor = Color.parseColor("#7C4DFF");

    /**
     * Preference file and key names; renaming any of them leaves values already saved under the
     * old name unread.
     */
    private static String sharedPrefsName = "prefSharedPrivate";
    private static String backgroundKey = "prefBackground";
    private static String pinKey = "prefPin";
    private static String hintKey = "prefHint";
    private static String panicGestureKey = "prefPanicGesture";
    private static String interstitialLastShowTimeKey = "prefIntestitialLastShowTime";
    private static String collectionViewPagerHintKey = "prefCollectionViewPagerHint";
    private static String latestShareClassesKey = "prefLatestShareClasses";

    public interface ThemeListener {
        void onThemeChanged();
    }

    public interface PanicGestureListener {
        void onPanicGestureChanged(boolean enabled);
    }

    private static SettingsManager instance;

    /**
     * Only the first call creates the instance; later calls with another Context are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static SettingsManager getInstance() {
        // Must call init first
        return instance;
    }

    private final SharedPreferences prefs;
    private final Context context;

    /**
     * Weak keys mean registering does not keep a listener alive; the map values are unused.
     */
    private WeakHashMap<ThemeListener, Object> themeListeners = new WeakHashMap<>();
    private WeakHashMap<PanicGestureListener, Object> panicListeners = new WeakHashMap<>();

    /**
     * These four are derived from the background index and refreshed together in the constructor
     * and in setBackground.
     */
    private int backgroundRes;
    private int primaryColor;
    private int dialogStyle;
    private int actionModeStyle;
    /**
     * Lazily decoded background, cleared whenever the background changes.
     */
    private Bitmap cachedBitmap;

    private boolean panicGesture;
    private int backgroundIndex;

    private SettingsManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        // Index 0, the blue theme, when nothing is saved.
        int backgroundIndex = prefs.getInt(backgroundKey, 0);
        backgroundRes = backgroundResFor(backgroundIndex);
        primaryColor = colorFor(backgroundIndex);
        dialogStyle = dialogStyleFor(backgroundIndex);
        actionModeStyle = actionModeStyleFor(backgroundIndex);
        panicGesture = prefs.getBoolean(panicGestureKey, false);
        this.backgroundIndex = backgroundIndex;
        // Native state is set up here, before any key method can be reached through the instance.
        nativeInit(context);
    }

    private int backgroundResFor(int backgroundIndex) {
        // An index outside 0..3 is first run through backgroundIndexFor, whose default maps any
        // value that is not one of the four drawables to 0; for example, a stored 7 ends up as the
        // blue background.
        switch (backgroundIndex < 0 || backgroundIndex > 3 ? backgroundIndexFor(backgroundIndex) : backgroundIndex) {
            default:
            case 0:
                return R.drawable.background_blue;
            case 1:
                return R.drawable.background_black;
            case 2:
                return R.drawable.background_red;
            case 3:
                return R.drawable.background_rainbow;
        }
    }

    private int colorFor(int backgroundIndex) {
        // Unknown indexes fall into the shared default and case 0, giving blue; the style helpers
        // below follow the same rule.
        switch (backgroundIndex) {
            default:
            case 0:
                return blueColor;
            case 1:
                return amberColor;
            case 2:
                return redColor;
            case 3:
                return purpleColor;
        }
    }

    private static int dialogStyleFor(int backgroundIndex) {
        switch (backgroundIndex) {
            default:
            case 0:
                return R.style.KymsDialogAlert_Blue;
            case 1:
                return R.style.KymsDialogAlert_Black;
            case 2:
                return R.style.KymsDialogAlert_Red;
            case 3:
                return R.style.KymsDialogAlert_Rainbow;
        }
    }

    private static int actionModeStyleFor(int backgroundIndex) {
        switch (backgroundIndex) {
            default:
            case 0:
                return R.style.KymsActionModeTheme_Blue;
            case 1:
                return R.style.KymsActionModeTheme_Black;
            case 2:
                return R.style.KymsActionModeTheme_Red;
            case 3:
                return R.style.KymsActionModeTheme_Rainbow;
        }
    }

    /**
     * Reads the stored index field, so it follows the most recent setBackground.
     */
    public int urlBarStyle() {
        switch (backgroundIndex) {
            default:
            case 0:
                return R.style.UrlBarTheme_Blue;
            case 1:
                return R.style.UrlBarTheme_Black;
            case 2:
                return R.style.UrlBarTheme_Red;
            case 3:
                return R.style.UrlBarTheme_Rainbow;
        }
    }

    /**
     * Reverse of backgroundResFor; an unrecognised resource id maps to 0.
     */
    private int backgroundIndexFor(int backgroundRes) {
        switch (backgroundRes) {
            default:
            case R.drawable.background_blue:
                return 0;
            case R.drawable.background_black:
                return 1;
            case R.drawable.background_red:
                return 2;
            case R.drawable.background_rainbow:
                return 3;
        }
    }

    /**
     * With an authPassword, credPassword is stored as the PIN and authPassword derives the key;
     * without one, credPassword derives the key and no PIN is written. The hint is saved either
     * way, and the hex key from native generateKey opens the collection database.
     */
    public void setCredentials(String credPassword, String authPassword, String hint) {
        if (authPassword != null) {
            savePin(credPassword);
        } else {
            authPassword = credPassword;
        }
        setHint(hint);

        String hexHash = generateKey(authPassword);
        CollectionStore.getInstance().openDatabase(hexHash);
    }

    public boolean isCollectionHintShown() {
        return prefs.getBoolean(collectionViewPagerHintKey, false);
    }

    public void setCollectionHintShown(boolean hintShown) {
        // apply writes in the background, whereas savePin and setHint use commit, so the PIN and
        // hint are on disk before those calls return.
        prefs.edit().putBoolean(collectionViewPagerHintKey, hintShown).apply();
    }

    public long getInterstitialLastShowTime() {
        return prefs.getLong(interstitialLastShowTimeKey, 0);
    }

    public void setInterstitialLastShowTime(long time) {
        prefs.edit().putLong(interstitialLastShowTimeKey, time).apply();
    }

    private void savePin(String pin) {
        prefs.edit().putString(pinKey, pin).commit();
    }

    public String getPin() {
        return prefs.getString(pinKey, null);
    }

    public void setHint(String hint) {
        prefs.edit().putString(hintKey, hint).commit();
    }

    public String getHint() {
        return prefs.getString(hintKey, null);
    }

    /**
     * True whenever a PIN string is stored, even an empty one; savePin(null) removes the entry.
     */
    public boolean hasPin() {
        return getPin() != null;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    /**
     * Adding the same listener twice keeps a single entry.
     */
    public void addThemeListener(ThemeListener listener) {
        themeListeners.put(listener, null);
    }

    public void removeThemeListener(ThemeListener listener) {
        themeListeners.remove(listener);
    }

    public void addPanicListener(PanicGestureListener listener) {
        panicListeners.put(listener, null);
    }

    public void removePanicListener(PanicGestureListener listener) {
        panicListeners.remove(listener);
    }

    public void setBackground(int resId) {
        // Setting the same resource again does nothing, not even notification.
        if (backgroundRes != resId) {
            backgroundRes = resId;
            int backgroundIndex = backgroundIndexFor(resId);
            primaryColor = colorFor(backgroundIndex);
            dialogStyle = dialogStyleFor(backgroundIndex);
            actionModeStyle = actionModeStyleFor(backgroundIndex);
            // Dropping the cache forces the next getBackgroundBitmap to decode the new drawable.
            cachedBitmap = null;
            prefs.edit().putInt(backgroundKey, backgroundIndex).apply();
            this.backgroundIndex = backgroundIndex;

            // Listeners are copied to an array first, so a listener can unregister inside
            // onThemeChanged without disturbing the iteration.
            Set<ThemeListener> listenerSet = themeListeners.keySet();
            ThemeListener[] listenersCopy = listenerSet.toArray(new ThemeListener[listenerSet.size()]);
            for (ThemeListener listener : listenersCopy) {
                listener.onThemeChanged();
            }
        }
    }

    public Bitmap getBackgroundBitmap() {
        // Decodes once per background and reuses the bitmap afterwards.
        if (cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(context.getResources(), getBackgroundRes());
        }
        return cachedBitmap;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }
    public int getDialogStyle() {
        return dialogStyle;
    }

    public int getActionModeStyle() {
        return actionModeStyle;
    }

    public boolean isPanicGesture() {
        return panicGesture;
    }

    public void setPanicGesture(boolean panicGesture) {
        // Listeners hear only real changes, and they receive the new value.
        if (this.panicGesture != panicGesture) {
            this.panicGesture = panicGesture;
            prefs.edit().putBoolean(panicGestureKey, panicGesture).apply();

            for (PanicGestureListener listener : panicListeners.keySet()) {
                listener.onPanicGestureChanged(panicGesture);
            }
        }
    }

    // JNI API.
    private static native void nativeInit(Context context);
    public boolean hasKey() {
        return nativeHasKey();
    }

    public String generateKey(String password) {
        return nativeGenerateKey(password);
    }

    public String authenticate(String password) throws InvalidKeyException {
        return nativeAuthenticate(password);
    }

    /**
     * Overwrites the PIN and hint, then changes the native key password to newPassword.
     */
    public void changePasswordAndPin(String newPin, String newPassword, String hint) {
        savePin(newPin);
        setHint(hint);
        nativeChangeKeyPassword(newPassword);
    }

    /**
     * With a PIN set, newPassword only replaces the stored PIN, and the hint and native key are
     * untouched; otherwise the hint is saved and the native key password changes.
     */
    public void initPassword(String newPassword, String hint) {
        if (hasPin()) {
            savePin(newPassword);
        } else {
            setHint(hint);
            nativeChangeKeyPassword(newPassword);
        }
    }

    public void changePassword(String newPassword, String hint) {
        setHint(hint);
        nativeChangeKeyPassword(newPassword);
    }

    /**
     * The saved PIN becomes the native key password and the PIN entry is then removed, so
     * afterwards matchesPassword checks the former PIN natively.
     */
    public void resetPassword(String hint) {
        setHint(hint);
        String savedPin = getPin();
        nativeChangeKeyPassword(savedPin);
        savePin(null);
    }

    /**
     * With a PIN stored, the password is compared to it directly; native verification runs only
     * when no PIN exists.
     */
    public boolean matchesPassword(String password) {
        String pin = getPin();
        if (pin != null) {
            return password.equals(pin);
        } else {
            return verifyKey(password);
        }
    }

    public boolean verifyKey(String password) {
        try {
            // The native call does not declare InvalidKeyException; this keeps it catchable.
            if (false) {
                throw (InvalidKeyException) null;
            }
            // A non-null result from native authentication means the password matched; an
            // InvalidKeyException is rethrown unchecked.
            return nativeAuthenticate(password) != null;
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stored as one JSON array string that keeps the list order, and committed synchronously.
     */
    public void saveShareClasses(List<String> classesName) {
        JSONArray array = new JSONArray(classesName);
        prefs.edit().putString(latestShareClassesKey, array.toString()).commit();
    }

    /**
     * Returns an empty list when nothing is saved; on malformed JSON the error is printed and the
     * entries read so far are returned.
     */
    public List<String> getShareClasses() {
        List<String> classes = new ArrayList<>();
        String jsonArrayStr = prefs.getString(latestShareClassesKey, null);
        if (jsonArrayStr != null) {
            try {
                JSONArray array = new JSONArray(jsonArrayStr);
                for (int i = 0; i < array.length(); i++) {
                    classes.add(array.getString(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return classes;
    }

    /**
     * Affects only native key state; the PIN and hint in preferences are left as they are.
     */
    public void clearKey() {
        nativeClearKey();
    }

    private static native boolean nativeHasKey();
    private static native String nativeGenerateKey(String password);
    private static native void nativeClearKey();
    private static native String nativeAuthenticate(String password);
    private static native void nativeChangeKeyPassword(String newPassword);
}
