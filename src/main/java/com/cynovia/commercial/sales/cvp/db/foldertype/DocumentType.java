/*
 * Declares the kinds of document and maps a name string back to a kind, ignoring case.
 */
package com.cynovia.commercial.sales.cvp.db.foldertype;

public enum DocumentType {
	FileDocument,
	DiscoverySheet,
	ValueCalculator,
	PrePublishedDocuments,
	DemoTool;
	

	/**
	 * Compares the name against each spelled-out kind, ignoring case. A null name, or one that
	 * matches no branch, returns null.
	 */
	public static DocumentType fromName(String name)
	{
		if (name != null)
		{
			if (name.equalsIgnoreCase("fileDocument") )
				return DocumentType.FileDocument;
			else
			if (name.equalsIgnoreCase("discoverySheet"))
				return DocumentType.DiscoverySheet;			
			else
			if (name.equalsIgnoreCase("valueCalculator"))
				return DocumentType.ValueCalculator;
			else
			if (name.equalsIgnoreCase("demoTool"))
				return DocumentType.DemoTool;
			
		}
		
		return null;
	}
	
}
