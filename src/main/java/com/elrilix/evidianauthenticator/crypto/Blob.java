/*
 * Holds a byte array with a single cursor, mOffset, and writes big-endian integers and
 * length-prefixed byte runs and strings into it, then reads them back in the same order. Every
 * read and write starts at mOffset and advances it, and checkOffset throws BlobException before
 * any access past the end. The write methods never grow the array, so a caller first sizes it with
 * init or Blob(int), using the getBlobLengthFor helpers to total the space needed. The append
 * methods instead grow the array by copying and leave the cursor alone. Padded forms round
 * payloads up to four bytes, and unCompress inflates a zlib payload that follows an eight-byte
 * size header.
 */
package com.elrilix.evidianauthenticator.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class Blob {
	/**
	 * Single-character marker that StoreUTF8StringInBlob puts after the NUL terminator and that
	 * RetrieveUTF8StringInBlob accepts as plain trailing data.
	 */
	private static final String BLOBSTRING_UTF8_FLAG = "u";
	/**
	 * Caps checked against a decoded length prefix by the 16-bit, 32-bit and 8-bit length forms.
	 */
	private static final int MAX_BLOB_LENGTH16 = 0xffff;
	private static final int MAX_BLOB_LENGTH32 = 100000000;
	private static final int MAX_BLOB_LENGTH8 = 0xff;
	/**
	 * Indexed by a nibble value from 0 to 15 in toStringHex.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private byte[] mBlob = null;
	/**
	 * Position of the next read or write; besides construction, only init, attachBytes and
	 * reinitOffset set it back to 0.
	 */
	private int mOffset = 0;

	public Blob() {
		this.mBlob = new byte[0];
	}

	/**
	 * mBlob starts null, so appendBytes builds a new array holding the first min(length,
	 * blob.length) bytes; a null or empty blob gives an empty array.
	 */
	public Blob(final byte[] blob, final int length) {
		this.appendBytes(blob, length);
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later writes change that array; null
	 * becomes an empty array.
	 */
	public Blob(final byte[] blob) {
		if (blob == null) {
			this.mBlob = new byte[0];
		} else {
			this.mBlob = blob;
		}
	}

	/**
	 * Zero-filled buffer of fixed size for the write methods to fill.
	 */
	public Blob(final int length) {
		this.mBlob = new byte[length];
	}

	/**
	 * Shares the other blob's array through getBytes, but starts with its own cursor at 0.
	 */
	public Blob(final Blob blob) {
		this.mBlob = blob.getBytes();
	}

	/**
	 * Copies up to size bytes of the other blob, starting at index length.
	 */
	public Blob(final Blob blob, final int length, final int size) {
		this.appendBytes(blob.getBytes(), length, size);
	}

	public Blob(final String str) {
		// Uses the platform default charset, as does every string method in this class.
		this.mBlob = str.getBytes();
	}

	/**
	 * Discards the old contents and rewinds, ready for a sequence of writes totalling len bytes.
	 */
	public void init(final int len) {
		this.mBlob = new byte[len];
		this.mOffset = 0;
	}

	public void attachBytes(final byte[] bytes) {
		this.mBlob = bytes;
		this.mOffset = 0;
	}

	public byte[] detachBytes() {
		final byte[] bytes = this.mBlob;
		this.mBlob = new byte[0];
		return bytes;
	}

	public void empty() {
		this.mBlob = new byte[0];
	}

	/**
	 * Returns the signed value from -128 to 127; callers that need a length mask it with 0xff, as
	 * readMiniBytes does.
	 */
	public int readByte() throws BlobException {
		this.checkOffset(1);
		final int value = this.mBlob[this.mOffset];
		++this.mOffset;
		return value;
	}

	public void writeByte(final byte value) throws BlobException {
		this.checkOffset(1);
		this.mBlob[this.mOffset] = value;
		++this.mOffset;
	}

	public void writeByte(final int value) throws BlobException {
		// Keeps only the low 8 bits, so 0x1FF writes 0xFF.
		this.writeByte((byte) value);
	}

	/**
	 * Unsigned big-endian: bytes 0x01 0x02 give 258, so the result is always in 0..65535.
	 */
	public int readWORD() throws BlobException {
		this.checkOffset(2);
		int value = 0;
		value += (this.mBlob[this.mOffset] & 0xff);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 1] & 0xff);
		this.mOffset += 2;
		return value;
	}

	/**
	 * Writes the low 16 bits high byte first; any higher bits of value are dropped.
	 */
	public void writeWORD(final int value) throws BlobException {
		this.checkOffset(2);
		this.mBlob[this.mOffset] = (byte) (value >> 8);
		this.mBlob[this.mOffset + 1] = (byte) (value & 0xff);
		this.mOffset += 2;
	}

	/**
	 * Signed big-endian: a first byte of 0x80 or more yields a negative int, so FF FF FF FF gives
	 * -1.
	 */
	public int readDWORD() throws BlobException {
		this.checkOffset(4);
		int value = 0;
		value += (this.mBlob[this.mOffset] & 0xff);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 1] & 0xff);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 2] & 0xff);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 3] & 0xff);
		this.mOffset += 4;
		return value;
	}

	public void writeDWORD(final int mValue) throws BlobException {
		int value = mValue;
		this.checkOffset(4);
		// Each pass takes the top byte and then shifts the next one into place, so 0x01020304 is
		// written as 01 02 03 04.
		for (int i = 0; i < 4; ++i) {
			this.mBlob[this.mOffset + i] = new Integer(value >>> 24).byteValue();
			value <<= 8;
		}
		this.mOffset += 4;
	}

	public void writeLong(final long mValue) throws BlobException {
		long value = mValue;
		this.checkOffset(8);
		// Same top-byte-then-shift loop as writeDWORD, over eight bytes.
		for (int i = 0; i < 8; ++i) {
			this.mBlob[this.mOffset + i] = (byte) (value >>> 56);
			value <<= 8;
		}
		this.mOffset += 8;
	}

	public long readLong() throws BlobException {
		this.checkOffset(8);
		long value = 0L;
		// Masking each byte with 0xffL stops sign extension from corrupting the bytes above it.
		value += (this.mBlob[this.mOffset] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 1] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 2] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 3] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 4] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 5] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 6] & 0xffL);
		value <<= 8;
		value += (this.mBlob[this.mOffset + 7] & 0xffL);
		this.mOffset += 8;
		return value;
	}

	/**
	 * Copies everything from the cursor to the end, possibly zero bytes, and leaves the cursor at
	 * the end.
	 */
	public byte[] readLastBytes() {
		final byte[] bytes = new byte[this.mBlob.length - this.mOffset];
		System.arraycopy(this.mBlob, this.mOffset, bytes, 0, this.mBlob.length - this.mOffset);
		this.mOffset = this.mBlob.length;
		return bytes;
	}

	/**
	 * Throws before copying if size is negative or larger than what remains.
	 */
	public byte[] readBytes(final int size) throws BlobException {
		this.checkOffset(size);
		final byte[] bytes = new byte[size];
		System.arraycopy(this.mBlob, this.mOffset, bytes, 0, size);
		this.mOffset += size;
		return bytes;
	}

	/**
	 * A null array writes nothing; the buffer must already have room for data.
	 */
	public void writeBytes(final byte[] data) throws BlobException {
		if (data == null) {
			return;
		}
		this.checkOffset(data.length);
		System.arraycopy(data, 0, this.mBlob, this.mOffset, data.length);
		this.mOffset += data.length;
	}

	/**
	 * Reads a 16-bit length prefix and then that many bytes, the layout writeBlob produces.
	 */
	public byte[] readBytes() throws BlobException {
		final int size = this.readWORD();
		if (size > MAX_BLOB_LENGTH16) {
			throw new BlobException();
		}
		return this.readBytes(size);
	}

	public Blob readBlob() throws BlobException {
		return new Blob(this.readBytes());
	}

	/**
	 * Space writeBlob needs, a 2-byte length plus the data: 10 bytes need 12.
	 */
	public static int getBlobLengthForBlob(final byte[] bytes) {
		return getBlobLengthForBlob(bytes.length);
	}

	public static int getBlobLengthForBlob(final int bytesLen) {
		return bytesLen + 2;
	}

	public static int getBlobLengthForBlob(final Blob blob) {
		return getBlobLengthForBlob(blob.getBytes());
	}

	public void writeBlob(final byte[] data) throws BlobException {
		final int size = data.length;
		// Checking size + 2 up front makes a too-small buffer throw before the prefix is written,
		// so the cursor stays where it was.
		this.checkOffset(size + 2);
		this.writeWORD(size);
		this.writeBytes(data);
	}

	public void writeBlob(final Blob data) throws BlobException {
		this.writeBlob(data.getBytes());
	}

	public byte[] readMiniBytes() throws BlobException {
		// The mask turns the signed byte into a length from 0 to 255.
		final int size = this.readByte() & 0xff;
		if (size > MAX_BLOB_LENGTH8) {
			throw new BlobException();
		}
		return this.readBytes(size);
	}

	public Blob readMiniBlob() throws BlobException {
		return new Blob(this.readMiniBytes());
	}

	/**
	 * Same 8-bit prefix as readMiniBytes, decoded as text.
	 */
	public String readString() throws BlobException {
		final int size = this.readByte() & 0xff;
		if (size > MAX_BLOB_LENGTH8) {
			throw new BlobException();
		}
		return new String(this.readBytes(size));
	}

	public static int getBlobLengthForString(final String str) {
		String nonNullString = str;

		if (str == null) {
			nonNullString = "";
		}

		// Null and empty strings both take just the length byte, otherwise one plus the encoded
		// length.
		return nonNullString.length() == 0 ? 1 : (nonNullString.getBytes().length + 1);
	}

	/**
	 * Null or empty writes a single 0 byte, and more than 255 encoded bytes throws before anything
	 * is written.
	 */
	public void writeString(final String data) throws BlobException {
		int size = 0;
		if (data != null && !data.equals("")) {
			size = data.getBytes().length;
		}
		if (size > MAX_BLOB_LENGTH8) {
			throw new BlobException();
		}
		this.writeByte(size);
		if (size != 0) {
			this.writeBytes(data.getBytes());
		}
	}

	public String readString16() throws BlobException {
		final int size = this.readWORD();
		if (size > MAX_BLOB_LENGTH16) {
			throw new BlobException();
		}
		return new String(this.readBytes(size));
	}

	public static int getBlobLengthForString16(final String str) {
		String nonNullString = str;

		if (str == null) {
			nonNullString = "";
		}

		// Same as getBlobLengthForString with a 2-byte prefix.
		return nonNullString.length() == 0 ? 2 : (nonNullString.getBytes().length + 2);
	}

	public void writeString16(final String data) throws BlobException {
		// Unlike writeString, data must not be null; an empty string writes just a zero WORD.
		final int size = data.getBytes().length;
		if (size > MAX_BLOB_LENGTH16) {
			throw new BlobException();
		}
		this.writeWORD(size);
		if (size != 0) {
			this.writeBytes(data.getBytes());
		}
	}

	public String readString32() throws BlobException {
		final int size = this.readDWORD();
		// A prefix with the top bit set reads as negative, passes this cap and is then rejected by
		// checkOffset in readBytes.
		if (size > MAX_BLOB_LENGTH32) {
			throw new BlobException();
		}
		final byte[] bytes = this.readBytes(size);
		return new String(bytes);
	}

	public static int getBlobLengthForString32(final String str) {
		String nonNullString = str;

		if (str == null) {
			nonNullString = "";
		}

		// Same as getBlobLengthForString with a 4-byte prefix.
		return nonNullString.length() == 0 ? 4 : (4 + nonNullString.getBytes().length);
	}

	public void writeString32(final String data) throws BlobException {
		int size = 0;
		// Null or empty writes a zero DWORD and no data.
		if (data != null && !data.equals("")) {
			size = data.getBytes().length;
		}
		if (size > MAX_BLOB_LENGTH32) {
			throw new BlobException();
		}
		this.writeDWORD(size);
		if (size != 0) {
			this.writeBytes(data.getBytes());
		}
	}

	/**
	 * A count byte from 0 to 255 followed by that many 8-bit-prefixed strings; a count of 0 gives
	 * an empty array.
	 */
	public String[] readStringList() throws BlobException {
		final int count = this.readByte() & 0xff;
		final String[] result = new String[count];
		for (int i = 0; i < count; ++i) {
			result[i] = this.readString();
		}
		return result;
	}

	/**
	 * Total array length, not the bytes left after the cursor.
	 */
	public int GetLength() {
		int result = 0;
		if (this.mBlob == null) {
			result = 0;
		} else {
			result = this.mBlob.length;
		}
		return result;
	}

	public byte[] getBytes() {
		return this.mBlob;
	}

	public boolean isEmpty() {
		boolean result = true;
		if (this.mBlob != null && this.mBlob.length != 0) {
			result = false;
		}
		return result;
	}

	/**
	 * Allocates old length plus min(size, data.length) and copies both parts in, leaving the
	 * cursor unchanged; 3 bytes held plus data of 5 with size 2 gives 5 bytes.
	 */
	public void appendBytes(final byte[] data, final int size) {
		int actualSize = this.mBlob != null ? this.mBlob.length : 0;
		if (data == null || data.length == 0 || size == 0) {
			if (this.mBlob == null) {
				this.mBlob = new byte[0];
			}
			return;
		}
		int count = data.length;
		if (size < data.length) {
			count = size;
		}
		final byte[] result = new byte[actualSize + count];
		if (actualSize > 0) {
			System.arraycopy(this.mBlob, 0, result, 0, actualSize);
		}
		System.arraycopy(data, 0, result, actualSize, count);
		this.mBlob = result;
	}

	public void appendBytes(final byte[] data, final int start, final int size) {
		int actualSize = this.mBlob != null ? this.mBlob.length : 0;
		// A negative size means all of data; then min(count, data.length - start) bytes are copied
		// from start, so data of 10 with start 7 and size 5 appends 3 bytes.
		int count = size;
		if (size < 0 && data != null) {
			count = data.length;
		}
		if (data == null || data.length == 0 || count == 0 || start >= data.length) {
			if (this.mBlob == null) {
				this.mBlob = new byte[0];
			}
			return;
		}
		int newcount = data.length - start;
		if (count < newcount) {
			newcount = count;
		}
		final byte[] result = new byte[actualSize + newcount];
		if (actualSize > 0) {
			System.arraycopy(this.mBlob, 0, result, 0, actualSize);
		}
		System.arraycopy(data, start, result, actualSize, newcount);
		this.mBlob = result;
	}

	public void appendBytes(final byte[] data) {
		this.appendBytes(data, data.length);
	}

	public void appendBlob(final Blob data) {
		if (data.isEmpty()) {
			return;
		}
		this.appendBytes(data.getBytes());
	}

	public void appendBlob(final Blob data, final int size) {
		if (data.isEmpty()) {
			return;
		}
		this.appendBytes(data.getBytes(), size);
	}

	/**
	 * Comparing against length - offset instead of adding offset + bytes keeps a huge request from
	 * overflowing int; the cursor is not moved here.
	 */
	public void checkOffset(final int bytes) throws BlobException {
		if (bytes < 0 || bytes > this.mBlob.length - this.mOffset) {
			throw new BlobException();
		}
	}

	@Override
	public String toString() {
		// Signed decimal values separated by spaces, so 0xFF prints as -1.
		String ret = new String();
		for (int loop = 0; loop < this.mBlob.length; ++loop) {
			if (loop > 0) {
				ret += " ";
			}
			ret += this.mBlob[loop];
		}
		return ret;
	}

	public String toStringHex() {
		final char[] hexChars = new char[this.mBlob.length * 2];
		for (int j = 0; j < this.mBlob.length; ++j) {
			// Masking gives 0..255, and the two nibbles pick the digits, so 0xAB becomes AB.
			final int v = this.mBlob[j] & 0xff;
			hexChars[j * 2] = Blob.hexArray[v >>> 4];
			hexChars[j * 2 + 1] = Blob.hexArray[v & 0xf];
		}
		return new String(hexChars);
	}

	public static String toString(final byte[] data) {
		return new Blob(data).toString();
	}

	public void reinitOffset() {
		this.mOffset = 0;
	}

	public int getOffset() {
		return this.mOffset;
	}

	/**
	 * Expects two big-endian DWORDs, the inflated size then the compressed size, followed by a
	 * zlib stream. Returns null for an empty blob, a bad compressed size, output longer than
	 * declared, or an IOException; fewer than 8 bytes throws BlobException.
	 */
	public Blob unCompress() throws BlobException {
		if (this.GetLength() == 0) {
			return null;
		}
		// Always decodes from the start, whatever was read before.
		this.reinitOffset();

		// Header: decompressed size, then compressed size
		final int decompressedSize = this.readDWORD();

		final int compressedSize = this.readDWORD();

		// The compressed size must match the bytes after the header: a 108-byte blob must declare
		// 100.
		if ((compressedSize == 0) || (compressedSize != (this.GetLength() - 8))) {
			return null;
		}

		try {
			final ByteArrayInputStream in = new ByteArrayInputStream(this.readRestOfBlob());
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			final InflaterInputStream zipInputStream = new InflaterInputStream(in);

			int b = -1;
			while ((b = zipInputStream.read()) != -1) {
				// Stops when a byte arrives after decompressedSize bytes are already written,
				// which bounds memory use; shorter output is accepted.
				if (out.size() >= decompressedSize) {
					zipInputStream.close();
					return null;
				}
				out.write(b);
			}

			zipInputStream.close();

			out.close();

			return new Blob(out.toByteArray());

		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	public byte[] readRestOfBlob() throws BlobException {
		// Copies from the cursor to the end and leaves the cursor there.
		final int sizeToRead = this.mBlob.length - this.mOffset;
		this.checkOffset(sizeToRead);

		final byte[] result = new byte[sizeToRead];
		System.arraycopy(this.mBlob, this.mOffset, result, 0, sizeToRead);

		this.mOffset = this.mBlob.length;
		return result;
	}

	/**
	 * Rounds up to a multiple of 4: 5 gives 8, 8 stays 8, and 0 or a negative value gives 0.
	 */
	public static int getPaddedLength(final int bytesLen) {
		if (bytesLen <= 0) {
			return 0;
		}

		int result = bytesLen;

		final int rest = bytesLen % 4;

		if (rest > 0) {
			result += 4;
			result -= rest;
		}

		return result;
	}

	public static int getBlobLengthForBlobPadded(final byte[] bytes) {
		// A 4-byte length plus the padded data, so 5 bytes need 12.
		return getPaddedLength(bytes.length) + 4;
	}

	public static int getBlobLengthForBlobPadded(final Blob blob) {
		return getBlobLengthForBlobPadded(blob.getBytes());
	}

	public byte[] readBytesPadded(final int size) throws BlobException {
		int paddedSize = 0;
		paddedSize = getPaddedLength(size);

		// The padding must be present in the buffer. Only size bytes are returned, but the cursor
		// moves past the padding too. A negative size pads to 0, so it is checked on its own.
		this.checkOffset(size);
		this.checkOffset(paddedSize);
		final byte[] bytes = new byte[size];
		System.arraycopy(this.mBlob, this.mOffset, bytes, 0, size);
		this.mOffset += paddedSize;
		return bytes;
	}

	public void writeBytesPadded(final byte[] data) throws BlobException {
		if (data == null) {
			return;
		}

		int paddedSize = 0;
		paddedSize = getPaddedLength(data.length);

		// Only data.length bytes are copied; the pad bytes keep whatever the buffer held, which is
		// zero in a fresh init buffer.
		this.checkOffset(paddedSize);
		System.arraycopy(data, 0, this.mBlob, this.mOffset, data.length);
		this.mOffset += paddedSize;
	}

	public byte[] readBytesPadded() throws BlobException {
		// The DWORD holds the unpadded length written by writeBlobPadded.
		final int size = this.readDWORD();
		if (size > MAX_BLOB_LENGTH32) {
			throw new BlobException();
		}
		return this.readBytesPadded(size);
	}

	public String readString32Padded() throws BlobException {
		final int size = this.readDWORD();
		if (size > MAX_BLOB_LENGTH32) {
			throw new BlobException();
		}
		return new String(this.readBytesPadded(size));
	}

	public void writeString32Padded(final String data) throws BlobException {
		final int size = data.getBytes().length;
		if (size > MAX_BLOB_LENGTH32) {
			throw new BlobException();
		}
		this.writeDWORD(size);
		this.writeBytes(data.getBytes());

		// Unlike writeBytesPadded, this writes explicit zero pad bytes, so 5 bytes get 3 zeros.
		final int toPad = getPaddedLength(size) - size;

		for (int i = 0; i < toPad; i++) {
			this.writeByte((byte) 0);
		}
	}

	public static int getBlobLengthForString32Padded(final String str) {
		return 4 + getPaddedLength(str.getBytes().length);
	}

	public Blob readBlobPadded() throws BlobException {
		return new Blob(this.readBytesPadded());
	}

	public void writeBlobPadded(final byte[] data) throws BlobException {
		final int size = data.length;
		// Same up-front check for the 4-byte header, with the padding.
		this.checkOffset(getPaddedLength(size) + 4);
		this.writeDWORD(size);
		this.writeBytesPadded(data);
	}

	public void writeBlobPadded(final Blob data) throws BlobException {
		this.writeBlobPadded(data.getBytes());
	}
	
	public static int getBlobLengthUTF8String32InBlobPadded(String s) {
		int result = 0;
		
		// For text abc, len is 5, padded to 8, so the result is 12.
		final int len = s.getBytes().length + 2; // char[] + '\0' + flag
		
		result = 4 + getPaddedLength(len);
		
		return result;
	}

	public void WriteUTF8String32InBlobPadded(String s) throws BlobException {
		final int len = s.getBytes().length + 2; // char[] + '\0' + flag

		this.checkOffset(4 + getPaddedLength(len));

		// The DWORD holds the unpadded len; bytes between len and the padded length keep their old
		// values.
		this.writeDWORD(len);
		
		// Writes straight into mBlob at the cursor, relying on the checkOffset above for room.
		StoreUTF8StringInBlob(this, s, this.mOffset);

		this.mOffset += getPaddedLength(len);
	}
	
	/**
	 * Layout is the text bytes, a 0 byte, then the flag byte.
	 */
	static void StoreUTF8StringInBlob(final Blob b, final String s, final int offset) {
		System.arraycopy(s.getBytes(), 0, b.mBlob, offset, s.getBytes().length);

		b.mBlob[offset + s.getBytes().length] = '\0';
		b.mBlob[offset + s.getBytes().length + 1] = BLOBSTRING_UTF8_FLAG.getBytes()[0];
	}
	
	public String ReadUTF8String32InBlobPadded() throws BlobException {
		// Decodes size bytes at the cursor, then skips the padding too.
		final int size = this.readDWORD();
		
		int paddedSize = 0;
		
		paddedSize = getPaddedLength(size);

		this.checkOffset(size);

		final String result = RetrieveUTF8StringInBlob(this, this.mOffset, size);

		this.mOffset += paddedSize;

		return result;
	}

	/**
	 * Scans for the first NUL within size bytes and returns the text before it, or an empty string
	 * if the region runs past the array. Bytes a, b, 0 and the flag with size 4 give ab.
	 */
	static String RetrieveUTF8StringInBlob(final Blob b, final int offset, final int size) {

		if (b.mBlob.length < offset + size) {
			return "";
		}

		int i = offset;

		for (; i < offset + size; i++) {
			if (b.mBlob[i] == '\0') {
				break;
			}
		}

		String result = new String(b.mBlob, offset, i - offset);

		// Text after the terminator replaces the string unless it is just the UTF-8 flag
		if (i + 1 < offset + size) {
			final String flag = new String(b.mBlob, i + 1, offset + size - (i + 1));
			if ((flag.compareTo(BLOBSTRING_UTF8_FLAG) == 0) || (flag.length() == 0)) {
				result = new String(b.mBlob, offset, i - offset);
			} else {
				result = new String(b.mBlob, i + 1, offset + size - (i + 1));
			}
		}

		return result;
	}



	

    public static int getBlobLengthForBlob32(final byte[] bytes)
    {
        // Space writeBlob32 needs, a 4-byte length plus the data.
        return bytes.length + 4;
    }
    public static int getBlobLengthForBlob32(final Blob blob)
    {
        return getBlobLengthForBlob32(blob.getBytes());
    }
    public void writeBlob32(final byte[] data) throws BlobException
    {
        final int size = data.length;
        // Checking size + 4 up front makes a too-small buffer throw before the prefix is written.
        checkOffset(size + 4);
        writeDWORD(size);
        writeBytes(data);
    }
    public void writeBlob32(final Blob data) throws BlobException {
    	writeBlob32(data.getBytes());
    }
    
    public byte[] readBytes32() throws BlobException
    {
        // Reads the 32-bit length written by writeBlob32, then that many bytes.
        final int size = readDWORD();
        if (size > MAX_BLOB_LENGTH32)
        {
            throw new BlobException();
        }
        return readBytes(size);
    }

    public Blob readBlob32() throws BlobException {
    	return new Blob(readBytes32());
    }


}
