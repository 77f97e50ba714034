// Stand-in for Urban Airship's Logger (obfuscated name com.urbanairship.k): the log level, as an android.util.Log priority.
package com.urbanairship;

public class k {
    public static int a = android.util.Log.ERROR;
}
