/*
 * Reads SaaS mode from a constant value. It counts the current user as a dashboard user only in
 * that mode, with an authentication present and flagged as dashboard.
 */
package org.talleto.aol;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.UserAuthentication;

@Service
public class AolServiceImpl implements AolService {

    @Override
    public boolean isAol() {
        return ConstantValues.aol.getBoolean();
    }

    @Override
    public boolean isDashboardUser() {
        UserAuthentication authentication = AuthenticationHelper.getAuthentication();
        return isAol() && authentication != null && authentication.isDashboard();
    }
}
