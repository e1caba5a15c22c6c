/*
 * Fetches one device's configuration over an HTTP GET and turns the JSON reply into an
 * AlriRixConfig. downloadAlriRixConfig builds the URL from the base URL and the encoded device. It
 * adds a bearer token when the credentials supply one, and parses the body only on a 200 reply.
 * configFromJson then reads three required strings through elementAsString and an optional map
 * through systemPropertiesMap. Non-200 codes, non-object replies and missing or malformed fields
 * surface as IOException.
 */
package alririx.config.client;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.auth.oauth2.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationDownloaderImpl implements ConfigurationDownloader {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDownloaderImpl.class);

    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 10 s to connect, 30 s to read.
     */
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    private final WorkloadCredentials credentials = OcmsCredentials.create();
    private final String configBaseUrl;

    public ConfigurationDownloaderImpl() {
        // The alririx.config.baseUrl system property overrides the built-in default base URL.
        this(System.getProperty("alririx.config.baseUrl", "https://alririx-config.example"));
    }

    public ConfigurationDownloaderImpl(String configBaseUrl) {
        this.configBaseUrl = Objects.requireNonNull(configBaseUrl, "'configBaseUrl' cannot be null");
    }

    @Override
    public AlriRixConfig downloadAlriRixConfig(String device) throws IOException {
        LOG.info("Download configuration files for device [{}]", device);

        // Make the request to the AlriRix config server
        HttpURLConnection conn = (HttpURLConnection) new URL(configBaseUrl + "/api/v1/config?device="
                + URLEncoder.encode(device, StandardCharsets.UTF_8)).openConnection();

        // With no ID token the request still goes out, just without an Authorization header.
        credentials
            .getIdToken()
            .map(AccessToken::getTokenValue)
            .map(token -> "Bearer " + token)
            .ifPresent(token -> conn.addRequestProperty("Authorization", token));

        conn.addRequestProperty("Ignore-Domain-Check","true");

        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // getResponseCode sends the request; any code but 200, even another 2xx, falls through to
        // the IOException below.
        final int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                return configFromJson(device, json);
            }
        }
        throw new IOException(String.format("Failed to download AlriRix configuration for [%s]. Response code: %d", device, responseCode));
    }

    private AlriRixConfig configFromJson(String device, JsonElement json) throws IOException {
        // Valid JSON that is not an object, such as an array, is rejected here.
        if (!json.isJsonObject()) {
            throw new IOException("Expected JsonObject in response.");
        }
        JsonObject config = json.getAsJsonObject();

        return new AlriRixConfig(device,
            elementAsString(config, "xmlFile"),
            elementAsString(config, "libraryPath"),
            elementAsString(config, "classPath"),
            systemPropertiesMap(config));
    }

    /**
     * A missing key fails naming the key; an object, array or JSON null fails generically. Numbers
     * and booleans are primitives, so 5 comes back as "5".
     */
    private String elementAsString(JsonObject json, String name) throws IOException {
        final JsonElement element = json.get(name);
        if (element == null) {
            throw new IOException("Missing required property '" + name + "'.");
        } else if (element.isJsonPrimitive()) {
            return element.getAsString();
        } else {
            throw new IOException("Invalid JSON response");
        }
    }

    private Map<String, String> systemPropertiesMap(JsonObject json) {
        // An absent key yields an empty map, so unlike the three string fields this one is
        // optional.
        JsonObject object = json.getAsJsonObject("systemProperties");
        if (object == null) {
            return Collections.emptyMap();
        }

        Map<String, String> stringMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Non-primitive values are logged and dropped rather than failing the download, e.g.
            // {"a":"1","b":{}} yields {a=1}.
            if (entry.getValue().isJsonPrimitive()) {
                stringMap.put(entry.getKey(), entry.getValue().getAsString());
            } else {
                LOG.warn("Skip invalid (non-primitive) system property: {}", entry.getKey());
            }
        }
        return stringMap;
    }
}
