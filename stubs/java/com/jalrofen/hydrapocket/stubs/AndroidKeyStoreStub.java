// Stand-in for the phone's AndroidKeyStore (a device key service that Robolectric lacks).
// It replaces the JCA provider "AndroidKeyStore" with one that only keeps keys in memory.
// It offers KeyStore "AndroidKeyStore" and KeyGenerator "AES", and that is all
// AndroidKeystoreHydraKeyProvider uses. Keys are plain AES SecretKeySpec objects held in a static
// map for the life of the process. It is for tests and local runs only, and gives no hardware
// protection.
package com.jalrofen.hydrapocket.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** Every KeyStore instance from this provider sees this one map. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore (tests only)");
        // The services build their SPIs directly, so no class lookup by name is needed.
        putService(new Service(this, "KeyStore", NAME, MemoryKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new MemoryKeyStoreSpi();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesKeyGeneratorSpi();
            }
        });
    }

    /** Adds the provider once. An "AndroidKeyStore" provider of another class is replaced. */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing instanceof AndroidKeyStoreStub) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStub());
    }

    /** Forgets every stored key. Tests can use it to start clean. */
    public static void clearKeys() {
        KEYS.clear();
    }

    /** KeyStore "AndroidKeyStore": secret keys only, kept in memory. */
    public static final class MemoryKeyStoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return alias == null ? null : KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return alias != null && KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            if (alias != null) {
                KEYS.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (alias == null || !(key instanceof SecretKey) || key.getEncoded() == null) {
                throw new KeyStoreException("only secret keys with an alias can be stored");
            }
            KEYS.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live in memory.
        }

        @Override
        public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {
            // Same as load(null): nothing to read.
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException("creation dates are not kept");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("protected key bytes are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not supported");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the in-memory store cannot be written out");
        }
    }

    /** KeyGenerator "AES": takes a KeyGenParameterSpec and stores the new key under its alias. */
    public static final class AesKeyGeneratorSpi extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            String specAlias = spec.getKeystoreAlias();
            if (specAlias == null || specAlias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("the spec has no keystore alias");
            }
            int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize(); // -1 means "not set"
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size: " + size);
            }
            this.alias = specAlias;
            this.keySize = size;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("KeyGenerator not initialized");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES");
                if (random != null) {
                    jdk.init(keySize, random);
                } else {
                    jdk.init(keySize);
                }
                SecretKey key = new SecretKeySpec(jdk.generateKey().getEncoded(), "AES");
                KEYS.put(alias, key);
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("the JDK has no AES KeyGenerator", e);
            }
        }
    }
}
