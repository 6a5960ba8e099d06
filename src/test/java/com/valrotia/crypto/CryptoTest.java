/*
 * Checks the crypto layer end to end. An AES_CBC key set must encrypt text that survives being
 * turned into strings and parsed back, and decrypting with another key set must throw. For both a
 * 1024-bit and a 2048-bit pair, RSA keys made by the asynchronous CreateKeysTask must carry an AES
 * key set's text form and return it unchanged.
 */
package com.valrotia.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.valrotia.cryptomessenger.TestUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void aesRoundTripThroughTextFormsAndWrongKeyFails() throws Exception {
        AES_CBC.SecretKeys keys = AES_CBC.generateKey();
        String cipherText = AES_CBC.encrypt("hello wörld", keys).toString();
        assertNotEquals("hello wörld", cipherText);

        // The key set is rebuilt from its own toString form, so the text form alone must be enough
        // to decrypt.
        AES_CBC.SecretKeys keysFromText = AES_CBC.keys(keys.toString());
        assertEquals("hello wörld", AES_CBC.decryptString(new AES_CBC.CipherTextIvMac(cipherText), keysFromText));
        // A freshly generated key set must make decryption throw IllegalArgumentException rather
        // than return some other text.
        assertThrows(IllegalArgumentException.class,
                () -> AES_CBC.decryptString(new AES_CBC.CipherTextIvMac(cipherText), AES_CBC.generateKey()));
    }

    @Test
    public void rsaCarriesAesKeysWithCreatedKeysAtSmallestAndDefaultSize() throws Exception {
        for (int keySize : new int[] {1024, 2048}) {
            AtomicReference<String[]> keys = new AtomicReference<>();
            // CreateKeysTask delivers its result through the callback on another path, so
            // TestUser.await blocks until the reference is set; index 0 is then used to encrypt
            // and index 1 to decrypt.
            new CreateKeysTask(keys::set).execute(keySize);
            TestUser.await(keys);
            String aesKeys = AES_CBC.generateKey().toString();
            String encrypted = RSA.encrypt(aesKeys, keys.get()[0]);
            assertEquals(aesKeys, RSA.decrypt(encrypted, keys.get()[1]));
        }
    }
}
