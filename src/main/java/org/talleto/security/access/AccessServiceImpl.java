/*
 * Turns an HTTP Authorization header into a UserAuthentication, checked against an access client
 * configured from access.json in the home etc directory. Basic credentials are checked as a
 * username and password. Bearer values are first compared with the configured HA token and then
 * looked up as access tokens. Any other header, including null, yields null.
 */
package org.talleto.security.access;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.AccessClient;
import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.UserAuthentication;

@Service
public class AccessServiceImpl implements AccessService {

    /**
     * Username for requests that present the HA token; such requests get only the "ha" role.
     */
    private static final String HA_USER = "_ha";

    private final AccessClient accessClient = new AccessClient(new File(ArtifactoryHome.get().getEtcDir(), "access.json"));

    @Override
    public void setSubscriptionTypeOnAccess() {
        accessClient.setSubscriptionType(ConstantValues.aolSubscriptionType.getString());
    }

    @Override
    public AccessClient getAccessClient() {
        return accessClient;
    }

    @Override
    public UserAuthentication authenticate(String authorizationHeader) {
        // startsWithIgnoreCase is false for null, so a missing header falls through to the final
        // null.
        if (StringUtils.startsWithIgnoreCase(authorizationHeader, "Basic ")) {
            String credentials;
            try {
                // Malformed Base64 after the six characters of "Basic " counts as wrong
                // credentials, so it returns null instead of throwing.
                credentials = new String(Base64.getDecoder().decode(authorizationHeader.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            // Splits at the first colon, so "bob:a:b" gives user "bob" and password "a:b". Without
            // a colon, the whole text is the username and the password is empty.
            AccessClient.User user = accessClient.authenticate(StringUtils.substringBefore(credentials, ":"),
                    StringUtils.substringAfter(credentials, ":"));
            return user == null ? null : new UserAuthentication(user.name(), Set.copyOf(user.roles()), user.dashboard());
        }
        if (StringUtils.startsWithIgnoreCase(authorizationHeader, "Bearer ")) {
            String value = authorizationHeader.substring(7).trim();
            String haToken = ConstantValues.haToken.getString();
            // An empty configured HA token never matches, so an empty Bearer value cannot sign in
            // as the HA user.
            if (!haToken.isEmpty() && haToken.equals(value)) {
                return new UserAuthentication(HA_USER, Set.of("ha"), false);
            }
            AccessClient.Token token = accessClient.findToken(value);
            if (token == null) {
                return null;
            }
            AccessClient.User user = accessClient.findUser(token.user());
            // A token whose user is not found still signs in, with no roles and not as a dashboard
            // user, so only its scopes grant anything.
            Set<String> roles = user == null ? Set.of() : new HashSet<>(user.roles());
            return new AccessTokenAuthentication(token.user(), roles, user != null && user.dashboard(), value, token.scopes());
        }
        return null;
    }
}
