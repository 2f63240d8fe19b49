/*
 * Builds the Hadoop property names and host names that point Azure storage drivers at one storage
 * account, choosing public or government cloud hosts. Each property getter appends the account's
 * DFS or Blob host to a fixed prefix, so every key for one account and cloud shares the same
 * ending.
 */
package io.milerix.platform.job.dispatcher.commons.util;

/**
 * Path separator and the Hadoop property names and host suffixes of Azure storage (public or government cloud).
 */
public class Constants {

    /**
     * PathUtil.combinePathAbsolute trims and joins remote paths on this separator.
     */
    public static final String DIRECTORY_PATH_SEPARATOR = "/";

    /**
     * The DFS and Blob key properties share this prefix and differ only in the host that follows
     * it.
     */
    private static final String AZURE_ACCOUNT_KEY_PREFIX = "fs.azure.account.key.";

    /**
     * e.g. "acct.dfs.core.windows.net", or "acct.dfs.core.usgovcloudapi.net" on the government cloud.
     */
    public static String getAzureDFSSuffix(String storageAccountName, Boolean supportGovCloud) {
        return storageAccountName + (isGov(supportGovCloud) ? ".dfs.core.usgovcloudapi.net" : ".dfs.core.windows.net");
    }

    public static String getAzureBlobSuffix(String storageAccountName, Boolean supportGovCloud) {
        return storageAccountName + (isGov(supportGovCloud) ? ".blob.core.usgovcloudapi.net" : ".blob.core.windows.net");
    }

    public static String getAzureAccountKeyProperty(String storageAccountName, Boolean supportGovCloud) {
        // For account "acct" on the public cloud this gives
        // "fs.azure.account.key.acct.dfs.core.windows.net".
        return AZURE_ACCOUNT_KEY_PREFIX + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureBlobAccountKeyProperty(String storageAccountName, Boolean supportGovCloud) {
        // This ends in ".blob.core.windows.net" instead, so one account can carry a key for each
        // endpoint.
        return AZURE_ACCOUNT_KEY_PREFIX + getAzureBlobSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureAuthTypeGen2Property(String storageAccountName, Boolean supportGovCloud) {
        // The OAuth properties here and below are keyed by the DFS host, never the Blob host.
        return "fs.azure.account.auth.type." + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureOAuthProviderTypeGen2Property(String storageAccountName, Boolean supportGovCloud) {
        return "fs.azure.account.oauth.provider.type." + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureOAuthClientIdGen2Property(String storageAccountName, Boolean supportGovCloud) {
        return "fs.azure.account.oauth2.client.id." + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureOAuthClientSecretGen2Property(String storageAccountName, Boolean supportGovCloud) {
        return "fs.azure.account.oauth2.client.secret." + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    public static String getAzureOAuthClientEndPointGen2Property(String storageAccountName, Boolean supportGovCloud) {
        return "fs.azure.account.oauth2.client.endpoint." + getAzureDFSSuffix(storageAccountName, supportGovCloud);
    }

    /**
     * The Azure AD login host that issues OAuth tokens (of the government cloud when asked).
     */
    public static String getOAuthRefreshBaseUrl(Boolean supportGovCloud) {
        // The token host follows the same flag as the storage hosts.
        return isGov(supportGovCloud) ? "https://login.microsoftonline.us" : "https://login.microsoftonline.com";
    }

    private static boolean isGov(Boolean supportGovCloud) {
        // A null flag counts as false, so unboxing a null Boolean cannot throw.
        return supportGovCloud != null && supportGovCloud;
    }
}
