/*
 * Holds one category as an ORMLite table row and as an Android Parcelable, with a name, an image
 * string, a minute window from minTime to maxTime, and defaultNum. Both named constructors set the
 * window to the whole day. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order.
 */
package ru.norlevo.ikidslight.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Category implements Parcelable {

	@DatabaseField
	private String name = "";

	@DatabaseField
	private String img = "";
	
	@DatabaseField
	private int minTime = 0;
	
	// время в минутах мж 00:00 и текущим временем
	@DatabaseField
	private int maxTime = 0;
	
	@DatabaseField
	private int defaultNum = -1;
	
	/**
	 * Left null by the constructors and filled in by ORMLite when the row is inserted.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;
	

	public Category() {
		
	}
	
	/**
	 * Reads id, name, img, minTime, maxTime and defaultNum, the order writeToParcel writes them.
	 * Reordering one side alone shifts every later field.
	 */
	public Category(Parcel source) {
		this.id = source.readInt();
		this.name = source.readString();
		this.img = source.readString();
		this.minTime = source.readInt();
		this.maxTime = source.readInt();
		this.defaultNum = source.readInt();
	}

	public Category(String name, String img) {
		this.name = name;
		this.img = img;
		this.minTime = 0;
		// 1440 is 24 × 60, the minute count at the end of the day, so the window 0..1440 covers
		// every minute after 00:00.
		this.maxTime = 1440;
		this.defaultNum = -1;
		
	}

	public Category(String name, String img, int def_num) {
		this.name = name;
		this.img = img;
		this.minTime = 0;
		this.maxTime = 1440;
		this.defaultNum = def_num;
		
	}
	
	public int getMinTime() {
		return minTime;
	}

	public void setMinTime(int min_time) {
		this.minTime = min_time;
	}
	

	public int getDefaultNum() {
		return defaultNum;
	}

	public void setDefaultNum(int def_num) {
		this.defaultNum = def_num;
	}
	

	public int getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(int max_time) {
		this.maxTime = max_time;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
	
    /**
     * Android calls this creator to rebuild a Category from a Parcel, or to allocate an array of
     * them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }      

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
  
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the order read by the Parcel constructor.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(img);
		dest.writeInt(minTime);
		dest.writeInt(maxTime);
		dest.writeInt(defaultNum);
	}
	
}
