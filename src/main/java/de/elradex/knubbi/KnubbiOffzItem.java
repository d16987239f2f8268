/*
 * Holds one row of the official list: role, combined name, formatted address, phone and picture
 * URL. The picture flag starts false and only setBildFlag changes it.
 */
package de.elradex.knubbi;

public class KnubbiOffzItem {

    private String role;
    private String vName;
    private String adress;
    private String telefon;
    private String bildURL;

    private boolean hasBild = false;

    public KnubbiOffzItem(String myR, String vN, String adr, String tel, String bdURL) {
        this.role = myR;
        this.vName = vN;
        this.adress = adr;
        this.telefon = tel;
        this.bildURL = bdURL;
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
        // Joins all five text fields with newlines, leaving the picture flag out.
        return role + '\n' + vName + '\n' + adress + '\n' + telefon + '\n' + bildURL;
    }

}
