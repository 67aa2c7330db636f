/*
 * Writes fields into a Parcel as records of an int size, an int field id and the payload, and
 * reads them back by scanning those headers. writeField reserves a zero size and records its
 * position in offsets, and updateFieldSize back-patches that size once the field ends. seekField
 * hops between headers inside startPosition..endPosition and leaves the Parcel at the matched
 * payload for the typed reads. createChild opens a nested stream over that field, sharing the
 * Parcel and caches.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

// Implementation of {@link ParcelStreamBase} that reads from and writes to a {@link android.os.Parcel}.
public final class ParcelStreamImpl extends ParcelStreamBase {
    /** Current reading position in the parcel; starts at {@code startPosition}. */
    public int position;
    public final int startPosition;
    public final int endPosition;
    public final Parcel parcel;
    public final String prefix;
    /**
     * Maps a field id to the Parcel position of its size int; a repeated id overwrites the earlier
     * entry.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * Field whose size is still the placeholder 0; it is -1 until the first writeField.
     */
    public int pendingFieldId = -1;
    public int currentFieldId = -1;

    /** Creates a stream at the current position in {@code parcel}. */
    public ParcelStreamImpl(Parcel parcel) {
        // Spans from the current data position to the data size, with new ArrayMap instances for the
        // three base-class arguments.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(),
                new ArrayMap<>(), new ArrayMap<>());
    }

    public ParcelStreamImpl(Parcel parcel, int start, int end, String prefix,
            ArrayMap<String, Method> readMethodCache, ArrayMap<String, Method> writeMethodCache,
            ArrayMap<String, Class> classCache) {
        super(readMethodCache, writeMethodCache, classCache);
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public ParcelStreamImpl createChild() {
        int start = parcel.dataPosition();
        // After seekField matches, position already points past the current field, so the child is
        // bounded to that field; before any seek, it inherits the parent's end.
        int end = (position == startPosition) ? endPosition : position;
        return new ParcelStreamImpl(parcel, start, end, prefix + "  ", readMethodCache, writeMethodCache, classCache);
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // This length int comes from writeByteArray, ahead of Parcel's own array data, and the -1
        // written for null yields null here.
        int len = parcel.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    /**
     * Each pass reads the header at position and advances position by its size, which counts the
     * 8-byte header too, leaving the Parcel at that field's payload. The initial currentFieldId of
     * -1 compares as "-1", which sorts below any non-negative id because '-' precedes the digits,
     * so the first header is read.
     */
    @Override
    public boolean seekField(int fieldId) {
        while (position < endPosition) {
            if (currentFieldId == fieldId) return true;
            // Field ids are compared by their string form; stop once past the wanted id.
            if (String.valueOf(currentFieldId).compareTo(String.valueOf(fieldId)) > 0) return false;
            parcel.setDataPosition(position);
            int fieldSize = parcel.readInt();
            currentFieldId = parcel.readInt();
            position += fieldSize;
        }
        return currentFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        ClassLoader loader = ParcelStreamImpl.class.getClassLoader();
        return parcel.readParcelable(loader);
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeField(int fieldId) {
        // Patches the previous field's size first, because its end is only known now.
        updateFieldSize();
        // Intended size set to 0, due to it being unknown. Position recorded for later calculation.
        pendingFieldId = fieldId;
        int pendingFieldPosition = parcel.dataPosition();
        offsets.put(pendingFieldId, pendingFieldPosition);
        writeInt(0);
        writeInt(fieldId);
    }

    @Override
    public void writeBoolean(boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] value) {
        if (value != null) {
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeCharSequence(CharSequence value) {
        TextUtils.writeToParcel(value, parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable value) {
        parcel.writeParcelable(value, 0);
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    /**
     * Measures from the recorded header to the current data position: a header at 100 with 12
     * payload bytes gives 120 - 100 = 20. The data position is then restored so later writes keep
     * appending.
     */
    public void updateFieldSize() {
        // Determine size of last field, and update with correct value.
        int previousFieldId = pendingFieldId;
        if (previousFieldId < 0) return;
        int startPositionLastField = offsets.get(previousFieldId);
        int endPositionLastField = parcel.dataPosition();
        parcel.setDataPosition(startPositionLastField);
        int realFieldSize = endPositionLastField - startPositionLastField;
        parcel.writeInt(realFieldSize);
        parcel.setDataPosition(endPositionLastField);
    }
}
