// Stand-in for BoomMenu's ButtonPlaceEnum (com.nightonke:boommenu, not served): how many buttons and where.
package com.nightonke.boommenu.b;

public enum e { SC_1, SC_2_1, SC_4_2, SC_5_3 }
