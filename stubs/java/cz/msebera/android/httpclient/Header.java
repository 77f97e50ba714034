// Stand-in for cz.msebera httpclient 4.3 (Header), real name.
package cz.msebera.android.httpclient;

public interface Header {
    String getName();
    String getValue();
}
