package com.obrabex;

import java.nio.file.Paths;
import java.time.Clock;

import stub.wunderground.FeedServer;

/**
 * Starts the Weather Underground stand-in once on a free loopback port and points the JVM's proxy
 * settings at it, so that the app reaches it at the URLs written in its code.
 */
public final class Feed {

    private static FeedServer server;
    private static int port;

    private Feed() {
    }

    public static synchronized FeedServer start() {
        try {
            if (server == null) {
                server = new FeedServer(Paths.get(FeedServer.DATA));
                port = server.start(0);
                System.setProperty("http.proxyHost", "127.0.0.1");
            }
            System.setProperty("http.proxyPort", String.valueOf(port));
            server.clock = Clock.systemUTC();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app at a closed port, as when the feed is down, until the next start. */
    public static void down() {
        System.setProperty("http.proxyPort", "1");
    }
}
