/*
 * Holds one entry with club, role, vName, adress, telefon, addon, longrole and bildURL, all fixed
 * at construction. Only the hasBild flag can change afterwards, through setBildFlag, and it starts
 * as false.
 */
package de.elradex.knubbi;

public class KnubbiNghbItem
{
  private String club;
  private String role;
  private String vName;
  private String adress;
  private String telefon;
  private String addon;
  private String longrole;
  private String bildURL;
  /**
   * Independent of bildURL: the constructor leaves it false even when a URL is given.
   */
  private boolean hasBild=false;

  public String getClub()
  {
    return club;
  }
  
  public String getRole()
  {
    return role;
  }
  
  public String getVName()
  {
    return vName;
  }

  public String getAdress()
  {
    return adress;
  }

  public String getTelefon()
  {
    return telefon;
  }

  public String getAddon()
  {
    return addon;
  }

  public String getLongRole()
  {
    return longrole;
  }

  public String getBildURL()
  {
    return bildURL;
  }

  public boolean hasBild()
  {
    return hasBild;
  }

  public void setBildFlag(boolean flag)
  {
    hasBild=flag;
  }

  /**
   * Der Konstruktor
   */
  public KnubbiNghbItem(String club,String role,String vName,String adress,
      String telefon,String addon,String longrole,String bildURL)
  {
    this.club=club;
    this.role=role;
    this.vName=vName;
    this.adress=adress;
    this.telefon=telefon;
    this.addon=addon;
    this.longrole=longrole;
    this.bildURL=bildURL;
  }
  
  /**
   * Textdarstellung des Eintrags
   */
  @Override
  public String toString()
  {
    // Joins only role, vName, adress and telefon, one per line, leaving out club, addon, longrole
    // and the image fields.
    return role+"\n"+vName+"\n"+adress+"\n"+telefon;
  }
}
