// Stand-in for the host platform's multi-language field value (kd.bos.dataentity.entity).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().isEmpty();
    }
}
