/*
 * Opens a named file as a FileInputStream for the StreamInput base, keeping the name for later
 * lookup.
 */
package com.jalnolix.io;

import java.io.FileInputStream;

public class FileInput extends StreamInput
{
	private String filename;
	
	public FileInput (String szFilename) throws Exception
	{
		super (new FileInputStream (szFilename));
		
		filename = szFilename;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public void close () throws Exception
	{
		getStream().close();
	}
}
