/*
 * Writes a downloaded configuration as three text files in a per-device directory: the XML body,
 * the class path and a line of -D options. saveRemoteConfig creates the directory first and writes
 * the XML file before building the options, since one option holds its canonical path. On Windows
 * it turns forward slashes into backslashes.
 */
package alririx.config.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPersisterImpl implements ConfigurationPersister {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPersisterImpl.class);

    private final File baseDir;

    /**
     * Static and package-visible so the environment lookup can be swapped; the no-arg constructor
     * reads CONFIG_DIR through it.
     */
    static Supplier<Map<String, String>> envSupplier = System::getenv;

    public ConfigurationPersisterImpl() {
        this(Optional.ofNullable(envSupplier.get().get("CONFIG_DIR")).map(File::new).orElse(null));
    }

    public ConfigurationPersisterImpl(File baseDir) {
        // With neither CONFIG_DIR nor an explicit directory, files go under the JVM temp
        // directory.
        this.baseDir = Objects.requireNonNullElseGet(baseDir, () -> new File(System.getProperty("java.io.tmpdir")));
    }

    private File getDeviceDir(AlriRixConfig config) {
        File deviceDir = new File(baseDir, "alririx-" + config.device());
        // mkdirs returns false when the directory exists or can't be made, so this logs only a
        // fresh creation.
        if (deviceDir.mkdirs()) {
            LOG.info("Created directory {}", deviceDir);
        }
        return deviceDir;
    }

    private String convertPath(String path) {
        // E.g. lib/native becomes lib\native on Windows; other systems keep the path unchanged.
        if (System.getProperty("os.name").startsWith("Windows")) {
            return path.replace("/", "\\");
        }
        return path;
    }

    @Override
    public void saveRemoteConfig(AlriRixConfig config) throws IOException {
        LOG.info("Save updated configuration");
        File deviceDir = getDeviceDir(config);

        File xmlFile = new File(deviceDir, "alririx.xml");
        writeString(xmlFile, config.xmlFile());
        writeString(new File(deviceDir, "alririx_classpath.txt"), convertPath(config.classPath()));

        Map<String, String> properties = new HashMap<>(config.systemProperties());
        // These puts run after copying the downloaded properties, so they override any server keys
        // with the same names.
        properties.put("java.library.path", convertPath(config.libraryPath()));
        properties.put("jpos.config.populatorFile", xmlFile.getCanonicalPath());

        String props = properties.entrySet().stream()
            .map(entry -> "-D%s=\"%s\"".formatted(entry.getKey(), entry.getValue()))
            .collect(Collectors.joining(" "));
        writeString(new File(deviceDir, "alririx_props.txt"), props);

    }

    private void writeString(File file, String data) throws IOException {
        LOG.info("Create {}", file);
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }
}
