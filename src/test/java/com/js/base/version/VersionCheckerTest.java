package com.js.base.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.js.base.version.VersionChecker.Channel;
import com.sun.net.httpserver.HttpServer;

import versionserver.VersionServer;

class VersionCheckerTest {
    private static HttpServer server;
    private static VersionChecker checker;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws IOException {
        var table = Files.writeString(dir.resolve("versions.tsv"), """
                # product\tchannel\tversion\turl\tmessage
                tool\trelease\t1.10.0\thttps://downloads.example/tool-1.10.0.zip\tFixes "loop" bugs
                tool\tbeta\t1.11.0-beta.2\thttps://downloads.example/tool-beta.zip\t
                broken\trelease\tnot a version\t\t
                """);
        server = VersionServer.start(0, table);
        var uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/softwareversion.php");
        checker = new VersionChecker(uri, Duration.ofSeconds(5));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void releaseChannelOffersNewerRelease() throws IOException {
        var result = checker.check("tool", "1.9.0", Channel.RELEASE);
        assertTrue(result.updateAvailable());
        assertEquals("1.10.0", result.latestVersion());
        assertEquals(URI.create("https://downloads.example/tool-1.10.0.zip"), result.downloadUrl());
        assertEquals("Fixes \"loop\" bugs", result.message());
        assertFalse(checker.check("tool", "1.10.0", Channel.RELEASE).updateAvailable());
    }

    @Test
    void betaChannelOffersPrerelease() throws IOException {
        var result = checker.check("tool", "1.10.0", Channel.BETA);
        assertTrue(result.updateAvailable());
        assertEquals("1.11.0-beta.2", result.latestVersion());
        assertEquals("", result.message());
    }

    @Test
    void publishedVersionIsTheReleaseEntry() throws IOException {
        var result = checker.checkPublishedVersion("tool", "1.10.0");
        assertEquals("1.10.0", result.latestVersion());
        assertNull(result.channel());
        assertFalse(result.updateAvailable());
        assertTrue(checker.checkPublishedVersion("tool", "1.11.0").updateAvailable());
    }

    @Test
    void badAnswersFail() {
        var unknown = assertThrows(IOException.class, () -> checker.check("nothing", "1.0.0", Channel.RELEASE));
        assertEquals("Version server returned HTTP 404", unknown.getMessage());
        var invalid = assertThrows(IOException.class, () -> checker.check("broken", "1.0.0", Channel.RELEASE));
        assertEquals("Invalid version response", invalid.getMessage());
    }

    @Test
    void channelForVersion() {
        assertEquals(Channel.RELEASE, VersionChecker.channelForVersion("1.2.3"));
        assertEquals(Channel.BETA, VersionChecker.channelForVersion("1.2.3-beta.1"));
        assertEquals(Channel.BETA, VersionChecker.channelForVersion("1.2.3.beta"));
        assertNull(VersionChecker.channelForVersion("1.2.3-SNAPSHOT"));
        assertNull(VersionChecker.channelForVersion("garbage"));
    }

    @Test
    void compareVersions() {
        assertTrue(VersionChecker.compareVersions("1.10.0", "1.9.0") > 0);
        assertTrue(VersionChecker.compareVersions("1.2.3-beta.1", "1.2.3") < 0);
        assertTrue(VersionChecker.compareVersions("1.2.3.4", "1.2.3") > 0);
        assertTrue(VersionChecker.compareVersions("1.2.3.4", "1.2.3.4-rc.1") > 0);
        assertTrue(VersionChecker.compareVersions("1.2.3.beta", "1.2.3") < 0);
        assertEquals(Channel.RELEASE, VersionChecker.channelForVersion("1.2.3.4"));
    }
}
