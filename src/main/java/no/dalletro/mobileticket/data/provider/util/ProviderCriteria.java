/*
 * Builds the parts of a content-provider query: a WHERE text with "?" placeholders, a list of
 * string arguments in placeholder order, an ORDER BY text with an optional LIMIT, a GROUP BY text,
 * and the target Uri and projection. Each where method first calls appendConjunction, which writes
 * AND or OR unless this is the first condition of the current group, and then calls
 * appendCondition, which writes the column, the operator and the placeholders and records the
 * arguments. A stack holds one AND/OR mode per open group: beginGroup pushes a level, endGroup
 * pops it, and setOrMode or setAndMode replaces the top. Callers build with chained calls, then
 * read getSelection, getSelectionArgs and getSortOrder.
 */
package no.dalletro.mobileticket.data.provider.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;

public class ProviderCriteria {

    public static final boolean FLAG_OFF_1 = false;
    public static final boolean FLAG_ON_1 = true;
    public static final boolean FLAG_OFF_2 = false;
    public static final boolean FLAG_ON_2 = true;

    private static final String AND_OPERATOR = " AND ";
    private static final String OR_OPERATOR = " OR ";
    private static final String LIMIT_KEYWORD = " LIMIT ";
    private static final String OFFSET_KEYWORD = " OFFSET ";

    /**
     * Operator codes read only by the two switches in appendCondition.
     */
    private static final int OP_EQUAL = 1;
    private static final int OP_NOT_EQUAL = 2;
    private static final int OP_LESS = 3;
    private static final int OP_LESS_EQUAL = 4;
    private static final int OP_GREATER = 5;
    private static final int OP_GREATER_EQUAL = 6;
    private static final int OP_LIKE = 7;
    private static final int OP_IN = 8;
    private static final int OP_UPPER_LIKE = 9;
    private static final int OP_LOWER_LIKE = 10;

    private StringBuilder selection;
    /**
     * One string per "?" written into selection, kept in the same order so that argument i binds
     * to placeholder i.
     */
    private List<String> selectionArgs;
    /**
     * True until a condition is written in the current group; it suppresses the leading AND/OR for
     * that condition.
     */
    private boolean firstCondition;
    /**
     * True means AND and false means OR for the innermost open group.
     */
    private Stack<Boolean> conjunctionStack;
    private StringBuilder orderBy;
    private StringBuilder groupBy;
    /**
     * Empty means no limit; it is attached only when getSortOrder is read.
     */
    private String limitClause;
    private boolean firstOrder;
    private boolean firstGroup;

    private Uri uri;
    private String[] projection;

    public ProviderCriteria() {
        selection = new StringBuilder();
        selectionArgs = new ArrayList<String>();
        firstCondition = true;
        conjunctionStack = new Stack<Boolean>();
        // The bottom level sets AND for top-level conditions, and it lets setOrMode and
        // appendConjunction pop or peek before any group is opened.
        conjunctionStack.push(true);
        orderBy = new StringBuilder();
        groupBy = new StringBuilder();
        limitClause = "";
        firstOrder = true;
        firstGroup = true;
        uri = null;
        projection = null;
    }

    /**
     * The segment is appended to contentUri through Uri.withAppendedPath before the projection is
     * stored.
     */
    public ProviderCriteria(Uri contentUri, String[] projection, String segment) {
        this();
        setUri(contentUri, segment);
        setProjection(projection);
    }

    public ProviderCriteria(Uri contentUri, String[] projection) {
        this();
        setUri(contentUri);
        setProjection(projection);
    }

    /**
     * Starts the criteria with a single equality condition, so no conjunction is written before
     * it.
     */
    public ProviderCriteria(ColumnMetadata column, int value) {
        this();
        whereEquals(column, value);
    }

    public ProviderCriteria(ColumnMetadata column, long value) {
        this();
        whereEquals(column, value);

    }

    public ProviderCriteria(ColumnMetadata column, String value) {
        this();
        whereEquals(column, value);

    }

    public ProviderCriteria(ColumnMetadata column, boolean value) {
        this();
        whereEquals(column, value);

    }

