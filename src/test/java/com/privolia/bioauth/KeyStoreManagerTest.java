/*
 * Runs KeyStoreManager under Robolectric against the in-memory keystore provider registered in
 * setUp, checking key creation, lookup, listing, signing, key description and deletion. Each test
 * creates its keys by name through the manager and then reads them back through the other calls.
 * Results are unwrapped with getResult or checked with isSuccessful and getError, the latter
 * carrying codes such as ERROR_NONEXISTENT_KEY for a missing name.
 */
package com.privolia.bioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyInfo;

import com.privolia.bioauth.result.Result;

import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
    private KeyStoreManager manager;

    @Before
    public void setUp() throws Exception {
        // Registering the provider supplies the AndroidKeyStore store type named on the next line;
        // without it that type is not found.
        Security.addProvider(new AndroidKeyStoreProvider());
        manager = new KeyStoreManager("AndroidKeyStore");
    }

    @Test
    public void createdKeysAreFoundAndListedByBareName() throws Exception {
        assertTrue(manager.createKey("list-a").isSuccessful());
        manager.createKey("list-b");
        assertTrue(manager.hasKey("list-a").getResult());
        assertTrue(manager.hasKey("list-b").getResult());
        assertFalse(manager.hasKey("never-made").getResult());
        List<String> names = Arrays.asList(manager.list().getResult());
        assertTrue(names.containsAll(Arrays.asList("list-a", "list-b")));
    }

    @Test
    public void signatureOverChallengeVerifiesWithCreatedPublicKey() throws Exception {
        PublicKey publicKey = manager.createKey("sign").getResult().getPublic();
        byte[] challenge = new byte[32];
        Arrays.fill(challenge, (byte) 7);
        byte[] signed = manager.sign("sign", challenge).getResult().sign();
        // NONEwithECDSA takes the challenge as it is, with no digest, so this passes only if the
        // manager's Signature signed the same raw 32 bytes.
        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(publicKey);
        verifier.update(challenge);
        assertTrue(verifier.verify(signed));
    }

    @Test
    public void getKeyDescribesKeyOrFailsWhenMissing() throws Exception {
        manager.createKey("info");
        KeyInfo info = manager.getKey("info").getResult();
        assertTrue(info.isUserAuthenticationRequired());
        assertEquals(384, info.getKeySize());
        // The stored alias carries appPrefix, while list in the first test returns the names
        // without it.
        assertEquals(KeyStoreManager.appPrefix + "info", info.getKeystoreAlias());
        Result<KeyInfo> missing = manager.getKey("never-made");
        assertFalse(missing.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", missing.getError());
    }

    @Test
    public void deleteKeySucceedsOnceThenReportsMissing() throws Exception {
        manager.createKey("delete");
        assertTrue(manager.deleteKey("delete").isSuccessful());
        assertFalse(manager.hasKey("delete").getResult());
        // A second delete of the same name fails with the missing-key code rather than succeeding
        // again.
        Result<Boolean> again = manager.deleteKey("delete");
        assertFalse(again.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", again.getError());
    }
}
