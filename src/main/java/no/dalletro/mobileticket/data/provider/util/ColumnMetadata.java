package no.dalletro.mobileticket.data.provider.util;

/**
 * The interface of column metadata. Each database column provides its index, name and definition.
 */
public interface ColumnMetadata {

    /**
     * Gets the column index
     * 
     * @return index the column index
     */
    int getColumnIndex();

    /**
     * Gets the column name
     * 
     * @return the column name
     */
    String getColumnName();

    /**
     * Gets the column Definition
     * 
     * @return the column definition
     */
    String getColumnDefinition();
}
