/*
 * Holds an immutable pair of a field name and a sort direction: the constructor sets both, and
 * only the getters read them.
 */
package util.sql;

/**
 * The field a search orders its results by, and the direction.
 */
public class OrderByClause {

	private boolean ascending;
	private String field;

	public OrderByClause(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public String getField() {
		return field;
	}

	public boolean isAscending() {
		return ascending;
	}
}
