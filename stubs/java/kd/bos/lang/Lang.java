// Stand-in for the host platform's language enum (kd.bos.lang).
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
