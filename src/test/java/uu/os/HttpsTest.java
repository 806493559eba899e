package uu.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import uu.os.lang.UnexpectedException;
import uu.os.rest.GETMethod;
import uu.os.rest.RemoteClient;

public class HttpsTest {

    @Test
    public void selfSignedServerAnswersOnlyWhenTrusted() throws Exception {

        File keys = new File(Loopback.HOME, "server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Loopback::echo);
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            try {
                RemoteClient.create(url, "other/Secure").prepare(GETMethod.class, "get").execute(Map.class);
                fail();
            } catch (UnexpectedException e) {
                assertTrue(e.getMessage().contains("\"uu.trust-server-cert\" and \"uu.trust-server-hostname\""));
            }
            Map<?, ?> got = RemoteClient.create(url, "ues/demo/Secure").prepare(GETMethod.class, "get").execute(Map.class);
            assertEquals("/ues/demo/Secure/get", got.get("path"));
        } finally {
            server.stop(0);
        }
    }
}
