// Stand-in for the content server: a small static HTTP server on this machine serving a content
// folder (stubs/content by default), with Last-Modified, which the app's update check reads.
package com.brivorio.android.lepton.vce3d;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class ContentServer
{
    private final HttpServer server;
    private final File root;

    private ContentServer(HttpServer server, File root)
    {
        this.server = server;
        this.root = root;
    }

    public static ContentServer start(int port) throws IOException
    {
        return start(port, new File(System.getProperty("vce3d.content.root", "stubs/content")));
    }

    public static ContentServer start(int port, File root) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentServer cs = new ContentServer(server, root.getAbsoluteFile());
        server.createContext("/", cs::handle);
        server.start();
        return cs;
    }

    public String url()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public File root()
    {
        return root;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        File file = new File(root, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getCanonicalPath());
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
        ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        byte[] body = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
