// Stand-in for the content server: a small static HTTP server on this machine serving a content
// folder (stubs/content by default), with Last-Modified, which the app's update check reads; the
// same over HTTPS for preview links, with a certificate for localhost made at start by the JDK's
// keytool (target/localhost.p12), which this machine's trust store is pointed at.
package com.brivorio.android.lepton.vce3d;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves files from a root folder on the loopback address, over HTTP, or over HTTPS with a
 * localhost certificate that keytool makes if none exists yet. Every public start ends in the
 * private start(server, root), which binds one handler for all paths and starts the server. url()
 * then reports the scheme and the bound port, so port 0 lets the system pick a free port. Each
 * request path is resolved to a canonical file under the root. Anything outside the root, or not a
 * regular file, gets 404; everything else gets its bytes and a Last-Modified header.
 */
public class ContentServer
{
    /**
     * Serves as both the keystore and the key password: when keytool writes the file, when it is
     * loaded, and when it is named as the trust store.
     */
    private static final String PASSWORD = "localhost";
    private final HttpServer server;
    /**
     * Made absolute in start, so handle resolves request paths against one fixed folder however
     * the caller named it.
     */
    private final File root;

    private ContentServer(HttpServer server, File root)
    {
        this.server = server;
        this.root = root;
    }

    public static ContentServer start(int port) throws IOException
    {
        return start(port, defaultRoot());
    }

    // The folder served unless a caller names one
    private static File defaultRoot()
    {
        // The vce3d.content.root property overrides this. The default, stubs/content, is relative
        // to the working directory.
        return new File(System.getProperty("vce3d.content.root", "stubs/content"));
    }

    public static ContentServer start(int port, File root) throws IOException
    {
        // A backlog of 0 leaves the queue length to the system. Binding to loopback keeps the
        // server off other network interfaces.
        return start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), root);
    }

    // The same content over HTTPS
    public static ContentServer startHttps(int port) throws IOException
    {
        return startHttps(port, defaultRoot());
    }

    public static ContentServer startHttps(int port, File root) throws IOException
    {
        File keys = certificate();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try (FileInputStream in = new FileInputStream(keys))
        {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only the server's key is supplied; null trust managers and a null random source fall
            // back to the defaults.
            tls.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        return start(server, root);
    }

    // This machine's certificate for localhost, made once by the JDK's keytool; the JVM's trust
    // store is pointed at it
    private static File certificate() throws IOException
    {
        File keys = new File("target", "localhost.p12");
        // Made only once; later starts reuse the file, whose key is valid for 3650 days.
        if (!keys.isFile())
        {
            keys.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            try
            {
                // Blocks until keytool has finished, because startHttps opens the keystore right
                // after this returns.
                keytool.waitFor();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        }
        // These JVM-wide properties name this keystore as the default trust store. They are set on
        // every call, whether or not the file was just made.
        System.setProperty("javax.net.ssl.trustStore", keys.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return keys;
    }

    private static ContentServer start(HttpServer server, File root)
    {
        ContentServer cs = new ContentServer(server, root.getAbsoluteFile());
        // A single context at "/" matches every request path; handle decides what each one gets.
        server.createContext("/", cs::handle);
        server.start();
        return cs;
    }

    public String url()
    {
        // getAddress gives the port actually bound, so a server started on port 0 reports the one
        // the system chose.
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
    }

    public File root()
    {
        return root;
    }

    public void stop()
    {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        // Canonicalising resolves ".." segments and symbolic links, so the prefix check compares
        // real locations; a path such as /../x.html lands outside the root.
        File file = new File(root, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getCanonicalPath());
        // Directories, including the root itself for "/", get 404 just as missing files do.
        if (!inside || !file.isFile())
        {
            byte[] body = ("Not found: " + path).getBytes();
            ex.sendResponseHeaders(404, body.length);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(body);
            }
            return;
        }
        // The modification time is written in UTC in the RFC 1123 form HTTP uses, which keeps
        // whole seconds and drops the milliseconds.
        ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        // The whole file is read into memory so its exact length can be sent ahead as the
        // response's content length.
        byte[] body = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
