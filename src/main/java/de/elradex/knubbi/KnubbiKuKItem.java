/*
 * Holds one row of the title list: year, male and female names, a combined name from two CSV
 * columns, and the title word. The list adapter reads it for display.
 */
package de.elradex.knubbi;

public class KnubbiKuKItem
{
	private String jahr;
	private String mName;
	private String wName;
	private String kName;
	private String koeKa;
	
	String getJahr() { return jahr; }
	String getMName() { return mName; }
	String getWName() { return wName; }
	String getKName() { return kName; }
	String getKoeKa() { return koeKa; }
	
	public KnubbiKuKItem (String jahr, String mName, String wName, String kName, String koeKa)
	{
		this.jahr = jahr;
		this.mName = mName;
		this.wName = wName;
		this.kName = kName;
		this.koeKa = koeKa;
	}
	
	/**
	 * Gives year, title and male name separated by tabs.
	 */
	public String toString()	{
		String repstr = jahr + "\t" + koeKa + "\t" + mName;
		return repstr;
	}
}
