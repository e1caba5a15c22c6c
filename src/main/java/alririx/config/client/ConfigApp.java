package alririx.config.client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigApp is responsible for making the overall flow.
 * 1. Downloads the AlriRix configuration
 * 2. Saves the AlriRix configuration
 */
public final class ConfigApp {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigApp.class);
    private final ConfigurationDownloader downloader;
    private final ConfigurationPersister persister;

    /**
     * Used only by main. The package-private constructor lets other implementations of the
     * downloader and persister be passed in.
     */
    private ConfigApp() {
        this(new ConfigurationDownloaderImpl(), new ConfigurationPersisterImpl());
    }

    /**
     * Constructor for ConfigApp that accepts dependencies.
     *
     * @param downloader Downloads the config from remote
     * @param persister Saves the configuration
     */
    ConfigApp(ConfigurationDownloader downloader, ConfigurationPersister persister) {
        this.downloader = downloader;
        this.persister = persister;
    }

    /**
     * Downloads and saves configuration for a device.
     *
     * @param args Command line arguments; exactly one, the device
     * @return 0 on success, 1 on failure
     */
    public int run(String... args) {
        // Anything but exactly one argument, including none, ends with 1 before any download is
        // tried.
        if (args.length != 1) {
            LOG.error("Missing required device argument");
            return 1;
        }

        final String device = args[0];
        final AlriRixConfig config;
        // Download config
        try {
            config = downloader.downloadAlriRixConfig(device);
        } catch (IOException e) {
            LOG.error("Failed to download AlriRix config for [{}]", device, e);
            return 1;
        }

        // Save config
        try {
            // Only reached after a successful download, so a failed download writes no files at
            // all.
            persister.saveRemoteConfig(config);
        } catch (IOException e) {
            LOG.error("Failed to save configuration", e);
            return 1;
        }

        return 0;
    }

    public static void main(String[] args) {
        // The result of run becomes the process exit code: 0 on success, 1 on any failure.
        System.exit(new ConfigApp().run(args));
    }
}
