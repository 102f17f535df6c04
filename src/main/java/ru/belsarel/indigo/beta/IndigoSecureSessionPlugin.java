/*
 * A Capacitor plugin that keeps one device session token encrypted with an AES-GCM key held in the
 * Android Keystore. save encrypts the token and writes it to private SharedPreferences as
 * "iv:ciphertext", both parts in Base64; read reverses this, and clear removes the record. key()
 * creates the key on first use and reuses it afterwards, so read can decrypt only records written
 * under the same alias. Failures reach JavaScript as fixed rejection messages, without the
 * underlying exception.
 */
package ru.belsarel.indigo.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "IndigoSecureSession")
public class IndigoSecureSessionPlugin extends Plugin {
  private static final String PREFS = "indigo-beta-secure-session";
  /**
   * read and save look up the key by this alias and create a fresh key when it is absent, so
   * records written under another alias cannot be decrypted.
   */
  private static final String KEY_ALIAS = "indigo-beta-child-session-v1";
  private static final String CHILD_TOKEN = "child-token";

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded before use; it takes no stream and no password.
    keyStore.load(null);
    SecretKey existing = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    // The stored key is returned when present; a new key is generated only when the alias has
    // none.
    if (existing != null) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // These key parameters match the "AES/GCM/NoPadding" transformation used by read and save.
    generator.init(new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    // Generating the key registers it under the alias, so the next call finds it as existing.
    return generator.generateKey();
  }

  @PluginMethod
  public void read(PluginCall call) {
    try {
      JSObject result = new JSObject();
      String encoded = prefs().getString(CHILD_TOKEN, null);
      if (encoded != null) {
        // The split stops at the first colon, and Base64 output contains no colon, so a
        // well-formed record yields exactly the IV and the ciphertext.
        String[] parts = encoded.split(":", 2);
        if (parts.length != 2) throw new IllegalStateException("Invalid secure session record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        );
        // doFinal checks the GCM tag, so an altered record, or a key missing from the keystore,
        // throws and leads to the rejection below.
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        result.put("token", new String(plain, StandardCharsets.UTF_8));
      }
      // When nothing is stored, the call resolves with an empty object, so a missing token is not
      // treated as an error.
      call.resolve(result);
    } catch (Exception error) {
      // Any failure (bad format, decoding, key access or authentication) maps to this one message,
      // and the unreadable record stays in place until save or clear replaces it.
      call.reject("Защищённая сессия недоступна. Подключите устройство заново.");
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    String token = call.getString("token");
    // Tokens shorter than 16 or longer than 4096 characters are rejected before the keystore is
    // touched.
    if (token == null || token.length() < 16 || token.length() > 4096) {
      call.reject("Недопустимая сессия устройства.");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // init picks a random IV; getIV reads it back so it can be stored beside the ciphertext,
      // since decryption needs it.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":"
        + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      // commit writes synchronously and reports success, so resolve runs only after the record is
      // persisted.
      if (!prefs().edit().putString(CHILD_TOKEN, payload).commit()) {
        throw new IllegalStateException("Could not persist secure session");
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Не удалось сохранить защищённую сессию устройства.");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Only the stored record is removed; the keystore key stays under its alias and is reused by
    // the next save.
    if (prefs().edit().remove(CHILD_TOKEN).commit()) call.resolve();
    else call.reject("Не удалось удалить защищённую сессию устройства.");
  }
}
