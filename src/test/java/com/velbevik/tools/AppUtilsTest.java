/*
 * Checks the shared helpers in AppUtils. It covers blank-string handling that treats the text null
 * as empty, and list parsing that stops at the first value it cannot read. It also covers the
 * signed day count between two instants and zip extraction that unpacks nested archives. The zip
 * test builds archives in memory with the private zip helper and writes one into the JUnit
 * temporary folder, which the rule deletes after each test.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverNullsCountAsBlank() {
		// Padding around the word and a change of case do not matter, but a longer word that only
		// starts with it is not blank.
		assertTrue(AppUtils.isBlank(" null "));
		assertTrue(AppUtils.isBlank((CharSequence) "  "));
		assertFalse(AppUtils.isBlank("nullable"));
		assertEquals("x", AppUtils.defaultIfBlank("NULL", "x"));
		assertEquals("", AppUtils.toStringOrEmpty(null));
	}

	@Test
	public void listHelpersStopAtTheFirstBadItem() {
		// One trailing separator is dropped when text precedes it, while a lone separator is
		// returned as it is.
		assertEquals("1,2,3", AppUtils.removeTrailingSeparator(",", "1,2,3,"));
		assertEquals(",", AppUtils.removeTrailingSeparator(",", ","));
		// Parsing keeps the numbers read before the first unreadable item, so the 4 after x is
		// lost, and a null text gives null rather than an empty list.
		assertEquals(Arrays.asList(1, 2), AppUtils.parseIntList("1,2,x,4", null));
		assertNull(AppUtils.parseIntList(null, null));
	}

	@Test
	public void daysBetweenIgnoresTheHourButNotTheOrder() {
		// The instants are late on one day and early three days later, about 50 hours apart, yet
		// the result is 3.0, so days are counted by calendar day; swapping the arguments negates
		// the result, and a zero first instant yields 0.
		Calendar a = Calendar.getInstance();
		a.set(2024, Calendar.MARCH, 1, 23, 0);
		Calendar b = Calendar.getInstance();
		b.set(2024, Calendar.MARCH, 4, 1, 0);
		assertEquals(3.0, AppUtils.daysBetween(a.getTimeInMillis(), b.getTimeInMillis()), 0.01);
		assertEquals(-3.0, AppUtils.daysBetween(b.getTimeInMillis(), a.getTimeInMillis()), 0.01);
		assertEquals(0.0, AppUtils.daysBetween(0, b.getTimeInMillis()), 0.0);
	}

	/**
	 * The try block closes the stream, which writes the archive's closing directory before the
	 * bytes are taken out.
	 */
	private static byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(content);
			z.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	public void nestedArchivesAreUnpackedBesideThemAndRemoved() throws Exception {
		File archive = tmp.newFile("guide.zip");
		// The outer archive holds a zip under a folder, and that inner zip holds a text file under
		// its own folder.
		byte[] inner = zip("maps/inner.txt", "map".getBytes(StandardCharsets.UTF_8));
		try (FileOutputStream out = new FileOutputStream(archive)) {
			out.write(zip("data/inner.zip", inner));
		}
		File dest = tmp.newFolder("out");
		// With the third argument true, the nested inner.zip is unpacked into a folder named after
		// it at the destination root and then deleted, and the outer archive is deleted too; the
		// text ends up at inner/inner.txt, so folders inside entry names are not kept.
		assertTrue(AppUtils.extractZip(archive.getPath(), dest.getPath(), true, null, null));
		assertFalse(archive.exists());
		assertFalse(new File(dest, "inner.zip").exists());
		assertEquals("map", new String(Files.readAllBytes(new File(dest, "inner/inner.txt").toPath()), StandardCharsets.UTF_8));
		// A source file that does not exist makes extraction return false instead of throwing.
		assertFalse(AppUtils.extractZip(new File(dest, "missing.zip").getPath(), dest.getPath(), false, null, null));
	}
}
