// Stand-in for the promo server, the ad server and the geo service: a file server on 127.0.0.1 and
// a free port that serves the files of one data folder by path, with their Content-Length, and
// ignores the query string. Requests sent through it as an HTTP proxy are served by path too.
package com.britezo.supermarket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalServer
{
    private final HttpServer server;
    private final File root;

    public LocalServer(File root) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException
    {
        File f = new File(root, ex.getRequestURI().getPath());
        boolean ok = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        byte[] body = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
        ex.sendResponseHeaders(ok ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
