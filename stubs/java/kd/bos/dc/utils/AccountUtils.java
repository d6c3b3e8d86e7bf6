// Stand-in for the host platform's data-center account lookup (kd.bos.dc.utils): the one account of host.properties.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;
import stubs.host.Settings;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        return new Account(Settings.get("host.account.name", "demo account " + accountId));
    }
}
