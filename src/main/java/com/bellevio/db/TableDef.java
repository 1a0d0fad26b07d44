/*
 * Holds one table's name and ordered column list, and renders them as CREATE TABLE SQL, DROP TABLE
 * SQL and a column-name array for DbHelper.
 */
package com.bellevio.db;

import java.util.ArrayList;

public class TableDef {
	
	public String tableName = "";
	
	private ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
	
	public TableDef(String mTableName){
		tableName = mTableName;
	}
	
	/**
	 * Returns _id first, then the columns in the order they were added, so the length is the
	 * column count plus one. For example, sent_log gives {_id, dest_number, time_sent, body}.
	 */
	public String[] getColumns(){
		String[] cols = new String[columnDefs.size()+1];
		cols[0] = DbHelper.FILE_ROWID;
		for(int i =  0 ; i < columnDefs.size(); i++) cols[i+1] = columnDefs.get(i).columnName;
		return cols;
	}
	
	/**
	 * Returns an empty string when no column was added. Otherwise access_numbers, for example,
	 * yields CREATE TABLE access_numbers (_id integer primary key autoincrement, cc_code text,
	 * cc_name text, cc_number text, cc_orderby integer);
	 */
	public String getCreateSQL(){
		StringBuilder mCreate = new StringBuilder("");
		if(columnDefs.size() > 0){
			mCreate.append("CREATE TABLE " + tableName + " (" + DbHelper.FILE_ROWID + " integer primary key autoincrement");
			for(ColumnDef cd:columnDefs){
				mCreate.append(", " + cd.columnName + " " + cd.columnType);
			}
			mCreate.append(");");
		}
		return mCreate.toString();
	}
	
	public String getDropSQL(){
		String mDrop = "DROP TABLE IF EXISTS " + tableName + ";";
		return mDrop;
	}
	
	public void addColumnDef(String mColumnName, String mColumnType){
		columnDefs.add(new ColumnDef(mColumnName, mColumnType));
	}
	
	class ColumnDef {
		
		public String columnName = "";
		public String columnType = "";
		
		public ColumnDef(String mColumnName, String mColumnType){
			columnName = mColumnName;
			columnType = mColumnType;
		}		
	}
}
