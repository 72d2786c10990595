/*
 * Encrypts and decrypts payloads with AES-GCM under a 44-byte key-plus-IV array, and wraps that
 * array with RSA-OAEP so it can be sent under a public key and recovered with the matching private
 * key. generateEncryptionKey or encryptFilestream build the array, and encryptEncryptionKey seals
 * it with a Base64 public key. decryptEncryptionKey opens it before the decrypt overloads split it
 * back into key and IV. Ciphertext travels as Base64 in the public overloads and in the stream
 * wrappers. appendTimeToEncryptionKey can add a 9-byte timestamp prefix, which lets
 * checkValidityAndGetEncryptionKey reject stale keys, and a separate hex-input decrypt handles
 * values under a fixed AES-128 key.
 */
package com.adventnet.iam.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class EncryptUtil {

    private static final Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());

    // RSA Constants
    static final String RSA = "RSA";
    /**
     * RSA key length in bits; with OAEP over SHA-256 a 2048-bit key accepts at most 256 - 2*32 - 2
     * = 190 bytes of input, ample for the 44-byte key-plus-IV.
     */
    static final int KEYSIZE_2048 = 2048;
    static final String RSA_ECB_OAEP = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
    static final String SHA_256 = "SHA-256";
    static final String MGF1 = "MGF1";

    // AES Constants
    static final String AES = "AES";
    /**
     * The class's own mode flags for getCipherInstance, not the Cipher constants;
     * Cipher.DECRYPT_MODE is 2, so passing it here would match neither branch.
     */
    static final int ENCRYPTMODE = 1;
    static final int DECRYPTMODE = 0;
    static final String BC = "BC";//No I18N
    static final String AES_GCM_MODE = "AES/GCM/NoPadding"; // NO I18N
    /**
     * Tag length in bytes; getCipherInstance passes the same 128 bits as a literal, so each
     * ciphertext is 16 bytes longer than its plaintext.
     */
    static final int GCM_TAG_LENGTH = 16;

    // Extra Constants
    static final String BASE64_ENCODING="Base64";
    private static final String UTF_8="UTF-8";
    static final String DEF_SERVER_KEY_ID="3ff8ab8e30889ee7851eecad7809fea9";//No I18N
    /**
     * The constant's UTF-8 bytes are cut or zero-padded to exactly 16, giving the AES-128 key that
     * only the hex decrypt uses.
     */
    private static final byte[] PADDED_KEY_BYTES=Arrays.copyOf("<LEGACY_AES_KEY>".getBytes(Charset.forName(UTF_8)), 16);

    /**
     * Returns null when SecurityUtil.isValid rejects the text, whereas the matching decrypt hands
     * such input back unchanged. Example: 5 UTF-8 bytes become 21 bytes of GCM output and then 28
     * Base64 characters.
     */
    public static String encrypt(String data, byte[] encryptionKey) throws Exception {
        // Default provider - AES
        if(SecurityUtil.isValid(data))
        {
            byte[] encryptedData = encryptData(data.getBytes(UTF_8), encryptionKey);
            return new String(base64Encode(encryptedData), UTF_8);
        }
        return null;
    }

    /**
     * Unlike the String overload, this makes no validity check; the result is Base64 bytes, not
     * raw ciphertext.
     */
    public static byte[] encrypt(byte[] data, byte[] encryptionKey) throws Exception {
        // Default provider - AES
        byte[] encryptedData = encryptData(data, encryptionKey);
        return base64Encode(encryptedData);
    }

    // pure decrypt
    public static String decrypt (String data, byte[] encryptionKey) throws Exception {
        if(!SecurityUtil.isValid(data))
        {
            return data;
        }
        // Base64 is decoded first, then GCM verifies the tag inside doFinal, so a wrong key or
        // altered text throws rather than returning garbage.
        byte[] decryptedData = decryptData(base64Decode(data), encryptionKey);
        return new String(decryptedData, UTF_8);
    }

    /**
     * The key argument is the Base64 RSA-OAEP output of encryptEncryptionKey; it is unwrapped to
     * the raw key-plus-IV before the AES step, and no timestamp prefix is stripped here.
     */
    public static String decrypt(String data, String encryptionKey, String privateKey) throws Exception {
        byte[] encryptKey=decryptEncryptionKey(encryptionKey, privateKey);
        return decrypt(data, encryptKey);
    }

    /**
     * Reads the whole stream into memory, then expects the same Base64 text that the
     * encryptFilestream wrapper writes.
     */
    public static byte[] decrypt(InputStream data, byte[] encryptionKey) throws Exception {
        // Default provider - AES
        return decryptData(base64Decode(IOUtils.toByteArray(data)), encryptionKey);
    }

    public static byte[] decrypt(InputStream data, String encryptionKey, String privateKey) throws Exception {
        byte[] encryptKey=decryptEncryptionKey(encryptionKey, privateKey);
        return decrypt(data, encryptKey);
    }

    public static byte[] decrypt(byte[] data, byte[] encryptionKey) throws Exception {
        return decryptData(base64Decode(data), encryptionKey);
    }

    private static byte[] encryptData(byte[] data, byte[] encryptionKey) throws Exception {
        // Bytes 0–31 are the AES-256 key and everything after is the IV; a 44-byte
        // generateEncryptionKey array therefore leaves a 12-byte IV.
        byte[] key=Arrays.copyOfRange(encryptionKey, 0, 32);
        byte[] iv=Arrays.copyOfRange(encryptionKey, 32, encryptionKey.length);
        return encryptData(data, key, iv);
    }

    static byte[] encryptData(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = getCipherInstance(key, iv, ENCRYPTMODE);
        return cipher.doFinal(data, 0, data.length);
    }

    private static byte[] decryptData(byte[] data, byte[] encryptionKey) throws Exception {
        byte[] key=Arrays.copyOfRange(encryptionKey, 0, 32);
        byte[] iv=Arrays.copyOfRange(encryptionKey, 32, encryptionKey.length);
        // Mirrors encryptData's split, so both sides derive the same key and IV from one array.
        Cipher cipher = getCipherInstance(key, iv, DECRYPTMODE);
        return cipher.doFinal(data, 0, data.length);

    }

    private static Cipher getCipherInstance(byte[] key, byte[] iv, int mode) throws Exception
    {
        Cipher cipher=Cipher.getInstance(AES_GCM_MODE);

        SecretKeySpec secretKeySpec=new SecretKeySpec(key, AES);
        GCMParameterSpec gcmParameterSpec=new GCMParameterSpec(128, iv);
        // Only the two class flags initialise the cipher; any other value returns it
        // uninitialised.
        if(mode==ENCRYPTMODE)
        {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
        }
        else if(mode==DECRYPTMODE)
        {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,gcmParameterSpec);
        }
        return cipher;
    }

    public static byte[] generateEncryptionKey()
    {
        byte[] key=getAESKey();
        byte[] iv=getAESGCMIV();
        // 32 + 12 = 44 bytes, key first and IV second, the order encryptData and decryptData split
        // on.
        byte[] keyIv=new byte[key.length+iv.length];
        ByteBuffer buffer=ByteBuffer.wrap(keyIv);
        buffer.put(key);
        buffer.put(iv);
        keyIv=buffer.array();
        return keyIv;
    }

    public static byte[] appendTimeToEncryptionKey(byte[] keyIv)
    {
        // 9 extra bytes hold an 8-byte big-endian millisecond time and a '-' delimiter, so a
        // 44-byte key becomes 53 bytes.
        byte[] wafEncryption=new byte[9+keyIv.length];
        ByteBuffer buffer=ByteBuffer.wrap(wafEncryption);
        buffer.putLong(System.currentTimeMillis());
        buffer.put((byte)'-');// NO I18N
        buffer.put(keyIv);
        wafEncryption=buffer.array();
        return wafEncryption;
    }

    public static byte[] getAESKey()
    {
        SecureRandom secureRandom=new SecureRandom();
        byte[] bytes=new byte[32];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    public static byte[] getAESGCMIV()
    {
        SecureRandom secureRandom=new SecureRandom();
        // 12 bytes is the usual GCM nonce length.
        byte[] bytes=new byte[12];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    public static String encryptEncryptionKey(byte[] encryptionKey, String publicKeyStr) throws Exception
    {
        byte[] publicKeyBytes  = base64Decode(publicKeyStr);
        X509EncodedKeySpec keySpec=new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory   = KeyFactory.getInstance(RSA);
       
        PublicKey publicKey     = keyFactory.generatePublic(keySpec);
        Cipher encryptCipher = Cipher.getInstance(RSA_ECB_OAEP);
        // Both the OAEP digest and the MGF1 digest are set to SHA-256 explicitly so they are not
        // left to provider defaults; decryptEncryptionKey builds the identical spec.
        OAEPParameterSpec oaepParams = new OAEPParameterSpec(SHA_256, MGF1, new MGF1ParameterSpec(SHA_256), PSource.PSpecified.DEFAULT);
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
        // With a 2048-bit key the output is 256 bytes, or 344 Base64 characters.
        byte[] encryptedBytes=encryptCipher.doFinal(encryptionKey);
        return base64EncodeToString(encryptedBytes);
    }


    public static byte[] decryptEncryptionKey(String encryptionKey, String privateKeyStr) throws Exception
    {
        // Expects the Base64 PKCS#8 form that generateKeyPair stores under privatekey.
        byte[] privateKeyBytes=base64Decode(privateKeyStr);
        PKCS8EncodedKeySpec spec=new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory kf=KeyFactory.getInstance(RSA);
        PrivateKey privateKey=kf.generatePrivate(spec);
        Cipher decryptCipher = Cipher.getInstance(RSA_ECB_OAEP);
        OAEPParameterSpec oaepParams = new OAEPParameterSpec(SHA_256, MGF1, new MGF1ParameterSpec(SHA_256), PSource.PSpecified.DEFAULT);
        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
        return decryptCipher.doFinal(base64Decode(encryptionKey));
    }

    static byte[] checkValidityAndGetEncryptionKey(byte[] encryptionKey, boolean isEnablePayloadEncryptionKeyTimeout, long keyExpiryTime)
    {
        if(isEnablePayloadEncryptionKeyTimeout) {
            // Prefix layout from appendTimeToEncryptionKey: bytes 0–7 hold the time and byte 8
            // holds the '-'.
            int delimiterIndex=8;
            if (encryptionKey[delimiterIndex] != '-') {// NO I18N
                LOGGER.log(Level.SEVERE, "Could not verify waf encryption key validity as time is missing.");
                throw new IAMSecurityException("INVALID_PAYLOAD_ENCRYPTION_KEY");
            }

            byte[] generatedTime = Arrays.copyOfRange(encryptionKey, 0, delimiterIndex);
            long generatedTimeAsLong = ByteBuffer.wrap(generatedTime).getLong();
            // Math.abs treats a time in the future the same as one in the past. Example: generated
            // at 1000, now 7000, expiry 5000 gives a diff of 6000, which is over 5000, so the key
            // is rejected.
            long diffTime = Math.abs(System.currentTimeMillis() - generatedTimeAsLong);
            if (diffTime > keyExpiryTime) {
                LOGGER.log(Level.SEVERE, "WAF Encryption key is expired. Generated Time : \"{0}\" Expiry Time : \"{1}\" Diff Time : \"{2}\"", new Object[] {generatedTimeAsLong, keyExpiryTime, diffTime});
                throw new IAMSecurityException("PAYLOAD_ENCRYPTION_KEY_EXPIRED");
            }
            // Drops the 9-byte prefix, leaving the key-plus-IV; with the flag off, the input is
            // returned untouched, prefix and all.
            encryptionKey=Arrays.copyOfRange(encryptionKey, delimiterIndex+1, encryptionKey.length);
        }
        return encryptionKey;
    }

    static String base64EncodeToString(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] base64Encode(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }

    static byte[] base64Decode(byte[] data)
    {
        return Base64.getDecoder().decode(data);
    }

    static byte[] base64Decode(String data)
    {
        return Base64.getDecoder().decode(data);
    }

    public static Object[] encryptFilestream(BufferedOutputStream out, String publicKey) throws Exception
    {
        // Builds a fresh 44-byte key-plus-IV just as generateEncryptionKey does.
        byte[] key=getAESKey();
        byte[] iv=getAESGCMIV();
        byte[] keyIv=new byte[key.length+iv.length];
        ByteBuffer buffer=ByteBuffer.wrap(keyIv);
        buffer.put(key);
        buffer.put(iv);
        keyIv=buffer.array();
        String encryptedKeyIv=encryptEncryptionKey(keyIv, publicKey);
        // Element 0 is the RSA-wrapped key for the reader, and element 1 is the OutputStream to
        // write plaintext into.
        return new Object[] {encryptedKeyIv, encryptFilestream(out, key, iv)};
    }


    static OutputStream encryptFilestream(BufferedOutputStream out, byte[] key, byte[] iv) throws Exception
    {
        Cipher encryptCipher = getCipherInstance(key, iv, ENCRYPTMODE);
        
        // Writes pass through the cipher, then Base64, then out. The caller must close the
        // returned stream: only then does the cipher emit the GCM tag and the encoder flush its
        // last bytes, and closing it also closes out.
        OutputStream eos=Base64.getEncoder().wrap(out);
        return new CipherOutputStream(eos, encryptCipher);
    }

    static InputStream decryptFilestream(BufferedInputStream in, byte[] decryptedKeyIv) throws Exception
    {
        byte[] key=Arrays.copyOfRange(decryptedKeyIv, 0, 32);
        // Uses the same 32-byte key and rest-as-IV split as decryptData.
        byte[] iv=Arrays.copyOfRange(decryptedKeyIv, 32, decryptedKeyIv.length);
        return decryptFilestream(in, key, iv);
    }

    static InputStream decryptFilestream(BufferedInputStream in, byte[] key, byte[] iv) throws Exception
    {            
    	// Reverses the writer's order, so Base64 is decoded before the bytes reach the cipher.
    	InputStream dis=java.util.Base64.getDecoder().wrap(in);
    
        Cipher decryptCipher = getCipherInstance(key, iv, DECRYPTMODE);

        return new CipherInputStream(dis, decryptCipher);
    }

    public static JSONObject generateKeyPair(String algorithm, int keySize) throws Exception
    {
        KeyPairGenerator kpGen = KeyPairGenerator.getInstance(algorithm);
        kpGen.initialize(keySize);
        KeyPair rsaKeyPair = kpGen.generateKeyPair();
        // For RSA, getEncoded gives PKCS#8 for the private key and X.509 for the public key, the
        // forms decryptEncryptionKey and encryptEncryptionKey parse.
        String privateKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded());
        String publicKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());
        // Yields a label such as RSA_2048 for generateKeyPair(RSA, KEYSIZE_2048); the generator
        // has already been created from the bare name.
        algorithm = algorithm+"_"+keySize;
        JSONObject keyPairObject = new JSONObject();
        keyPairObject.put("publickey",publicKey); //No I18N
        keyPairObject.put("privatekey",privateKey); //No I18N
        keyPairObject.put("algorithm",algorithm); //No I18N
        return keyPairObject;        
    }


    // hex-encoded AES decryption with a fixed key; returns the input unchanged if it cannot be decrypted
    public static String checkAndDecrypt(String val) throws Exception {
      // Only IllegalBlockSizeException, raised when the decoded bytes are not a whole number of
      // cipher blocks, is absorbed; other failures, such as bad padding, propagate.
      try {
        return decrypt(val);
      }
      catch(IllegalBlockSizeException ibse) {
        return val;
      }
   }

   public static String decrypt(String s) throws Exception
   {   
     // Each match is one pair of hex digits; for example, "0aFF" yields the bytes 0x0A and 0xFF.
     Pattern p= Pattern.compile("\\p{XDigit}\\p{XDigit}");
     byte[] encryptedBytes = null;
     Matcher m = p.matcher(s);		  
     // s.length()/2 is 0 only for lengths 0 and 1, and then the array is sized by the string
     // length instead.
     if(s.length()/2 == 0)
           encryptedBytes = new byte[s.length()];
     else		  
           encryptedBytes = new byte[s.length()/2];
     int k = 0;
     while(m.find()) {
           encryptedBytes[k++] =  Integer.valueOf(m.group(), 16).byteValue();
     }   

     
	   
     SecretKeySpec skeySpec = new SecretKeySpec(PADDED_KEY_BYTES, AES);
     // Plain AES takes the provider's default mode and padding and no IV, unlike the GCM path.
     Cipher cipher = Cipher.getInstance(AES);
     cipher.init(Cipher.DECRYPT_MODE, skeySpec);
     return new String(cipher.doFinal(encryptedBytes), UTF_8);
   }
}
