// Stand-in for the host platform's data-center account bean (kd.bos.dc.api.model).
package kd.bos.dc.api.model;

public class Account {
    private final String accountName;

    public Account(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
