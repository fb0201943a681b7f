/*
 * Reads the area, degree and nationality lookup tables from a SQLiteDatabase supplied by the
 * caller; nothing is cached, and every method opens and closes its own cursor. Area rows are
 * mapped into Area objects, and absName is filled as "parent name-own name" by looking up the
 * parent with getAreaByID. getAreas also calls getAreaChildCount for each row. Every method
 * catches any exception, prints it, and returns what it had gathered: a partial or empty list or
 * map, null, or 0.
 */
package com.lanvinex.gztwoa.data_stroage.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvinex.gztwoa.model.Area;
import com.lanvinex.gztwoa.model.OneLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询数据库gzoa.db 中的表
 *
 */
public class AssetsDatabaseController {

	/**
	 * "数据库名称"
	 */
	public static final String DB_NAME = "gzoa.db" ;
	public static final String TABLE_NAME_AREA = "dztyz_category_area" ;
	public static final String TABLE_NAME_DEGREE = "dztyz_category_degree" ;
	public static final String TABLE_NAME_NATION = "dztyz_category_national" ;
	/**
	 * 根据地区的父节点 得到地区
	 * @param parentid
	 */
	public static List<Area> getAreas(SQLiteDatabase db,int parentid) {
		List<Area> areas = new ArrayList<Area>() ;
		Cursor cursor = null ;
		try {
			// Rows whose id is 3823 or above are left out even when their parentid matches.
			String sql = String.format("select * from '%s' where parentid=? and id<3823;",TABLE_NAME_AREA); 
			cursor = db.rawQuery(sql,new String[]{String.valueOf(parentid)});
			while (cursor.moveToNext()) {
				Area area = new Area() ;
				area.setId(cursor.getInt(cursor.getColumnIndex("id")));
				area.setTopid(cursor.getInt(cursor.getColumnIndex("topid")));
				area.setParentid(cursor.getInt(cursor.getColumnIndex("parentid")));
				area.setName(cursor.getString(cursor.getColumnIndex("name")));
				// This costs one extra count query per returned row, on top of the parent lookup
				// below.
				area.setChildCount(getAreaChildCount(db,area.getId()));
				if (area.getParentid() != 0) {
					// Here parentid is the argument, which equals the row's parentid because of
					// the WHERE clause. If that parent row is absent, getAreaByID returns null,
					// the exception ends the loop, and the areas read so far are returned.
					area.setAbsName(getAreaByID(db, parentid).getName()+"-"+area.getName());
				}
				areas.add(area) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close() ;
			}
		}
		return areas ;
	}

	/**
	 * 根据逗号分隔的id列表 得到地区
	 * @param ids
	 */
	public static Map<Integer,Area> getAreasByIDs(SQLiteDatabase db,String ids)
	{
		Map<Integer,Area> areas=new HashMap<Integer,Area>();
		Cursor cursor = null ;
		try {
			// 只接受整数id 避免拼接进任意SQL
			StringBuilder idList = new StringBuilder();
			// Each comma-separated part is trimmed and parsed as an int before it goes into the IN
			// list, so " 12, 5" becomes "12,5". Any part that is not an integer throws, and the
			// method returns an empty map.
			for (String part : ids.split(",")) {
				if (idList.length() > 0) {
					idList.append(",");
				}
				idList.append(Integer.parseInt(part.trim()));
			}
			String sql = String.format("select * from '%s' where id in ("+idList+");",TABLE_NAME_AREA); 
			cursor = db.rawQuery(sql,null);
			while (cursor.moveToNext()) {
				Area area = new Area() ;
				area.setId(cursor.getInt(cursor.getColumnIndex("id")));
				area.setTopid(cursor.getInt(cursor.getColumnIndex("topid")));
				area.setParentid(cursor.getInt(cursor.getColumnIndex("parentid")));
				area.setName(cursor.getString(cursor.getColumnIndex("name")));
				if (area.getParentid() != 0) {
					area.setAbsName(getAreaByID(db, area.getParentid()).getName()+"-"+area.getName());
				}
				// Keyed by id, so duplicate ids in the input still yield one entry each.
				areas.put(area.getId(), area);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close() ;
			}
		}
		return areas ;
	}

	/**
	 * 根据id 获取地区
	 * @param id
	 */
	public static Area getAreaByID(SQLiteDatabase db,int id) {
		List<Area> areas = new ArrayList<Area>() ;
		Cursor cursor = null ;
		try {
			String sql = String.format("select * from '%s' where id=?;",TABLE_NAME_AREA); 
			cursor = db.rawQuery(sql,new String[]{String.valueOf(id)});
			while (cursor.moveToNext()) {
				Area area = new Area() ;
				area.setId(cursor.getInt(cursor.getColumnIndex("id")));
				area.setTopid(cursor.getInt(cursor.getColumnIndex("topid")));
				area.setParentid(cursor.getInt(cursor.getColumnIndex("parentid")));
				area.setName(cursor.getString(cursor.getColumnIndex("name")));
				if (area.getParentid() != 0) {
					// The lookup recurses up the chain to the root, but only the parent's plain
					// name is used, so absName has two parts. For example, parent "A" and child
					// "B" give "A-B".
					area.setAbsName(getAreaByID(db, area.getParentid()).getName()+"-"+area.getName());
				}
				areas.add(area) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close() ;
			}
		}
		// Only the first matching row is returned; null means no row matched or the query failed.
		return areas.size()>0?areas.get(0):null ;
	}

	/**
	 * 获得一级数据列表
	 */
	public static List<OneLevel> getOneLevelList(SQLiteDatabase db,String tableName) {
		List<OneLevel> nationList = new ArrayList<OneLevel>() ;
		Cursor cursor = null ;
		try {
			// tableName is inserted into the SQL as text rather than bound. The table must have
			// id, name, order and isdeleted columns, otherwise the exception stops reading and the
			// rows gathered so far are returned.
			String sql = String.format("select * from '%s';", tableName); 
			cursor = db.rawQuery(sql,null);
			while (cursor.moveToNext()) {
				OneLevel nation = new OneLevel() ;
				nation.setId(cursor.getInt(cursor.getColumnIndex("id")));
				nation.setName(cursor.getString(cursor.getColumnIndex("name")));
				nation.setOrder(cursor.getInt(cursor.getColumnIndex("order")));
				nation.setIsDeleted(cursor.getInt(cursor.getColumnIndex("isdeleted")));
				nationList.add(nation) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close() ;
			}
		}
		return nationList ;
	}

	/**
	 * 获得某一地区下的子地区个数
	 * @param parentid
	 */
	public static int getAreaChildCount(SQLiteDatabase db,int parentid){
		int nCount = 0; 
		Cursor cursor = null ;
		try {
			String sql = String.format("select count(*) FROM '%s' where parentId=?;", TABLE_NAME_AREA);
			cursor = db.rawQuery(sql,new String[]{String.valueOf(parentid)});
			while (cursor.moveToNext()) {
				// SQLite matches parentId to the parentid column regardless of case. The single
				// result row is read by its column name "count(*)", giving 0 when the area has no
				// children.
				nCount = cursor.getInt(cursor.getColumnIndex("count(*)"));			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close() ;
			}
		}
		return nCount ;
	}

}
