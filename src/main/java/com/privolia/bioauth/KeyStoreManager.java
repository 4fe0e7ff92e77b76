package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreManager {
    private String provider;
    private KeyStore keyStore;
    private static final String ERROR_NONEXISTENT_KEY = "ERROR_NONEXISTENT_KEY";
    /**
     * Prepended to every alias this class stores or looks up, so callers pass bare names. For
     * example, "login" is stored as "com.example.connect:login".
     */
    static final String appPrefix = "com.example.connect:";

    public KeyStoreManager(String provider) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        this.provider = provider;
        this.keyStore = KeyStore.getInstance(this.provider);
        // A KeyStore must be loaded before any other call. Null means there is no stream or
        // password to read.
        this.keyStore.load(null);
    }

    /**
     * Builds a P-384 EC signing key that can only be used after user authentication.
     */
    private KeyGenParameterSpec getKeyGenParameterSpec(String alias, JSONObject options) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp384r1"))
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true);
        // Before API 28 this option does not exist, so there the key is not restricted to an
        // unlocked device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(true);
        }
        // From API 24, enrolling a new biometric permanently invalidates the key, so it must be
        // recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        return builder.build();
    }

    public Result<KeyPair> createKey(String alias)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException, NoSuchProviderException {

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, this.provider);
            keyPairGenerator.initialize(getKeyGenParameterSpec(appPrefix + alias, null));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            return new Result<>(true, "", keyPair);
    }

    /**
     * Returns the Signature with the challenge loaded but not yet signed, so the caller must call
     * sign() on it, after user authentication, because the key requires it. NONEwithECDSA does not
     * hash, so the challenge is signed as given; this is why the key allows DIGEST_NONE.
     */
    public Result<Signature> sign(String alias, byte[] challenge)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeyException, SignatureException, UnrecoverableKeyException {

            Signature signature = Signature.getInstance("NONEwithECDSA");
            signature.initSign((PrivateKey) this.keyStore.getKey(appPrefix + alias, null));
            signature.update(challenge);
            return new Result<>(true, "", signature);
    }

    public Result<String[]> list() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, ConcurrentModificationException {

            Enumeration<String> aliasEnum = this.keyStore.aliases();
            ArrayList<String> appKeys = new ArrayList<>();
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                // Strip the app prefix; aliases without it are returned unchanged
                if (alias.startsWith(appPrefix)) {
                    alias = alias.substring(appPrefix.length());
                }
                appKeys.add(alias);
            }

            return new Result<>(true, "", appKeys.toArray(new String[]{}));
    }

    public Result<Boolean> hasKey(String alias)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
            return new Result<>(true, "", keyStore.containsAlias(appPrefix + alias));
    }

    /**
     * A missing alias is reported as a failure with ERROR_NONEXISTENT_KEY rather than as a no-op.
     */
    public Result<Boolean> deleteKey(String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

            Result<Boolean> hasKey = this.hasKey(alias);

            if (!hasKey.isSuccessful()) {
                return hasKey;
            }

            if (!hasKey.getResult()) {
                return new Result<>(false, ERROR_NONEXISTENT_KEY, false);
            }
            this.keyStore.deleteEntry(appPrefix + alias);
            return new Result<>(true, "", true);
    }

    /**
     * Returns key properties such as hardware backing and auth settings, not key material.
     */
    public Result<KeyInfo> getKey(String alias)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, NoSuchProviderException, InvalidKeySpecException, ClassCastException {
            Result<Boolean> hasKeyResult = this.hasKey(alias);

            if (!hasKeyResult.isSuccessful()) {
                return new Result<>(false, hasKeyResult.getError(), null);
            }
            if (!hasKeyResult.getResult()) {
                return new Result<>(false, ERROR_NONEXISTENT_KEY, null);
            }

            PrivateKey key = (PrivateKey) this.keyStore.getKey(appPrefix + alias, null);
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);

            return new Result<>(true, "", keyInfo);
    }
}
