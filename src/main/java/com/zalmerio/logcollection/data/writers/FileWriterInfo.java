/*
 * Extends WriterInfo with a FileLocationInfoQuery that a file writer carries next to the metadata
 * map handed to the superclass.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;

/**
 * Writer info for file writers: adds the query the writer's file location pattern is resolved
 * with.
 */
public class FileWriterInfo extends WriterInfo {

	/**
	 * Neither constructor sets this, so it stays null until setFileLocInfoQuery is called.
	 */
	protected FileLocationInfoQuery fileLocInfoQuery;

	public FileWriterInfo() {
		super();
	}

	public FileWriterInfo(HashMap writersMetaData) {
		super(writersMetaData);
	}

	public FileLocationInfoQuery getFileLocInfoQuery() {
		return fileLocInfoQuery;
	}

	public void setFileLocInfoQuery(FileLocationInfoQuery fileLocInfoQuery) {
		this.fileLocInfoQuery = fileLocInfoQuery;
	}
}
