package portal.domain.login;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

/**
 * What a sign-in gives: the access token in the body, and the refresh cookie for the
 * {@code Set-Cookie} header.
 */
public class LoginResponse {

    /**
     * Returned in the JSON body, unlike the refresh token, which reaches the client only as an
     * HTTP-only cookie.
     */
    private final String accessToken;
    private final Optional<String> refreshCookie;

    public LoginResponse(String accessToken, Optional<String> refreshCookie) {
        this.accessToken = accessToken;
        this.refreshCookie = refreshCookie;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The whole {@code Set-Cookie} value of the refresh cookie.
     */
    @JsonIgnore
    public Optional<String> getRefreshCookie() {
        return refreshCookie;
    }
}
