// Stand-in for the Google Play services R class: in an app build, library resource ids are the app's ids.
package com.google.android.gms;

public final class R {
    private R() { }

    public static final class id {
        private id() { }

        public static final int title = com.cynovia.sitibv.distributor.sales.cvp.R.id.title;
        public static final int text = com.cynovia.sitibv.distributor.sales.cvp.R.id.text;
    }
}
