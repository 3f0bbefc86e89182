/*
 * Records one statistics entry as an ORMLite row that is also Parcelable. The entry holds a
 * category id, a package name, a start timestamp, a day number derived from that timestamp, and a
 * played amount. The derived day is computed only by the four-argument constructor. The setters
 * update each field on its own.
 */
package ru.norlevo.ikidslight.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class StatisticsValue implements Parcelable {
	
	@DatabaseField
    private Integer category_id = -1;
	
	@DatabaseField
	private String package_name = "";

	@DatabaseField
	private long started_date = 0;
	
	@DatabaseField
	private long started_time= 0;
	
	@DatabaseField
	private long played = 0;
	
	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * Starts from category -1, an empty package name and zero times. These match the field
	 * initialisers.
	 */
	public StatisticsValue() {
		
		this.category_id = -1;
		this.package_name = "";
		this.started_date = 0;
		this.started_time= 0;
		
		this.played = 0;
	}
	
	public StatisticsValue(int category_id, String package_name, long started_time, long played) {
		
		this.category_id = category_id;
		this.package_name = package_name;
		// Integer division by 86,400,000, the milliseconds in a day, gives the day number. For
		// example, 172,800,000 becomes 2, and any time within that same day gives 2 as well. If
		// started_time counts milliseconds from the epoch, this is the UTC day since the epoch.
		this.started_date = started_time / (24 * 60 * 60 * 1000);
		this.started_time = started_time;
		
		this.played = played;
	}

	/**
	 * Reads id, category_id, package_name, started_date, started_time and played, the same order
	 * writeToParcel uses.
	 */
	public StatisticsValue(Parcel source) {
		this.id= source.readInt();
		this.category_id = source.readInt();
		this.package_name = source.readString();
		this.started_date = source.readLong();
		this.started_time = source.readLong();
		this.played = source.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(category_id);
		dest.writeString(package_name);
		dest.writeLong(started_date);
		dest.writeLong(started_time);
		dest.writeLong(played);
	}
	
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Integer category_id) {
		this.category_id = category_id;
	}

	
	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}
	
	public long getStarted_date() {
		return started_date;
	}

	/**
	 * Does not recompute anything, so started_date and started_time stay in step only if the
	 * caller sets both.
	 */
	public void setStarted_date(long started_date) {
		this.started_date = started_date;
	}

	public long getStarted_time() {
		return started_time;
	}

	public void setStarted_time(long started_time) {
		this.started_time = started_time;
	}

	
	public long getPlayed() {
		return played;
	}

	public void setPlayed(long played) {
		this.played = played;
	}
	

	

	@Override
	public int describeContents() {
		return 0;
	}
	
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StatisticsValue createFromParcel(Parcel in) {
            return new StatisticsValue(in);
        }      

        public StatisticsValue[] newArray(int size) {
            return new StatisticsValue[size];
        }
    };

}
