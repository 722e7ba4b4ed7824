/*
 * A commonly used phone entry: a display name and its number, both plain mutable strings.
 */
package shiyan.gira.android.beans;

/**
 * 常用电话实体类
 */
public class UseTelephone {

	private String name;
	private String phone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
