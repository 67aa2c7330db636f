/*
 * Reads and writes a Parcel as size-prefixed fields. Each field is an int size, an int id, then
 * the payload, and the size counts from the start of that header. When writing, writeFieldHeader
 * back-fills the previous field's size and reserves a zero slot for the new one; closeField must
 * be called after the last field, or its size stays 0. When reading, seekToField walks headers
 * from position up to endPos and leaves the parcel at a matching payload. The typed read and write
 * pairs must then be used in the same order.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

import codec.ResolutionScopedCodecSelector;

public final class ParcelBuffer extends ParcelWriterBase {

    /**
     * Exclusive end offset of the region this reader may walk.
     */
    public final int endPos;
    /**
     * Maps each field id to the offset where its header starts, so closeField can find the size
     * slot.
     */
    public final SparseIntArray fieldPositions = new SparseIntArray();
    /**
     * Offset of the next unread field header while reading.
     */
    public int position;
    public final String prefix;
    public final Parcel parcel;
    public final int startPos;
    /**
     * Id of the field whose header was written last; -1 means there is nothing to close yet.
     */
    public int currentField = -1;
    /**
     * Id from the last header read; -1 before any header is read.
     */
    public int fieldId = -1;

    public ParcelBuffer(Parcel parcel) {
        // Spans from the parcel's current position to its end, with an empty prefix and new method
        // and class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
    }

    public ParcelBuffer(Parcel parcel, int startPos, int endPos, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> classCache) {
        super(readMethods, writeMethods, classCache);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.position = startPos;
        this.prefix = prefix;
    }

    @Override
    public ParcelBuffer createSubReader() {
        // The sub-reader starts at the parcel's current position and ends at position, the end of
        // the last field read. If no field has been read yet, it inherits endPos. It shares the
        // caches and gets a prefix extended with two spaces.
        return new ParcelBuffer(this.parcel, this.parcel.dataPosition(), this.position == this.startPos ? this.endPos : this.position, ResolutionScopedCodecSelector.h(this.prefix, "  ", new StringBuilder()), this.readMethods, this.writeMethods, this.classCache);
    }

    @Override
    public boolean readBoolean() {
        return this.parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A length of -1, written by writeByteArray for null, reads back as null.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public boolean seekToField(int targetFieldId) {
        // Each pass checks the last header read first, so a match leaves the parcel just after
        // that field's id, at its payload.
        while (this.position < this.endPos) {
            int currentId = this.fieldId;
            if (currentId == targetFieldId) {
                return true;
            }
            // Ids are compared as decimal strings. For example, a current id of 5 against a target
            // of 40 stops with false, because "5" sorts after "40".
            if (String.valueOf(currentId).compareTo(String.valueOf(targetFieldId)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            // Each field starts with its size followed by its id.
            int size = this.parcel.readInt();
            this.fieldId = this.parcel.readInt();
            // position jumps a whole field ahead because size includes the header, so the next
            // pass reads the following header.
            this.position += size;
        }
        // Once the region is exhausted, the result is true only if the final header read has the
        // target id.
        return this.fieldId == targetFieldId;
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // This class's loader resolves the Parcelable's concrete class.
        return this.parcel.readParcelable(ParcelBuffer.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public void writeFieldHeader(int fieldId) {
        // The previous field's size is written before a new header moves the write position on.
        closeField();
        this.currentField = fieldId;
        this.fieldPositions.put(fieldId, this.parcel.dataPosition());
        // A zero placeholder for the size, overwritten by closeField once the field's end is
        // known.
        writeInt(0);
        writeInt(fieldId);
    }

    @Override
    public void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.parcel.writeInt(bytes.length);
            this.parcel.writeByteArray(bytes);
        } else {
            // -1 marks null so readByteArray can return null.
            this.parcel.writeInt(-1);
        }
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String value) {
        this.parcel.writeString(value);
    }

    // Writes the size of the field being written into its header.
    public void closeField() {
        int lastField = this.currentField;
        // Does nothing until a header has been written. Example: a header at 100 with the parcel
        // now at 140 writes 40 at offset 100, then writing resumes at 140.
        if (lastField >= 0) {
            int fieldStart = this.fieldPositions.get(lastField);
            int fieldEnd = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            parcel.writeInt(fieldEnd - fieldStart);
            parcel.setDataPosition(fieldEnd);
        }
    }
}
