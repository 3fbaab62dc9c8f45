/*
 * Groups Unicable products under a manufacturer name and writes them as a manufacturer XML element
 * that wraps one product line per item.
 */
package com.eltenex.base;

import java.util.ArrayList;
import java.util.Locale;

public class UnicableManufacturer {
    private String name;
    private ArrayList<UnicableProduct> products;

    public UnicableManufacturer(String name) {
        this.name = name;
        products = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held list itself, so changes through it affect getSize and toXmlString.
     */
    public ArrayList<UnicableProduct> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<UnicableProduct> products) {
        this.products = products;
    }

    public int getSize() {
        return products.size();
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s", name);
    }

    public String toXmlString() {
        // The name is inserted as given, with no escaping.
        StringBuilder rc = new StringBuilder(String.format(Locale.getDefault(), "\t<manufacturer name=\"%s\" >\n", getName()));
        for (UnicableProduct t : getProducts())
            rc.append(t.toXmlString());
        rc.append("\t</manufacturer>\n");
        return rc.toString();
    }
}
