/*
 * Resolves the home directory from the artifactory.home system property and hands out its fixed
 * subdirectories and the parsed etc/artifactory.system.properties. get() caches one instance in a
 * static volatile field and replaces it whenever the property now names another absolute
 * directory. getArtifactoryProperties() compares the file's modification time with the one stored
 * in the current ArtifactoryProperties record and reads the file again only when they differ.
 */
package org.talleto.common.home;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The home directory (system property {@code artifactory.home}, default {@code ./home}): {@code etc/} settings and
 * config, {@code data/} stored files, {@code import/} the import directory and {@code logs/}.
 */
public class ArtifactoryHome {

    public static final String HOME_PROPERTY = "artifactory.home";
    /**
     * The instance last returned by get(); it is compared by homeDir, so a changed system property
     * yields a fresh instance.
     */
    private static volatile ArtifactoryHome current;

    private final File homeDir;
    /**
     * Starts with modification time 0, which File.lastModified() returns for a missing file, so
     * with no file present the empty properties are kept and nothing is read.
     */
    private ArtifactoryProperties properties = new ArtifactoryProperties(new Properties(), 0L);

    public ArtifactoryHome(File homeDir) {
        this.homeDir = homeDir;
    }

    public static ArtifactoryHome get() {
        // Relative values, such as the default "home", resolve against the working directory, so
        // the comparison below is between absolute paths.
        File dir = new File(System.getProperty(HOME_PROPERTY, "home")).getAbsoluteFile();
        ArtifactoryHome home = current;
        if (home == null || !home.homeDir.equals(dir)) {
            home = new ArtifactoryHome(dir);
            current = home;
        }
        return home;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
    }

    public File getDataDir() {
        return new File(homeDir, "data");
    }

    public File getImportDir() {
        return new File(homeDir, "import");
    }

    public File getLogsDir() {
        return new File(homeDir, "logs");
    }

    /**
     * The properties of {@code etc/artifactory.system.properties}, read again whenever the file changes.
     */
    public synchronized ArtifactoryProperties getArtifactoryProperties() {
        File file = new File(getEtcDir(), "artifactory.system.properties");
        long modified = file.lastModified();
        // Any change replaces the record, including removal of the file, whose time drops to 0 and
        // which then yields empty properties.
        if (modified != properties.modified) {
            Properties loaded = new Properties();
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    loaded.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            properties = new ArtifactoryProperties(loaded, modified);
        }
        return properties;
    }

    public record ArtifactoryProperties(Properties properties, long modified) {

        public String getProperty(String key) {
            return properties.getProperty(key);
        }

        public boolean getBooleanValue(String key, boolean defaultValue) {
            String value = properties.getProperty(key);
            // The value is trimmed before parsing; anything but "true" in any case gives false,
            // and only a missing key gives the default.
            return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
        }
    }
}
