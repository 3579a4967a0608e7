/*
 * Plain mutable holder for one list's metadata and XML content, passed between
 * ContentResolverHelper and its callers. Every field starts null and the setters store values
 * without checks.
 */
package com.solsazo.services;

import com.solsazo.common.DateTime;

public class ListContent {
	
	private String listID;
	private String listName;
	private String createdBy;
	private DateTime createDateTime;
	
	/**
	 * Holds the cached copy's originalxmlcontentid; downloadList sends it as the fourth query
	 * argument and syncList sends it as ORIGINAL_XML_CONTENT_ID.
	 */
	private String listCacheID;
	/**
	 * Filled from serveroriginalxmlcontent when the list is read from the local cache.
	 */
	private String listContent;
	
	private String mergeConflict;
	private String listType;
	/**
	 * Compared as text, ignoring case, in syncList; it stays null when the cursor reports no
	 * usable timestamp column.
	 */
	private String currentTimeStamp;
	
	public ListContent(){
		
	}
	public String getListID() {
		return listID;
	}
	public void setListID(String listID) {
		this.listID = listID;
	}
	public String getListName() {
		return listName;
	}
	public void setListName(String listName) {
		this.listName = listName;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public DateTime getCreateDateTime() {
		return createDateTime;
	}
	public void setCreateDateTime(DateTime createDateTime) {
		this.createDateTime = createDateTime;
	}
	public String getListCacheID() {
		return listCacheID;
	}
	public void setListCacheID(String listCacheID) {
		this.listCacheID = listCacheID;
	}
	public String getListContent() {
		return listContent;
	}
	public void setListContent(String listContent) {
		this.listContent = listContent;
	}
	public String getMergeConflict() {
		return mergeConflict;
	}
	public void setMergeConflict(String mergeConflict) {
		this.mergeConflict = mergeConflict;
	}
	
	public String getListType() {
		return listType;
	}
	public void setListType(String listType) {
		this.listType = listType;
	}
	public String getCurrentTimeStamp() {
		return currentTimeStamp;
	}
	public void setCurrentTimeStamp(String currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
	}
	
	
	
}
