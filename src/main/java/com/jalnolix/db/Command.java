/*
 * Holds one SQL statement, its ordered parameter list and the autoReadFieldsIntoBuffer flag for a
 * RecordBuffer to execute.
 */
package com.jalnolix.db;

import java.util.ArrayList;

public class Command
{
	private String statement;
	private ArrayList parameters;
	private boolean autoReadFieldsIntoBuffer;

	/**
	 * The parameters are values and DbTreeOperations.ReadBack markers, bound in order.
	 */
	public Command(String statement, ArrayList parameters, boolean autoReadFieldsIntoBuffer)
	{
		this.statement = statement;
		// The list itself is kept, not a copy, so the caller's later changes show here.
		this.parameters = parameters;
		this.autoReadFieldsIntoBuffer = autoReadFieldsIntoBuffer;
	}

	public String getStatement()
	{
		return this.statement;
	}

	public ArrayList getParameters()
	{
		return this.parameters;
	}

	public boolean isAutoReadFieldsIntoBuffer()
	{
		return this.autoReadFieldsIntoBuffer;
	}
}
