/*
 * Checks that getInstance returns the same AutoNumberState for a repeated id and a different one
 * for another id.
 */
package com.jalnolix.functions;

import static org.junit.Assert.*;

import org.junit.Test;

public class AutoNumberStateMapTest
{
	@Test
	public void getInstanceKeepsOneStatePerId()
	{
		AutoNumberStateMap map = new AutoNumberStateMap();
		AutoNumberState first = map.getInstance(1);
		assertSame(first, map.getInstance(1));
		assertNotSame(first, map.getInstance(2));
	}
}
