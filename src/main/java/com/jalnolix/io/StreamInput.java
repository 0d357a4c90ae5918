/*
 * Wraps an InputStream and returns that same stream, never reading or closing it.
 */
package com.jalnolix.io;

import java.io.InputStream;

public class StreamInput
{
	private InputStream stream;

	public StreamInput (InputStream stream)
	{
		this.stream = stream;
	}

	public InputStream getStream()
	{
		return stream;
	}
}
