// Stand-in of the host platform: a control of a form (field, grid, button, toolbar item).
package kd.bos.form.control;

public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
