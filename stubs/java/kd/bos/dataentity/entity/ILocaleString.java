// Stand-in for the host platform's localized text interface (kd.bos.dataentity.entity).
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
