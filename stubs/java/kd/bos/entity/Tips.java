// Stand-in for the host platform's label tips bean (kd.bos.entity).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private boolean showIcon;
    private String type;
    private String iconClassName;
    private LocaleString title;
    private LocaleString content;

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconClassName() {
        return iconClassName;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
