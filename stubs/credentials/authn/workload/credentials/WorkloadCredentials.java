// Stand-in for the maker's workload-credentials library, which no registry serves.
package authn.workload.credentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public interface WorkloadCredentials {
    /**
     * @return the workload's ID token, or empty when it has none
     */
    Optional<AccessToken> getIdToken();
}
