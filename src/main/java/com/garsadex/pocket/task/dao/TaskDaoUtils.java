/*
 * Converts a Task's in-memory object fields to and from the columns stored with it: contacts,
 * attachments and files as Gson JSON, and child task ids as a blob from ObjectSerializer.
 * serializeTask must run before a task is written and deserializeTask after it is read, as
 * TaskDaoImpl does. Each field is converted in its own try block, so a failure leaves that field
 * unchanged while the others still convert.
 */
package com.garsadex.pocket.task.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.serialize.ObjectSerializer;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import java.lang.reflect.Type;
import java.util.List;

public class TaskDaoUtils {
	
	@SuppressWarnings("unused")
	private static String tag = "TaskDaoUtils";
	
	public static void serializeTask(Task task) {
		if (task != null) {
			 Gson gson = new Gson();
			// serialize simple contact
			try {
				// Gson writes a null field as the text null, which deserializeTask reads back as
				// null.
				task.createPersonJson = gson.toJson(task.createPerson);
			} catch (Exception e) {
			}
			try {
				task.headPersonJson = gson.toJson(task.headContacts);
			} catch (Exception e) {
			}
			
			try {
				task.memberPersonJson = gson.toJson(task.memberContacts);
			} catch (Exception e) {
			}
			
			try {
				task.blob = ObjectSerializer.serialize(task.childTaskIds);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// serialize att
			try {
				task.jsonAttachments = gson.toJson(task.attachments);
			} catch (Exception e) {
			}
			// serialize files
			try {
				task.jsonFiles = gson.toJson(task.files);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void deserializeTask(Task task) {
		if (task != null) {
			Gson gson = new Gson();
			// deserialize simple contact
			try {
				// A null column clears the object field, so a task that is read back does not keep
				// an object value its row lacks.
				if (task.createPersonJson != null) {
					task.createPerson = gson.fromJson(task.createPersonJson, SimpleContact.class);
		        } else {
		        	task.createPerson = null;
		        }
			} catch (Exception e) {
			}
			try {
				if (task.headPersonJson != null) {
					// The TypeToken supplies the List<SimpleContact> element type, which erasure
					// would otherwise lose, leaving Gson to build untyped maps.
					Type  dataType = new TypeToken<List<SimpleContact>>(){}.getType();
					task.headContacts = (List<SimpleContact>)gson.fromJson(task.headPersonJson, dataType);
		        } else {
		        	task.headContacts = null;
		        }
			} catch (Exception e) {
			}
			
			try {
				if (task.memberPersonJson != null) {
					Type  dataType = new TypeToken<List<SimpleContact>>(){}.getType();
					task.memberContacts = (List<SimpleContact>)gson.fromJson(task.memberPersonJson, dataType);
		        } else {
		        	task.memberContacts = null;
		        }
			} catch (Exception e) {
			}
			
			// The blob must hold what ObjectSerializer.serialize produced, since the result is
			// cast unchecked to List<Long>.
			if (task.blob!= null) {
				try {
					task.childTaskIds = (List<Long>)ObjectSerializer.deserialize(task.blob);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				task.childTaskIds = null;
			}
			
			// deserialize att
			if (task.jsonAttachments != null) {
				try {
					Type  dataType = new TypeToken<List<Attachment>>(){}.getType();
					task.attachments = (List<Attachment>)gson.fromJson(task.jsonAttachments, dataType);
				} catch (Exception e) {
				}
			} else {
				task.attachments = null;
			}
			
			// deserialize files
			if (task.jsonFiles != null) {
				try {
					Type  dataType = new TypeToken<List<Attachment>>(){}.getType();
					task.files = (List<Attachment>)gson.fromJson(task.jsonFiles, dataType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				task.files = null;
			}
		}
	}
}
