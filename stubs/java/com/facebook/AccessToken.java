// Stand-in for the Facebook SDK 3 AccessToken: a plain value holder, no server validation.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccessToken {
    private final String token;
    private final Date expires;
    private final List<String> permissions;

    private AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /** Wraps an existing token string. source names where it came from and is not used. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, String source, List<String> permissions) {
        // lastRefreshTime is dropped here, while the SDK's token keeps its last refresh time.
        return new AccessToken(accessToken, expirationTime, permissions);
    }

    public String getToken() { return token; }

    /** Null when no expiry was given. */
    public Date getExpires() { return expires; }

    public List<String> getPermissions() { return permissions; }

    @Override
    public String toString() {
        return "AccessToken{token=" + token + ", permissions=" + permissions + "}";
    }
}
