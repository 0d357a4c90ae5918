/*
 * Holds one column value read from a result row, flagging SQL NULL so that a null can still be
 * cached in a table that does not accept null values.
 */
package com.jalnolix.db;

final class CachedValue
{
	public Object value;
	public boolean isNull;
	final DbTreeOperations.ReadRecordBuffer owner;

	public CachedValue(DbTreeOperations.ReadRecordBuffer owner, Object value)
	{
		this.owner = owner;
		this.value = "";
		this.isNull = false;
		if (value == null)
		{
			this.isNull = true;
		}
		else
		{
			this.value = value;
		}
	}

	public Object getValue()
	{
		if (this.isNull)
		{
			return null;
		}
		return this.value;
	}
}
