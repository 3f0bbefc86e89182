/*
 * Holds one entry of a category as an ORMLite row that is also Parcelable. Its fields are a name,
 * a background icon, a deleted flag, an is_mail_ru flag, an icon, a package name, a web address
 * and an integer type. The two-argument constructor leaves icon, package_name and web_addr empty
 * and sets is_mail_ru to 0. The longer constructors fill those fields and set is_mail_ru to 1.
 * Every constructor except the default one and the Parcel one takes icon_back from
 * BaseActivity.getRandomeFolderBG(). A Parcel round trip keeps all ten fields in a fixed order.
 */
package ru.norlevo.ikidslight.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.norlevo.ikidslight.activity.BaseActivity;

@DatabaseTable
public class Package implements Parcelable {
	
	/**
	 * Stored as a plain integer column, not an ORMLite foreign field, so nothing in this class
	 * checks that the category exists.
	 */
	@DatabaseField
    private Integer category_id = 0;
	
	@DatabaseField
	private String name = "";

	@DatabaseField
	private String icon_back = "";

	/**
	 * No constructor except the Parcel one sets this, so a newly built Package starts at 0.
	 */
	@DatabaseField
	private Integer isDeleted = 0;
	
	@DatabaseField
	private Integer is_mail_ru = 0;
	
	@DatabaseField
	private String icon = "";
	
	@DatabaseField
	private String package_name = "";
	
	@DatabaseField
	private String web_addr = "";
	
	/**
	 * Defaults to 1, and only the six-argument constructor or setType gives it another value.
	 */
	@DatabaseField
	private Integer type = 1;
	
	@DatabaseField(generatedId = true)
	private Integer id;

	public Package() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them: id, category_id, name, icon_back,
	 * isDeleted, is_mail_ru, icon, package_name, web_addr, type.
	 */
	public Package(Parcel source) {
		this.id = source.readInt();
		this.category_id= source.readInt();
		this.name = source.readString();
		this.icon_back = source.readString();
		this.isDeleted = source.readInt();
		this.is_mail_ru = source.readInt();
		this.icon = source.readString();
		this.package_name = source.readString();
		this.web_addr = source.readString();
		this.type = source.readInt();
		
	}
	
	// not mailru
	public Package(String name, int category_id) {
		
		this.name = name;
		this.category_id = category_id;
		// The background comes from a static call at construction time. Two packages built with
		// the same arguments may therefore differ in icon_back. The Parcel constructor restores
		// the stored value instead.
		this.icon_back  = BaseActivity.getRandomeFolderBG();
		this.is_mail_ru = 0;
		this.icon = "";
		this.package_name = "";
		this.web_addr = "";
		this.type = 1;
		
	}
	
	// mailru
	public Package(String name, int category_id, String icon, String package_name, String web_addr) {
		
		this.name = name;
		this.category_id = category_id;
		this.icon_back  = BaseActivity.getRandomeFolderBG();
		this.is_mail_ru = 1;
		this.icon = icon;
		this.package_name = package_name;
		this.web_addr = web_addr;
		this.type = 1;
		
	}

	// mailru
	public Package(String name, int category_id, String icon, String package_name, String web_addr, int type) {
		
		// Identical to the five-argument constructor except that type comes from the caller
		// instead of being fixed at 1.
		this.name = name;
		this.category_id = category_id;
		this.icon_back  = BaseActivity.getRandomeFolderBG();
		this.is_mail_ru = 1;
		this.icon = icon;
		this.package_name = package_name;
		this.web_addr = web_addr;
		this.type = type;
		
	}
	
	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon_back() {
		return icon_back;
	}

	public void setIcon_back(String icon_back) {
		this.icon_back = icon_back;
	}


	public void setIs_mail_ru(Integer val) {
		this.is_mail_ru = val;
	}

	public Integer getIs_mail_ru() {
		return is_mail_ru;
	}
	
	

	public void setIcon(String val) {
		this.icon = val;
	}

	public String getIcon() {
		return icon;
	}
		
	public void setPackage_name(String val) {
		this.package_name = val;
	}

	public String getPackage_name() {
		return package_name;
	}
	
	public void setWeb_addr(String val) {
		this.web_addr = val;
	}

	public String getWeb_addr() {
		return web_addr;
	}

	
	
	public void setType(Integer val) {
		this.type = val;
	}

	public Integer getType() {
		return type;
	}
	


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Package createFromParcel(Parcel in) {
			return new Package(in);
		}

		public Package[] newArray(int size) {
			return new Package[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every Integer field is written with writeInt, in the order the Parcel constructor reads
		// them back.
		dest.writeInt(id);
		dest.writeInt(category_id);
		dest.writeString(name);
		dest.writeString(icon_back);
		dest.writeInt(isDeleted);
		dest.writeInt(is_mail_ru);
		dest.writeString(icon);
		dest.writeString(package_name);
		dest.writeString(web_addr);
		dest.writeInt(type);
		
	}
}
