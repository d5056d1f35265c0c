/*
 * Stand-in for the host platform's basedata entity metadata, written from its callers in this
 * project: also names the fields that hold a row's name and number.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String nameProperty;

    private final String numberProperty;

    public BasedataEntityType(String name, String displayName, String nameProperty, String numberProperty) {
        super(name, displayName);
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
