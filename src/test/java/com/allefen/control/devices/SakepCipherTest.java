/*
 * Exercises a session cipher: JSON messages are encrypted and decrypted under a hex session key,
 * ciphertext is wrapped in a JSON body with its session id, and a pairing handshake runs through
 * server hello, client hello and two acknowledgements. The handshake tests build the client hello
 * the way the peer would, reading the cipher's private static fields by reflection, so renaming
 * those fields breaks them. The handshake keeps its state in static fields, so generateServerHello
 * must run before parseClientHello, and the acknowledgements depend on the context that parsing
 * leaves behind.
 */
package com.allefen.control.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SakepCipherTest {

    private static final String SESSION_KEY = "000102030405060708090a0b0c0d0e0f";

    /**
     * f.get(null) only works for static fields, and setAccessible lets the test read private ones.
     */
    private static Object field(String name) throws Exception {
        Field f = SakepCipher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void messagesRoundTripAndAreWrapped() {
        String message = "{\"plugin\":\"RemoteControl\",\"param1\":\"KEY_POWER\"}";

        String encrypted = SakepCipher.encryptData(SESSION_KEY, "7", message);

        // The ciphertext is text: a bracketed, comma-separated list of decimal numbers.
        assertTrue(encrypted.matches("\\[\\d+(,\\d+)*]"));
        assertEquals(message, SakepCipher.decryptData(SESSION_KEY, encrypted, null));
        // The session id is inserted without quotes, as a JSON number.
        assertEquals("{\"body\":\"" + encrypted + "\",\"Session_Id\":7}", SakepCipher.wrapEncryptedData(encrypted, "7"));
    }

    @Test
    public void aMessageThatDoesNotDecryptReportsFalse() {
        Boolean[] reported = new Boolean[1];

        // Input that does not decrypt returns null and passes false to the callback.
        assertNull(SakepCipher.decryptData(SESSION_KEY, "[1,2,3]", b -> reported[0] = b));
        assertEquals(Boolean.FALSE, reported[0]);
    }

    /**
     * A client hello as the TV builds it for the server hello; with the shipped zero key tables
     * the TV's encrypted block reads as zeros.
     */
    private static String clientHello(String userId, String pin) throws Exception {
        byte[] user = userId.getBytes(StandardCharsets.UTF_8);
        // NoPadding works here because 128 bytes is a whole number of 16-byte AES blocks.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        // The AES key is the first 16 of the 20 SHA-1 bytes of the PIN.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(DigestUtils.sha1(pin), 16), "AES"),
                new IvParameterSpec(new byte[16]));
        // The signum of 1 reads the decrypted bytes as an unsigned number.
        BigInteger block = new BigInteger(1, aes.doFinal(new byte[128]));
        // The block is raised to the exponent, modulo the modulus, both read from the cipher's hex
        // fields.
        String pow = block.modPow(new BigInteger((String) field("exponentHex"), 16),
                new BigInteger((String) field("modulusHex"), 16)).toString(16);
        // toString(16) drops leading zeros, so the value is left-padded to 256 hex digits (128
        // bytes); without this, a power whose top byte is zero, as with PIN 1234, would decode to
        // fewer bytes and the hash would change.
        byte[] hx = Hex.decodeHex(String.format("%256s", pow).replace(' ', '0'));
        ByteArrayOutputStream hashed = new ByteArrayOutputStream();
        hashed.write(user);
        hashed.write(hx);
        // Layout: 14 zero bytes, one length byte, the user id, 128 zero bytes, the 20-byte SHA-1
        // of the id plus the power, then 5 zero bytes; for "remote" that is 174 bytes.
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(new byte[14]);
        // write(int) keeps only the low byte, so the length field can only hold ids of up to 255
        // bytes.
        hello.write(user.length);
        hello.write(user);
        hello.write(new byte[128]);
        hello.write(DigestUtils.sha1(hashed.toByteArray()));
        hello.write(new byte[5]);
        return Hex.encodeHexString(hello.toByteArray());
    }

    /**
     * SHA-1 of context entries 16 to 35, each cast to a byte, followed by one more byte: 1 for the
     * server's acknowledgement and 2 for the client's.
     */
    private static String ackHash(int[] context, int last) {
        byte[] bytes = new byte[21];
        for (int i = 0; i < 20; i++) {
            bytes[i] = (byte) context[16 + i];
        }
        bytes[20] = (byte) last;
        return Hex.encodeHexString(DigestUtils.sha1(bytes));
    }

    @Test
    public void theAcknowledgeHashesAgree() throws Exception {
        String hello = SakepCipher.generateServerHello("remote", "4821");
        assertTrue(hello.startsWith("01020000000000000000"));

        assertEquals(0, SakepCipher.parseClientHello(clientHello("remote", "4821")));

        // Read after parsing, because the acknowledgement hashes come from the context that
        // parseClientHello fills in.
        int[] context = (int[]) field("sakepContext");
        String serverAck = SakepCipher.generateServerAcknowledge();
        // The header 0103, padding, a length byte of 0x14 (20, the SHA-1 size), the hash, then
        // five zero bytes; the cipher emits this in upper case.
        assertEquals(("0103000000000000000014" + ackHash(context, 1) + "0000000000").toUpperCase(), serverAck);
        assertTrue(SakepCipher.verifyClientAcknowledge("0104000000000000000014" + ackHash(context, 2) + "0000000000"));
        // The server's own acknowledgement has the 0103 header and a hash ending in 1, so it must
        // not pass as a client one.
        assertFalse(SakepCipher.verifyClientAcknowledge(serverAck));
        assertEquals(32, SakepCipher.getKey().length());
    }

    @Test
    public void aTenCharacterIdAndPinsWithShortPowersPair() throws Exception {
        String hello = SakepCipher.generateServerHello("remote1234", "0012");
        // After the shared header, the 0A byte is the id's length, 10, followed by the id's bytes
        // in hex.
        assertTrue(hello.startsWith("010200000000000000008E0000000A" + Hex.encodeHexString("remote1234".getBytes()).toUpperCase()));

        assertEquals(0, SakepCipher.parseClientHello(clientHello("remote1234", "0012")));
        // PIN 1234's power has a zero top byte
        SakepCipher.generateServerHello("remote", "1234");
        assertEquals(0, SakepCipher.parseClientHello(clientHello("remote", "1234")));
    }
}
