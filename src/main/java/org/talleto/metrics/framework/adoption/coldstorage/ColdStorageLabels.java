package org.talleto.metrics.framework.adoption.coldstorage;

/**
 * Where a cold-storage adoption event came from.
 */
public final class ColdStorageLabels {

    public static final String ARCHIVING_POLICY_UI_ADMIN = "archiving_policy_ui_admin";
    public static final String ARCHIVING_POLICY_LIST_PAGE_UI_ADMIN = "archiving_policy_list_page_ui_admin";

    private ColdStorageLabels() {
    }
}
