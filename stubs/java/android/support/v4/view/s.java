// Stand-in for the obfuscated support-v4 PagerAdapter subclass android.support.v4.view.s.
package android.support.v4.view;

public abstract class s extends PagerAdapter {
    public s() {
    }
}
