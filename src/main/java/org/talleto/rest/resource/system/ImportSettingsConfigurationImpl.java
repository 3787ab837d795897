/*
 * Mutable settings holder for an import run, with public fields and defaults: metadata included,
 * failing when the import is empty.
 */
package org.talleto.rest.resource.system;

public class ImportSettingsConfigurationImpl {

    public String importPath;
    public boolean includeMetadata = true;
    public boolean verbose;
    public boolean failOnError = false;
    public boolean failIfEmpty = true;
    public boolean isEnableCopySecurityAccessDir = false;
    public boolean importMissionControl = false;
    public boolean hybridMigration = false;
    public String markerFile;

}
