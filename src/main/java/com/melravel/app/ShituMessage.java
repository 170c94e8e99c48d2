/*
 * Holds one reply row for the message list: its position, style label and ids, and its text, which
 * setContent can replace after construction.
 */
package com.melravel.app;

public class ShituMessage {

    private int index;
    private String content;
    private String style;
    /**
     * Not set by the constructor, so it stays null until setEmoji is called.
     */
    private String emoji;

    private int style_id;
    private int custom_id;

    /**
     * Argument order differs from field order: index, style id, custom id, style, then content.
     */
    public ShituMessage(int new_index, int new_style_id, int new_custom_id,String new_style,String new_content) {
       index = new_index;
       content = new_content;
       style = new_style;
       style_id = new_style_id;
       custom_id = new_custom_id;
    }

    public String getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }

    public int getStyleId() {
        return style_id;
    }

    public int getCustomId() {
        return custom_id;
    }

    public String getStyle() {
        return style;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public void setContent(String str) {
        this.content = str;
    }
}
