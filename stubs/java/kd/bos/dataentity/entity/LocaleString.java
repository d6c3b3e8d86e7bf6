// Stand-in for the host platform's localized text (kd.bos.dataentity.entity): one text in the current locale.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    /**
     * Holds one text only; the platform's LocaleString keeps a text per locale.
     */
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.localeValue = text;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ILocaleString && java.util.Objects.equals(localeValue, ((ILocaleString) o).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return localeValue == null ? 0 : localeValue.hashCode();
    }
}
