/*
 * A host stand-in for the device's Android Keystore. On a device the system provides a JCE provider named
 * "AndroidKeyStore"; under Robolectric there is none, so MasterKeys.getOrCreate fails with
 * "AndroidKeyStore not found". This provider keeps its keys in memory: a KeyStore over a static map, and an
 * AES KeyGenerator that takes a KeyGenParameterSpec and stores the new key under its alias in that map.
 * The keys are plain AES SecretKeySpecs, used with the normal providers' "AES/GCM/NoPadding" Cipher (as
 * Tink's AndroidKeystoreKmsClient does). It is registered by the host (tests, launcher) with install(),
 * never by the app.
 */
package com.example.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FakeAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;

    /** alias -> key, shared by the KeyStore and the KeyGenerator. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "Host stand-in for the Android Keystore (in memory)");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Puts the provider first in the JVM's list, unless a provider named "AndroidKeyStore" is there already. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.insertProviderAt(new FakeAndroidKeyStore(), 1);
        }
    }

    private static void store(String alias, Key key) {
        KEYS.put(alias, key);
        CREATED.put(alias, new Date());
    }

    /** The KeyStore: only secret keys, no passwords, nothing saved to streams. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new UnsupportedOperationException("AndroidKeyStore loads from nothing");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) throw new UnsupportedOperationException("AndroidKeyStore takes no load parameter");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore can't be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are kept");
            store(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not supported");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Key key = KEYS.get(alias);
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only secret keys are kept");
            store(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return KEYS.containsKey(alias) && entryClass == KeyStore.SecretKeyEntry.class;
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
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not supported");
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Date d = CREATED.get(alias);
            return d == null ? null : new Date(d.getTime());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
    }

    /** KeyGenerator "AES": init with a KeyGenParameterSpec, generateKey stores the key under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            String name;
            int size;
            // Only the alias and key size are read from the spec; purposes, block modes and other
            // restrictions are ignored, while the device keystore enforces them on every use of
            // the key.
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                name = spec.getKeystoreAlias();
                size = spec.getKeySize();
            } else if (params != null && params.getClass().getName().equals(KeyGenParameterSpec.class.getName())) {
                // The same class from another class loader (e.g. another Robolectric sandbox).
                try {
                    Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                    Method getSize = params.getClass().getMethod("getKeySize");
                    name = (String) getAlias.invoke(params);
                    size = (Integer) getSize.invoke(params);
                } catch (ReflectiveOperationException e) {
                    throw new InvalidAlgorithmParameterException(e);
                }
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected, got " + params);
            }
            if (size == -1) size = 256; // not set in the spec
            if (name == null || name.isEmpty()) throw new InvalidAlgorithmParameterException("no keystore alias");
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size " + size);
            }
            this.alias = name;
            this.keySize = size;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            // The key bytes are readable through getEncoded here, unlike device keystore keys,
            // whose getEncoded returns null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            store(alias, key);
            return key;
        }
    }
}
