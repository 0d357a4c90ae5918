package com.jalnolix.typeinfo;

public class MemberInfo
{
	private String localName;

	public MemberInfo(String localName)
	{
		// The name is stored as given; addElement also takes one as a table name.
		this.localName = localName;
	}

	/**
	 * The name of the column that the member maps to.
	 */
	public String getLocalName()
	{
		return this.localName;
	}
}
