// Stand-in for BoomMenu's OnBoomListener (com.nightonke:boommenu, not served), with the name the code calls:
// a(button) is told which boom button was clicked.
package com.nightonke.boommenu;

public interface e {
	void a(com.nightonke.boommenu.b.a_2 button);
}
