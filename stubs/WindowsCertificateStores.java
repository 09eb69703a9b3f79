// Stand-in for the Windows certificate stores that the JDK offers only on Windows (SunMSCAPI):
// a java.security.Provider with the key store types "Windows-MY" and "Windows-ROOT". See README.md.
// Windows-MY holds the keys and certificates of the key store file named by the system property
// windows.my.keystore (PKCS12, password windows.my.password), and like the Windows store it gives its
// keys without asking for a key password; empty when the property is not set.
// Windows-ROOT holds the certificates of windows.root.keystore (password windows.root.password),
// else those of the JDK's own cacerts.
// Registered by stubs/windows-stores.security (-Djava.security.properties=stubs/windows-stores.security).
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsCertificateStores extends Provider {

    public WindowsCertificateStores() {
        super("WindowsCertificateStores", "1.0", "Windows-MY and Windows-ROOT from key store files");
        put("KeyStore.Windows-MY", MyStore.class.getName());
        put("KeyStore.Windows-ROOT", RootStore.class.getName());
    }

    public static class MyStore extends FileStore {
        public MyStore() {
            super("windows.my", null);
        }
    }

    public static class RootStore extends FileStore {
        public RootStore() {
            super("windows.root", Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        }
    }

    public abstract static class FileStore extends KeyStoreSpi {
        private final String setting;
        private final String defaultFile;
        private KeyStore store;
        private char[] password;

        FileStore(String setting, String defaultFile) {
            this.setting = setting;
            this.defaultFile = defaultFile;
        }

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
            // This stub disregards both arguments and takes the key store file and its password
            // from system properties; SunMSCAPI likewise reads neither the stream nor the password
            // and loads from the Windows store itself.
            String file = System.getProperty(setting + ".keystore", defaultFile);
            String pw = System.getProperty(setting + ".password", "");
            password = pw.toCharArray();
            try {
                store = KeyStore.getInstance(file == null || file.equals(defaultFile) ? KeyStore.getDefaultType() : "PKCS12");
                if (file == null) {
                    store.load(null, null);
                } else {
                    try (InputStream in = new FileInputStream(file)) {
                        store.load(in, file.equals(defaultFile) ? null : password);
                    }
                }
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            try {
                return store.getKey(alias, password);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                return store.getCertificateChain(alias);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return store.getCertificate(alias);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return store.getCreationDate(alias);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return store.containsAlias(alias);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int engineSize() {
            try {
                return store.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            try {
                return store.isKeyEntry(alias);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            try {
                return store.isCertificateEntry(alias);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return store.getCertificateAlias(cert);
            } catch (Exception e) {
                return null;
            }
        }

        // The stores are read-only here, as the connector only reads them.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            // SunMSCAPI accepts these writes and deletes and applies them to the Windows store,
            // whereas every write method of this stub throws UnsupportedOperationException.
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) {
            throw new UnsupportedOperationException("read-only store");
        }
    }
}
