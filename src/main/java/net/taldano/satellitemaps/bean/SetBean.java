/*
 * One row of the Mine menu: a drawable resource id and its label, both read by SetAdapter.
 */
package net.taldano.satellitemaps.bean;

public class SetBean {
    public int iconId;
    public String menuName;
}
