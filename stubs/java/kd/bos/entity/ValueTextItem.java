// Stand-in for the host platform's value/text pair (kd.bos.entity).
package kd.bos.entity;

public class ValueTextItem {
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
