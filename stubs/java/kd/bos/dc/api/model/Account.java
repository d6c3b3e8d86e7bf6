// Stand-in for the host platform's data-center account bean (kd.bos.dc.api.model).
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String accountName;

    public Account(String accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }
}
