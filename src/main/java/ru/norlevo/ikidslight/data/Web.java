package ru.norlevo.ikidslight.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A site of the safe browser's white list.
 */
@DatabaseTable
public class Web {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String url;

	/**
	 * ORMLite needs this no-argument constructor to build objects when it reads rows.
	 */
	public Web() {
	}

	public Web(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
