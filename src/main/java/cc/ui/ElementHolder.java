/*
 * Pairs a form element with its view, which is null until assigned, and a raw list of child
 * entries with initial capacity ten.
 */
package cc.ui;

import android.view.View;

import java.util.ArrayList;

public class ElementHolder {
    public FormElement element;
    final FormLayout form;
    public View view;
    public ArrayList children;

    public ElementHolder(FormLayout form, FormElement element) {
        this.form = form;
        view = null;
        children = new ArrayList(10);
        this.element = element;
    }
}
