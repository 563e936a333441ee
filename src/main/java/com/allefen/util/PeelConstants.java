package com.allefen.util;

public class PeelConstants {

    public static final String KEY_GLAD_TO_RATE = "glad_to_rate";
}
