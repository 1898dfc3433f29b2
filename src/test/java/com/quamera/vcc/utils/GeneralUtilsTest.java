/*
 * Checks GeneralUtils against key pairs made by the JCA. encrypt takes the public key as hex
 * modulus and exponent and gives line-wrapped Base64 that a PKCS#1 RSA cipher with the private key
 * decrypts to the same text. A key or cipher failure in encrypt or decrypt must surface as an
 * IllegalStateException whose cause is the GeneralSecurityException.
 */
package com.quamera.vcc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilsTest {

    @Test
    public void encryptGivesLineWrappedBase64ThatTheMatchingPrivateKeyDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();

        String encrypted = GeneralUtils.encrypt(publicKey.getModulus().toString(16),
                publicKey.getPublicExponent().toString(16), "Secret123");

        // The line break proves the Base64 is wrapped; Android's Base64.DEFAULT decoding below
        // accepts the breaks.
        assertTrue(encrypted.contains("\n"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        assertEquals("Secret123", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void aKeyOrCipherFailureIsThrownAsItselfNotAsANullPointer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey publicKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        // 200 single-byte characters exceed the 117 bytes a 1024-bit key can take, 128 less the 11
        // bytes of PKCS#1 v1.5 padding, so the cipher fails.
        try {
            // More than a 1024-bit key takes with PKCS#1 padding.
            GeneralUtils.encrypt(publicKey.getModulus().toString(16), publicKey.getPublicExponent().toString(16),
                    new String(new char[200]).replace('\0', 'x'));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof GeneralSecurityException);
        }
        try {
            // decrypt gets a decimal modulus string here, unlike the hex strings above, and the
            // test requires only that its failure is wrapped the same way.
            GeneralUtils.decrypt(publicKey.getModulus().toString(), "65537", Base64.encodeToString(new byte[128], Base64.NO_WRAP));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof GeneralSecurityException);
        }
    }
}
