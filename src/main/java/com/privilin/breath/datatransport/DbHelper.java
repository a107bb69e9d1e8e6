/*
 * Opens the app's SQLite database "huxi.db" at schema version 1 and creates three tables the first
 * time the file is made. It also holds an in-memory flag that callers claim and release as a lock
 * through the synchronized isLocked and setLocked pair.
 */
package com.privilin.breath.datatransport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper helper;
	private boolean islocked=false;

	public DbHelper(Context context) {
		super(context, "huxi.db", null, 1);

	}

	/**
	 * Creates the shared helper on first use, so the context passed by the first caller is the one
	 * it keeps.
	 */
	public static DbHelper getInstance(Context context) {
		if (null == helper) {
			helper = new DbHelper(context);
		}
		return helper;
	}

	/**
	 * Runs only when the database file does not exist yet; SQLite accepts loose type names such as
	 * varchar2 and long through type affinity.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建一个下载详细信息表
		String sqlDownloadRecorde = "create table downloadInfo(roomId varchar2,programId varchar2,myUid varchar2,name varchar2,programNo varchar2,programIntro varchar2,presenter varchar2,guest varchar2,audioPath varchar2,audioFileSize long,duration long,hasDownload long,pauseByUser Integer,downloadTime long)";
		// 创建一个收听历史表
		String sqlListenRecorde = "create table listenInfo (programId varchar2,position Integer)";
		// 创建一个直播间表
		String sqlRoomInfoRecorde = "create table roomInfo (roomId varchar2,myUid varchar2,roomName varchar2,picUrl varchar2,number Integer)";
		db.execSQL(sqlDownloadRecorde);
		db.execSQL(sqlListenRecorde);
		db.execSQL(sqlRoomInfoRecorde);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Checks and takes the lock in one step: when it is free, the caller now holds it and gets false.
	 */
	public synchronized boolean isLocked() {
		if (islocked) {
			return true;
		}
		islocked = true;
		return false;
	}

	/**
	 * Passing false releases a lock taken through isLocked; passing true claims it without
	 * checking.
	 */
	public synchronized void setLocked(boolean islocked) {
		this.islocked = islocked;
	}

}
