/*
 * Static helpers for files in the app's private storage and on external storage: path string
 * splitting, whole or partial reads, writes and copies, deletion of documents with their .xml and
 * .zip sidecars, and lookup of a JavelinDocs folder. Several parts of paths and names come from
 * native methods and are joined to Java paths; for example getHomePath appends home() to the files
 * directory. Two static fields hold state across calls: keyChars keeps the key once loaded, and
 * javelinDocsDir keeps the last docs folder found until findDocsDir(true) searches again. Many
 * methods report failure by returning false or null rather than throwing, while copyFile passes
 * its IOException on unchecked.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class JavelinFiles {
	
	public static boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}
	
	public static boolean canWriteFile(String path) {
		try {
			// an existing file is only asked, never written over
			File existing = new File(path);
			if(existing.exists()) {
				return existing.canWrite();
			}
			// The probe bytes are arbitrary; only whether writeBytes succeeds matters, and the
			// file is deleted afterwards so a successful probe leaves nothing behind.
			byte[] data = new byte[4];
			data[0] = 0x01;
			data[1] = 0x02;
			data[2] = 0x03;
			data[3] = 0x04;
			boolean result = writeBytes(data, path);
			if(result) {
				File f = new File(path);
				f.delete();
			}
			return result;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Creates the folder and any missing parents; returns null only when mkdirs fails. An existing
	 * path is returned as is, even if it is a regular file.
	 */
	public static File ensureDirectory(String dirPath) {
		File fsDir = new File(dirPath);
		if(!fsDir.exists()) {
			File dir = new File(dirPath);
			boolean created = dir.mkdirs();
			if(!created) {
				fsDir = null;
			}
			else {
				fsDir = new File(dirPath);
			}
		}
		return fsDir;
	}


	public static File getJavelinFilesDir(Context context) {
		return ensureDirectory(getHomePath(context));
	}
	
	public static String getHomePath(Context context) {
		String dataPath = context.getFilesDir().getAbsolutePath();
		// home() is appended with no separator added, so the result is the files directory
		// followed by home() exactly as returned.
		return dataPath + home();			
	}
	
	public static native String home();
	public static native String namex();
	public static native String namey();
	public static native String appx();
	
	

	public static String getExtension(String path) {
		int ixDot = path.lastIndexOf('.');  
		String ext = "";
		// A dot counts only after the last slash: "a.b/file" gives "" because the dot at 1 is
		// before the slash at 3, while "dir/x.PDF" gives "PDF"; with no dot and no slash both
		// indexes are -1, so the result is "".
		if(ixDot > path.lastIndexOf('/')) {
			ext = path.substring(ixDot + 1);
		}
		return ext;
	}
	
	public static String getFileName(String path) {
		String name = path;
		int ixSep = path.lastIndexOf('/');  
		if(ixSep >= 0) {
			name = path.substring(ixSep + 1);
		}
		return name;
	}
	
	/**
	 * Works on the name alone and cuts at the last dot, so "/d/x.tar.gz" gives "x.tar" and
	 * ".hidden" gives "".
	 */
	public static String getBaseName(String path) {
		String name = getFileName(path);
		int ixDot = name.lastIndexOf('.');
		String baseName = name;
		if(ixDot >= 0) {
			baseName = name.substring(0, ixDot);
		}
		return baseName;
	}
	
	public static String getParentPath(String path) {
		String parentPath = path;
		// A path with no slash comes back unchanged, and "/file" gives "".
		int ixSep = path.lastIndexOf('/');  
		if(ixSep >= 0) {
			parentPath = path.substring(0, ixSep);
		}
		return parentPath;
	}
	public static String stripExtension(String path) {
		String base = path;  
		int ixDot = path.lastIndexOf('.');  
		if(ixDot > path.lastIndexOf('/')) {
			base = path.substring(0, ixDot);
		}
		return base;
	}
	
	
	/**
	 * Always returns an array of exactly length bytes; if the file is shorter, the rest stays zero
	 * with no error, e.g. length 4096 on a 100-byte file gives 100 data bytes and 3996 zeros.
	 * Returns null when opening or reading throws.
	 */
	public static byte[] readBytes(String filePath, int length) {
		File f = new File(filePath);
		byte[] data = new byte[length];
		InputStream is = null;
		int bytesRead = 0;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			while(bytesRead < length) {
				int remaining = length - bytesRead;
				int lastRead = is.read(data, bytesRead, remaining);
				if(lastRead > 0) {
					bytesRead = bytesRead + lastRead;
				}
				else {
					break;
				}
			}
		}
		catch (Exception e) {
			return null;
		} finally {
			try {
				if(is != null) {
					is.close();
				}
			} catch (IOException e1) {
				// a failed close makes the result unusable
				return null;
			}
		}
		return data;
	}

	// reads the whole file; on failure appends the reason to errorMessage and returns null
	public static byte[] readWholeFile(String filePath, StringBuilder errorMessage) {
		try {
			File f = new File(filePath);
			// For a missing file length() is 0, so the array is empty and FileInputStream then
			// throws FileNotFoundException, which is reported below.
			int length = (int) f.length();
			byte[] data = new byte[length];
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(f));
				int bytesRead = 0;
				while(bytesRead < length) {
					int remaining = length - bytesRead;
					int lastRead = is.read(data, bytesRead, remaining);
					if(lastRead > 0) {
						bytesRead = bytesRead + lastRead;
					}
					else {
						// Unlike readBytes, running out of data before length counts as a failure,
						// e.g. when the file shrinks while it is read.
						throw new EOFException(filePath);
					}
				}
			} finally {
				if(is != null) {
					is.close();
				}
			}
			// On success nothing is added to the builder, so callers tell success by a non-null
			// result.
			errorMessage.append("");
			return data;
		}
		catch (FileNotFoundException e) {
			errorMessage.append(e.getLocalizedMessage());
			return null;
		}
		catch (IOException e) {
			errorMessage.append(e.getLocalizedMessage());
			return null;
		}
		catch (OutOfMemoryError e) {
			// Large files can fail at allocation; the error is reported as text and a collection
			// is requested before returning null.
			errorMessage.append("Out of memory!");
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
			return null;
		}
	}

	/**
	 * FileOutputStream truncates an existing file, so the data replaces all old contents. Any
	 * exception gives false; a failed close after a successful flush still returns true.
	 */
	public static boolean writeBytes(byte[] data, String filePath) {
		boolean result = false;
		OutputStream os = null;
		try {
			File f = new File(filePath);
			if(!f.exists()) {
				f.createNewFile();
			}
			os = new BufferedOutputStream(new FileOutputStream(f));
			os.write(data);
			os.flush();
			result = true;
		}
		catch (Exception e) {
			
		} finally {
			try {
				if(os != null) {
					os.close();
				}
			} catch (IOException e2) {}
		}
		return result;
	}

	private static String[] systemDirNames = new String[] {
		// sorted, for the binary search below
		"", "", "", "", "", "Makefile", "acct", "bionic", "bootable", "build", "cache",
			"config", "dalvik", "data", "dev", "development", "external",
			"frameworks", "hardware", "init", "out", "packages", "prebuilt", "proc", 
			"root", "sbin", "sdk", "sqlite_stmt_journals", "system", "usbdrive", "vendor"			
	};
	
	/**
	 * Names that start with a dot always match. Otherwise the sorted array is binary-searched with
	 * case-sensitive compareTo, so uppercase sorts first ("Makefile" before "acct"). Example for
	 * "data": middle 15 "development" is greater, so max 14; middle 7 "bionic" is smaller, so min
	 * 8; middle 11 "config", so min 12; middle 13 is "data" and the result is true.
	 */
	public static boolean isSystemDirName(String fileName) {
		if(fileName.startsWith(".")) return true;
		
		int minLoc = 0;
		int maxLoc = systemDirNames.length - 1;
		while(minLoc <= maxLoc) {
			int middle = (minLoc + maxLoc) >> 1;
			String item = systemDirNames[middle];
			int result = fileName.compareTo(item);
			if(result > 0) {
				minLoc = middle + 1;
			}
			else if(result < 0) {
				maxLoc = middle - 1;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	public static void saveBitmapAsPng(Bitmap bitmap, File output) {
		try {
			output.createNewFile();
			FileOutputStream fout = new FileOutputStream (output);
			BufferedOutputStream bos = new BufferedOutputStream(fout, 16384);
			// The quality value has no effect on PNG, which is lossless.
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
			fout.close();
			// a partial image goes, so that the next open saves it again
			if(!saved) {
				output.delete();
			}
		} catch (IOException e) {
			// After an I/O error the output file is removed as well.
			output.delete();
		}
	}

	public static String getDataFilePath() {
		Context context = JavelinGlobal.getInstance().getApplicationContext();		
		String dataPath = getAppDataPath(context);			
		return dataPath + "/int.javelin.d";		
	}
	
	public static File getAppDataDir(Context context) {
		return ensureDirectory(getAppDataPath(context));
	}
	
	public static String getAppDataPath(Context context) {
		String dataPath = context.getFilesDir().getAbsolutePath();
		return dataPath + "/javelin3/xko_90d";
	}
	
	private static char[] keyChars = new char[32];
	
	/**
	 * The array starts zero-filled, so the first call copies 32 bytes from kprvi(); later calls
	 * return the same shared array without calling native code. Masking with 0xff maps each byte
	 * to 0..255, e.g. byte -1 becomes char 255. kprvi() must return at least 32 bytes.
	 */
	public static char[] loadKey() {
		if(keyChars[0] == 0 && keyChars[1] == 0) {
			byte[] bytes = kprvi();
			for(int i=0; i<32; i++) {
				int val = (0x0ff & (int)(bytes[i]));
				keyChars[i] = (char)val;
			}
		}
		return keyChars;
	}
	
	public static native String names();
	public static native String drmx();
	public static native String drmz();
	public static native String sdrugi();
	public static native byte[] kprvi();
	public static native String sprvi();

	/**
	 * An existing file is deleted only when isOverWrite is true; otherwise false comes back and
	 * the file is left alone. The input stream is never closed here, so the caller still owns it.
	 */
	public static boolean copyStreamToFile(InputStream is,String fullFileName,boolean isOverWrite){
		try {
			File newFile=new File(fullFileName);
			if(newFile.exists()){
				if(isOverWrite){
					newFile.delete();
				}else{
					return false;
				}
			}
			newFile.createNewFile();
			int bufferSize=10240;			
			byte[] buffer=new byte[bufferSize];
			int length=-1;
			OutputStream os=new FileOutputStream(newFile);
			// copies to the end of the stream, whatever the size of each read
			try {
				while((length=is.read(buffer, 0, bufferSize))!=-1){
					os.write(buffer, 0, length);
				}
			} finally {
				os.close();
			}
			return true;
		} catch (Exception e1) {
			return false;
		}		
	}
	
	/**
	 * Deletes only the direct children of the app data folder; File.delete fails on a non-empty
	 * subfolder, so such folders remain.
	 */
	public static void clearFilesDir() {
		Context context = JavelinGlobal.getInstance().getApplicationContext();		
		File dataDir = getAppDataDir(context);	
		File[] files=dataDir.listFiles();
		if(files!=null){
			for(int i=0;i<files.length;i++){
				files[i].delete();
			}
		}
	}

	/**
	 * Only the first 4096 bytes, zero-padded if the file is shorter, go to ChunkCodec.decode. The
	 * flag is whether the lowercase extension equals drmx(). A read failure or a non-zero decode
	 * result gives null.
	 */
	public static FileRecord loadDocument(String filePath) {
		String ext = JavelinFiles.getExtension(filePath.toLowerCase());
		boolean useDRM = ext.equals(JavelinFiles.drmx());
		byte[] data = JavelinFiles.readBytes(filePath, 4096);
		if(data == null) return null;
		FileRecord record = new FileRecord();
		int result = ChunkCodec.decode(data, record, useDRM);
		if(result != 0) return null;
		return record;
	}

	public static native String copyright();
	
	private static File javelinDocsDir = null;
	
	public static File findDocsDir(boolean force) {
		// Unless force is set, a folder found earlier is returned without checking that it still
		// exists.
		if((!force) && (javelinDocsDir != null)) return javelinDocsDir;
		
		File extFilesDir = Environment.getExternalStorageDirectory();
		File docsDir = null;

		File fsParent = extFilesDir.getParentFile();
		boolean emulated = Environment.isExternalStorageEmulated();
		boolean removable = Environment.isExternalStorageRemovable();
		// Only when external storage is neither emulated nor removable... rather, only when it is
		// removable and not emulated, each entry beside the external storage folder is tried, and
		// the first JavelinDocs found is cached.
		if(!emulated && removable) {
			File[] mountedVolumes = fsParent.listFiles();
			if(mountedVolumes != null) {
				for(File fsTest : mountedVolumes) {
					extFilesDir = fsTest;
					File testDir = tryFindDocs(fsTest);
					if(testDir != null) {
						javelinDocsDir = testDir;
						return javelinDocsDir;
					}
				}			
			}	
		}
		// as last resort look in the most recently tried location
		docsDir = tryFindDocs(extFilesDir);
		if(docsDir != null) {
			javelinDocsDir = docsDir;
			return javelinDocsDir;
		}
		// Clearing the cache makes the next call search again.
		javelinDocsDir = null;
		return javelinDocsDir;
	}
	
	private static File tryFindDocs(File dir) {
		String testPath = dir.getAbsolutePath() + "/JavelinDocs";
		File docsDir = new File(testPath);
		// isDirectory is false for a missing path, so only an existing folder named JavelinDocs is
		// returned.
		if(!docsDir.isDirectory()) return null;
		if(docsDir.exists()) return docsDir;
		return null;
	}

	public static native String JavelinDir();
	
	public static boolean renameFile(String fromPath, String toPath ) {
		boolean renameSuccess = false;

		// A missing source gives false without trying; exceptions from renameTo also give false.
		if(!JavelinFiles.fileExists(fromPath)) return false;
	
		try {
			File from = new File( fromPath );
			File to = new File( toPath );
			renameSuccess = from.renameTo( to );
		} catch ( Exception e ) {
			
		}
		return renameSuccess;
	}
	
	/**
	 * True only when the name is non-empty and getExtension finds nothing: "README" and "name."
	 * give true, "a.txt" gives false.
	 */
	public static boolean hasNoExtension(File fsFile) {
		boolean hasNoExt = false;
		String fileName = fsFile.getName();
		if(fileName != null) {
			if(fileName.length() > 0) {
				String ext = JavelinFiles.getExtension(fileName).toLowerCase();
				hasNoExt = ext.equals("");
			}
		}
		return hasNoExt;
	}

	/**
	 * Only direct children are deleted; a subfolder that still has content is left in place.
	 */
	public static void deleteChildren(File file) {
		if(file.isDirectory()) {
			String[] children = file.list();
			for(int i = 0; i < children.length; i++) {
				new File(file, children[i]).delete();
			}
		}
		
	}
	
	/**
	 * The sidecar is named after the full old path plus ".xml" and is renamed to newName plus
	 * ".xml" in the same folder, e.g. "/d/a.pdf.xml" becomes "/d/b.pdf.xml" for newName "b.pdf".
	 * Neither rename result is checked.
	 */
	public static void renameFileAndXml(File docFile, String newName) {
		String oldFullName = docFile.getAbsolutePath();
		String oldXmlName = oldFullName + ".xml";
		if(JavelinFiles.fileExists(oldXmlName)) {
			File fsXml = new File(oldXmlName);
			String parentPath = JavelinFiles.getParentPath(oldXmlName);		
			String newXmlName = parentPath + "/" + newName + ".xml";
			fsXml.renameTo(new File(newXmlName));
		}
		File parent = docFile.getParentFile();
		if(parent != null) {
			docFile.renameTo(new File(parent, newName));
		}
	}
	
	// protected (DRMX or DRMZ) document, as the browser's icon tells them apart
	public static boolean isProtected(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".drmx") || name.endsWith("." + drmz());
	}

	public static boolean hasXmlSidecar(String docPath) {
		String xmlPath = docPath + ".xml";
		return new File(xmlPath).exists();		
	}

	/**
	 * Removes the .xml and .zip sidecars, then a folder's direct children, then the file or folder
	 * itself; a folder whose subfolders still hold files survives the last delete.
	 */
	public static void deleteFileAndSidecars(File fsFile) {
		String oldDocPath = fsFile.getAbsolutePath();
		String oldXmlName = oldDocPath + ".xml";
		new File(oldXmlName).delete();
		
		String oldAuthPath = fsFile.getAbsolutePath() + ".zip";
		File fsOldAuth = new File(oldAuthPath);
		if(fsOldAuth.exists()) fsOldAuth.delete();

		deleteChildren(fsFile);

		fsFile.delete();
	}
	
	
	/**
	 * Depth first; if any child could not be removed, the folder is kept and the method returns
	 * quietly.
	 */
	public static void deleteRecursively(File file) {
		if (file.isDirectory() && file.list().length != 0) {
			for (String child : file.list()) {
				File fsChild = new File(file, child);
				deleteRecursively(fsChild);
			}
			String[] remaining = file.list();
			if(remaining.length != 0) {
				return;
			}
		}
		
		file.delete();
	}

	/**
	 * Searches the first 1024 bytes, decoded with the default charset and lowercased, for "<html";
	 * zero padding from a short file does not affect the search.
	 */
	public static boolean isHtmlFile(String docPath) {
		boolean result = false;
		byte[] testData = JavelinFiles.readBytes(docPath, 1024);
		if(testData != null) {
			String sample = new String(testData);
			sample = sample.toLowerCase();
			int ix = sample.indexOf("<html");
			result = ix >= 0;
		}
		return result;
	}
	
	public static native int test();

	public static native boolean check(String path);
	
	/**
	 * Creates dst if needed, truncates it, and copies the whole source in one transferFrom call
	 * starting at position 0. An IOException reaches the caller unchecked, even though none is
	 * declared.
	 */
	public static void copyFile(File src, File dst) {
		try {
			if(!dst.exists()) dst.createNewFile();
			FileInputStream fsIn = new FileInputStream(src);
			FileChannel fcIn = null;
			FileChannel fcOut = null;
			try {
				fcIn = fsIn.getChannel();
				FileOutputStream fsOut = new FileOutputStream(dst);
				fcOut = fsOut.getChannel();
				fcOut.transferFrom(fcIn, 0, fcIn.size());
			}
			finally {
				if(fcIn != null) fcIn.close();
				if(fcOut != null) fcOut.close();
			}
		}
		catch(IOException e) {
			throw sneakyThrow(e);
		}
	}

	// passes a checked exception on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged; the
		// RuntimeException return type only lets a caller write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

}
