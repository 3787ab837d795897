package org.talleto.addon.ha;

/**
 * Calls to the other HA nodes (setting {@code haPeers}).
 */
public interface HaCommonAddon {

    /**
     * Passes a file-system air-gap import on to the peers' internal import, which does not pass it on again.
     *
     * @return true when a peer accepted it
     */
    boolean propagateAirGapImportFromFileSystem(String importFileName, boolean dryRun);
}
