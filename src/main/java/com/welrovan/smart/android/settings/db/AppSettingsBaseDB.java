package com.welrovan.smart.android.settings.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppSettingsBaseDB {
    public static final String ARRAY_SEPARATOR = "%%%";
    protected static final String ARRAY_SEPARATOR_SUBSTITUTE = "§§§";
    protected final Context _context;
    protected final SharedPreferences _prefApp;
    protected final String _prefAppName;

    /**
     * Constructor
     *
     * @param context
     */
    public AppSettingsBaseDB(final Context context) {
        this(context, "app");
    }

    public AppSettingsBaseDB(final Context context, String prefName) {
        // The application context is kept rather than the caller's, so an Activity is not held by
        // this object.
        super();
        _context = context.getApplicationContext();

        // prefApp
        if (TextUtils.isEmpty(prefName)) {
            prefName = _context.getPackageName() + "_preferences";
        }
        _prefAppName = prefName;
        _prefApp = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Put the given value associated with the given key into the database
     *
     * @param key
     * @param value
     */
    private void putValue(final String key, final String value, final UserPreferenceProvider.KeyType type) {

        // Writes are asynchronous, so a get issued right after a set may still read the old value.
        // The provider row is inserted first, then the matching SharedPreferences entry is written
        // with its typed setter.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                final ContentValues cv = new ContentValues();
                cv.put("pref_key", key);
                cv.put("value", value);
                cv.put("type", type.name());
                final Uri result = _context.getContentResolver()
                        .insert(UserPreferenceProvider.CONTENT_URI, cv);
                // A failed insert is only logged. The SharedPreferences copy below is still
                // written.
                if (result == null) {
                    Log.e("TAG", "Error writing to DB ");
                }
                switch (type) {
                    case Float:
                    case Double:
                        // Double is stored here as a float, so precision beyond float is lost in
                        // the preference copy.
                        _prefApp.edit().putFloat(key, Float.parseFloat(value)).apply();
                        break;
                    case Int:
                        _prefApp.edit().putInt(key, Integer.parseInt(value)).apply();
                        break;
                    case Long:
                        _prefApp.edit().putLong(key, Long.parseLong(value)).apply();
                        break;
                    case Bool:
                        _prefApp.edit().putBoolean(key, value.equals("1")).apply();
                        break;
                    default:
                        _prefApp.edit().putString(key, value).apply();
                        break;
                }
            } catch (Exception e) {
                Log.e("TAG", "Error while put ", e);
            }
        });
    }

    /**
     * Get the value for the given key from the database
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getValue(final String key, final String defaultValue,
                           UserPreferenceProvider.KeyType type) {
        try {
            // Obtain a cursor
            final Cursor cursor = _context.getContentResolver()
                    .query(UserPreferenceProvider.CONTENT_URI,
                            new String[]{"value",
                                    "type"},
                            "pref_key=?", new String[]{key},
                            null);

            if (cursor != null) {
                try {
                    // When the provider returns no row, execution falls through to return the
                    // default. It does not consult SharedPreferences.
                    if (cursor.moveToFirst()) {

                        // Get the value
                        final String value = cursor.getString(0);
                        final String keyType = cursor.getString(1);
                        // If the stored row has a different type than the one requested, the
                        // default is returned instead of a value converted between types.
                        if (!type.name().equals(keyType)) {
                            return defaultValue;
                        }
                        // Return the value
                        return value;
                    }
                } finally {
                    // Close cursor
                    cursor.close();
                }

            } else {

                // No provider available, fall back to the shared preferences
                switch (type) {
                    case Float:
                    case Double:
                        // The default must parse as the requested type. Otherwise this throws, is
                        // caught below, and the raw default is returned.
                        return String.valueOf(_prefApp.getFloat(key, Float.parseFloat(defaultValue)));
                    case Int:
                        return String.valueOf(_prefApp.getInt(key, Integer.parseInt(defaultValue)));
                    case Long:
                        return String.valueOf(_prefApp.getLong(key, Long.parseLong(defaultValue)));
                    case Bool:
                        return _prefApp.getBoolean(key, "1".equals(defaultValue)) ? "1" : "0";
                    default:
                        return _prefApp.getString(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "Error while get  " + key, e);
        }

        // Return default value
        return defaultValue;
    }

    // Convenience methods

    /**
     * Get a string from R.string
     *
     * @param key
     * @return
     */
    public String rstr(final int key) {
        return _context.getString(key);
    }

    /**
     * Get a Boolean from R.bool
     *
     * @param key
     * @return
     */
    public boolean rbool(final int key) {
        return _context.getResources().getBoolean(key);
    }

    /**
     * Get a Color from R.color
     *
     * @param key
     * @return
     */
    public int rcolor(final int key) {
        return ContextCompat.getColor(_context, key);
    }

    /**
     * Save a string to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setString(final String key, final String value) {
        putValue(key, value, UserPreferenceProvider.KeyType.String);
    }

    /**
     * Save a string to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setString(final int key, final String value) {
        putValue(rstr(key), value, UserPreferenceProvider.KeyType.String);
    }

    /**
     * Get a string from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public String getString(final String key, final String defaultValue) {
        return getValue(key, defaultValue, UserPreferenceProvider.KeyType.String);
    }

    /**
     * Get a string from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public String getString(final int key, final String defaultValue) {
        return getValue(rstr(key), defaultValue, UserPreferenceProvider.KeyType.String);
    }

    /**
     * Set a list of strings
     *
     * @param key
     * @param values
     */
    public void setStringList(final int key, final List<String> values) {
        setStringList(rstr(key), values);
    }

    /**
     * Set a list of strings
     *
     * @param key
     * @param values
     */
    public void setStringList(final String key, final List<String> values) {
        if (values != null && !values.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (final String value : values) {
                // Each element is prefixed with the substitute separator, and the first prefix is
                // then stripped. For ["a","b"] this stores "a§§§b". An empty list stores "".
                builder.append(ARRAY_SEPARATOR_SUBSTITUTE).append(value);
            }
            putValue(key, builder.toString().replaceFirst(ARRAY_SEPARATOR_SUBSTITUTE, ""),
                    UserPreferenceProvider.KeyType.StringList);
        } else {
            putValue(key, "", UserPreferenceProvider.KeyType.StringList);
        }
    }

    public List<String> getStringList(final String key) {
        final String value = getValue(key, "", UserPreferenceProvider.KeyType.StringList);
        if (value != null && !value.isEmpty()) {
            // The stored substitute is turned back into ARRAY_SEPARATOR before splitting. An
            // element that itself contains either separator is split apart on reading.
            String valueFinal = value.replaceAll(ARRAY_SEPARATOR_SUBSTITUTE, ARRAY_SEPARATOR);
            // A value made of a single separator means a list of empty entries, and is read as an
            // empty list.
            if (valueFinal.equals(ARRAY_SEPARATOR)) {
                return new ArrayList<>();
            }
            // The list is copied into an ArrayList so callers can modify it. Arrays.asList alone
            // has a fixed size.
            return new ArrayList<>(Arrays.asList(valueFinal.split(ARRAY_SEPARATOR, -1)));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Save an integer to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setInt(final int key, final int value) {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }

    /**
     * Save an integer to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setInt(final String key, final int value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }

    /**
     * Get an integer from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public int getInt(final String key, final int defaultValue) {
        // getValue returns the default on a miss or a type mismatch. A stored non-numeric string
        // would still throw NumberFormatException here.
        return Integer.parseInt(
                getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int));
    }

    /**
     * Get an integer from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public int getInt(final int key, final int defaultValue) {
        return Integer.parseInt(
                getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int));
    }

    /**
     * Save a long to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setLong(final String key, final long value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }

    /**
     * Get a long from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public long getLong(final String key, final long defaultValue) {
        return Long.parseLong(
                getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long));
    }

    /**
     * Save a long to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setLong(final int key, final long value) {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }

    /**
     * Get a long from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public long getLong(final int key, final long defaultValue) {
        return Long.parseLong(
                getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long));
    }

    /**
     * Save a float to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setFloat(final String key, final float value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Float);
    }

    /**
     * Get a float from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public float getFloat(final String key, final float defaultValue) {
        // Float and Double are separate key types. A value saved with setDouble reads back as the
        // default through getFloat, and the reverse.
        return Float.parseFloat(
                getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Float));
    }

    /**
     * Save a double to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setDouble(final String key, final double value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Double);
    }

    /**
     * Get a double from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public double getDouble(final String key, final double defaultValue) {
        return Double.parseDouble(
                getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Double));
    }

    /**
     * Save a boolean to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setBool(final String key, final boolean value) {
        putValue(key, value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }

    /**
     * Get a Boolean from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public boolean getBool(final String key, final boolean defaultValue) {
        // Booleans travel as "1" or "0". Any other stored text reads as false.
        return "1".equals(
                getValue(key, defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }

    /**
     * Save a boolean to the permanent val storage
     *
     * @param key
     * @param value
     */
    public void setBool(final int key, final boolean value) {
        putValue(rstr(key), value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }

    /**
     * Get a boolean from the permanent val storage
     *
     * @param key
     * @param defaultValue *
     * @return
     */
    public boolean getBool(final int key, final boolean defaultValue) {
        return "1".equals(
                getValue(rstr(key), defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }

    /**
     * Get the Boolean resources value
     *
     * @param key
     * @param resource
     * @return
     */
    public boolean getBool(final int key, final int resource) {
        // The default comes from a boolean resource, used only when no stored value of type Bool
        // exists.
        return "1".equals(
                getValue(rstr(key), rbool(resource) ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }

    /**
     * Get the Boolean resources value
     *
     * @param key
     * @param resource
     * @return
     */
    public boolean getBool(final String key, final int resource) {
        return "1".equals(
                getValue(key, rbool(resource) ? "1" : "0", UserPreferenceProvider.KeyType.Bool));
    }
}
