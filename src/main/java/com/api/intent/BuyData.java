/*
 * A mutable set of purchase fields. writeToParcel and the Parcel constructor mirror each other
 * field by field, and CREATOR lets Android rebuild the object from a Parcel.
 */
package com.api.intent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 购买数据，实现Parcelable以便通过Intent传递
 */
public class BuyData implements Parcelable {
    public long amount;
    public long goodsId;
    public int count;
    public String title;
    public String desc;
    public int status;
    public double price;
    public int type;
    /**
     * Defaults to -1, while the other int fields default to 0 unless the constructor sets them.
     */
    public int result=-1;
    public int channel;
    
    public BuyData() {
        amount = 0;
        goodsId = 0;
        // count defaults to 1. type and channel stay 0, and title and desc stay null until
        // assigned.
        count = 1;
        status = 0;
        price = 0;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in BuyData(Parcel), because Parcel fields are
        // read by position. A new field has to be added at the same place in both methods, or
        // every later field is read wrongly.
        out.writeLong(amount);
        out.writeLong(goodsId);
        out.writeInt(count);
        out.writeString(title);
        out.writeString(desc);
        out.writeInt(status);
        out.writeDouble(price);
        out.writeInt(type);
        out.writeInt(result);
        out.writeInt(channel);
    }
    
    public static final Creator<BuyData> CREATOR = new Creator<BuyData>() {
        @Override
        public BuyData createFromParcel(Parcel parcel) {
            return new BuyData(parcel);
        }

        @Override
        public BuyData[] newArray(int size) {
            return new BuyData[size];
        }
    };
    
    protected BuyData(Parcel in) {
        amount = in.readLong();
        goodsId = in.readLong();
        count = in.readInt();
        title = in.readString();
        desc = in.readString();
        status = in.readInt();
        price = in.readDouble();
        type = in.readInt();
        result = in.readInt();
        channel = in.readInt();
    }
}
