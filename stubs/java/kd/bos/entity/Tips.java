// Stand-in for the host platform's label tips bean (kd.bos.entity): the tips are not drawn, so nothing is kept.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    public void setShowIcon(boolean showIcon) {
    }

    public void setType(String type) {
    }

    public void setIconClassName(String iconClassName) {
    }

    public void setTitle(LocaleString title) {
    }

    public void setContent(LocaleString content) {
    }
}
