package org.talleto.storage.db;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import com.zaxxer.hikari.HikariDataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.locks.service.NativeDbLocksService;

/**
 * The optional PostgreSQL of the settings {@code db.url}, {@code db.username} and {@code db.password}, read live:
 * the pool opens, and the schema ({@code schema.sql}) is applied, at start and whenever the URL changes.
 */
@Slf4j
@Service
public class DbService {

    private final NativeDbLocksService locks = new NativeDbLocksService(this);
    private HikariDataSource dataSource;
    private JdbcTemplate jdbc;

    @PostConstruct
    void start() {
        jdbc();
    }

    public boolean isEnabled() {
        return !ConstantValues.dbUrl.getString().isEmpty();
    }

    /**
     * @return the database, null when none is set
     */
    public synchronized JdbcTemplate jdbc() {
        String url = ConstantValues.dbUrl.getString();
        if (url.isEmpty()) {
            return null;
        }
        if (dataSource == null || !url.equals(dataSource.getJdbcUrl())) {
            close();
            HikariDataSource opened = new HikariDataSource();
            opened.setJdbcUrl(url);
            opened.setUsername(ConstantValues.dbUsername.getString());
            opened.setPassword(ConstantValues.dbPassword.getString());
            opened.setConnectionTimeout(5000);
            try {
                new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(opened);
            } catch (RuntimeException e) {
                opened.close();
                throw e;
            }
            dataSource = opened;
            jdbc = new JdbcTemplate(opened);
            log.info("Database {} opened", url);
        }
        return jdbc;
    }

    /**
     * The native advisory locks are a bean only while the database is set; without it, looking them up finds none.
     */
    @Bean
    @Scope("prototype")
    public NativeDbLocksService nativeDbLocksService() {
        return isEnabled() ? locks : null;
    }

    /**
     * The locks, also without the database (then tasks run unlocked).
     */
    public NativeDbLocksService locks() {
        return locks;
    }

    @PreDestroy
    synchronized void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
