// Stand-in for the host platform's page cache API (kd.bos), written from this repo's callers.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
