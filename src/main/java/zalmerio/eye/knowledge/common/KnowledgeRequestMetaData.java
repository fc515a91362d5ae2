package zalmerio.eye.knowledge.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class will hold meta information information about the objects that we
 * analyze. a meta data will hold the following information: id, columns, type
 * of columns, length of columns, inter-column details(constraints) such as
 * relationships
 */
public class KnowledgeRequestMetaData implements Serializable {

    static final long serialVersionUID = -7166349996968863353L;

    protected String repositoryId;

    protected String repositoryTypes;

    /**
     * Starts empty, so the count is 0 and getColumnAt returns null until columns are added.
     */
    protected KnowledgeMetaDataColumn[] columns = new KnowledgeMetaDataColumn[0];

    
    public void setColumns(ArrayList list) {
        // Every list element must be a KnowledgeMetaDataColumn, otherwise toArray throws
        // ArrayStoreException.
        columns = (KnowledgeMetaDataColumn[]) list.toArray(new KnowledgeMetaDataColumn[list.size()]);
    }

    
    public void addColumn(KnowledgeMetaDataColumn column) {

        // Each add copies all columns into an array one longer, so column order is insertion
        // order.
        KnowledgeMetaDataColumn[] tmpColumns = new KnowledgeMetaDataColumn[columns.length + 1];
        if (columns.length > 0) {
            System.arraycopy(columns, 0, tmpColumns, 0, columns.length);
        }

        tmpColumns[tmpColumns.length - 1] = column;
        columns = tmpColumns;
    }

    
    /**
    * @return columns
    */
    public KnowledgeMetaDataColumn[] getMetaDataColumns() {
        // Returns the internal array itself, so writes into it change this metadata.
        return columns;
    }

    
    /**
    * Returns the number of columns
    * @return
    */
    public int getColumnsCount() {
        return columns.length;
    }

    // getter methods
    
    /**
    * Returns the column at the given index, or null when out of range
    * @param index
    * @return
    */
    public KnowledgeMetaDataColumn getColumnAt(int index) {
        // An out-of-range index gives null instead of an exception, so callers must check for
        // null.
        return (index >= 0 && index < columns.length ?  columns[index] : null);
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRepositoryTypes() {
        return repositoryTypes;
    }

    public void setRepositoryTypes(String repositoryTypes) {
        this.repositoryTypes = repositoryTypes;
    }

    

}
