package org.jfrog.access.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import org.jfrog.access.client.project.ProjectEntity;

/**
 * Stand-in for the access server and its client: the sign-in service that holds users, projects and access tokens (see README).
 * It reads {@code etc/access.json} once; tokens minted at run time and revocations are kept in memory.
 */
public class AccessClient {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final List<User> users;
    private final List<ProjectEntity> projects;
    private final List<Token> tokens;
    private volatile String subscriptionType;

    public AccessClient(File accessJson) {
        Store store = new Store();
        if (accessJson.isFile()) {
            try {
                store = MAPPER.readValue(accessJson, Store.class);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + accessJson, e);
            }
        }
        users = List.copyOf(store.users);
        projects = List.copyOf(store.projects);
        tokens = new CopyOnWriteArrayList<>(store.tokens);
    }

    public User findUser(String name) {
        return users.stream().filter(user -> user.name().equals(name)).findFirst().orElse(null);
    }

    /**
     * @return the user, or null when the name or the password is wrong
     */
    public User authenticate(String name, String password) {
        User user = findUser(name);
        return user != null && Objects.equals(user.password(), password) ? user : null;
    }

    public Token findToken(String value) {
        return tokens.stream().filter(token -> token.value().equals(value)).findFirst().orElse(null);
    }

    public void addToken(Token token) {
        tokens.add(token);
    }

    /**
     * @return whether the token existed
     */
    public boolean revokeToken(String value) {
        return tokens.removeIf(token -> token.value().equals(value));
    }

    public List<ProjectEntity> getProjects() {
        return projects;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * @param roles among {@code admin}, {@code user} and {@code ha}
     * @param dashboard whether this is a SaaS dashboard user
     */
    public record User(String name, String password, List<String> roles, boolean dashboard) {
        public User {
            roles = roles == null ? List.of() : roles;
        }
    }

    public record Token(String value, String user, List<String> scopes) {
        public Token {
            scopes = scopes == null ? List.of() : scopes;
        }
    }

    @Data
    static class Store {
        private List<User> users = new ArrayList<>();
        private List<ProjectEntity> projects = new ArrayList<>();
        private List<Token> tokens = new ArrayList<>();
    }
}
