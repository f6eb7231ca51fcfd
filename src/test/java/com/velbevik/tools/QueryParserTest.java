/*
 * Checks that QueryParser splits a query read from a Scanner into name and value pairs, keeping
 * input order and repeated names, and decodes values with the given charset.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class QueryParserTest {
	@Test
	public void parsesParamsInOrderAndDecodesThem() {
		List<QueryParser.QueryParam> params = new ArrayList<>();
		// Plus becomes a space and percent escapes are decoded, a name without an equals sign gets
		// a null value, and the repeated sku stays as a separate fourth entry.
		QueryParser.parseParams(params, new Scanner("sku=aruba&name=Eagle+Beach%21&flag&sku=x"), "UTF-8");
		assertEquals(4, params.size());
		assertEquals("aruba", params.get(0).getValue());
		assertEquals("Eagle Beach!", params.get(1).getValue());
		assertNull(params.get(2).getValue());
		assertEquals("x", params.get(3).getValue());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsAParamWithTwoEqualsSigns() {
		// A pair with more than one equals sign throws IllegalArgumentException.
		QueryParser.parseParams(new ArrayList<>(), new Scanner("a=b=c"), null);
	}
}
