package alririx.config.client;

import java.io.IOException;

/**
 * Write failures are reported as IOException, which ConfigApp turns into exit code 1.
 */
public interface ConfigurationPersister {
    /**
     * Saves the AlriRix configuration to the file system.
     *
     * @param config AlriRix configuration to save.
     * @throws IOException if an IOException occurs during write to file system
     */
    void saveRemoteConfig(AlriRixConfig config) throws IOException;
}
