/*
 * Checks CacheKey.hashOf against the renderer returned by a_2.c(). Before b("name=Oranjestad") no
 * label is found under the key; afterwards b returns hashOf("name", "Oranjestad"), and the label
 * and the name's hash are found under it.
 */
package org.mapsforge.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.b.a.a_2;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheKeyTest {

	@Test
	public void rendererRegistersTheLabelUnderTheCombinedKey() {
		a_2 renderer = a_2.c();
		assertNull(renderer.a(CacheKey.hashOf("name", "Oranjestad")));
		int key = renderer.b("name=Oranjestad");
		assertEquals(CacheKey.hashOf("name", "Oranjestad"), key);
		assertEquals("Oranjestad", renderer.a(key));
		assertEquals("name".hashCode(), renderer.d(key));
	}

	@Test
	public void nullFirstPartHashesAsZero() {
		// A null first part contributes 0, the same as "".hashCode(), which is 0 in Java. That
		// leaves 31 × 31 plus the hash of "x".
		assertEquals(31 * 31 + "x".hashCode(), CacheKey.hashOf(null, "x"));
		assertEquals(CacheKey.hashOf("", "x"), CacheKey.hashOf(null, "x"));
	}
}
