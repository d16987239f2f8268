/*
 * Holds one board entry as parsed from the feed: role, display name, multi-line address, phone and
 * picture URL, plus a picture flag that starts false and changes only through setBildFlag.
 */
package de.elradex.knubbi;

public class KnubbiVorstItem {
	private String role;
	private String vName;
	private String adress;
	private String telefon;
	private String bildURL;
	private boolean hasBild = false;
	
	public KnubbiVorstItem(String role, String vName, String adress,
			String telefon, String bildURL) {
		super();
		this.role = role;
		this.vName = vName;
		this.adress = adress;
		this.telefon = telefon;
		this.bildURL = bildURL;
	}

	public String getRole() {
		return role;
	}

	public String getVName() {
		return vName;
	}

	public String getAdress() {
		return adress;
	}

	public String getTelefon() {
		return telefon;
	}

	public String getBildURL() {
		return bildURL;
	}
	
	public boolean hasBild() {
		return hasBild;
	}
	
	public void setBildFlag(boolean flag) {
		hasBild = flag;
	}

	@Override
	public String toString() {
		// Joins the five text fields with newlines; the picture flag is not included.
		return role + "\n" + vName + "\n" + adress + "\n" + telefon + "\n" + bildURL;
	}


}
