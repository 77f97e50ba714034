// Stand-in for cz.msebera httpclient's BasicHeader (obfuscated name).
package cz.msebera.a.a.k;

import cz.msebera.a.a.e_2;

public class b_2 implements e_2 {
    private final String name;
    private final String value;

    public b_2(String name, String value) {
        if (name == null) throw new IllegalArgumentException("Name may not be null");
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String d() { return value; }

    @Override
    public String toString() {
        return value == null ? name + ": " : name + ": " + value;
    }
}
