/*
 * An immutable pair of a type button's label and its numeric id, with no setters after
 * construction.
 */
package com.melravel.floatkeyboard;

public class HuaShuTypeButtonData {
    private String buttonText;
    private int id;

    public HuaShuTypeButtonData(String buttonText, int id) {
        this.buttonText = buttonText;
        this.id = id;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getId() {
        return id;
    }
}
