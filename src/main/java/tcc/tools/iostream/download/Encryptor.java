package tcc.tools.iostream.download;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tcc.utils.base64.Base64;
import tcc.utils.property.PropertyManager;

/**
 * Signs download links with HmacSHA256 over the locator name, the data and the timestamp. The key
 * is the setting fw.download.secretKey; without it, a random key made once per JVM, so that links
 * verify only on the node that made them.
 */
public class Encryptor
{
    /**
     * The digest is signed with HmacSHA256, so doFinal always yields 32 bytes, and Base64 turns
     * them into a 44-character string.
     */
    private static final String ALGORITHM = "HmacSHA256";
    private static final String SECRET_KEY_PROPERTY = "fw.download.secretKey";
    /**
     * This key is filled once, when the class loads, and is used for every call that finds no
     * configured key.
     */
    private static final byte[] RANDOM_KEY = new byte[32];
    static
    {
        new SecureRandom().nextBytes(RANDOM_KEY);
    }

    public static String getMac(byte[] data, long ts, String locatorName) throws GeneralSecurityException
    {
        // The key setting is read on every call, so a changed key takes effect at the next reload,
        // and links signed earlier stop verifying.
        String secret = PropertyManager.getString(SECRET_KEY_PROPERTY, null);
        byte[] key = secret != null ? secret.getBytes(StandardCharsets.UTF_8) : RANDOM_KEY;
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key, ALGORITHM));
        byte[] name = locatorName.getBytes(StandardCharsets.UTF_8);
        // The name's length comes first so that name and data can't trade bytes: "ab" with "c" and
        // "a" with "bc" sign differently.
        mac.update(ByteBuffer.allocate(4).putInt(name.length).array());
        mac.update(name);
        mac.update(data);
        // The timestamp is added as 8 big-endian bytes.
        mac.update(ByteBuffer.allocate(8).putLong(ts).array());
        return Base64.encodeToString(mac.doFinal());
    }
}
