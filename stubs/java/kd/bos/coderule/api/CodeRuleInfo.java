// Stand-in for the host platform's code rule (kd.bos.coderule.api): which entity the number is for.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityName;

    public CodeRuleInfo(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
