/*
 * Three enums map lower-case stored labels to constants and to translated Android strings: Type
 * for the measurement system, ODIVolume for volume and ODIDistanceTime for distance or time. Each
 * fromLabel lookup is case-insensitive and returns null for an unknown or null label, and each
 * getTranslationLabel returns an empty string when no constant resolves. Type.convert also
 * rewrites certain metric unit names into imperial ones.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import android.content.Context;

import com.cynovia.sitibv.distributor.sales.cvp.R;

public class VCUnit {

    public enum Type {
        Imperial("Imperial"),
        Metric("Metric");

        private String label;

        Type(String label) {
            this.label = label;
        }

        /**
         * Example: "imperial" and "IMPERIAL" both give Imperial; null gives null because
         * equalsIgnoreCase(null) is false.
         */
        public static Type fromLabel(String label) {
            for (Type t : Type.values()) {
                if (t.label.equalsIgnoreCase(label)) {
                    return t;
                }
            }
            return null;
        }

        public final String getLabel() {
            return label;
        }

        public final String getTranslationLabel(Context context) {
            // Resolves the constant from its own label, then picks the string resource for it.
            Type t = Type.fromLabel(label);
            String res = "";
            if (t != null) {
                switch (t) {
                    case Metric:
                        res = context.getString(R.string.metric);
                        break;
                    case Imperial:
                        res = context.getString(R.string.imperial);
                        break;
                }
            }
            return res;
        }

        /**
         * Only Imperial rewrites: "Litre" gives "gallon", "kW" gives "HP", "kilometer" gives
         * "miles". Metric and any other unit return the input unchanged, and null returns "".
         */
        public final String convert(String unit) {

            String res = unit == null ? "" : unit;

            if (unit != null && this == Imperial) {
                if (unit.equalsIgnoreCase("litre")) {
                    res = "gallon";
                } else if (unit.equalsIgnoreCase("kw")) {
                    res = "HP";
                } else if (unit.equalsIgnoreCase("kilometer")) {
                    res = "miles";
                }
            }
            return res;
        }

    }

    public enum ODIVolume {
        Gallons("gallon"),
        Liters("litre");

        private String label;

        ODIVolume(String label) {
            this.label = label;
        }

        /**
         * Case-insensitive, so "Litre" finds Liters; an unknown label gives null.
         */
        public static ODIVolume fromLabel(String label) {
            for (ODIVolume v : ODIVolume.values()) {
                if (v.label.equalsIgnoreCase(label)) {
                    return v;
                }
            }
            return null;
        }

        public final String getLabel() {
            return label;
        }

        public final String getTranslationLabel(Context context) {
            // Looks the constant up again by its own label before choosing the gallons or liters
            // resource.
            ODIVolume d = ODIVolume.fromLabel(label);
            String res = "";
            if (d != null) {
                switch (d) {
                    case Gallons:
                        res = context.getString(R.string.gallons);
                        break;
                    case Liters:
                        res = context.getString(R.string.liters);
                        break;
                }
            }
            return res;
        }
    }

    public enum ODIDistanceTime {
        Mile("mile"),
        Kilometer("kilometer"),
        Hours("hour");

        private String label;

        ODIDistanceTime(String label) {
            this.label = label;
        }

        /**
         * "Hour" or "HOUR" finds Hours; unmatched labels give null.
         */
        public static ODIDistanceTime fromLabel(String label) {
            for (ODIDistanceTime d : ODIDistanceTime.values()) {
                if (d.label.equalsIgnoreCase(label)) {
                    return d;
                }
            }
            return null;
        }

        public final String getLabel() {
            return label;
        }

        public final String getTranslationLabel(Context context) {
            // Mile uses the miles resource and Kilometer the kilometers one, while Hours uses
            // hours.
            ODIDistanceTime d = ODIDistanceTime.fromLabel(label);
            String res = "";
            if (d != null) {
                switch (d) {
                    case Mile:
                        res = context.getString(R.string.miles);
                        break;
                    case Kilometer:
                        res = context.getString(R.string.kilometers);
                        break;
                    case Hours:
                        res = context.getString(R.string.hours);
                        break;
                }
            }
            return res;
        }
    }

}
