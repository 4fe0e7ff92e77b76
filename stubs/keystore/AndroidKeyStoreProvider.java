/*
 * An in-memory stand-in for the device's AndroidKeyStore, for tests: software keys, no secure
 * hardware and no user authentication enforced. It holds only what KeyStoreManager reaches.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.*;

public class AndroidKeyStoreProvider extends Provider {
    /** Entries by alias, shared by every KeyStore and by the generator, as on a device. */
    static final Map<String, Entry> entries = new LinkedHashMap<>();

    record Entry(KeyPair keyPair, KeyGenParameterSpec spec) {
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.keyPair().getPrivate();
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        /**
         * Ignores both arguments, where the real AndroidKeyStore rejects a non-null stream.
         */
        public void engineLoad(InputStream stream, char[] password) {
        }

        /**
         * Always 0 whatever is stored, unlike AndroidKeyStore, which gives the number of aliases;
         * engineIsKeyEntry likewise is always false here although every entry holds a key.
         */
        public int engineSize() { return 0; }
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineStore(OutputStream stream, char[] password) { }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        public void initialize(int keysize, SecureRandom random) { }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
                software.initialize(spec.getAlgorithmParameterSpec());
                KeyPair keyPair = software.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(keyPair, spec));
                return keyPair;
            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static class Factory extends KeyFactorySpi {
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Entry entry : entries.values()) {
                if (entry.keyPair().getPrivate().equals(key)) {
                    KeyGenParameterSpec spec = entry.spec();
                    int keySize = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
                    // The size is the curve's field size (384 for a 384-bit curve);
                    // insideSecureHardware is always false and the level always software here,
                    // unlike keys a device holds in secure hardware.
                    return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                            keySize, null, null, null, spec.getPurposes(), new String[0], new String[0],
                            spec.getDigests(), new String[0], spec.isUserAuthenticationRequired(), 0,
                            spec.getUserAuthenticationType(), false, false, spec.isUnlockedDeviceRequired(), false,
                            spec.isInvalidatedByBiometricEnrollment(), false, KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("Not a key of this store");
        }

        protected PublicKey engineGeneratePublic(KeySpec keySpec) { return null; }
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { return null; }
        protected Key engineTranslateKey(Key key) { return null; }
    }
}
