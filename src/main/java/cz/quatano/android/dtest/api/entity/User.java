package cz.quatano.android.dtest.api.entity;

/**
 * A user of the magazine's web shop: the login credentials and, for a free magazine request, a
 * phone number. Not a database table; Gson sends it as the "user" object of the login and payment
 * requests (keys email, pass, phone) and Properties keeps it as JSON.
 */
public class User {

	private String email;
	private String pass;
	private String phone;

	public User() {
	}

	public User(String email, String pass) {
		this.email = email;
		this.pass = pass;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
