package alririx.config.client;

import java.io.IOException;

/**
 * Every transport or content failure is reported as IOException, which ConfigApp turns into exit
 * code 1.
 */
public interface ConfigurationDownloader {
    /**
     * Downloads AlriRix configurations from the AlriRix config server.
     *
     * @param device Device which AlriRix config to download
     * @return AlriRix config as a POJO
     * @throws IOException If any IO errors occur during the REST call
     */
    AlriRixConfig downloadAlriRixConfig(String device) throws IOException;
}
