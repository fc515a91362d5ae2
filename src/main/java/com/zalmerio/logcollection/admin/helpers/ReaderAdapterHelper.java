/*
 * Finds the first packet writer of a given kind in a ReaderAdapter's writer list and hands back
 * that writer's location settings. Each getter walks the list in order and returns the first
 * instanceof match. It returns null for a null adapter, a null list or no match. The location-info
 * methods call these getters and pass a null writer through as null.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.SshPacketWriter;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;

import java.util.List;

/**
 * This class is used for reading properties from reader adapters and their packet writers
 *
 */
public class ReaderAdapterHelper{
		
	/**
	 * Casts each element to PacketWriter, so the list must hold only packet writers.
	 */
	public static FilePacketWriter getFilePacketWriter(ReaderAdapter ca){
		if(ca != null){
			List list = ca.getWriters();
			if(list != null){
				for(int i = 0; i < list.size(); i++){
					PacketWriter writer = (PacketWriter)list.get(i);
					if(writer instanceof FilePacketWriter){
						return (FilePacketWriter)writer;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the file location of the first file writer, or null.
	 */
	public static FileLocationInfo getFileLocationInfo(ReaderAdapter ca){
		FilePacketWriter fpr = getFilePacketWriter(ca);
		if(fpr != null)
			return fpr.getFileLocationInfo();
		return null;
	}
	
	public static DbPacketWriter getDbPacketWriter(ReaderAdapter ca){
		if(ca != null){
			List list = ca.getWriters();
			if(list != null){
				for(int i = 0; i < list.size(); i++){
					PacketWriter writer = (PacketWriter)list.get(i);
					if(writer instanceof DbPacketWriter){
						return (DbPacketWriter)writer;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the table and statements of the first database writer, or null.
	 */
	public static DbLocationInfo getDbLocationInfo(ReaderAdapter ca){
		DbPacketWriter dbpr = getDbPacketWriter(ca);
		if(dbpr != null)
			return dbpr.getDbLocationInfo();
		return null;
	}

	public static SshPacketWriter getSshPacketWriter(ReaderAdapter ca){
		if(ca != null){
			List list = ca.getWriters();
			if(list != null){
				for(int i = 0; i < list.size(); i++){
					PacketWriter writer = (PacketWriter)list.get(i);
					if(writer instanceof SshPacketWriter){
						return (SshPacketWriter)writer;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the SSH location of the first SSH writer, or null.
	 */
	public static SSHLocationInfo getSshLocationInfo(ReaderAdapter ca){
		SshPacketWriter sshPr = getSshPacketWriter(ca);
		if(sshPr != null)
			return sshPr.getSshLocationInfo();
		return null;
	}
	
	
}
