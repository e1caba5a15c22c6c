/*
 * Holds one device's downloaded settings as a record.
 */
package alririx.config.client;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public record AlriRixConfig(String device,
                            String xmlFile,
                            String libraryPath,
                            String classPath,
                            Map<String, String> systemProperties) {

    /**
     * Turns a null map into an empty one and wraps it read-only, so callers never get null or
     * change it.
     */
    public Map<String, String> systemProperties() {
        return Collections.unmodifiableMap(
                Optional.ofNullable(systemProperties).orElse(Collections.emptyMap()));
    }
}
