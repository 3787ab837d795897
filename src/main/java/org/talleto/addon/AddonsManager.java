package org.talleto.addon;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.talleto.entitlement.EntitlementType;

/**
 * Hands out the program's addons, and answers the licence checks. No licence is ever installed.
 */
@Component
@RequiredArgsConstructor
public class AddonsManager {

    private final ApplicationContext applicationContext;

    /**
     * @return the program's bean that implements the addon interface, null when there is none
     */
    public <T> T addonByType(Class<T> type) {
        return applicationContext.getBeanProvider(type).getIfAvailable();
    }

    public boolean isLicenseInstalled() {
        return false;
    }

    public boolean isP2pLicensed() {
        return false;
    }

    public boolean isEntitled(EntitlementType entitlementType) {
        return false;
    }

    public Date getLicenseValidUntil() {
        return null;
    }
}
