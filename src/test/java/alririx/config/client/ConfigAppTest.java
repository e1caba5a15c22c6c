/*
 * Runs ConfigApp end to end against an in-process HttpServer that answers /api/v1/config, then
 * checks the exit code and the files the persister writes into a JUnit temporary folder. The
 * handler reads the status and body fields at request time, so a test can change them before
 * calling run or the downloader to script the server's answer. It also records the query for later
 * checks. Each app or downloader is built fresh with the port the server actually bound, and the
 * server is started before and stopped after every test.
 */
package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAppTest {
    /**
     * Holds all four keys the client reads, so the first test can trace each one into a written
     * file.
     */
    private static final String CONFIG = "{\"xmlFile\":\"<JposEntries/>\",\"libraryPath\":\"native/lib\","
            + "\"classPath\":\"lib/a.jar:lib/b.jar\",\"systemProperties\":{\"store\":\"7\"}}";

    @TempDir
    Path dir;
    private HttpServer server;
    private int status = 200;
    private String body = CONFIG;
    private String query;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which downloader() reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/config", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private ConfigurationDownloaderImpl downloader() {
        return new ConfigurationDownloaderImpl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private ConfigApp app(ConfigurationPersister persister) {
        return new ConfigApp(downloader(), persister);
    }

    @Test
    void downloadsAndSavesTheDevicesConfiguration() throws IOException {
        // getQuery returns the decoded query, so "device=pos#1" shows the client percent-encoded
        // the '#'. Left raw, it would start a fragment and the query would be only "device=pos".
        assertEquals(0, app(new ConfigurationPersisterImpl(dir.toFile())).run("pos#1"));

        assertEquals("device=pos#1", query);
        Path deviceDir = dir.resolve("alririx-pos#1");
        File xml = deviceDir.resolve("alririx.xml").toFile();
        assertEquals("<JposEntries/>", Files.readString(xml.toPath()));
        assertEquals("lib/a.jar:lib/b.jar", Files.readString(deviceDir.resolve("alririx_classpath.txt")));
        // The props file is one space-separated line, compared as a set so that order does not
        // matter. The populator file must be the canonical path of the written XML.
        assertEquals(Set.of("-Dstore=\"7\"", "-Djava.library.path=\"native/lib\"",
                "-Djpos.config.populatorFile=\"" + xml.getCanonicalPath() + "\""),
                Set.of(Files.readString(deviceDir.resolve("alririx_props.txt")).split(" ")));
    }

    @Test
    void needsExactlyOneDevice() {
        // Both no argument and two arguments give exit code 1.
        assertEquals(1, app(new ConfigurationPersisterImpl(dir.toFile())).run());
        assertEquals(1, app(new ConfigurationPersisterImpl(dir.toFile())).run("a", "b"));
    }

    @Test
    void rejectsFailedOrInvalidAnswers() throws IOException {
        status = 500;
        // A 500 answer makes run return 1 instead of throwing.
        assertEquals(1, app(new ConfigurationPersisterImpl(dir.toFile())).run("pos"));

        status = 200;
        // These are a JSON array, a missing xmlFile, and an xmlFile that is not a string. Each
        // must raise IOException from the downloader itself, and the third assertThrows argument
        // names the failing body.
        for (String invalid : List.of("[]", "{\"libraryPath\":\"l\",\"classPath\":\"c\"}",
                "{\"xmlFile\":{},\"libraryPath\":\"l\",\"classPath\":\"c\"}")) {
            body = invalid;
            assertThrows(IOException.class, () -> downloader().downloadAlriRixConfig("pos"), invalid);
        }

        // Property values that are not strings are dropped; "b":[2] is absent from the result.
        body = "{\"xmlFile\":\"x\",\"libraryPath\":\"l\",\"classPath\":\"c\",\"systemProperties\":{\"a\":\"1\",\"b\":[2]}}";
        assertEquals(Map.of("a", "1"), downloader().downloadAlriRixConfig("pos").systemProperties());
    }

    @Test
    void failsWhenItCannotWrite() throws IOException {
        // Making a regular file the target folder makes writing fail, which run reports as 1.
        File notAFolder = Files.createFile(dir.resolve("file")).toFile();
        assertEquals(1, app(new ConfigurationPersisterImpl(notAFolder)).run("pos"));
    }

    @Test
    void usesBackslashesOnWindows() throws IOException {
        String osName = System.getProperty("os.name");
        // Only the os.name property tells the persister it is on Windows. It is restored in
        // finally so later tests see the real value. Slashes in paths become backslashes, while
        // the ':' between classpath entries stays.
        System.setProperty("os.name", "Windows 11");
        try {
            assertEquals(0, app(new ConfigurationPersisterImpl(dir.toFile())).run("pos"));
        } finally {
            System.setProperty("os.name", osName);
        }
        assertEquals("lib\\a.jar:lib\\b.jar", Files.readString(dir.resolve("alririx-pos/alririx_classpath.txt")));
        assertTrue(Files.readString(dir.resolve("alririx-pos/alririx_props.txt")).contains("-Djava.library.path=\"native\\lib\""));
    }

    @Test
    void writesUnderConfigDir() {
        // envSupplier is static, so the stubbed CONFIG_DIR environment must be put back in
        // finally, or it would leak into other tests.
        Supplier<Map<String, String>> env = ConfigurationPersisterImpl.envSupplier;
        ConfigurationPersisterImpl.envSupplier = () -> Map.of("CONFIG_DIR", dir.toString());
        try {
            // The no-argument constructor takes its base folder from CONFIG_DIR, so the files land
            // in the temporary folder.
            assertEquals(0, app(new ConfigurationPersisterImpl()).run("pos"));
        } finally {
            ConfigurationPersisterImpl.envSupplier = env;
        }
        assertTrue(Files.isRegularFile(dir.resolve("alririx-pos/alririx.xml")));
    }
}
