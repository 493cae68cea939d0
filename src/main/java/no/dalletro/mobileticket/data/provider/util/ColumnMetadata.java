package no.dalletro.mobileticket.data.provider.util;

/**
 * The interface of column metadata. Each database column provides its index, name and type.
 */
public interface ColumnMetadata {

    /**
     * Gets the column index
     * 
     * @return index the column index
     */
    int getIndex();

    /**
     * Gets the column name
     * 
     * @return the column name
     */
    String getColumnName();

    /**
     * Gets the column type
     * 
     * @return the column type
     */
    String getColumnType();
}
