package com.fennotia.javelin3;

import app.catalog.CatalogEntry;

/**
 * Plain holder for a document's metadata and buffers; fields are package-visible and set directly
 * by callers.
 * The document ID (the DocumentDatabase key, called id or accessLevel in callers) is groupId.
 * Filled by ChunkCodec.decode (header layout there): byteBuffer is the 128-byte header,
 * numberValue the first valid day, offset the last valid day, position the opens allowed,
 * quality and revision the print and page limits, charBuffer the document key, pathText the
 * file path, handler its catalog entry, dataBytes the file content once read.
 */
public class FileRecord {


	/**
	 * String fields start empty rather than null, so readers can use them without null checks
	 * unless they are reassigned.
	 */
	String label = "";
	
	short typeCode;
	short version;
	short flags;
	short status = 0;
	
	int dataLength;
	int entryCount;
    long timestamp;
	
	String zone = "";
	int revision;

	int 	xCoord;
	short 	yCoord;
	short 	sizeShort;
	int 	fieldFlags;
	int 	numberValue;
	double  scale;
	int 	widthValue;
	short 	valueShort;
	int 	groupId;
	int 	qualityLevel;
	short 	unitCode;
	int 	quality;
	short 	attribute;
	int 	pageIndex;
	String  nameText = "";
	String  code = "";	
    String  outputText = "";

	int  lineCount;
		
	int headerSize;
	int pageCount;
	int dataType;
	
	String pathText = "";
	
	int trailerSize;
	int index;
	int objectCount;
	int length;
	int position;
	int fileOffset;
	int offset;
	int validDays;
	
	String jsonText = "";
	
	/**
	 * Fixed sizes, 10 chars and 128 bytes; they are never resized here.
	 */
	char[] charBuffer = new char[10]; 
	
	byte[] byteBuffer = new byte[128];
	
	CatalogEntry handler = null;

	byte[] dataBytes = null;
	String hash = "";
	
	String message = "";
}
