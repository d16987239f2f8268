/*
 * Holds one keyword entry: its index, date, two words, value and location. The constructor parses
 * a time string once into a start time, a duration and an availability code, using
 * getDurationInMillis and getAvailability. If that parse fails, it falls back to a 14:00 start, a
 * two-hour duration and availability 2.
 */
package de.elradex.knubbi;

public class KnubbiKeyword {
	private int index = 0;
	private long keydate = 0;
	private String keyWord1 = null;
	private String keyWord2 = null;
	private String keyValue = null;
	private String keyDefTimeStr = null, keyDefLocation = null;
	/**
	 * Both are milliseconds from 00:00. Every constructor path, including the catch, replaces the
	 * -1 values.
	 */
	private long keyDefTime = -1, keyDefDur = -1;
	private int keyDefAvailability = 2;
//	keyDefAvailability = 0  = 'B'
//	                   = 1  = 'F'
//	                   = 2  = unbekannt/unknown


	/* explizites Benennen des Schlüsselparameters
	   int index	gibt die Reihenfolge des Eintrags an
	*/
	public  KnubbiKeyword (int index, long keydate, String keyWord1, String keyWord2, String keyValue, String keyDefTimeStr, String keyDefLocation) {
		this.index      = index;
		this.keydate    = keydate;
		this.keyWord1   = keyWord1;
		this.keyWord2   = keyWord2;
		this.keyValue   = keyValue;
		this.keyDefLocation   = keyDefLocation;
		this.keyDefTimeStr = keyDefTimeStr;
		// Expected form is hh:mm, then optionally D and a duration hh:mm, then optionally a comma
		// and a letter. For example, "18:30D03:00,F" gives dIndex 5 and cmaIndex 11, a start of
		// 66600000 ms, a duration of 10800000 ms and availability 1.
		try	{
			if (this.keyDefTimeStr == null)	{
				this.keyDefTime = 14*3600000;
				this.keyDefDur = 2*3600000;
				this.keyDefAvailability = 2;
			}
			else	{
				int   dIndex = keyDefTimeStr.indexOf('D');
				int cmaIndex = keyDefTimeStr.indexOf(',');
				if (dIndex < 0)	{
					// Without a D, only the first five characters are read as the time, so a
					// shorter string throws and ends in the catch.
					this.keyDefTime = getDurationInMillis (keyDefTimeStr.substring(0, 5), 14*3600000);
					this.keyDefDur = 2*3600000;
					if (cmaIndex < 0)
						this.keyDefAvailability = 2;
					else
						this.keyDefAvailability = getAvailability (keyDefTimeStr.charAt(cmaIndex+1));
				}
				else	{
					this.keyDefTime = getDurationInMillis (keyDefTimeStr.substring(0, dIndex), 14*3600000);
					// A comma placed before the D makes the next substring throw, which also ends
					// in the catch.
					if (cmaIndex > 0)	{
						this.keyDefDur = getDurationInMillis (keyDefTimeStr.substring(dIndex+1, cmaIndex), 2*3600000);
						this.keyDefAvailability = getAvailability (keyDefTimeStr.charAt(cmaIndex+1));
					}
					else	{
						this.keyDefDur = getDurationInMillis (keyDefTimeStr.substring(dIndex+1), 2*3600000);
						this.keyDefAvailability = 2;
					}
				}
    		}
		}
		catch (Exception e)	{
			// The catch resets the start time too, so a bad duration or a trailing comma discards
			// a start that was already parsed.
			this.keyDefTime = 14*3600000;
			this.keyDefDur = 2*3600000;
			this.keyDefAvailability = 2;
		}
	}

	public int getIndex() {
		return index;
	}

	public long getDate()	{
		return keydate;
	}

	public String getKeyWord1()	{
		return keyWord1;
	}
	
	public String getKeyWord2()	{
		return keyWord2;
	}
	
	public String getKeyValue()	{
		return keyValue;
	}

	public String getKeyDefLocation()	{
		return keyDefLocation;
	}

	public String getKeyDefTimeStr()	{
		return keyDefTimeStr;
	}

	public long getKeyDefTime()	{
		return keyDefTime;
	}

	public long getKeyDefDur()	{
		return keyDefDur;
	}
	public int getKeyDefAvailabilty()	{
		return keyDefAvailability;
	}

	/*
		liefert Dauer der uebergebenen Uhrzeit (hh:mm) in ms
		ausgehend von 00:00, ohne ':' den defaultvalue
	*/
	public static long getDurationInMillis (String timestr, long defaultvalue)
	{
		long durmilllis = 0L;
		// Exactly two minute characters must follow the colon: "9:05" gives (9*60+5)*60*1000 =
		// 32700000, while "9:5" throws.
		int cIndex = timestr.indexOf(':');
		if (cIndex >= 0)	{
			 int hbase = Integer.valueOf(timestr.substring(0, cIndex));
			 int mbase = Integer.valueOf(timestr.substring(cIndex+1, cIndex+3));
			 durmilllis = ((hbase * 60) + mbase) * 60 * 1000;
		}
		else	{
			durmilllis = defaultvalue;
		}

		return durmilllis;
	}

	/*
		liefert stringinfo
	*/

	public String toString ()	{
		return "On " + index + " is " + keyWord1 + (keyWord2 != null ? (" and " + keyWord2) : "") + " for " + keyValue + "\n";
 	}
 	
	/**
	 * Maps 'F' to 1, 'B' to 0 and anything else to 2, as listed at the availability field.
	 */
	private int getAvailability (char ch) {
		int retval;
		switch (ch)	{
			case 'F':	retval = 1;
					break;
			case 'B': 	retval = 0;
					break;
			default: 	retval = 2;
		}

		return retval;
	}

}
