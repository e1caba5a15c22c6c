// Stand-in for the maker's OCMS sign-in: the ID token is taken from the environment variable OCMS_ID_TOKEN.
package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public final class OcmsCredentials implements WorkloadCredentials {

    private OcmsCredentials() {
    }

    public static WorkloadCredentials create() {
        return new OcmsCredentials();
    }

    @Override
    public Optional<AccessToken> getIdToken() {
        return Optional.ofNullable(System.getenv("OCMS_ID_TOKEN")).map(token -> new AccessToken(token, null));
    }
}
