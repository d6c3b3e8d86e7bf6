// Stand-in for the host platform's entity property interface (kd.bos.dataentity.metadata).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    boolean isDbIgnore();
}
