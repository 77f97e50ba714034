// Stand-in for appcompat-v7 AppCompatSpinner: the platform Spinner.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Unlike appcompat, there is no background tint or popup-theme support; the constructors only
 * forward.
 */
public class AppCompatSpinner extends Spinner {
    public AppCompatSpinner(Context context) { super(context); }
    public AppCompatSpinner(Context context, int mode) { super(context, mode); }
    public AppCompatSpinner(Context context, AttributeSet attrs) { super(context, attrs); }
    public AppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public AppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) { super(context, attrs, defStyleAttr, mode); }
}
