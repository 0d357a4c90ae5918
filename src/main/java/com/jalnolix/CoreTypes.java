/*
 * Converts loosely typed values into numbers, booleans, DateTime and strings. Each numeric cast
 * uses a Number's own conversion and otherwise parses the text from numberText, so a Boolean
 * counts as 1 or 0 and padded strings are trimmed. castToDateTime reads the same date text that
 * castToString(DateTime) writes, so a value with millisecond precision comes back unchanged. No
 * method here accepts null, since v.toString() throws NullPointerException first.
 */
package com.jalnolix;

import com.jalnolix.types.DateTime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

public class CoreTypes
{
	/**
	 * The text that a value other than a Number is parsed from: a Boolean is 1 or 0, anything
	 * else its trimmed string.
	 */
	private static String numberText(Object v)
	{
		if (v instanceof Boolean)
		{
			return ((Boolean) v).booleanValue() ? "1" : "0";
		}
		return v.toString().trim();
	}

	public static double castToDouble(Object v)
	{
		if (v instanceof Number)
		{
			return ((Number) v).doubleValue();
		}
		return Double.parseDouble(numberText(v));
	}

	public static long castToLong(Object v)
	{
		if (v instanceof Number)
		{
			// A fractional Number is truncated toward zero, so 2.9 gives 2, while the text "2.9"
			// throws NumberFormatException.
			return ((Number) v).longValue();
		}
		return Long.parseLong(numberText(v));
	}

	public static int castToInt(Object v)
	{
		if (v instanceof Number)
		{
			// A Long outside the int range wraps, so 4294967297L gives 1.
			return ((Number) v).intValue();
		}
		return Integer.parseInt(numberText(v));
	}

	public static BigInteger castToBigInteger(Object v)
	{
		if (v instanceof BigInteger)
		{
			return (BigInteger) v;
		}
		if (v instanceof BigDecimal)
		{
			return ((BigDecimal) v).toBigInteger();
		}
		if (v instanceof Number)
		{
			// Other Numbers go through longValue, so a Double 2.7 becomes 2.
			return BigInteger.valueOf(((Number) v).longValue());
		}
		return new BigInteger(numberText(v));
	}

	public static BigDecimal castToBigDecimal(Object v)
	{
		if (v instanceof BigDecimal)
		{
			return (BigDecimal) v;
		}
		// The string of any other Number is its exact decimal value.
		return new BigDecimal(numberText(v));
	}

	public static boolean castToBool(Object v)
	{
		if (v instanceof Boolean)
		{
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number)
		{
			// Any nonzero value gives true, NaN included.
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString();
		// The text is compared exactly, without trimming and case-sensitively, so "TRUE" or " 1"
		// throws.
		if (s.equals("true") || s.equals("1"))
		{
			return true;
		}
		if (s.equals("false") || s.equals("0"))
		{
			return false;
		}
		throw new IllegalArgumentException("Not a boolean value: " + s);
	}

	/**
	 * Reads the form that castToString(DateTime) writes, YYYY-MM-DDThh:mm:ss with an optional
	 * fraction of a second; the time part may be missing.
	 */
	public static DateTime castToDateTime(Object v)
	{
		if (v instanceof DateTime)
		{
			return (DateTime) v;
		}
		// "2024-01-02T03:04:05.250" splits into 2024, 01, 02, 03, 04 and 05.250; the seconds 5.25
		// become second 5 and fraction 0.25, which DateTime stores as 250 ms.
		String[] p = v.toString().trim().split("[-T:]");
		double seconds = p.length > 5 ? Double.parseDouble(p[5]) : 0;
		return new DateTime(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
			p.length > 3 ? Integer.parseInt(p[3]) : 0, p.length > 4 ? Integer.parseInt(p[4]) : 0,
			(int) seconds, seconds - (int) seconds);
	}

	public static String castToString(boolean v)
	{
		return v ? "true" : "false";
	}

	public static String castToString(DateTime v)
	{
		Calendar c = v.getValue();
		// Calendar months count from 0, hence the +1.
		String s = String.format("%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
			c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		int ms = c.get(Calendar.MILLISECOND);
		// Milliseconds are written with three digits and only when nonzero, so whole seconds end
		// at the seconds field.
		return ms == 0 ? s : s + String.format(".%03d", ms);
	}

	public static String castToString(Object v)
	{
		if (v instanceof Boolean)
		{
			return castToString(((Boolean) v).booleanValue());
		}
		if (v instanceof DateTime)
		{
			return castToString((DateTime) v);
		}
		return v.toString();
	}
}
