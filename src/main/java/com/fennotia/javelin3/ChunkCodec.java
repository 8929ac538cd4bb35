package com.fennotia.javelin3;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads protected document headers and encrypts/decrypts with the app's ciphers.
 *
 * DRMZ header: the first 128 bytes of the file (FileRecord.byteBuffer), ints big-endian:
 *    0  4 bytes   "DRMZ"
 *    4  int       document ID                                   groupId
 *    8  int       first valid day (JavelinGlobal.toDayNumber)   numberValue
 *   12  int       last valid day                                offset
 *   16  int       days valid from authorisation, 0: none        validDays
 *   20  int       opens allowed, -1: unlimited                  position
 *   24  int       prints allowed                                quality
 *   28  int       pages allowed                                 revision
 *   32  10 bytes  document key, ASCII                           charBuffer
 *   42  64 bytes  title, UTF-8, zero-padded                     label, nameText
 *  127  1 byte    'P': self-authorising; else a code is needed
 * The PDF follows from byte 128 (dataLength) in 16 KiB chunks, each passed through crypt with
 * the app's key (JavelinFiles.loadKey) followed by the document key. A DRMX header is the same
 * 128 bytes passed through crypt with the app's key. Without the app's key nothing decrypts.
 */
public class ChunkCodec {

	private static final int HEADER_SIZE = 128;
	private static final int CHUNK_SIZE = 0x4000;

	// body key of the last decrypted document, used when it is saved again
	private static byte[] documentKey = null;

	// fills out from the file's first bytes; 0 when the header is read
	public static int decode(byte[] first4096, FileRecord out, boolean isDrmx) {
		// copyOf zero-fills past the end of a shorter input, so fields beyond it read as 0 instead
		// of throwing.
		byte[] header = Arrays.copyOf(first4096, HEADER_SIZE);
		if(isDrmx) {
			byte[] key = appKey();
			if(key == null) return -1;
			// The magic is checked only after decrypting, so a DRMX header read with a different
			// app key fails the check and returns -1.
			header = crypt(header, key);
		}
		if(!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("DRMZ")) return -1;

		ByteBuffer b = ByteBuffer.wrap(header);
		out.byteBuffer = header;
		out.groupId = b.getInt(4);
		out.numberValue = b.getInt(8);
		out.offset = b.getInt(12);
		out.validDays = b.getInt(16);
		out.position = b.getInt(20);
		out.quality = b.getInt(24);
		out.revision = b.getInt(28);
		// charBuffer's length decides how many key bytes are read from offset 32; the layout gives
		// 10.
		for(int i = 0; i < out.charBuffer.length; i++) {
			out.charBuffer[i] = (char) header[32 + i];
		}
		// trim also strips the zero padding, since it removes every char up to U+0020, NUL
		// included.
		out.label = new String(header, 42, 64, StandardCharsets.UTF_8).trim();
		out.nameText = out.label;
		// The body starts right after the header, at byte 128.
		out.dataLength = HEADER_SIZE;
		return 0;
	}

	// AES/CTR keyed by the key's SHA-256 with a zero IV: the same call encrypts and decrypts
	public static byte[] crypt(byte[] data, byte[] key) {
		try {
			// Only the first 16 bytes of the 32-byte digest are used, so the cipher is AES-128.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		}
		catch(Exception e) {
			return null;
		}
	}

	// self-authorising and authorised documents are encrypted alike
	public static MemoryPdfStream decryptDocument(Context context, byte[] content, char[] key, boolean selfAuth) {
		return decrypt(context, content, key);
	}

	// the PDF of a whole protected file; null without the app's key
	public static MemoryPdfStream decrypt(Context context, byte[] content, char[] key) {
		byte[] appKey = appKey();
		if(appKey == null || content.length < HEADER_SIZE) return null;

		// The body key is the app key's bytes followed by the document key's low bytes; a 16-byte
		// app key and a 10-char document key give 26 bytes.
		byte[] bodyKey = Arrays.copyOf(appKey, appKey.length + key.length);
		for(int i = 0; i < key.length; i++) {
			bodyKey[appKey.length + i] = (byte) key[i];
		}
		byte[] body = Arrays.copyOfRange(content, HEADER_SIZE, content.length);
		// Each chunk starts the counter again at zero, so chunk boundaries must match those used
		// when encrypting: a 40000-byte body is 16384 + 16384 + 7232.
		for(int pos = 0; pos < body.length; pos += CHUNK_SIZE) {
			byte[] plain = crypt(Arrays.copyOfRange(body, pos, Math.min(pos + CHUNK_SIZE, body.length)), bodyKey);
			System.arraycopy(plain, 0, body, pos, plain.length);
		}
		// Kept for apply, which encrypts saved chunks with this same key.
		documentKey = bodyKey;
		return new MemoryPdfStream(body);
	}

	// encrypts one chunk of the document being saved (callers pass 0); null without its key
	public static byte[] apply(byte[] chunk, int mode) {
		// Needs both a decrypted document and an app key that still loads.
		if(documentKey == null || appKey() == null) return null;
		return crypt(chunk, documentKey);
	}

	// the app's key from the native library; null when it gives none
	private static byte[] appKey() {
		try {
			char[] chars = JavelinFiles.loadKey();
			// Each char keeps only its low byte.
			byte[] key = new byte[chars.length];
			for(int i = 0; i < chars.length; i++) {
				key[i] = (byte) chars[i];
			}
			return key;
		}
		catch(Exception e) {
			return null;
		}
	}
}
