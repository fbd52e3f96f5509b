package com.garrafen.toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class for managing toolbox preferences. Reads in default settings from a config file and writes out preferences when
 * modified by the user. Uses a per-installation secret stored in the preferences for encrypting some values.
 */
public final class Preferences {
    private static final Logger LOGGER = Logger.getLogger(Preferences.class.getName());

    private static final Properties prefs = new Properties();
    private static final File prefsFile;
    private static final SecretKey secret;

    private static boolean changed = false;

    static {
        // A null file means the preferences live only in memory for this run, and write() then
        // never touches disk.
        prefsFile = getDefaultPreferencesFile();
        if (prefsFile != null) {
            try (InputStream stream = new BufferedInputStream(new FileInputStream(prefsFile))) {
                LOGGER.log(Level.INFO, "Loading properties from {0}", prefsFile);
                prefs.load(stream);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to load preferences from " + prefsFile + ": ", e);
            }
        }

        // Must run after loading so that stored values win over the defaults; it also saves any
        // defaults it added.
        verifyDefaultProperties();
        // Must follow verifyDefaultProperties, which creates pref.secret when absent. If
        // generating the secret failed, the property is null here and class initialisation fails.
        secret = readSecret();
    }

    private Preferences() {
        // Don't instantiate
    }

    /**
     * Set a property value. Does not check whether the value is already set. Marks the preferences as changed.
     *
     * @param key   the preference key
     * @param value the preference value
     */
    public static void set(String key, String value) {
        prefs.setProperty(key, value);
        changed = true;
    }

    /**
     * Get a property value.
     *
     * @param key the preference key to use
     * @return the current setting for the preference, or null if it was never set
     */
    public static String get(String key) {
        return prefs.getProperty(key);
    }

    /**
     * Encrypt and store a preference value.
     *
     * @param key   the preference key
     * @param value the preference value
     */
    static void setEncrypted(String key, String value) {
        try {
            // Plain "AES" uses the provider's default mode and padding, so the output of this
            // method can only be read back with the same transformation string.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            prefs.setProperty(key, hexEncode(encrypted));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException e) {
            LOGGER.log(Level.WARNING, "Unable to perform encryption on property.", e);
        }

        // Set even when encryption failed, so the next write() still saves the file with the old
        // value unchanged.
        changed = true;
    }

