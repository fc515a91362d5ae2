/*
 * Keeps table contents as a row-major Object array with a separate header array, treating a null
 * for either as empty. Reads never throw on bad indexes: out-of-range cells give "", an
 * out-of-range row gives null and out-of-range writes are ignored. The two sort methods reorder
 * the rows in place by one column through the inner comparators.
 */
package omega.ui.models;

import java.util.Arrays;
import java.util.Comparator;

public class ODefaultTableModel implements OTableModel {

    // Row data 
    Object[][] data;
    
    // Columns header 
    Object[] header;
    
    public ODefaultTableModel(Object[][] _data, Object[] _header) {
        if(_data == null) {
            data = new Object[0][0];
        }
        else {
            data = _data;
        }
        
        if(_header == null) {
            header = new Object[0];
        }
        else {
            header = _header;
        }
        
        
    }
    
    public int getColumnCount() {
        return header.length;
    }

    public String getColumnName(int coulmnIndex) {
        if(coulmnIndex >= 0 && coulmnIndex < header.length) {
            // A null header entry reads as "", the same as an index outside the header.
            return header[coulmnIndex]!=null?header[coulmnIndex].toString():"";
        }
        return "";
    }

    public int getRowCount() {
        return data.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column is checked against this row's own length, so rows may differ in length; a
        // null cell reads as "" like a missing one.
        if(rowIndex >= 0 && rowIndex < data.length && columnIndex >= 0 && columnIndex < data[rowIndex].length) {
            return data[rowIndex][columnIndex]!=null?data[rowIndex][columnIndex]:"";
        }
        return "";
    }
    
    public Object[] getRowColumns(int rowIndex) {
        if(rowIndex >= 0 && rowIndex < data.length) {
            // Returns the row array itself, so writing into it changes the model.
            return data[rowIndex];
        }
        return null;
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if(rowIndex >= 0 && rowIndex < data.length && columnIndex >= 0 && columnIndex < data[rowIndex].length) {
            data[rowIndex][columnIndex] = aValue;
        }
    }
    
    /**
     * Sorts descending: gfComp compares the second row's cell to the first's, so column values 3,
     * 9, 5 end up as 9, 5, 3. Every cell in that column must be non-null and Comparable, or the
     * sort throws.
     */
    public void sortGreatFirst(int columnIndex) {
        Arrays.sort(this.data, new gfComp(columnIndex));
    }
    
    /**
     * Sorts ascending with glComp, so 3, 9, 5 end up as 3, 5, 9; the same non-null Comparable rule
     * applies.
     */
    public void sortGreatLast(int columnIndex) {
        Arrays.sort(this.data, new glComp(columnIndex));		
    }
    
    public class gfComp implements Comparator {
        int c;
        
        public gfComp(int coulmn) {
            this.c = coulmn;
        }

        public int compare(Object o1 ,Object o2 ) {
            Object[] ar1 = (Object[])o1 ;
            Object[] ar2 = (Object[])o2 ;
            return ((Comparable)ar2[c]).compareTo(ar1[c]);			
        }
        public boolean equals(Object o ) {
            return super.equals(o);
        }
    }
    public class glComp implements Comparator {
        int c;
        
        public glComp(int coulmn) {
            this.c = coulmn;
        }

        public int compare(Object o1 ,Object o2 ) {
            Object[] ar1 = (Object[])o1 ;
            Object[] ar2 = (Object[])o2 ;
            return ((Comparable)ar1[c]).compareTo(ar2[c]);
        }
        public boolean equals(Object o ) {
            return super.equals(o);
        }
    }	
    
}
