/*
 * Mutable user record holding the id, nickname, sex code, phone, avatar, token and share code,
 * plus a password field. Each field has a plain getter and setter.
 */
package shiyan.gira.android.beans;

import java.io.Serializable;

/**
 * 用户实体类: the columns of the inner DB's tb_user2, plus the password typed at registration
 * (never stored).
 */
public class User implements Serializable {

	/**
	 * A fixed value keeps Java serialization from computing an id from the class shape, so adding
	 * a field does not make older serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int uid;
	private String nickname;
	private int sex;
	private String phone;
	private String avatar;
	private String token;
	private String share_code;
	private String password;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getShare_code() {
		return share_code;
	}

	public void setShare_code(String share_code) {
		this.share_code = share_code;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
