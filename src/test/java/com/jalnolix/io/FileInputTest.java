/*
 * Checks that getStream gives a file's bytes unchanged and that constructing a FileInput for a
 * nonexistent path throws FileNotFoundException straight away. TemporaryFolder deletes the test
 * file afterwards.
 */
package com.jalnolix.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileInputTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void streamGivesTheFileAndAMissingFileFails() throws Exception
	{
		File file = folder.newFile("in.txt");
		Files.write(file.toPath(), new byte[] { 'a', ';', '1', '\n' });
		FileInput input = new FileInput(file.getPath());
		assertArrayEquals(new byte[] { 'a', ';', '1', '\n' }, input.getStream().readAllBytes());
		input.close();

		try
		{
			new FileInput(new File(folder.getRoot(), "missing.txt").getPath());
			fail();
		}
		catch (FileNotFoundException e)
		{
		}
	}
}
