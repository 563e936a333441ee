package com.tamoco.sdk;

/**
 * Stand-in for the Tamoco SDK's configuration (not served): the builder keeps the three settings
 * the app makes, under the names it calls.
 */
public class TamocoConfig {

    final boolean a;
    final boolean b;
    final boolean c;

    private TamocoConfig(Builder builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
    }

    public static class Builder {

        private boolean a;
        private boolean b;
        private boolean c;

        public Builder a() {
            a = true;
            return this;
        }

        public Builder a(boolean value) {
            b = value;
            return this;
        }

        public Builder b(boolean value) {
            c = value;
            return this;
        }

        public TamocoConfig b() {
            return new TamocoConfig(this);
        }
    }
}
