package com.jalnolix.types;

import java.util.Calendar;

public class DateTime
{
	private Calendar value;

	public DateTime(Calendar value)
	{
		this.value = value;
	}

	/**
	 * The month runs from 1 to 12 and partSecond is the fraction of a second; the fields are
	 * read in the default time zone of the JVM.
	 */
	public DateTime(int year, int month, int day, int hour, int minute, int second, double partSecond)
	{
		this.value = Calendar.getInstance();
		// clear() resets the milliseconds and other fields that getInstance filled from the
		// current time.
		this.value.clear();
		this.value.set(year, month - 1, day, hour, minute, second);
		// The fraction is rounded: 0.2505 gives 251 ms.
		this.value.set(Calendar.MILLISECOND, (int) Math.round(partSecond * 1000));
	}

	public Calendar getValue()
	{
		return this.value;
	}
}