    public ProviderCriteria whereEquals(ColumnMetadata column, int value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_EQUAL);
        return this;
    }

    public ProviderCriteria whereEquals(ColumnMetadata column, long value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_EQUAL);
        return this;
    }

    public ProviderCriteria whereEquals(String column, String value) {
        appendConjunction();
        appendCondition(column, value, OP_EQUAL);
        return this;
    }

    public ProviderCriteria whereEquals(ColumnMetadata column, String value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_EQUAL);
        return this;
    }

    public ProviderCriteria whereEquals(ColumnMetadata column, boolean value) {
        appendConjunction();
        // Booleans are stored as 1 or 0, so true binds the argument "1".
        appendCondition(column.getColumnName(), value ? 1 : 0, OP_EQUAL);
        return this;
    }

    /**
     * One placeholder and one argument per value, so [1, 2, 3] binds "1", "2" and "3" to
     * "IN (?,?,?)". An empty list matches no row.
     */
    public <T> ProviderCriteria whereIn(ColumnMetadata column, List<T> value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value.toArray(), OP_IN);
        return this;
    }

    /**
     * Same as whereIn, after splitting value with the regular expression split. For example, "a;b"
     * split on ";" binds "a" and "b".
     */
    public ProviderCriteria whereSplitIn(ColumnMetadata column, String value, String split) {
        appendConjunction();
        // String.split drops trailing empty strings, so "a;b;" split on ";" still binds only "a"
        // and "b".
        appendCondition(column.getColumnName(), value.split(split), OP_IN);
        return this;
    }

    public ProviderCriteria whereIn(ColumnMetadata column, Integer[] value) {
        // Unlike whereIn with a List, an empty array writes nothing. A single value becomes plain
        // equality, so [7] gives "col = ?" bound to "7".
        if (value.length == 0) {
            return this;
        }
        appendConjunction();
        if (value.length > 1) {
            appendCondition(column.getColumnName(), value, OP_IN);
        } else {
            appendCondition(column.getColumnName(), value[0], OP_EQUAL);
        }
        return this;
    }

    /**
     * Joins the values with " OR " inside parentheses. The group is joined to earlier conditions
     * through appendConjunction, like any other condition.
     */
    public ProviderCriteria whereAnyOf(ColumnMetadata column, Object[] value) {
        // An empty array adds no parentheses and no conjunction.
        if (value.length == 0) {
            return this;
        }
        appendConjunction();
        // Only the group as a whole goes through appendConjunction. Inside it, each later value is
        // joined with an explicit or(), so [1, 2] gives "(col = ? OR col = ?)" with arguments "1"
        // and "2".
        selection.append("(");
        boolean first = true;
        for (Object val : value) {
            if (first) {
                appendCondition(column.getColumnName(), val, OP_EQUAL);
                first = false;
            } else {
                or();
                appendCondition(column.getColumnName(), val, OP_EQUAL);
            }
        }
        selection.append(")");

        return this;
    }

    public ProviderCriteria whereNotEquals(ColumnMetadata column, int value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_NOT_EQUAL);
        return this;
    }

    public ProviderCriteria whereNotEquals(ColumnMetadata column, String value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_NOT_EQUAL);
        return this;
    }

    public ProviderCriteria whereLike(ColumnMetadata column, String value) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, OP_LIKE);
        return this;
    }

    public ProviderCriteria whereLessThan(ColumnMetadata column, int value, boolean orEqual) {
        appendConjunction();
        // orEqual picks between "<=" and "<", and the same choice appears in the other three range
        // methods.
        appendCondition(column.getColumnName(), value, orEqual ? OP_LESS_EQUAL : OP_LESS);
        return this;
    }

    public ProviderCriteria whereGreaterThan(ColumnMetadata column, int value, boolean orEqual) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, orEqual ? OP_GREATER_EQUAL : OP_GREATER);
        return this;
    }

    public ProviderCriteria whereLessThan(ColumnMetadata column, long value, boolean orEqual) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, orEqual ? OP_LESS_EQUAL : OP_LESS);
        return this;
    }

    public ProviderCriteria whereGreaterThan(ColumnMetadata column, long value, boolean orEqual) {
        appendConjunction();
        appendCondition(column.getColumnName(), value, orEqual ? OP_GREATER_EQUAL : OP_GREATER);
        return this;
    }

    public ProviderCriteria whereUpperLike(ColumnMetadata column, String value, boolean endGroup) {
        // Delegates with preLike false, so the value is bound exactly as given, with no added
        // wildcards.
        return whereUpperLike(column, value, endGroup, false);
    }

    public ProviderCriteria whereLowerLike(ColumnMetadata column, String value, boolean endGroup) {
        return whereLowerLike(column, value, endGroup, false);
    }

    public ProviderCriteria whereUpperLike(ColumnMetadata column, String value, boolean endGroup,
            boolean preLike) {
        // Writes "UPPER(" here, and appendCondition closes it as "UPPER(col) LIKE ?". With
        // preLike, "ab" is bound as "%ab%".
        appendConjunction();
        selection.append("UPPER(");
        conjunctionStack.push(true);
        firstCondition = true;
        appendCondition(column.getColumnName(), preLike ? "%" + value + "%" : value, OP_UPPER_LIKE);
        conjunctionStack.pop();
        // Marks the condition as written, so the next condition gets a conjunction.
        firstCondition = false;
        if (endGroup) {
            // Switches the current level to OR, which affects only conditions added after this
            // one.
            setOrMode();
        }
        return this;
    }

    public ProviderCriteria whereLowerLike(ColumnMetadata column, String value, boolean endGroup,
            boolean preLike) {
        // Mirrors whereUpperLike and writes "LOWER(col) LIKE ?".
        appendConjunction();
        selection.append("LOWER(");
        conjunctionStack.push(true);
        firstCondition = true;
        appendCondition(column.getColumnName(), preLike ? "%" + value + "%" : value, OP_LOWER_LIKE);
        conjunctionStack.pop();
        firstCondition = false;
        if (endGroup) {
            setOrMode();
        }
        return this;
    }

    /**
     * Opens a level like beginGroup but writes "Lower(". The matching endGroup writes the closing
     * ")".
     */
    public ProviderCriteria beginLower() {
        appendConjunction();
        selection.append("Lower(");
        conjunctionStack.push(true);
        firstCondition = true;
        return this;
    }

    /**
     * Each beginGroup must be paired with endGroup, or the parentheses and the stack levels stay
     * unbalanced. The new level starts in AND mode, and its first condition gets no leading
     * operator.
     */
    public ProviderCriteria beginGroup() {
        appendConjunction();
        selection.append("(");
        conjunctionStack.push(true);
        firstCondition = true;
        return this;
    }

    /**
     * Popping returns to the enclosing level's mode. Setting firstCondition to false makes the
     * next condition after the group get a conjunction.
     */
    public ProviderCriteria endGroup() {
        selection.append(")");
        conjunctionStack.pop();
        firstCondition = false;
        return this;
    }

    public ProviderCriteria setOrMode() {
        // Replacing the top keeps the stack depth the same, so a later endGroup still pops the
        // right level.
        conjunctionStack.pop();
        conjunctionStack.push(false);
        return this;
    }

    public ProviderCriteria setAndMode() {
        conjunctionStack.pop();
        conjunctionStack.push(true);
        return this;
    }

    /**
     * Writes the operator directly without touching firstCondition. whereAnyOf uses it between
     * conditions that skip appendConjunction.
     */
    public ProviderCriteria or() {
        selection.append(OR_OPERATOR);
        return this;
    }

    public ProviderCriteria and() {
        selection.append(AND_OPERATOR);
        return this;
    }

    public ProviderCriteria orderBy(ColumnMetadata column, boolean ascending) {
        // firstOrder decides the comma, so orderBy(a, true) then orderBy(b, false) gives "a ASC,b
        // DESC". The other order methods share this flag.
        if (firstOrder) {
            firstOrder = false;
        } else {
            orderBy.append(",");
        }
        orderBy.append(column.getColumnName()).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public ProviderCriteria orderByInteger(ColumnMetadata column, boolean ascending) {
        if (firstOrder) {
            firstOrder = false;
        } else {
            orderBy.append(",");
        }
        // Casting sorts text digits by number, so "9" comes before "10".
        orderBy.append(" CAST(" + column.getColumnName() + " AS INTEGER)").append(ascending ? " ASC" : " DESC");
        return this;
    }

    public ProviderCriteria orderByPrefixMatch(ColumnMetadata column, String prefix, boolean ascending) {
        if (firstOrder) {
            firstOrder = false;
        } else {
            orderBy.append(",");
        }
        // The prefix is embedded in a quoted SQL literal, so single quotes are doubled
        orderBy.append(
                " (CASE WHEN " + column.getColumnName() + " LIKE '" + String.valueOf(prefix).replace("'", "''")
                        + "%' THEN 1 ELSE 0 END)").append(
                        ascending ? " ASC" : " DESC");
        return this;
    }

    public ProviderCriteria orderByNoCase(ColumnMetadata column) {
        if (firstOrder) {
            firstOrder = false;
        } else {
            orderBy.append(",");
        }
        // No direction is given, so the column sorts case-insensitively in SQLite's default
        // ascending order.
        orderBy.append(column.getColumnName()).append(" COLLATE NOCASE ");
        return this;
    }

    public void limit(int limit) {
        // Replaces any earlier limit. The value only takes effect through getSortOrder.
        limitClause = LIMIT_KEYWORD + limit;
    }

    public void limitOffset(int limit, int offset) {
        // For example, limitOffset(20, 40) stores " LIMIT 20 OFFSET 40".
        limitClause = LIMIT_KEYWORD + limit + OFFSET_KEYWORD + offset;
    }

    public void groupBy(MobileTicketContent.DBbus_stop.Columns column) {
        if (firstGroup) {
            firstGroup = false;
            // Leading keyword and spaces make the clause ready to be appended to the selection
            // text.
            groupBy.append(" GROUP BY ");
        } else {
            groupBy.append(",");
        }
        // The keyword is written once, and later columns are separated by commas.
        groupBy.append(column.getColumnName());
    }

    /**
     * The GROUP BY text is added to the returned string only, so repeated calls, for example
     * through toString, give the same result. An empty selection returns null.
     */
    public String getSelection() {
        // The GROUP BY clause is only appended when there is exactly one selection argument
        if (groupBy != null && groupBy.length() != 0 && selectionArgs.size() == 1) {
            return selection.toString() + groupBy.toString();
        }
        return selection.length() == 0 ? null : selection.toString();
    }

    public String[] getSelectionArgs() {
        // Copies the arguments into a new array. With no conditions it returns an empty array, not
        // null.
        String[] selectionArgsArr = new String[selectionArgs.size()];
        int len = selectionArgs.size();
        for (int i = 0; i < len; i++) {
            selectionArgsArr[i] = selectionArgs.get(i);
        }
        return selectionArgsArr;
    }

    /**
     * The limit is added to the returned string only, so repeated calls give the same result.
     * Without an order term, the limit is dropped.
     */
    public String getSortOrder() {
        if (!TextUtils.isEmpty(limitClause) && orderBy.length() != 0) {
            // For example, "name ASC" with limit(10) gives "name ASC LIMIT 10".
            return orderBy.toString() + limitClause;
        }
        return orderBy.length() == 0 ? null : orderBy.toString();
    }

    /**
     * Writes no conjunction itself, so callers call appendConjunction first or, as in whereAnyOf,
     * join conditions explicitly.
     */
    private void appendCondition(String column, Object value, int op) {
        selection.append(column);

        switch (op) {
            // These cases close the parenthesis that the caller opened before the column. They add
            // no operator in the second switch and reach the single-argument add at the end.
            case OP_UPPER_LIKE:
            case OP_LOWER_LIKE:
                selection.append(") LIKE ?");
                break;
            default:
                break;
        }
        switch (op) {
            case OP_EQUAL:
                selection.append(" = ?");
                break;
            case OP_NOT_EQUAL:
                selection.append(" != ?");
                break;
            case OP_LESS:
                selection.append(" < ?");
                break;
            case OP_LESS_EQUAL:
                selection.append(" <= ?");
                break;
            case OP_GREATER:
                selection.append(" > ?");
                break;
            case OP_GREATER_EQUAL:
                selection.append(" >= ?");
                break;
            case OP_LIKE:
                selection.append(" LIKE ?");
                break;
            case OP_IN:
                // One placeholder and one argument for each value of the array.
                Object[] values = (Object[]) value;
                selection.append(" IN (").append(TextUtils.join(",", Collections.nCopies(values.length, "?"))).append(")");
                for (Object val : values) {
                    selectionArgs.add(String.valueOf(val));
                }
                // Returning here keeps the array from also being added as one more argument.
                return;
            default:
                break;
        }
        // Every other condition adds exactly one argument, keeping the arguments aligned with the
        // "?" placeholders in order. Null becomes the string "null".
        selectionArgs.add(String.valueOf(value));
    }

    private void appendConjunction() {
        // The top of the stack decides whether conditions in the current group are joined with AND or OR
        if (firstCondition) {
            // Consumes the flag, so the first condition of a group has no leading operator and
            // every later one has one.
            firstCondition = false;
        } else {
            selection.append(conjunctionStack.peek() ? AND_OPERATOR : OR_OPERATOR);
        }
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri parentUri, String segment) {
        // The segment goes through Uri.withAppendedPath, which encodes it before adding it to the
        // path.
        this.uri = appendPath(parentUri, segment);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    private Uri appendPath(Uri uri, String pathSeg) {
        return Uri.withAppendedPath(uri, pathSeg);
    }

    public String[] getProjection() {
        return projection;
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // With no conditions getSelection is null, so the first line reads "null". A "PARAM" line
        // follows for each argument, in binding order.
        s.append(getSelection() + "\n");
        String[] args = getSelectionArgs();
        for (String arg : args) {
            s.append("PARAM : " + arg + "\n");
        }
        return s.toString();
    }

}