    /**
     * Get the encrypted value of a preference, decoded.
     *
     * @param key the preference key to use
     * @return the current setting for the preference, or an empty string if it was never set or can't be decrypted
     */
    static String getEncrypted(String key) {
        String property = prefs.getProperty(key);
        // An empty stored value decrypts to an empty string without calling the cipher; the
        // defaults store "" for the password keys.
        if (property == null || property.isEmpty()) {
            return "";
        }

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            // A stored value with an odd number of characters throws IllegalArgumentException from
            // hexDecode, which this catch does not handle.
            byte[] decrypted = cipher.doFinal(hexDecode(property));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException e) {
            LOGGER.log(Level.WARNING, "Unable to perform decryption on property.", e);
        }
        return "";
    }

    /**
     * Make sure we have defaults set for the basics.
     */
    private static void verifyDefaultProperties() {
        verifyDefaultProperty("online.enabled", "false");
        verifyDefaultProperty("online.autoregister", "false");
        verifyDefaultProperty("online.email.address", "");
        verifyDefaultProperty("online.password", "");
        verifyDefaultProperty("online.proxy", "false");
        verifyDefaultProperty("online.proxy.host", "");
        verifyDefaultProperty("online.proxy.port", "");
        verifyDefaultProperty("online.proxy.needs.auth", "");
        verifyDefaultProperty("online.proxy.auth.username", "");
        verifyDefaultProperty("online.proxy.auth.password", "");

        verifyDefaultProperty("show.advanced", "");

        if (prefs.getProperty("pref.secret") == null) {
            try {
                // Only the first run creates the key; changing it afterwards makes every value
                // stored by setEncrypted unreadable.
                prefs.setProperty("pref.secret", generateSecret());
            } catch (NoSuchAlgorithmException e) {
                LOGGER.log(Level.WARNING, "Unable to generate secret: ", e);
            }
        }

        // Writes only if a default or the secret was added, so an unchanged file is not rewritten
        // at startup.
        write();
    }

    /**
     * Write out the preferences file to disk, if it's been changed since the last write.
     */
    public static void write() {
        // Only one write happens per batch of changes: the flag is cleared even when storing
        // failed, so a failed write is not retried unless something changes again.
        if (changed && prefsFile != null) {
            OutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(prefsFile));

                LOGGER.log(Level.INFO, "Writing properties to {0}", prefsFile);
                prefs.store(stream, null);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Problem writing preferences to " + prefsFile + ": ", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Problem closing preferences file.", e);
                    }
                }
            }
            changed = false;
        }
    }

    /**
     * Sets a default property only if there isn't already a value available for it.
     *
     * @param key          the property to check
     * @param defaultValue the default value to set
     */
    private static void verifyDefaultProperty(String key, String defaultValue) {
        if (prefs.getProperty(key) == null) {
            prefs.setProperty(key, defaultValue);
            changed = true;
        }
    }

    /**
     * Returns the default preferences file to be used by default. If that file doesn't exist, an attempt
     * to create it will be made before returning it. If it can't be created, this will return null.
     *
     * @return the default preferences file to use
     */
    private static File getDefaultPreferencesFile() {
        File preferencesDirectory = getPreferencesDirectory();
        if (preferencesDirectory == null) {
            return null;
        }

        // An existing file is returned as is; a new one is created empty so the first load
        // succeeds and defaults fill it.
        File file = new File(preferencesDirectory.getAbsolutePath() + "/toolbox.properties");
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    return file;
                } else {
                    return null;
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Problem identifying the default preferences directory: ", e);
                return null;
            }
        }

        return file;
    }

    /**
     * Returns the main directory for preferences, which may be on Windows, OSX, or Linux. If necessary, it
     * will be created, or null will be returned if it can't.
     *
     * @return the main directory for preferences
     */
    private static File getPreferencesDirectory() {
        File file;
        // Any OS name containing "win" takes this branch, including "Darwin"; other systems use a
        // hidden folder in the home directory.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            // On Windows, we check for a roaming profile
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                File appDataDirectory = new File(appData);
                file = new File(appDataDirectory.getAbsolutePath() + "/Garrafen");
            } else {
                // This shouldn't be null, but just in case, we fall back to a regular profile
                File homeDirectory = new File(System.getProperty("user.home"));
                file = new File(homeDirectory.getAbsolutePath() + "/Garrafen");
            }
        } else {
            File homeDirectory = new File(System.getProperty("user.home"));
            file = new File(homeDirectory.getAbsolutePath() + "/.garrafen");
        }
        if (!file.exists()) {
            // Only the last directory level is created; if a parent is missing, mkdir fails and
            // preferences are not persisted.
            if (!file.mkdir()) {
                return null;
            }
        }
        return file;
    }

    /**
     * Generate a secret usable with this toolbox instance and AES encryption.
     *
     * @return the encoded version of the secret
     */
    private static String generateSecret() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A 128-bit key gives 16 bytes, stored as 32 hex characters.
        keyGenerator.init(128);
        return hexEncode(keyGenerator.generateKey().getEncoded());
    }

    /**
     * Read in the secret for this installation of the toolbox.
     *
     * @return the secret read from the properties file
     */
    private static SecretKey readSecret() {
        // Throws NullPointerException when pref.secret is missing, and an empty secret gives a
        // zero-length key that later fails in cipher.init.
        byte[] bs = hexDecode(prefs.getProperty("pref.secret"));
        return new SecretKeySpec(bs, "AES");
    }

    /**
     * Encode some bytes as a hex string.
     *
     * @param bytes the bytes to encode
     * @return a String of the encoded bytes
     */
    private static String hexEncode(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns a negative byte into 0 to 255, e.g. -1 becomes 255 and is written as
            // "ff".
            String hex = Integer.toHexString(b & 0xFF);
            // Pads single digits so every byte takes exactly two characters, e.g. 10 becomes "0a",
            // which hexDecode relies on.
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Decode some hex bytes into a byte array.
     *
     * @param s the string to decode
     * @return the byte array of the decoded hex string
     * @throws IllegalArgumentException if the string isn't the expected length
     */
    private static byte[] hexDecode(String s) {
        if (s.length() == 0) {
            return new byte[0];
        }

        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex bytes not the correct length.");
        }

        // Only lowercase digits are recognised, matching hexEncode; an uppercase or other
        // character gives indexOf -1 and yields a wrong byte without any error.
        String digits = "0123456789abcdef";
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; i++) {
            // Each pair combines high and low nibbles, e.g. "3f" gives 3 << 4 plus 15, which is
            // 63.
            bytes[i] = (byte) (
                    (digits.indexOf(s.charAt((i * 2))) << 4)
                            + digits.indexOf(s.charAt((i * 2) + 1))
            );
        }
        return bytes;
    }
}
