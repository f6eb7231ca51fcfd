// Stand-in for BoomMenu's PiecePlaceEnum (com.nightonke:boommenu, not served): the dots on the menu button.
package com.nightonke.boommenu.c;

public enum d { DOT_1, DOT_2_1, DOT_4_1, DOT_5_1 }
