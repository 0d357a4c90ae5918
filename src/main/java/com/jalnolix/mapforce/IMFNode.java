/*
 * Defines a node that reports its kind and qualified name, selects related nodes by a query kind
 * code and argument, and yields its value as text or a QName.
 */
package com.jalnolix.mapforce;

import javax.xml.namespace.QName;

public interface IMFNode
{
	/**
	 * Query kind codes for the first argument of select; these are consecutive values, not bit
	 * flags.
	 */
	public final static int MFQueryKind_AllChildren		= 0;
	public final static int MFQueryKind_AllAttributes	= 1;
	public final static int MFQueryKind_AttributeByQName = 2;
	public final static int MFQueryKind_ChildrenByQName	= 3;
	public final static int MFQueryKind_SelfByQName		= 4;
	public final static int MFQueryKind_ChildrenByDbCommand = 5;
	
	public final static int MFQueryKind_All = 106;
		
	/**
	 * Node kinds are single-bit flags so they can be combined with |, as in the masks below.
	 */
	public final static int MFNodeKind_Attribute				= 0x0001;
	public final static int MFNodeKind_Field					= 0x0002;
	public final static int MFNodeKind_Element					= 0x0004;
	public final static int MFNodeKind_Record					= 0x0008;
	public final static int MFNodeKind_Text						= 0x0010;
	public final static int MFNodeKind_CData					= 0x0020;
	public final static int MFNodeKind_Comment					= 0x0040;
	public final static int MFNodeKind_ProcessingInstruction	= 0x0080;
	public final static int MFNodeKind_Document					= 0x0100;
	public final static int MFNodeKind_Connection				= 0x0200;
	
	/**
	 * Children works out to 0x00F4; Field, Record, Document and Connection are left out.
	 */
	public final static int MFNodeKind_Children = MFNodeKind_Element | 
		MFNodeKind_Text | MFNodeKind_CData | MFNodeKind_Comment | MFNodeKind_ProcessingInstruction;
	/**
	 * Adds the Attribute bit to Children, giving 0x00F5.
	 */
	public final static int MFNodeKind_AllChildren = MFNodeKind_Children | MFNodeKind_Attribute;

	public int			getNodeKind			();
	public String		getLocalName		();
	public String		getNamespaceURI		();
	public QName		getQName			();
	
	public IEnumerable	select				(int queryKind, Object queryData);
	
	public String		value				() throws Exception;
	public QName		qnameValue			();
}
