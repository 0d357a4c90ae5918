/*
 * Tests DbTreeOperations against an in-memory H2 database. The tests cover transaction sentinels
 * with savepoints, iteration over a bound query, casts of column values, and RecordBuffer command
 * execution. open and close give each test its own connection, and an unnamed H2 in-memory
 * database is private to that connection, so tables never carry over between tests.
 */
package com.jalnolix.db;

import static org.junit.Assert.*;

import com.jalnolix.CoreTypes;
import com.jalnolix.typeinfo.MemberInfo;
import com.jalnolix.types.DateTime;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DbTreeOperationsTest
{
	private Connection conn;

	@Before
	public void open() throws Exception
	{
		conn = DriverManager.getConnection("jdbc:h2:mem:");
	}

	@After
	public void close() throws Exception
	{
		conn.close();
	}

	/**
	 * Runs SQL directly on the shared connection, so its changes fall into whatever transaction a
	 * sentinel has open.
	 */
	private void exec(String sql) throws Exception
	{
		Statement statement = conn.createStatement();
		statement.execute(sql);
		statement.close();
	}

	/**
	 * Joins the ids in ascending order, each followed by ';', for example "1;4;"; an empty table
	 * gives "".
	 */
	private String ids() throws Exception
	{
		Statement statement = conn.createStatement();
		ResultSet rs = statement.executeQuery("SELECT id FROM t ORDER BY id");
		String s = "";
		while (rs.next())
		{
			s += rs.getInt(1) + ";";
		}
		statement.close();
		return s;
	}

	@Test
	public void transactionsCommitRollBackAndNestWithSavepoints() throws Exception
	{
		exec("CREATE TABLE t (id INT)");
		// Begin, commit and rollback commands are empty here, so only the savepoint templates act,
		// each holding %%TRANSACTION_NAME%% in place of a name.
		DbTreeOperations.TransactionHelper helper = new DbTreeOperations.TransactionHelper(conn, "", "", "",
			"SAVEPOINT %%TRANSACTION_NAME%% ", "ROLLBACK TO SAVEPOINT %%TRANSACTION_NAME%% ");
		DbTreeOperations.TransactionSentinel outer = new DbTreeOperations.TransactionSentinel(helper, "outer");
		exec("INSERT INTO t VALUES (1)");
		DbTreeOperations.TransactionSentinel inner = new DbTreeOperations.TransactionSentinel(helper, "sp1");
		exec("INSERT INTO t VALUES (2)");
		inner.rollback();
		outer.commit();
		// Row 1 survives in the final check, so a rollback after a commit is expected to change
		// nothing.
		outer.rollback();
		DbTreeOperations.TransactionSentinel dropped = new DbTreeOperations.TransactionSentinel(helper, "dropped");
		exec("INSERT INTO t VALUES (3)");
		dropped.rollback();

		DbTreeOperations.TransactionHelper commands = new DbTreeOperations.TransactionHelper(conn,
			"SET AUTOCOMMIT FALSE", "COMMIT", "ROLLBACK", "", "");
		DbTreeOperations.TransactionSentinel kept = new DbTreeOperations.TransactionSentinel(commands, "kept");
		exec("INSERT INTO t VALUES (4)");
		kept.commit();
		dropped = new DbTreeOperations.TransactionSentinel(commands, "dropped");
		exec("INSERT INTO t VALUES (5)");
		dropped.rollback();

		// "END" is expected to fail as SQL, so commit throws and the rollback in finally has to
		// undo row 6.
		DbTreeOperations.TransactionHelper failing = new DbTreeOperations.TransactionHelper(conn,
			"SET AUTOCOMMIT FALSE", "END", "ROLLBACK", "", "");
		DbTreeOperations.TransactionSentinel unfinished = new DbTreeOperations.TransactionSentinel(failing, "unfinished");
		exec("INSERT INTO t VALUES (6)");
		try
		{
			unfinished.commit();
			fail();
		}
		catch (java.sql.SQLException e)
		{
		}
		finally
		{
			unfinished.rollback();
		}

		// Row 2 is undone by the inner savepoint, and rows 3, 5 and 6 by their sentinels'
		// rollbacks.
		assertEquals("1;4;", ids());
		// Autocommit is expected back on after the failed commit and its rollback.
		assertTrue(conn.getAutoCommit());
	}

	@Test
	public void getElementsYieldsTheRowsOfABoundQuery() throws Exception
	{
		exec("CREATE TABLE p (name VARCHAR(20), qty INT, at TIMESTAMP, note VARCHAR(20))");
		exec("INSERT INTO p VALUES ('a', 1, '2024-01-01 00:00:00', NULL), ('b', 2, '2024-02-01 00:00:00', 'x'),"
			+ " ('c', 3, '2024-03-01 00:00:00', NULL), ('d', 0, '2024-04-01 00:00:00', NULL)");
		MemberInfo name = new MemberInfo("name");
		MemberInfo note = new MemberInfo("note");
		// With 'a', 1, mid-January and NULL bound, the conditions drop a by its name and date and
		// d by its qty of 0, so only b and c remain.
		String sql = "SELECT name, note FROM p WHERE name <> ? AND qty >= ? AND at > ? AND CAST(? AS VARCHAR) IS NULL ORDER BY name";

		PreparedStatement stmt = DbTreeOperations.createCommand(conn, sql);
		DbTreeOperations.setParameter(stmt, 1, "a");
		DbTreeOperations.setParameter(stmt, 2, 1);
		DbTreeOperations.setParameter(stmt, 3, new DateTime(2024, 1, 15, 0, 0, 0, 0.0));
		DbTreeOperations.setNull(stmt, 4);
		DbTreeOperations.MemberIterator it = DbTreeOperations.getElements(conn, name, stmt);
		assertTrue(it.exists());
		assertEquals("b", DbTreeOperations.findAttribute(it.getCurrent(), name));
		assertEquals("x", DbTreeOperations.findAttribute(it.getCurrent(), note));
		assertTrue(it.next());
		assertEquals("c", DbTreeOperations.findAttribute(it.getCurrent(), name));
		// The same NULL column is read twice, so reading a field must not consume it.
		assertNull(DbTreeOperations.findAttribute(it.getCurrent(), note));
		assertNull(DbTreeOperations.findAttribute(it.getCurrent(), note));
		assertFalse(it.next());
		it.close();

		// The same statement is executed again with the other bindings kept; qty >= 9 matches no
		// row, so exists() is false.
		DbTreeOperations.setParameter(stmt, 2, 9);
		it = DbTreeOperations.getElements(conn, name, stmt);
		assertFalse(it.exists());
		it.close();
	}

	@Test
	public void castsConvertColumnValues() throws Exception
	{
		MemberInfo m = new MemberInfo("v");
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) i;
		}
		// 100 bytes make 136 Base64 characters; the test expects a break after 76 as a bare '\n',
		// unlike the CR LF of Base64.encode.
		String base64 = DbTreeOperations.castToString(bytes, m);
		assertEquals(76, base64.indexOf('\n'));
		assertEquals(-1, base64.indexOf('\r'));
		assertArrayEquals(bytes, java.util.Base64.getMimeDecoder().decode(base64));
		// Zero milliseconds are left out, matching CoreTypes.castToString(DateTime).
		assertEquals("2024-01-02T03:04:05", DbTreeOperations.castToString(Timestamp.valueOf("2024-01-02 03:04:05"), m));
		assertEquals("true", DbTreeOperations.castToString(Boolean.TRUE, m));
		assertEquals("2024-01-02T03:04:05.250", CoreTypes.castToString(DbTreeOperations.castToDateTime("2024-01-02T03:04:05.250", m)));

		// A null column is expected to yield 0, 0.0, null, false and midnight on 0001-01-01.
		assertEquals(0, DbTreeOperations.castToInt(null, m));
		assertEquals(0.0, DbTreeOperations.castToDouble(null, m), 0.0);
		assertNull(DbTreeOperations.castToString(null, m));
		assertFalse(DbTreeOperations.castToBool(null, m));
		assertEquals("0001-01-01T00:00:00", CoreTypes.castToString(DbTreeOperations.castToDateTime(null, m)));

		Blob blob = conn.createBlob();
		// Blob positions are 1-based in JDBC.
		blob.setBytes(1, bytes);
		assertArrayEquals(bytes, DbTreeOperations.castToBinary(blob, m));

		// BigDecimal.equals compares scale, so the trimmed text must keep its scale of 2.
		assertEquals(new BigDecimal("12.50"), DbTreeOperations.castToBigDecimal(" 12.50 ", m));
		try
		{
			// Text that is not a number is expected to throw rather than give 0.
			DbTreeOperations.castToLong("twelve", m);
			fail();
		}
		catch (NumberFormatException e)
		{
		}
	}

	@Test
	public void recordBufferExecutesCommandsWithReadBack() throws Exception
	{
		exec("CREATE TABLE w (id INT, name VARCHAR(20))");
		DbTreeOperations.RecordBuffer buffer = DbTreeOperations.addElement(conn, new MemberInfo("w"));
		DbTreeOperations.setValue(buffer, new MemberInfo("id"), 7);
		DbTreeOperations.setValue(buffer, new MemberInfo("name"), "seven");
		ArrayList params = new ArrayList();
		// The ReadBack markers bind the buffer's id and name in that order, giving 7 and "seven".
		params.add(new DbTreeOperations.ReadBack("id"));
		params.add(new DbTreeOperations.ReadBack("name"));
		assertTrue(buffer.execute(new Command("INSERT INTO w VALUES (?, ?)", params, false), null));

		// The test expects the count to come from the MAPFORCE_DEL_ROWS column, and name to still
		// read "seven" although the query returns it as NULL.
		Command count = new Command("SELECT COUNT(*) AS MAPFORCE_DEL_ROWS, CAST(NULL AS VARCHAR) AS \"name\""
			+ " FROM w WHERE id = ? AND name = ?", params, true);
		assertTrue(buffer.execute(count, null));
		assertEquals(1, buffer.getNumberOfRowsToDelete());
		assertEquals("seven", buffer.getValue("name"));

		Command none = new Command("UPDATE w SET name = 'x' WHERE id = 8", new ArrayList(), false);
		Command one = new Command("UPDATE w SET name = 'y' WHERE id = 7", new ArrayList(), false);
		// The update matches no row, so execute reports false.
		assertFalse(buffer.execute(none, null));
		ArrayList commands = new ArrayList();
		commands.add(one);
		commands.add(none);
		// Both list cases give the result of the last command in the list.
		assertFalse(buffer.execute(commands, null));
		commands.add(one);
		assertTrue(buffer.execute(commands, null));
	}
}
