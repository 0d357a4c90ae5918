/*
 * Moves data between mapped members and a JDBC database. Reading runs a prepared statement into a
 * MemberIterator over a ReadRecordBuffer. findAttribute then fetches a column by the member's
 * local name, and the castTo methods convert it, substituting defaults for missing values. Writing
 * fills a RecordBuffer through the setValue overloads and runs commands whose parameters are bound
 * from it, optionally storing returned columns for later ReadBack parameters. TransactionHelper
 * maps nested begin, commit and rollback calls onto one transaction plus savepoints, counted by a
 * depth that callers must keep balanced, and TransactionSentinel ties one nesting level to its
 * commit or rollback.
 */
package com.jalnolix.db;

import com.jalnolix.Base64;
import com.jalnolix.CoreTypes;
import com.jalnolix.typeinfo.MemberInfo;
import com.jalnolix.types.DateTime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class DbTreeOperations
{
	/**
	 * Placeholder in a command's parameter list. RecordBuffer.execute replaces it with the buffer
	 * value stored under this name, so a value read back by an earlier command can feed a later
	 * one.
	 */
	public static class ReadBack
	{
		String name;

		public ReadBack(String name)
		{ this.name = name; }

		public String getName()
		{ return this.name; }
	}

	/**
	 * Cursor over one ReadRecordBuffer. The constructor already advances to the first row, so
	 * callers test exists() before reading and call next() to move on. A null buffer gives an
	 * iterator that reports no rows.
	 */
	public static class MemberIterator
	{
		private ReadRecordBuffer recordset;
		boolean bExists;

		public MemberIterator(ReadRecordBuffer recordset) throws SQLException
		{
			super();
			this.recordset = recordset;
			if(recordset == null){
				this.bExists = false;
			}else{
				this.bExists = recordset.next();
			}
		}

		public boolean exists()
		{
			return this.bExists;
		}

		/**
		 * Returns the same buffer for every row, and each next() clears its value cache, so values
		 * needed later must be taken before advancing.
		 */
		public ReadRecordBuffer getCurrent()
		{
			return this.recordset;
		}

		public boolean next() throws SQLException
		{
			bExists = this.recordset.next();
			return this.bExists;
		}

		public void close() throws SQLException
		{
			if (this.recordset == null)
			{
				return;
			}
			
			this.recordset.close();
		}
	}

	/**
	 * Scopes one nesting level: the constructor begins it, and commit() drops the helper reference
	 * so that a later rollback() in cleanup code does nothing. Calling rollback() without a prior
	 * commit unwinds this level.
	 */
	public static class TransactionSentinel
	{
		private TransactionHelper tr;
		private String name;

		public TransactionSentinel(TransactionHelper t, String name) throws SQLException
		{
			this.tr = t;
			this.name = name;
			tr.beginTrans(name);
		}

		public void commit() throws SQLException
		{
			tr.commitTrans();
			tr = null;
		}

		public void rollback() throws SQLException
		{
			if (tr != null)
			{
				tr.rollbackTrans(name);
			}
		}
	}

	/**
	 * Issues SQL strings supplied by the caller to begin, commit and roll back. An empty begin
	 * string means the connection's own JDBC commit and rollback are used instead; depth counts
	 * the open levels.
	 */
	public static class TransactionHelper
	{
		String beginTrans;
		String commitTrans;
		String rollbackTrans;
		String setSavepoint;
		String rollbackSavepoint;
		HashMap savepoints;
		Connection connection;
		int depth;

		public TransactionHelper(Connection connection, String begin, String commit, String rollback, String save, String rollbackSave)
		{
			this.connection = connection;
			this.beginTrans = begin;
			this.commitTrans = commit;
			this.rollbackTrans = rollback;
			this.setSavepoint = save;
			this.rollbackSavepoint = rollbackSave;
			this.depth = 0;
			this.savepoints = new HashMap();
		}

		private void executeCommandString(String s) throws SQLException
		{
			PreparedStatement statement = this.connection.prepareStatement(s);

			try
			{
				statement.execute();
			}
			finally
			{
				statement.close();
			}
		}

		private void executeCommandString(String s, String replaceName) throws SQLException
		{
			// The token is searched with one space on each side, 22 characters in all. i + 1 keeps
			// the leading space, and i + 21 resumes at the trailing space, skipping the
			// 20-character token itself.
			int i = s.indexOf(" %%TRANSACTION_NAME%% ");
			if (i == -1)
			{
				executeCommandString(s);
			}
			else
			{
				// The placeholder is matched with its surrounding spaces, which stay around the
				// name; a placeholder without them is passed through unchanged.
				executeCommandString(s.substring(0, i + 1) + replaceName + s.substring(i + 21, s.length()));
			}
		}

		public void beginTrans(String transName) throws SQLException
		{
			if (depth == 0)
			{
				// Autocommit is switched off even when an explicit begin command follows; a driver
				// that refuses the switch is tolerated.
				try{ this.connection.setAutoCommit(false);}catch(SQLException e){ /*ignore all errors*/ }

				if (beginTrans.length() != 0)
				{
					executeCommandString(this.beginTrans);
				}
			}
			else if (setSavepoint.length() != 0)
			{
				// Nested levels set a savepoint only when a savepoint command is configured;
				// otherwise they just raise the depth and share the outer transaction.
				executeCommandString(this.setSavepoint, transName);
			}

			// Depth rises only after the begin or savepoint command succeeded, so a failure leaves
			// the count unchanged.
			this.depth++;
		}

		public void commitTrans() throws SQLException
		{
			// Only the outermost commit actually commits; inner commits only unwind the nesting
			// count. Depth is decremented after the commit, so a failed commit can still be rolled back.
			if (this.depth == 1)
			{
				// Whether a begin string was configured decides the commit path, so with an empty
				// begin string the configured commit string is never used.
				if (this.beginTrans.length() == 0)
				{
					this.connection.commit();
				}
				else
				{
					executeCommandString(this.commitTrans);
				}
				try{ this.connection.setAutoCommit(true);}catch(SQLException e){ /*ignore all errors*/ }
			}
			this.depth--;
		}

		public void rollbackTrans(String transName) throws SQLException
		{
			// Depth falls before any statement runs, so the count unwinds even if the rollback
			// command throws. Reaching 0 rolls back the whole transaction; any other level rolls
			// back to the savepoint named as in beginTrans.
			this.depth--;
			if (this.depth == 0)
			{
				if (this.beginTrans.length() == 0)
				{
					this.connection.rollback();
				}
				else
				{
					executeCommandString(this.rollbackTrans);
				}
				try{ this.connection.setAutoCommit(true);}catch(SQLException e){ /*ignore all errors*/ }
			}
			else if (this.rollbackSavepoint.length() != 0)
			{
				executeCommandString(this.rollbackSavepoint, transName);
			}
		}
	}

	/**
	 * Wraps a result set and caches each column value of the current row by name, so repeated
	 * reads of a column within one row query the result set only once.
	 */
	public static class ReadRecordBuffer
	{
		private Hashtable values;
		private ResultSet resultset;

		public ReadRecordBuffer(ResultSet resultset)
		{
			super();
			this.values = new Hashtable();
			this.resultset = resultset;
		}

		public boolean next() throws SQLException
		{
			// The cache belongs to the current row and must be emptied before moving, or values
			// from the previous row would be returned.
			values.clear();
			return this.resultset.next();
		}

		public Object getValue(String name) throws SQLException
		{
			// Return null if we're getting values from a null resultset.
			if (this.resultset == null)
			{
				return null;
			}
			
			// Check the values cache for data.
			if (this.values.containsKey(name))
			{
				return ((CachedValue) values.get(name)).getValue();
			}

			// If not found in the cache, go to the resultset
			String sqlType = this.resultset.getMetaData().getColumnTypeName(this.resultset.findColumn(name));

			// The XML type is read as bytes.
			Object value = null;
			// findColumn above throws SQLException for a name that is not a column of the result;
			// the type-name test ignores case.
			if (sqlType.toLowerCase().equals("xml"))
			{
				value = this.resultset.getBytes(name);
			}
			else
			{
				value = this.resultset.getObject(name);
			}

			// wasNull reports on the last column read, so it must come directly after the read
			// above.
			if (this.resultset.wasNull())
			{
				value = null;
			}

			// The value is wrapped because Hashtable rejects null values; a cached SQL NULL is
			// then still found by containsKey and returned as null.
			this.values.put(name, new CachedValue(this, value));
			return value;
		}

		public void close() throws SQLException
		{
			try
			{
				this.resultset.close();
			}
			catch (SQLException e)
			{
				// Ignore errors on close.
			}
			// The cache is cleared even when closing the result set failed.
			this.values.clear();
		}
	}

	/**
	 * Collects named values to be written, keyed by member local name, and binds them to commands
	 * run on its connection. After a read-back command it also holds the returned columns.
	 */
	public static class RecordBuffer
	{
		private Hashtable values;
		private Connection connection;

		public RecordBuffer(Connection connection)
		{
			this.values = new Hashtable();
			this.connection = connection;
		}

		/**
		 * Null values are dropped rather than stored, so an earlier value under the same name
		 * stays, and getValue returns null for names never set.
		 */
		public void setValue(String name, Object value)
		{
			if (value != null)
			{
				this.values.put(name, value);
			}
		}

		public Object getValue(String name)
		{
			return this.values.get(name);
		}

		/**
		 * Binds one value by its runtime type; index is 1-based as in JDBC.
		 */
		private static void setParam(PreparedStatement statement, int index, Object o) throws SQLException
		{
			// Null values are bound as VARCHAR.
			if (o == null)
			{
				statement.setNull(index, java.sql.Types.VARCHAR);
			}
			else if (o instanceof Calendar)
			{
				// Saves the date with GMT timezone
				statement.setTimestamp(index, new Timestamp(((Calendar) o).getTimeInMillis() - ((Calendar) o).getTimeZone().getRawOffset()));
			}
			else if ((o instanceof BigDecimal) && statement.getConnection().getMetaData().getDatabaseProductName().equals("ACCESS"))
			{
				// For Access the value is passed as a string with trailing fraction zeros removed.
				String s = ((BigDecimal) o).toString();
				// Trailing zeros are cut only when the text has a decimal point, and then a
				// dangling point too: "12.500" becomes "12.5", "3.000" becomes "3", while "100" is
				// unchanged.
				int l = s.length();
				if (s.indexOf(".") != -1)
				{
					while (s.charAt(l - 1) == '0')
					{
						l--;
					}
					if (s.charAt(l - 1) == '.')
					{
						l--;
					}
				}
				s = s.substring(0, l);
				statement.setString(index, s);
			}
			else if(o instanceof DateTime)
			{
				// DateTime values go through setParameter, which applies the same raw-offset shift
				// as the Calendar branch.
				DbTreeOperations.setParameter(statement, index, (DateTime) o);
			}
			else
			{
				statement.setObject(index, o);
			}
		}

		/**
		 * Binds the parameters in list order and reports success. With read-back it reports
		 * whether a row came back; otherwise, whether a result set had a row or the update count
		 * was positive.
		 */
		public boolean execute(Command command, TransactionHelper transactionHelper) throws SQLException
		{
			boolean bRet = false;

			PreparedStatement statement = connection.prepareStatement(command.getStatement());
			try
			{
				// Set the parameters of the SQL expression defined to be executed in the Execute block.
				for (int i = 0; i < command.getParameters().size(); i++)
				{
					Object param = command.getParameters().get(i);

					// A ReadBack is resolved from this buffer at execution time; a name not
					// present resolves to null and is bound as a VARCHAR null.
					if (param instanceof ReadBack)
					{
						// If this is marked for readback replace it with the value.
						param = this.values.get(((ReadBack) param).getName());
					}

					setParam(statement, i + 1, param);
				}

				// If fields are read back, grab the result set and store the first row in the buffer.
				if (command.isAutoReadFieldsIntoBuffer())
				{
					// Only the first row is read, each column stored under its metadata name; null
					// columns are skipped by setValue, leaving any earlier value under that name.
					ResultSet result = statement.executeQuery();
					if (result.next())
					{
						ResultSetMetaData meta = result.getMetaData();

						for (int i = 0; i < meta.getColumnCount(); i++)
						{
							setValue(meta.getColumnName(i + 1), result.getObject(i + 1));
						}
						bRet = true;
					}
				}
				else
				{
					try
					{
						// An update count of 0, for example an update matching no rows, yields
						// false.
						boolean b = statement.execute();
						if (b) bRet = statement.getResultSet().next();
						else bRet = statement.getUpdateCount() > 0;
					}
					catch(SQLException e)
					{
						if (e.getMessage().equals("No data found") &&
							statement.getConnection().getMetaData().getDatabaseProductName().indexOf("DB2") != -1 &&
							statement.getConnection().getMetaData().getDriverName().indexOf("DB2CLI") != -1)
						{
							// The DB2 CLI driver reports no affected rows as an exception.
							bRet = false;
						}
						else
						{
							throw e;
						}
					}
				}
			}
			finally
			{
				statement.close();
			}

			return bRet;
		}

		/**
		 * Runs the commands in order and returns the result of the last one only. An empty list
		 * returns false, and an exception stops the remaining commands.
		 */
		public boolean execute(ArrayList commands, TransactionHelper transactionHelper) throws SQLException
		{
			boolean b = false;
			for (int i = 0; i < commands.size(); i++)
			{
				b = execute((Command) commands.get(i), transactionHelper);
			}
			return b;
		}

		public Connection getConnection()
		{
			return this.connection;
		}

		/**
		 * The stored value is parsed as an int from its text form; if the key was never set,
		 * toString on null throws.
		 */
		public int getNumberOfRowsToDelete()
		{
			return Integer.parseInt(values.get("MAPFORCE_DEL_ROWS").toString());
		}
	}

	/**
	 * Each call creates an empty buffer, either on the given connection or on the parent's.
	 */
	public static RecordBuffer addElement(Connection conn, MemberInfo info)
	{
		return new RecordBuffer(conn);
	}

	public static RecordBuffer addElement(RecordBuffer parent, MemberInfo info)
	{
		return new RecordBuffer(parent.getConnection());
	}

	/**
	 * Only null counts as missing; an empty string or a zero counts as present.
	 */
	public static boolean exists(Object v)
	{
		if (v != null)
		{
			return true;
		}
		return false;
	}

	public static MemberIterator getElements(ReadRecordBuffer node, MemberInfo member)
	{
		throw new RuntimeException("getElements: not supported");
	}

	public static MemberIterator getElements(Connection node, MemberInfo member)
	{
		throw new RuntimeException("getElements: not supported");
	}

	public static MemberIterator getElements(ReadRecordBuffer recordset, MemberInfo member, PreparedStatement stmt) throws SQLException
	{
		return getElementsInternal(stmt);
	}

	public static MemberIterator getElements(Connection conn, MemberInfo member, PreparedStatement stmt) throws SQLException
	{
		return getElementsInternal(stmt);
	}

	/**
	 * Error 208 with SQLSTATE 42S02 (base table or view not found) from this SQL Server driver
	 * yields an iterator with no rows instead of an exception; any other failure is rethrown.
	 */
	private static MemberIterator getElementsInternal(PreparedStatement stmt) throws SQLException
	{
		try
		{
			return new MemberIterator(new ReadRecordBuffer(stmt.executeQuery()));
		}
		catch (SQLException e)
		{
			if(e.getErrorCode() == 208 &&
			   e.getSQLState().equals("42S02") &&
			   stmt.getConnection().getMetaData().getDatabaseProductName().equals("SQL Server") &&
			   stmt.getConnection().getMetaData().getDriverName().equals("JDBC-ODBC Bridge (SYODASE.DLL)"))
				return new MemberIterator(null);

			throw e;
		}
	}

	/**
	 * The member's local name selects the column; an unknown name makes findColumn throw.
	 */
	public static Object findAttribute(ReadRecordBuffer readRecordBuffer, MemberInfo member) throws SQLException
	{
		return readRecordBuffer.getValue(member.getLocalName());
	}

	/**
	 * Returns null when the name was never set or was only set to null.
	 */
	public static Object findAttribute(RecordBuffer recordset, MemberInfo member)
	{
		return recordset.getValue(member.getLocalName());
	}

	/**
	 * The castTo methods map a missing value to a type default: 0 for numbers, false for booleans,
	 * null for strings, big numbers and binaries, and year 1 for dates. Present values are
	 * converted by CoreTypes, apart from the dates and binaries handled here.
	 */
	public static double castToDouble(Object v, MemberInfo member)
	{
		if (!exists(v))
		{
			return 0.0d;
		}
		return CoreTypes.castToDouble(v);
	}

	/**
	 * The instant is kept and read into a Calendar in the JVM's default time zone, so the
	 * DateTime's fields follow that zone.
	 */
	public static DateTime timestampToDateTime(Date ts)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		return new DateTime(cal);
	}
	
	public static String castToString(Object v, MemberInfo member) throws Exception
	{
		if (!exists(v))
		{
			return null;
		}

		if (v instanceof byte[])
		{
			if (v == null)
			{
				return "";
			}
			// Binary values are rendered as Base64 with any carriage returns removed.
			String sResult = Base64.encode((byte[]) v);
			return sResult.replaceAll("\r", "");
		}
		else if (v instanceof Date)
		{
			// Timestamps and other Date subclasses are formatted through DateTime.
			return CoreTypes.castToString(timestampToDateTime((Date)v));
		}
		else if (v instanceof Boolean)
		{
			return CoreTypes.castToString(((Boolean) v).booleanValue());
		}
		else
		{
			return CoreTypes.castToString(v);
		}
	}

	public static long castToLong(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return 0;
		}
		return CoreTypes.castToLong(v);
	}
	
	public static int castToInt(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return 0;
		}
		return CoreTypes.castToInt(v);
	}
	
	public static BigInteger castToBigInteger(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return null;
		}
		return CoreTypes.castToBigInteger(v);
	}
	
	public static BigDecimal castToBigDecimal(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return null;
		}
		return CoreTypes.castToBigDecimal(v);
	}
	
	public static boolean castToBool(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return false;
		}
		return CoreTypes.castToBool(v);
	}
	
	public static DateTime castToDateTime(Object v, MemberInfo member)
	{
		if(!exists(v))
		{
			return new DateTime(1,1,1,0,0,0,0.0);
		}
		// JDBC dates and timestamps go through timestampToDateTime; other types are converted by
		// CoreTypes.
		if(v instanceof Date){
			return timestampToDateTime((Date)v);
		}
		return CoreTypes.castToDateTime(v);
	}
	
	public static byte[] castToBinary(Object v, MemberInfo member) throws SQLException
	{
		if(!exists(v))
		{
			return null;
		}
		byte[] b;
		// Binaries come either as byte arrays or as blobs.
		if (v instanceof byte[]){
			b = (byte[])v;
		}else{
			// Anything that is not a byte array must be a Blob, or the cast throws. Blob positions
			// start at 1 and the length is narrowed to int, so the blob must fit in one array.
			Blob bl = (Blob)v;
			b = bl.getBytes(1, (int)bl.length());
		}
		return b;
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, Object value)
	{
		buffer.setValue(member.getLocalName(), value);
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, String value)
	{
		buffer.setValue(member.getLocalName(), value);
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, int value)
	{
		// Primitives are boxed, so these overloads always store a value.
		buffer.setValue(member.getLocalName(), new Integer(value));
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, boolean value)
	{
		buffer.setValue(member.getLocalName(), new Boolean(value));
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, double value)
	{
		buffer.setValue(member.getLocalName(), new Double(value));
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, long value)
	{
		buffer.setValue(member.getLocalName(), new Long(value));
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, DateTime value)
	{
		// The Calendar itself is stored; setParam later binds it through its Calendar branch with
		// the raw-offset shift.
		buffer.setValue(member.getLocalName(), value.getValue());
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, BigDecimal value)
	{
		buffer.setValue(member.getLocalName(), value);
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, BigInteger value)
	{
		buffer.setValue(member.getLocalName(), value);
	}

	public static void setValue(RecordBuffer buffer, MemberInfo member, byte[] value)
	{
		buffer.setValue(member.getLocalName(), value);
	}

	/**
	 * Nulls are bound as VARCHAR, as setParam does.
	 */
	public static void setNull(PreparedStatement stmt, int index) throws Exception
	{
		stmt.setNull(index, java.sql.Types.VARCHAR);
	}

	public static void setParameter(PreparedStatement stmt, int index, Object val) throws SQLException
	{
		stmt.setObject(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, String val) throws SQLException
	{
		stmt.setString(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, int val) throws SQLException
	{
		stmt.setInt(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, boolean val) throws SQLException
	{
		stmt.setBoolean(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, double val) throws SQLException
	{
		stmt.setDouble(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, long val) throws SQLException
	{
		stmt.setLong(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, DateTime val) throws SQLException
	{
		Calendar cal = val.getValue();
		// The zone's raw offset is subtracted from the instant: a Calendar in a zone at UTC+2 is
		// bound 7,200,000 ms earlier. The raw offset ignores daylight saving.
		Timestamp stamp = new Timestamp(cal.getTimeInMillis() - cal.getTimeZone().getRawOffset());
		stmt.setTimestamp(index, stamp);
	}
	public static void setParameter(PreparedStatement stmt, int index, BigDecimal val) throws SQLException
	{
		stmt.setBigDecimal(index, val);
	}
	public static void setParameter(PreparedStatement stmt, int index, BigInteger val) throws SQLException
	{
		// longValue keeps only the low 64 bits, so values outside the long range wrap around.
		stmt.setLong(index, val.longValue());
	}
	public static void setParameter(PreparedStatement stmt, int index, byte[] val) throws SQLException
	{
		stmt.setBytes(index, val);
	}
	public static PreparedStatement createCommand(Connection conn, String commandText) throws SQLException
	{
		// Forward-only and read-only, matching the single forward pass that MemberIterator makes.
		return conn.prepareStatement(commandText, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
}
