package tw.com.meldarix.wghserieslibrary.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.com.meldarix.commonlibrary.BuildConfig;

/**
 * The symmetric scheme that the app and its web service share: AES-128/CBC/PKCS5 with a key and IV
 * taken from the SHA-256 of {@link BuildConfig#Password}, written as URL-safe Base64. It is
 * deterministic, so the database finds rows by the encrypted value, and its text is safe inside SQL
 * quotes, XML and URLs. Null stays null; text that is not this scheme's decrypts to null.
 */
public class CryptoUtil {
    private static CryptoUtil instance;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private CryptoUtil() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(BuildConfig.Password.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(hash, 0, 16, "AES");
            iv = new IvParameterSpec(hash, 16, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized CryptoUtil getInstance() {
        if (instance == null) {
            instance = new CryptoUtil();
        }
        return instance;
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
