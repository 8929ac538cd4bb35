/*
 * Wraps a growable in-memory byte array as a PDFStream for the Radaee PDF library, with a single
 * cursor shared by read, write, seek and tell. Writes and appendBytes copy at the cursor, grow the
 * array when needed, and raise the logical length to the furthest byte written. saveToFile
 * rewrites the file at a path as its first dataLength bytes, then adds this stream's contents,
 * each chunk passed through ChunkCodec.apply.
 */
package com.fennotia.javelin3;

import com.radaee.pdf.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class MemoryPdfStream implements Document.PDFStream {

	/**
	 * Capacity can exceed length, since growth adds spare room; a null array makes every operation
	 * return 0 or false.
	 */
	private byte[] data = null;
	private int position = 0;
	private int length = 0;

	public MemoryPdfStream(int length) {
		this.data = new byte[length];
	}
	
	public boolean saveToFile(String path) {
		 
			if (data == null) {
				return false;
			}
		
			try {
				FileRecord fileRecord = JavelinFiles.loadDocument(path);

				if (fileRecord == null) {
					return false;
				}
		
				// Keeps only the leading dataLength bytes of the existing file, which are written
				// back before the stream contents.
				byte[] bytes = JavelinFiles.readBytes(path, fileRecord.dataLength);
		
		            
				if (bytes == null) {	
					return false;
				}
				File file = new File(path);
				FileOutputStream out = new FileOutputStream(file);		
				out.write(bytes, 0, fileRecord.dataLength);
		
				byte[] saveBytes;
				byte[] chunk = new byte[0x4000];
				int bytesRead;
				// Rewinds the shared cursor, so any caller's position is lost after saving.
				seek(0);
				do {
					bytesRead = read(chunk);
					saveBytes = ChunkCodec.apply(Arrays.copyOf(chunk, bytesRead), 0);	
					if ( saveBytes == null ) break;
					out.write(saveBytes);		
				} while( bytesRead == 0x4000 );
		
				out.close();
			} catch(Exception e) {
				return false;
			}
		
		return true;
	}

	
	public int appendBytes(byte[] appendBytes, int length) {

		if (this.data == null) {
			return 0;
		}

		try {
			if ((this.data.length < (this.position + length))) {

				// Grows by at least 1024 bytes: position 1000, length 100 on a 1050-byte array
				// needs 50, so it grows to 2074.
				int growth = (this.position + length) - this.data.length;

				if (growth < 1024) {
					growth = 1024;
				}

				this.data = Arrays.copyOf(this.data, this.data.length + growth);
			}
	
			System.arraycopy(appendBytes, 0, this.data, this.position, length);
			this.position += length;
			this.length = Math.max(this.length, this.position);
	
			return length;
		} catch (Exception ex) {
			return 0;
		}
	}


	public MemoryPdfStream(byte[] data) {
		this.data = data;
		this.length = (data == null) ? 0 : data.length;
	}

	@Override
	public int get_size() {

		if (this.data == null) {
			return 0;
		}

		// the bytes written, not the spare room that writes grow the buffer by
		return this.length;
	}

	@Override
	public int read(byte[] b) {
		if (this.data == null) {
			return 0;
		}
		
		try {
			int length = 0;
			// Copies only up to the logical length, so a read near the end returns fewer bytes
			// than b holds.
			if ((this.position + b.length) > this.length) {
				length = this.length - this.position;
			} else {
				length = b.length;
			}
	
			System.arraycopy(this.data, this.position, b, 0, length);
			this.position += length;
	
			return length;
		} catch(Exception e) {
			return 0;
		}	
	}

	@Override
	public void seek(int pos) {
		this.position = pos;
	}

	@Override
	public int tell() {
		return this.position;
	}

	@Override
	public boolean writeable() {
		if (this.data == null) {
			return false;
		}

		return true;
	}

	@Override
	public int write(byte[] buffer) {
		if (this.data == null) {
			return 0;
		}
		
		try {
			if ((this.data.length < (this.position + buffer.length))) {

				int growth = (this.position + buffer.length) - this.data.length;

				// Grows by at least 100 KB: capacity 4096, position 4000, a 200-byte write needs
				// 104 more, giving 106496.
				if (growth < 100 * 1024) {
					growth = 100 * 1024;
				}

				this.data = Arrays.copyOf(this.data, this.data.length + growth);
			}
	
			System.arraycopy(buffer, 0, this.data, this.position, buffer.length);
			this.position += buffer.length;
			this.length = Math.max(this.length, this.position);
	
			return buffer.length;
		}  catch (Exception ex) {
			return 0;
		}
	}

}
