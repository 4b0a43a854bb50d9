/* Stand-in for the vendor JDBC driver surface (outside code that cannot be had); the database stand-in implements it. */
package oracle.jdbc;

public interface OracleSavepoint extends java.sql.Savepoint {
}
