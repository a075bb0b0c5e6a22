/*
 * Parcelable holder for one frame: encoded bytes, a timestamp, a label and a length stored apart
 * from the array. writeToParcel and readFromParcel use the same field order (timestamp, length,
 * bytes, label), and reading sizes the array from the stored length, so dataLength must equal
 * data.length when written.
 */
package com.meltaRel.MP4Encoder;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameData implements Parcelable {
	byte[] data = null;
	long timestamp = 0;
	String label = null;
	int dataLength = 0;

	public FrameData() {
		data = new byte[0];
		timestamp = 0;
		label = null;
		dataLength = 0;
	}
	private void readFromParcel (Parcel in) {
		timestamp = in.readLong();
		dataLength = in.readInt();
		// Parcel.readByteArray throws when the written array's length differs from this one.
		data = new byte[dataLength];
		in.readByteArray(data);
		label = in.readString();

	}
	public FrameData(Parcel p) {
		this.readFromParcel(p);

	}
	/**
	 * dataLength stays 0 here, so call setDataLength before parceling a frame built this way.
	 */
	public FrameData(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	public static final Parcelable.Creator<FrameData> CREATOR
	= new Parcelable.Creator<FrameData>() {
		// Starts from the empty default frame and fills it in write order.
		public FrameData createFromParcel(Parcel in) {
			return newFromParcel(in);
		}

		public FrameData[] newArray(int size) {
			return newArrayOf(size);
		}

		public FrameData newFromParcel(Parcel p) {
			FrameData fd = new FrameData();
			fd.readFromParcel(p);
			return fd;
		}

		public FrameData[] newArrayOf(int size) {
			return new FrameData[size];
		}
	};
	public void setDataLength(int length){
		dataLength = length;
	}
	public void setTimestamp(long ts) {
		timestamp = ts;
	}

	public void setLabel(String s) {
		label = s;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}
	public long getTimestamp(){
		return timestamp;
	}
	public String getLabel(){
		return label;
	}
	public int getDataLength(){
		return dataLength;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with readFromParcel; any change breaks frames read back.
		dest.writeLong(timestamp);
		dest.writeInt(dataLength);
		dest.writeByteArray(data);
		dest.writeString(label);

	}

}
