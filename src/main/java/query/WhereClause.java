package query;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects conditions joined with AND, keeping bound arguments in the same order as their
 * placeholders.
 */
public class WhereClause {
  private final List<String> clauses = new ArrayList<String>();
  private final List<String> args = new ArrayList<String>();
  
  /**
   * Add an selection clause to this WHERE statement. 
   * @param clause The clause (does not include a leading 'WHERE'.)  
   */
  public void addClause(String clause) {
    clauses.add(clause);
  }

  /**
   * The clause must contain exactly one placeholder, since one argument is added per call.
   */
  public void addClauseWithArg(final String clause, final String argument) {
    clauses.add(clause);
    args.add(argument);
  }

  /**
   * Generate an equals condition for this WHERE statement. 
   * @param columnName The column name of the column to test
   * @param value The value
   */
  public void addEquals(String columnName, String value) {
    // The value is bound as an argument, never spliced into the SQL text.
    addClauseWithArg(columnName + "=?", value);
  }

  /**
   * Generate a LIKE condition for this WHERE statement. 
   * @param columnName The column name of the column to test
   * @param value The value
   */
  public void addLike(String columnName, String value, boolean leadingWildcard, boolean trailingWildcard) {
    // Only the user value is escaped, so the wildcards added here stay active.
    StringBuilder queryText = new StringBuilder();
    if(leadingWildcard) {
      queryText.append('%');
    }
    queryText.append(SqlEscape.escape(value));
    if(trailingWildcard) {
      queryText.append('%');
    }
    // The ESCAPE clause names the backslash that SqlEscape inserts before literal wildcard
    // characters.
    addClauseWithArg(columnName + " LIKE ? ESCAPE '\\'", queryText.toString());
  }

  /**
   * Get an array of arguments for this WHERE clause. 
   * @return An array of query arguments.
   */
  public String[] getArgs() {
    // Returns null rather than an empty array when no clause took an argument.
    if(args.size() == 0) {
      return null;
    }
    
    String[] argsArray = new String[args.size()];
    args.toArray(argsArray);
    return argsArray;
  }

  /**
   * Generate the WHERE SQL statement you can pass to an SQL
   * query. 
   * @return The WHERE statement.
   */
  public String buildSelection() {
    // Returns null when no clause was added, so callers get no WHERE filter at all.
    if(clauses.size() == 0) {
      return null;
    }
    
    StringBuilder selection = new StringBuilder();
    boolean first = true;
    for(String clause: clauses) {
      if(first) {
        first = false;
      } else {
        selection.append(" AND ");
      }
      selection.append(clause);
    }
    return selection.toString();
  }
}
