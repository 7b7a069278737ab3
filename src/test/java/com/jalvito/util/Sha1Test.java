package com.jalvito.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1Test {

	@Test
	public void hashIsLowerCaseHexOfSha1OfUtf8() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1.getHash("abc"));
		assertEquals("051efe06f8b4b1078a06115e027bf1d9036252a0", Sha1.getHash("p\u00e4sswort"));
	}
}
