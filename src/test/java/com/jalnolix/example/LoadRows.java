/*
 * All inserts run under one sentinel, which commits after the last line; the rollback in finally
 * undoes the rows when a line fails before that commit. Each line fills a fresh RecordBuffer, and
 * the same insert Command is executed for it. The rows are then read back through a bound query
 * ordered by WHEN_AT.
 */
package com.jalnolix.example;

import com.jalnolix.CoreTypes;
import com.jalnolix.db.Command;
import com.jalnolix.db.DbTreeOperations;
import com.jalnolix.io.FileInput;
import com.jalnolix.typeinfo.MemberInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * The caller's part: loads the rows "name;amount;when" of a text file into an in-memory H2
 * table through the library, then reads them back and prints them.
 */
public class LoadRows
{
	public static void main(String[] args) throws Exception
	{
		FileInput input;
		try
		{
			// An unreadable path prints its message and ends before any connection is opened.
			input = new FileInput(args[0]);
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			return;
		}
		MemberInfo name = new MemberInfo("NAME");
		MemberInfo amount = new MemberInfo("AMOUNT");
		MemberInfo when = new MemberInfo("WHEN_AT");
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
		try
		{
			conn.createStatement().execute("CREATE TABLE ROWS_IN (NAME VARCHAR(40), AMOUNT DECIMAL(12,2), WHEN_AT TIMESTAMP)");
			ArrayList params = new ArrayList();
			params.add(new DbTreeOperations.ReadBack("NAME"));
			params.add(new DbTreeOperations.ReadBack("AMOUNT"));
			params.add(new DbTreeOperations.ReadBack("WHEN_AT"));
			Command insert = new Command("INSERT INTO ROWS_IN VALUES (?, ?, ?)", params, false);

			DbTreeOperations.TransactionHelper helper = new DbTreeOperations.TransactionHelper(conn, "", "", "", "", "");
			DbTreeOperations.TransactionSentinel sentinel = new DbTreeOperations.TransactionSentinel(helper, "load");
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(input.getStream(), StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					// The -1 limit keeps trailing empty fields, so "a;;" still has three; each
					// line needs at least two semicolons.
					String[] f = line.split(";", -1);
					DbTreeOperations.RecordBuffer buffer = DbTreeOperations.addElement(conn, new MemberInfo("ROWS_IN"));
					// An empty field is stored as NULL rather than as an empty string.
					DbTreeOperations.setValue(buffer, name, f[0].isEmpty() ? null : f[0]);
					DbTreeOperations.setValue(buffer, amount, f[1].isEmpty() ? null : CoreTypes.castToBigDecimal(f[1]));
					if (!f[2].isEmpty())
					{
						DbTreeOperations.setValue(buffer, when, CoreTypes.castToDateTime(f[2]));
					}
					buffer.execute(insert, helper);
				}
				sentinel.commit();
			}
			finally
			{
				// The test of DbTreeOperations expects a rollback after a commit to keep the rows,
				// so this only undoes a load that did not reach commit.
				sentinel.rollback();
			}

			PreparedStatement stmt = DbTreeOperations.createCommand(conn, "SELECT * FROM ROWS_IN WHERE NAME <> ? ORDER BY WHEN_AT");
			// A NULL NAME fails the comparison with '', so rows loaded without a name are not
			// printed.
			DbTreeOperations.setParameter(stmt, 1, "");
			DbTreeOperations.MemberIterator it = DbTreeOperations.getElements(conn, name, stmt);
			for (boolean b = it.exists(); b; b = it.next())
			{
				DbTreeOperations.ReadRecordBuffer row = it.getCurrent();
				BigDecimal a = DbTreeOperations.castToBigDecimal(DbTreeOperations.findAttribute(row, amount), amount);
				// toPlainString keeps amounts out of exponent notation, and a null amount prints
				// as empty text.
				System.out.println(DbTreeOperations.castToString(DbTreeOperations.findAttribute(row, name), name) + ";"
					+ (a == null ? "" : a.toPlainString()) + ";"
					+ CoreTypes.castToString(DbTreeOperations.castToDateTime(DbTreeOperations.findAttribute(row, when), when)));
			}
			it.close();
			stmt.close();
		}
		finally
		{
			input.close();
			conn.close();
		}
	}
}
