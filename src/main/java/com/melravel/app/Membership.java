/*
 * Holds one membership card option as fixed values: name, discount and savings as text, price as a
 * float and a numeric id, all set once in the constructor.
 */
package com.melravel.app;

public class Membership {
    // 会员卡属性
    private String name; // 卡名
    private String discount; // 折扣
    private float price; // 价格
    private String save; // 节省
    private int id; // id

    // 构造函数
    public Membership(String name, String discount, float price, String save, int id) {
        this.name = name;
        this.discount = discount;
        this.price = price;
        this.save = save;
        this.id = id;
    }

    // Getter方法
    public String getName() {
        return name;
    }

    public String getDiscount() {
        return discount;
    }

    public float getPrice() {
        return price;
    }

    public String getSave() {
        return save;
    }

    public int getId() {
        return id;
    }
}
