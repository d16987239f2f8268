/*
 * Holds one member row, either parsed from the CSV or read back from the database. The join date
 * is kept as epoch milliseconds and formatted through a shared dd.MM.yyyy pattern in the default
 * locale. The String constructor parses the date, while the long constructor takes it as stored.
 */
package de.elradex.knubbi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class KnubbiMtglItem
{
  /**
   * Shared by all instances; used to parse the join date and to format it in getEintrittStr and
   * toString.
   */
  private static SimpleDateFormat sdf =
      new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

  private String name, vName;
  private long eintritt;
  private String telf, telh;
  private String email;

  public String getName()
  {
    return name;
  }

  public String getVName()
  {
    return vName;
  }

  public long getEintritt()
  {
    return eintritt;
  }
  
  public String getEintrittStr()
  {
    return sdf.format(eintritt);
  }

  public String getTelf()
  {
    return telf;
  }

  public String getTelh()
  {
    return telh;
  }

  public String getEmail()
  {
    return email;
  }

  public KnubbiMtglItem(String name, String vName, String eintritt,
      String telf, String telh, String email)
  {
    this.name = name;
    this.vName = vName;
    this.vName = vName;
    try
    {
      // A date not matching dd.MM.yyyy, e.g. an empty column, gives 0, which later formats as the
      // start of the epoch instead of failing.
      this.eintritt = sdf.parse(eintritt).getTime();
    }
    catch(ParseException e)
    {
      this.eintritt=0;
    }
    this.telf = telf;
    this.telh = telh;
    this.email = email;
  }

  public KnubbiMtglItem(String name, String vName, long eintritt,
      String telf, String telh, String email)
  {
    this.name = name;
    this.vName = vName;
    this.vName = vName;
    this.eintritt = eintritt;
    this.telf = telf;
    this.telh = telh;
    this.email = email;
  }

  @Override
  public String toString()
  {
    return name + "\n" + vName + "\n" + sdf.format(eintritt);
  }

}
