/*
 * Runs the server side of a pairing handshake and then encrypts and decrypts messages with the key
 * it yields. generateServerHello must run first: it hashes the PIN into an AES key, encrypts a
 * fixed 128-byte value, passes it through the table-driven block transform in aesRoundBlock, and
 * stores the user id, AES key and a session hash in static fields. parseClientHello reads those
 * fields to check the client reply and fills sakepContext. generateServerAcknowledge,
 * verifyClientAcknowledge and getKey all read sakepContext. The static fields are shared by all
 * callers, so only one handshake can be in progress at a time.
 */
package com.allefen.control.devices;

import android.text.TextUtils;

import com.allefen.config.AppConfig;
import com.allefen.util.Logger;
import com.allefen.util.ResultCallback;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SakepCipher {
    private final static String logTag = "com.allefen.control.devices.SakepCipher";

    private static String pin;

    /**
     * Set by generateServerHello; parseClientHello hashes its UTF-8 bytes into the client check
     * and into the key input.
     */
    private static String userId;

    /**
     * Lowercase hex of a 20-byte SHA-1, 40 characters; parseClientHello decodes it back to 20
     * bytes.
     */
    private static String sessionKey;

    /**
     * First 16 bytes of the SHA-1 of the PIN; parseClientHello decrypts the client block with it.
     */
    private static byte[] aesKey;

    /**
     * Null until parseClientHello succeeds, then 64 values: [0,16) block key, [16,36) key hash,
     * [36,56) session hash, 56 holds 0x04, rest zero.
     */
    private static int[] sakepContext;

    /**
     * Filled from assets at class load, so the context from AppConfig must exist before this class
     * is first touched; a failed read leaves an empty string and the getter retries on its next
     * call.
     */
    private static String samsungEncKey = getSamsungTvKey(true);

    private static String samsungDecKey = getSamsungTvKey(false);

    private static String samsungTransformArray = getSamsungTvTransformArray();

    /**
     * Decodes to 128 bytes, a multiple of the 16-byte AES block, so CBC without padding accepts
     * it.
     */
    private static String primeHex = "2cb12bb2cbf7cec713c0fff7b59ae68a96784ae517f41d259a45d20556177c0ffe951ca60ec03a990c9412619d1bee30adc7773088c5721664cffcedacf6d251cb4b76e2fd7aef09b3ae9f9496ac8d94ed2b262eee37291c8b237e880cc7c021fb1be0881f3d0bffa4234d3b8e6a61530c00473ce169c025f47fcc001d9b8051";

    /**
     * Exponent and modulus for the modular exponentiation in parseClientHello.
     */
    private static String exponentHex = "2fd6334713816fae018cdee4656c5033a8d6b00e8eaea07b3624999242e96247112dcd019c4191f4643c3ce1605002b2e506e7f1d1ef8d9b8044e46d37c0d5263216a87cd783aa185490436c4a0cb2c524e15bc1bfeae703bcbc4b74a0540202e8d79cadaae85c6f9c218bc1107d1f5b4b9bd87160e782f4e436eeb17485ab4d";

    private static String modulusHex = "b361eb0ab01c3439f2c16ffda7b05e3e320701ebee3e249123c3586765fd5bf6c1dfa88bb6bb5da3fde74737cd88b6a26c5ca31d81d18e3515533d08df619317063224cf0943a2f29a5fe60c1c31ddf28334ed76a6478a1122fb24c4a94c8711617ddfe90cf02e643cd82d4748d6d4a7ca2f47d88563aa2baf6482e124acd7dd";

    private static String spareHex = "abf9ef8e957c6ee4d490f9a03a64782e3e59976e212dd1bc7ee49932d3c40d8a799eeb399aa9e0fe000ca9bbb133af9c78a875bcde1c328493a27029035a868a91449326d91d4d712af352910be8c5fb985917411edd2a428bd6151eda08f0c18547c04d193c3d30588250e2fe60b847f250915e56e8f25557194618e7832f73";

    /**
     * 24 groups of four, each a different ordering of 0..3; an offset of n*4 selects the n-th
     * ordering.
     */
    private static int[] shuffleTable = {0, 1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 2, 3, 1, 0, 3, 1, 2, 0,
            3, 2, 1, 1, 0, 2, 3, 1, 0, 3, 2, 1, 2, 0, 3, 1, 2, 3, 0, 1, 3,
            0, 2, 1, 3, 2, 0, 2, 0, 1, 3, 2, 0, 3, 1, 2, 1, 0, 3, 2, 1, 3,
            0, 2, 3, 0, 1, 2, 3, 1, 0, 3, 0, 1, 2, 3, 0, 2, 1, 3, 1, 0, 2,
            3, 1, 2, 0, 3, 2, 0, 1, 3, 2, 1, 0,};

    /**
     * Create the server hello payload
     * @param userid
     * @param pinCode
     */
    public static String generateServerHello(String userid, String pinCode) {
        // Either value missing gives an empty string and leaves the stored handshake state
        // untouched.
        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(pinCode)) {
            Logger.debug(logTag, "generateServerHello error: Empty userId or PIN");
            return "";
        }

        try {
            String result;
            String sessionTmp;

            // Hex from the asset becomes unsigned 0..255 values, so table lookups never get a
            // negative index.
            byte[] encKey = Hex.decodeHex(samsungEncKey.toCharArray());
            int[] encKeyTable = bytesToInts(encKey);

            // The PIN string is hashed as UTF-8 bytes; only the first 16 of the 20 digest bytes
            // become the AES-128 key.
            byte[] sha1Hash = DigestUtils.sha1(pinCode);

            byte[] aesKey = Arrays.copyOfRange(sha1Hash, 0, 16);
            byte[] input = Hex.decodeHex(primeHex.toCharArray());

            SecretKeySpec spec = new SecretKeySpec(aesKey, "AES");

            // Zero IV and no padding make the result depend only on PIN and input;
            // parseClientHello relies on this to undo it with the same key.
            Cipher c = Cipher.getInstance("AES_128/CBC/NOPADDING");
            byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            c.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] encrypted = c.doFinal(input);

            int[] encryptedValues = bytesToInts(encrypted);

            // Transform the encrypted prime with the enc key table, 16 values at a time
            int offset = 0;
            // 128 encrypted bytes are transformed in 8 blocks of 16; a failed block leaves zeros
            // in its slot.
            int dataLen = 128;
            int[] decodedData = new int[encryptedValues.length];

            do {
                // 164432 selects 10 rounds in aesRoundBlock.
                int[] results = aesRoundBlock(encKeyTable, 164432, encryptedValues, offset);

                if (results != null && results.length > 0) {
                    for (int i = 0; i < results.length; i++) {
                        int ix = offset + i;

                        decodedData[ix] = results[i];
                    }
                } else {
                    Logger.error(logTag, "generateServerHello: swapv2process data error.");
                }

                offset += 16;
            } while (offset < dataLen);

            // The character count becomes at least two hex digits, e.g. 5 gives "05" and 20 gives
            // "14"; with the "000000" prefix this forms a 4-byte big-endian length for ids under
            // 256 characters.
            int len = userid.length();
            String lenString = "";

            if (len < 16) {
                lenString += "0";
            }

            lenString += Integer.toHexString(len);

            String userIdHex = new String(Hex.encodeHex(StringUtils.getBytesUtf8(userid)));
            String rsaEnc = new String(Hex.encodeHex(intsToBytes(decodedData)));
            // Layout is 4-byte length, user id bytes, then 128 transformed bytes, the same layout
            // parseClientHello reads from the client at byte 11.
            String encryptedUserData = "000000" + lenString + userIdHex + rsaEnc;

            // Keep the context globally
            SakepCipher.pin = pinCode;
            // State kept for parseClientHello, which fails if these are unset.
            SakepCipher.userId = userid;
            SakepCipher.aesKey = aesKey;

            // The hex text itself is hashed, not the bytes it encodes; the result is stored as hex
            // in sessionKey.
            sha1Hash = DigestUtils.sha1(encryptedUserData);

            sessionTmp = new String(Hex.encodeHex(sha1Hash));
            SakepCipher.sessionKey = sessionTmp;

            // Payload length is 4 length bytes plus id plus 128, e.g. id length 3 gives 135,
            // written as "87" unpadded.
            len += 132;
            String prefix = "01020000000000000000";

            String serverHello = prefix + Integer.toHexString(len) + encryptedUserData + "0000000000";
            // Upper-casing changes only the hex letters.
            serverHello = serverHello.toUpperCase();

            result = serverHello;

            Logger.debug(logTag, "generateServerHello - result:" + result);
            return result;
        } catch (Exception e) {
            Logger.error(logTag, "generateServerHello:" + e.getMessage());
            return "";
        }
    }

    /**
     * Parse the client hello payload
     * @param data
     * @return -1 for empty or rejected data, zero otherwise
     */
    public static int parseClientHello(String data) {
        // Expects hex for: bytes 11..14 a big-endian id length L, L id bytes, 128 transformed
        // bytes, a 20-byte SHA-1, then a zero byte and a zero 4-byte value.
        Logger.debug(logTag, "parseClientHello:" + data);

        if (TextUtils.isEmpty(data)) {
            Logger.debug(logTag, "parseClientHello error: empty data");
            return -1;
        }

        try {
            // The decrypt table drives the block transform; the transform array feeds
            // deriveBlockKey.
            byte[] decKey = Hex.decodeHex(samsungDecKey.toCharArray());
            int[] decKeyTable = bytesToInts(decKey);

            byte[] transformBytes = Hex.decodeHex(samsungTransformArray.toCharArray());
            int[] transformArray = bytesToInts(transformBytes);

            byte[] totalData = Hex.decodeHex(data.toCharArray());

            // Null before generateServerHello has run; the exception is caught and gives -1.
            byte[] sessionKeyBytes = Hex.decodeHex(sessionKey.toCharArray());
            bytesToUint32(totalData, 7);

            // For L, the session hash input is the L+132 bytes from byte 11 followed by the 20
            // session key bytes, hence L+152.
            int userIdLength = bytesToUint32(totalData, 11);
            byte[] sessionHashInput = new byte[userIdLength + 152];

            byte[] helloData = Arrays.copyOfRange(totalData, 11, userIdLength + 132 + 11);
            byte[] sessionKeyPart = Arrays.copyOfRange(sessionKeyBytes, 0, 20);

            for (int i = 0; i < helloData.length; i++)
                sessionHashInput[i] = helloData[i];

            for (int i = 0; i < sessionKeyPart.length; i++)
                sessionHashInput[helloData.length + i] = sessionKeyPart[i];

            // The client id is copied into an array one byte longer than needed; only its first L
            // bytes are used later.
            byte[] paddedUserId = new byte[userIdLength + 1];
            int userIdEnd = userIdLength + 15;
            byte[] clientUserId = Arrays.copyOfRange(totalData, 15, userIdEnd);

            for (int i = 0; i < clientUserId.length; i++)
                paddedUserId[i] = clientUserId[i];

            // Transform with the dec key table
            int offset = 0;
            int dataLen = 128;
            int[] decodedData = new int[dataLen];

            int dataEnd = userIdEnd + dataLen;
            // The transformed block starts right after the client id at byte 15+L.
            byte[] encryptedBytes = Arrays.copyOfRange(totalData, userIdEnd, dataEnd);
            int[] encryptedValues = bytesToInts(encryptedBytes);

            do {
                // Same 10-round walk as generateServerHello, but with the decrypt table.
                int[] results = aesRoundBlock(decKeyTable, 164432, encryptedValues, offset);

                if (results != null && results.length > 0) {
                    for (int i = 0; i < results.length; i++) {
                        int ix = offset + i;

                        decodedData[ix] = results[i];
                    }
                } else {
                    Logger.error(logTag, "parseClientHello error");
                }

                offset += 16;
            } while (offset < dataLen);

            new BigInteger(primeHex, 16);
            BigInteger exponent = new BigInteger(exponentHex, 16);
            BigInteger modulus = new BigInteger(modulusHex, 16);
            new BigInteger(spareHex, 16);

            // Uses the key stored by generateServerHello; a PIN that differs from the client's
            // yields wrong bytes and the hash check below fails.
            SecretKeySpec spec = new SecretKeySpec(aesKey, "AES");

            Cipher c = Cipher.getInstance("AES_128/CBC/NOPADDING");
            byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            c.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));

            byte[] bytesAes = intsToBytes(decodedData);
            byte[] decrypted = c.doFinal(bytesAes);

            String strAes = new String(Hex.encodeHex(decrypted));
            BigInteger bigIntMod = new BigInteger(strAes, 16);
            // The decrypted 128 bytes, read as an unsigned big-endian number, are raised to the
            // exponent modulo the modulus.
            BigInteger modPow = bigIntMod.modPow(exponent, modulus);
            String strPow = modPow.toString(16);
            char[] temp = strPow.toCharArray();

            Logger.debug(logTag, "char array:" + temp.length);

            // the 128-byte value, with the leading zeros that toString drops
            byte[] hx = Hex.decodeHex(String.format("%256s", strPow).replace(' ', '0').toCharArray());

            int keepEnd = dataEnd + 20;
            // The 20 bytes after the transformed block are the client's hash.
            byte[] clientHash = Arrays.copyOfRange(totalData, dataEnd, keepEnd);
            byte[] userIdData = StringUtils.getBytesUtf8(userId);
            String userIdHex = new String(Hex.encodeHex(userIdData));
            String hxToString = new String(Hex.encodeHex(hx));
            String appendedData = userIdHex + hxToString;
            char[] appendedChars = appendedData.toCharArray();

            // Encoding to hex and decoding back just concatenates the stored user id bytes and hx.
            byte[] appendedBytes = Hex.decodeHex(appendedChars);

            byte[] digest = DigestUtils.sha1(appendedBytes);

            String sha1 = new String(Hex.encodeHex(digest));
            String expectedSha1 = new String(Hex.encodeHex(clientHash));

            // Hex is compared ignoring case; a mismatch rejects the reply without changing
            // sakepContext.
            if (!sha1.equalsIgnoreCase(expectedSha1)) {
                Logger.debug(logTag, "parseClientHello - error: hash values do not match. Expected:" + expectedSha1 + ", current:" + sha1);
                return -1;
            }

            byte[] rest = Arrays.copyOfRange(totalData, keepEnd, totalData.length);

            // An empty tail throws here and the catch returns -1.
            if ((rest[0] & 0xFF) != 0) {
                Logger.debug(logTag, "parseClientHello - error: Expected 0. rest[0] =" + rest[0]);
                return -1;
            }

            // bytesToUint32 stops at the end of the array, so a tail shorter than five bytes is
            // checked on the bytes present.
            int num2 = bytesToUint32(rest, 1);

            if (num2 != 0) {
                Logger.debug(logTag, "parseClientHello - error: Expected 0. num2 =" + num2);
                return -1;
            }

            // Hash over the client's hello bytes plus the server session hash.
            byte[] sessionHash = DigestUtils.sha1(sessionHashInput);
            byte[] userIdBytes = StringUtils.getBytesUtf8(userId);
            byte[] primeBytes = Hex.decodeHex(primeHex.toCharArray());

            // Key input is client id, server id, decrypted block, prime bytes and hx, each of the
            // last three 128 bytes, hence +384.
            byte[] keyInput = new byte[userIdBytes.length + userIdLength + 384];

            byte[] clientIdBytes = Arrays.copyOfRange(paddedUserId, 0, userIdLength);
            for (int i = 0; i < clientIdBytes.length; i++) {
                keyInput[i] = clientIdBytes[i];
            }

            for (int i = 0; i < userIdBytes.length; i++) {
                keyInput[userIdLength + i] = userIdBytes[i];
            }

            int position = userIdLength + userIdBytes.length;

            for (int i = 0; i < decrypted.length; i++) {
                keyInput[position + i] = decrypted[i];
            }

            position += decrypted.length;

            for (int i = 0; i < primeBytes.length; i++) {
                keyInput[position + i] = primeBytes[i];
            }

            position += primeBytes.length;

            for (int i = 0; i < hx.length; i++) {
                keyInput[position + i] = hx[i];
            }

            digest = DigestUtils.sha1(keyInput);

            byte[] keyHash = Arrays.copyOfRange(digest, 0, 20);
            // The 20-byte hash plus one trailing zero byte is hashed again; deriveBlockKey reads
            // only the first 16 bytes of that digest.
            byte[] keySeed = new byte[21];

            for (int i = 0; i < keyHash.length; i++)
                keySeed[i] = keyHash[i];

            // Level 3 selects table region 3*16384 of the transform array and gives a 16-value
            // key.
            int[] blockKey = deriveBlockKey(transformArray, 3, DigestUtils.sha1(keySeed));

            // Replaced only after every check has passed, so a rejected reply keeps any earlier
            // context.
            sakepContext = new int[64];

            for (int i = 0; i < blockKey.length; i++)
                sakepContext[i] = blockKey[i];

            position = blockKey.length;

            for (int i = 0; i < keyHash.length; i++)
                sakepContext[position + i] = (keyHash[i] & 0xFF);

            position += keyHash.length;

            for (int i = 0; i < sessionHash.length; i++)
                sakepContext[position + i] = (sessionHash[i] & 0xFF);

            position += sessionHash.length;
            sakepContext[position] = 0x04;

            return 0;
        } catch (Exception e) {
            Logger.error(logTag, "parseClientHello", e);
        }

        // Reached only when an exception was caught.
        return -1;
    }

    /**
     * Create the server acknowledge payload
     */
    public static String generateServerAcknowledge() {
        // Null until parseClientHello succeeds.
        if (sakepContext == null || sakepContext.length == 0) {
            Logger.debug(logTag, "generateServerAcknowledge error: Empty sakep ctx");
            return null;
        }

        // The header is 11 bytes (22 hex chars); the 40-char hash follows it, then five zero
        // bytes.
        String data = "0103000000000000000014";

        int[] ackInput = new int[21];
        int[] keyHash = Arrays.copyOfRange(sakepContext, 16, 16 + 20);

        for (int i = 0; i < keyHash.length; i++)
            ackInput[i] = keyHash[i];

        // Key hash plus a suffix byte of 1 is hashed; verifyClientAcknowledge computes the same
        // with 2, so each side's hash differs.
        ackInput[20] = 0x01;
        byte[] sha1 = intsToBytes(ackInput);

        byte[] digest = DigestUtils.sha1(sha1);
        char[] finalChars = Hex.encodeHex(digest);
        String sha1String = new String(finalChars);

        data += sha1String + "0000000000";
        data = data.toUpperCase();

        return data;
    }

    public static boolean verifyClientAcknowledge(String data) {
        // 62 chars cover the 11-byte header plus the 20-byte hash, so the substring below cannot
        // go out of range.
        if (sakepContext == null || sakepContext.length == 0 || TextUtils.isEmpty(data) || data.length() < 62) {
            Logger.debug(logTag, "verifyClientAcknowledge error: Empty sakep ctx or data");
            return false;
        }

        int[] ackInput = new int[21];
        int[] keyHash = Arrays.copyOfRange(sakepContext, 16, 16 + 20);

        for (int i = 0; i < keyHash.length; i++)
            ackInput[i] = keyHash[i];

        ackInput[20] = 0x02;
        byte[] sha1 = intsToBytes(ackInput);

        byte[] digest = DigestUtils.sha1(sha1);
        char[] finalChars = Hex.encodeHex(digest);
        String sha1String = new String(finalChars);

        Logger.debug(logTag, "hash: " + sha1String + ", data:" + data.substring(11 * 2, (11 + 20) * 2).toLowerCase());

        // Compares chars 22..61, the hash right after an 11-byte header, against SHA-1 of key hash
        // plus 0x02.
        return sha1String.equalsIgnoreCase(data.substring(11 * 2, (11 + 20) * 2).toLowerCase());
    }

    /**
     * Returns the 16-value block key as 32 lowercase hex chars, the form encryptData and
     * decryptData decode.
     */
    public static String getKey() {
        if (sakepContext == null || sakepContext.length <= 0) {
            Logger.debug(logTag, "getKey error: Empty sakep ctx");
            return null;
        }

        byte[] key = intsToBytes(Arrays.copyOfRange(sakepContext, 0, 16));
        String keyString = new String(Hex.encodeHex(key));

        return keyString;
    }

    /**
     * The hex key decodes to 16 bytes for AES-128; the data is UTF-8 encoded before encrypting.
     */
    public static String encryptData(String aesKey, String sessionKey, String data) {
        Logger.debug(logTag, "data:" + data);

        try {
            byte[] dataBytes = StringUtils.getBytesUtf8(data);
            byte[] keyBytes = Hex.decodeHex(aesKey.toCharArray());

            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
            // Create cipher
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, spec);
            byte[] encrypted = c.doFinal(dataBytes);

            StringBuilder output = new StringBuilder("[");
            // PKCS5 padding yields at least 16 bytes, so the last index exists; bytes print
            // unsigned, e.g. -1 prints as 255, giving "[12,255,...]".
            for(int i = 0; i < encrypted.length - 1; i++) {
                int j = encrypted[i];
                output.append(j & 0xff).append(",");
            }

            int j = encrypted[encrypted.length - 1];
            output.append(j & 0xff).append("]");

            Logger.debug(logTag, "encryptData res:" + output.toString());

            return output.toString();
        } catch (Exception e) {
            Logger.error(logTag, "encryptData", e);
        }

        return null;
    }

    /**
     * The body is quoted; sessionId is inserted as is, unquoted.
     */
    public static String wrapEncryptedData(String encryptedData, String sessionId) {
        String data = "{\"body\":\"" + encryptedData + "\",\"Session_Id\":" + sessionId + "}";
        Logger.debug(logTag, "wrapEncryptedData:" + data);

        return data;
    }

    public static String decryptData(String aesKey, String encryptedData, ResultCallback<Boolean> callback) {
        try {
            // Input is the "[a,b,...]" form encryptData produces; the first and last characters
            // are stripped before splitting on commas.
            Logger.debug(logTag, "decryptData - data:" + encryptedData.substring(1, encryptedData.length() - 1));

            String[] tokens = encryptedData.substring(1, encryptedData.length() - 1).split(",");
            int[] intData = new int[tokens.length];
            for (int i = 0; i < intData.length; i++) {
                intData[i] = Integer.parseInt(tokens[i]);
            }

            byte[] keyBytes = Hex.decodeHex(aesKey.toCharArray());
            // intsToBytes keeps the low byte of each value, so 255 becomes 0xFF.
            byte[] encryptedBytes = intsToBytes(intData);
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");

            // Create cipher
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, spec);
            byte[] decrypted = c.doFinal(encryptedBytes);

            Logger.debug(logTag, "decryptData res:" + StringUtils.newStringUtf8(decrypted));

            return StringUtils.newStringUtf8(decrypted);
        } catch (Exception e) {
            Logger.error(logTag, "decryptData", e);

            // The callback is told only about failure; on success it is not called and the text is
            // returned.
            if (callback != null)
                callback.execute(false);
        }

        return null;
    }

    /**
     * Helper to convert an array of bytes into an array of ints
     *
     * @param buffer - array of bytes to convert
     * @return the unsigned byte values, or null for a null buffer
     */
    private static int[] bytesToInts(byte[] buffer) {
        if (buffer == null)
            return null;

        int[] intArr = new int[buffer.length];

        for (int i = 0; i < buffer.length; ++i) {
            // Masking makes values 0..255, e.g. byte -1 becomes 255.
            intArr[i] = ((((int) buffer[i]) & 0xFF));
        }

        return intArr;
    }

    /**
     * Helper for combining the 4 bytes from start into one integer value.
     * Stops at the last readable byte.
     * @param data
     * @param start
     * @return the combined value
     */
    private static int bytesToUint32(byte[] data, int start) {
        // Big-endian: bytes 00 00 01 02 give 258. A value of 0x80 or more in the first byte
        // overflows to a negative int.
        int value = 0;
        int end = start + 4;

        for (int i = start; i < end; ++i) {
            int shifted = value << 8;

            try {
                int current = (((int) data[i]) & 0xFF);

                value = current + shifted;
            } catch (Exception e) {
                Logger.error(logTag, "bytesToUint32", e);

                break;
            }
        }

        return value;
    }

    private static int[] deriveBlockKey(int[] transformArray, int i, byte[] vector) {
        // For level 3 the region starts at 49152 and its shuffle selectors at 49152+128=49280, the
        // same layout aesRoundBlock uses for its round count.
        int transformIndex = i * 16384;
        int vectorIndex = (i + 1) * 32 + transformIndex;

        return deriveBlockKeyCore(transformArray, transformIndex, vectorIndex, i, vector);
    }

    /**
     * Walks the same tables as aesRoundBlock with reductionLevel rounds, but on transformArray and
     * a hash instead of a data block.
     */
    private static int[] deriveBlockKeyCore(int[] transformArray, int transformIndex, int vectorIndex, int reductionLevel, byte[] vector) {
        int[] output = new int[128 / 8];
        int[] shuffle = {0, 1, 2, 3, 0, 1, 3, 2, 0, 2, 1, 3, 0, 2, 3, 1, 0, 3, 1, 2, 0, 3, 2, 1, 1, 0, 2, 3, 1, 0, 3, 2, 1,
                2, 0, 3, 1, 2, 3, 0, 1, 3, 0, 2, 1, 3, 2, 0, 2, 0, 1, 3, 2, 0, 3, 1, 2, 1, 0, 3, 2, 1, 3, 0, 2, 3, 0, 1,
                2, 3, 1, 0, 3, 0, 1, 2, 3, 0, 2, 1, 3, 1, 0, 2, 3, 1, 2, 0, 3, 2, 0, 1, 3, 2, 1, 0};
        int[] state = new int[16];
        int[] prevState = new int[16];

        // Place the vector bytes in the order given by the transform array
        for (int swapIndex = 0; swapIndex < 16; swapIndex++) {
            int vectorValue = ((int) vector[swapIndex]) & 0xFF;
            int index = (transformArray[transformIndex + swapIndex] & 0xF);
            prevState[index] = vectorValue;
            state[index] = vectorValue;
        }

        // The loop body runs at least once; for level 3 it runs for rounds 0 and 1 and stops when
        // round reaches 2.
        int cnt = reductionLevel - 1;
        int round = 0;
        // Run the key scheduler
        do {
            int[] scheduledKey = new int[64];

            for (int q = 0; q < 16; q++) {
                int value = state[q];
                // Offset is (round*16+q)*1024 + value*4: each round and position owns a 1024-entry
                // slice, four per byte value. E.g. round 0, q 1, value 42 gives 1192.
                scheduledKey[q * 4] = ((((round * 16 + q) * 16 + (value >> 4)) * 16 + (value & 0x0F)) * 4);
            }

            round++;

            for (int group = 0; group < 4; group++) {
                int columnIndex = transformIndex + 32 * round + 8 * group;
                int[] tableOffsets = new int[4];
                int[] shuffleOffsets = new int[4];

                for (int t = 0; t < 4; t++) {
                    int index = transformArray[columnIndex + 4 + t] & 0x0F;
                    tableOffsets[t] = scheduledKey[index * 4];
                    // Reads the selector of the round just finished, since round was already
                    // increased.
                    shuffleOffsets[t] = transformArray[vectorIndex + ((prevState[index] & 0x0F) % 4 + round * 4) - 4] * 4;
                }

                for (int u = 0; u < 4; u++) {
                    // XOR order differs from aesRoundBlock but the result is the same.
                    state[transformArray[columnIndex + u] & 0x0F] = transformArray[tableOffsets[0] + shuffle[shuffleOffsets[0] + u]]
                            ^ transformArray[tableOffsets[2] + shuffle[shuffleOffsets[2] + u]]
                            ^ transformArray[tableOffsets[1] + shuffle[shuffleOffsets[1] + u]]
                            ^ transformArray[tableOffsets[3] + shuffle[shuffleOffsets[3] + u]];
                }
            }

            for (int i = 0; i < state.length; i++) {
                prevState[i] = state[i];
            }
        } while (round < cnt);

        int levelOffset = reductionLevel * 4;
        int secureKeyIndex = 32768;
        int s = 0;
        do {
            int value = prevState[s];
            // With level 3 the output index is region+96+s and the lookup uses slice
            // (2*16+s)*1024, i.e. 32768 plus 1024 per step, matching aesRoundBlock's last round.
            output[transformArray[transformIndex + ((s >> 3) + levelOffset) * 8 + (s & 7)] & 0x0F] =
                    transformArray[((value >> 4) * 16 + (value & 0x0F)) * 4
                            + shuffle[transformArray[vectorIndex + (value & 3) + 8] * 4] + secureKeyIndex];
            ++s;
            secureKeyIndex += 1024;
        } while (s < 16);

        return output;
    }

    /**
     * Transforms one block of 16 values through the given key table
     * @param key key table
     * @param keyDataLen selects the number of rounds
     * @param enc input values
     * @param offset start of the block in enc
     * @return the transformed block, all zeros for an unknown keyDataLen
     */
    private static int[] aesRoundBlock(int[] key, int keyDataLen, int[] enc, int offset) {
        // Stays all zeros when keyDataLen is not one of the three known values.
        int[] plainTextArr = new int[4 * 4];

        int specRounds;
        if (keyDataLen == 197312) {
            specRounds = 12;
        } else if (keyDataLen == 230192) {
            specRounds = 14;
        } else if (keyDataLen == 164432) {
            specRounds = 10;
        } else {
            return plainTextArr;
        }

        // Table offsets of the current round
        int[] roundOffsets = new int[4 * 4];
        // State at the start of the current round
        int[] roundInput = new int[4 * 4];
        int[] state = new int[4 * 4];

        // Each round count has its own 16384-entry table region; the per-round shuffle selectors
        // start after (rounds+1)*32 entries of it.
        int startIndex = specRounds << 14;
        int shuffleKeyStart = (specRounds + 1) * 32 + startIndex;

        // Place the input values in the order given by the key table
        for (int counter = 0; counter < 16; counter++) {
            int value = enc[offset + counter];
            int index = key[startIndex + counter] & 0x0F;
            state[index] = value;
            roundInput[index] = value;
        }

        int keyIndex = startIndex;
        int round = 0;
        // All but the last round mix the state; the last round follows the loop.
        for (; round < specRounds - 1; round++) {
            for (int k = 0; k < 16; k++) {
                // Slice offset (round*16+k)*1024 + state*4; state values stay 0..255 because they
                // are XORs of table bytes.
                roundOffsets[k] = ((((round * 16 + k) * 16 + (state[k] >> 4)) * 16 + (state[k] & 0x0F)) * 4);
            }

            int roundBase = shuffleKeyStart + round * 4;

            for (int column = 0; column < 4; column++) {
                int columnIndex = keyIndex + 32 + column * 8;
                int[] tableOffsets = new int[4];
                int[] shuffleOffsets = new int[4];

                for (int t = 0; t < 4; t++) {
                    int index = key[columnIndex + 4 + t] & 0x0F;
                    tableOffsets[t] = roundOffsets[index];
                    // The low two bits of the round's input value pick one of four selectors,
                    // which picks an ordering in shuffleTable.
                    shuffleOffsets[t] = key[roundBase + (roundInput[index] & 3)] * 4;
                }

                for (int u = 0; u < 4; u++) {
                    // Each output position is the XOR of four table entries chosen by four other
                    // positions.
                    state[key[columnIndex + u] & 0x0F] = key[tableOffsets[0] + shuffleTable[shuffleOffsets[0] + u]]
                            ^ key[tableOffsets[1] + shuffleTable[shuffleOffsets[1] + u]]
                            ^ key[tableOffsets[2] + shuffleTable[shuffleOffsets[2] + u]]
                            ^ key[tableOffsets[3] + shuffleTable[shuffleOffsets[3] + u]];
                }
            }

            for (int k = 0; k < 16; k++) {
                roundInput[k] = state[k];
            }

            keyIndex += 32;
        }

        // Here round equals specRounds-1; the last round writes through the output ordering stored
        // after the round data.
        int position = startIndex + specRounds * 32;
        int roundBase = shuffleKeyStart + round * 4;

        for (int k = 0; k < 16; k++) {
            int value = state[k];
            plainTextArr[key[position + k] & 0x0F] = key[((value >> 4) * 16 + (value & 0x0F)) * 4 + ((round * 16 + k) << 10)
                    + shuffleTable[key[roundBase + (value & 3)] * 4]];
        }

        return plainTextArr;
    }

    public static String getSamsungTvKey(boolean enc) {
        if ((enc && (samsungEncKey == null || samsungEncKey.isEmpty())) || (!enc && (samsungDecKey == null || samsungDecKey.isEmpty()))) {
            StringBuilder buf = new StringBuilder("");

            String file = enc ? "samsungTv2014encTbl.key" : "samsungTv2014decTbl.key";
            // Reads the whole asset as text, expected to be hex that Hex.decodeHex accepts.
            try (InputStream stream = AppConfig.getContext().getAssets().open(file);
                 BufferedReader in =
                        new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
                int ch;

                while ((ch = in.read()) != -1) {
                    buf.append((char) ch);
                }
            } catch (Exception e) {
                Logger.error(logTag, "getSamsungTvKey - enc:" + enc, e);
            }

            if (enc) {
                samsungEncKey = buf.toString();
            } else {
                samsungDecKey = buf.toString();
            }
        }

        // An empty result is retried on the next call because the check above treats empty like
        // null.
        return enc ? samsungEncKey : samsungDecKey;
    }

    public static String getSamsungTvTransformArray() {
        if (samsungTransformArray == null || samsungTransformArray.isEmpty()) {
            StringBuilder buf = new StringBuilder("");

            String file = "samsungTv2014KeyTransformArray.key";
            try (InputStream stream = AppConfig.getContext().getAssets().open(file);
                 BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
                int ch;

                while ((ch = in.read()) != -1) {
                    buf.append((char) ch);
                }
            } catch (Exception e) {
                Logger.error(logTag, "getSamsungTvTransformArray", e);
            }

            samsungTransformArray = buf.toString();
        }

        return samsungTransformArray;
    }

    /**
     * Keeps the low byte of each int in order, so the result has one byte per input value, e.g.
     * 0x1FF gives 0xFF.
     */
    public static byte[] intsToBytes(int[] source) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArray);

        try {
            // Convert integer array to byte array
            for (int v : source) dataOutputStream.writeInt(v);

            byte[] buffer = byteArray.toByteArray();

            byte[] finalBuffer = new byte[buffer.length / 4];
            // Keep only the lowest byte of each integer
            int j = 0;
            for (int i = 1; i <= buffer.length; i++) {
                if (i >= 0 && i % 4 == 0) {
                    // writeInt is big-endian, so the fourth byte of each group of four is the
                    // lowest.
                    finalBuffer[j++] = buffer[i-1];
                }
            }

            return finalBuffer;
        } catch (Exception e) {
            Logger.error(logTag, "intsToBytes", e);
        }

        // Reached only when writing to the stream throws.
        return null;
    }
}
