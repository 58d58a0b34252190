/*
 * Parcelable holder of an id, a label and a string-keyed map of extra values. writeToParcel writes
 * the id, the label and the map in that order. The private Parcel constructor used by CREATOR
 * reads them back in the same order, so the two methods must change together.
 */
package com.fendefen.smartmetro.data2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ExtraBundle implements Parcelable{
    public int id;
    public String label;
    public HashMap<String, Object> extras = new HashMap<>();

    public ExtraBundle() {}

    private ExtraBundle(Parcel in) {
        id = in.readInt();
        label = in.readString();
        // Map values are unmarshalled with ExtraBundle's class loader.
        extras = in.readHashMap(ExtraBundle.class.getClassLoader());
    }

    public static final Creator<ExtraBundle> CREATOR = new Creator<ExtraBundle>() {
        @Override
        public ExtraBundle createFromParcel(Parcel in) {
            return new ExtraBundle(in);
        }

        @Override
        public ExtraBundle[] newArray(int size) {
            return new ExtraBundle[size];
        }
    };

    /**
     * Returns the field itself, so changes made through the returned map change this bundle.
     */
    public HashMap<String, Object> getExtras(){
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);
        // Every map value must be a type that Parcel.writeValue supports, or writing throws a
        // RuntimeException.
        dest.writeMap(extras);
    }
}
