/*
 * Keeps completed events as one Gson JSON list in FileStorage, with the newest at index 0. The add
 * methods cap the list at 30 entries. Every add or remove call reads the whole list with
 * loadCompleteEvents, changes it in memory and writes it all back with saveCompleteEvents, so
 * calls made at the same time can overwrite each other's changes. msgType decides which fields an
 * entry fills: missions use sid, finishId and version, attendance uses sid and a text label, and
 * expenses use uniquId with sid 0.
 */
package com.garsadex.pocket.IM.activity.untreatevent;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.vo.CompleteEventVo;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.FileStorage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 未处理事件缓存，里面保存有处理过的事件列表
 *
 */
public class UnTreatEventCache {
	public static void saveCompleteEvents(Context context, List<CompleteEventVo> events) {
		Gson gson = new Gson();
		String s = gson.toJson(events);
		FileStorage.writeCache(context, FileStorage.getCompleteEventKey(), s);
	}
	
	/**
	 * Never returns null: an empty cache, malformed JSON or JSON that parses to null each give a
	 * new empty list.
	 */
	public static List<CompleteEventVo> loadCompleteEvents(Context context) {
		String json = FileStorage.readCache(context, FileStorage.getCompleteEventKey());
		List<CompleteEventVo> events = null;
		if(TextUtils.isEmpty(json)) {
			events = new ArrayList<CompleteEventVo>();
		} else {
			try {
				// The TypeToken subclass keeps the generic element type, so Gson builds
				// CompleteEventVo objects rather than generic maps.
				Type type = new TypeToken<List<CompleteEventVo>>() {}.getType();
				Gson gson = new Gson();
				events = gson.fromJson(json, type);
			} catch (JsonSyntaxException e) {
				
				events = new ArrayList<CompleteEventVo>();
			} 
			if(events == null) {
				events = new ArrayList<CompleteEventVo>();
			}
		}
		return events;
	}
	
	/**
	 * 添加一个新的事件到事件缓存
	 */
	public static void addCompleteEvent(Context context, long sid, MsgItemVo.MsgType msgType) {
		CompleteEventVo vo = new CompleteEventVo();
		vo.sid = sid;
		vo.msgType = msgType;
		vo.completeTime = System.currentTimeMillis();
		
		// There is no duplicate check here. Trimming the tail until fewer than 30 remain and then
		// inserting at the front keeps the size at 30 or below; for example, 30 stored entries
		// drop to 29 and return to 30.
		List<CompleteEventVo> events = loadCompleteEvents(context);
		//最大保留30个
		while(events.size() >= 30) 
			events.remove(events.size() - 1);
		events.add(0, vo);
		saveCompleteEvents(context, events);
	}
	
	/**
	 * 添加一个新的任务到事件缓存
	 */
	public static void addMissionCompleteEvent(Context context, long sid, String content, long completeTime, long finishId, int version) {
		CompleteEventVo vo = new CompleteEventVo();
		vo.sid = sid;
		vo.msgType = MsgItemVo.MsgType.MISSION;
		vo.completeTime = completeTime;
		vo.content = content;
		vo.finishId = finishId;
		vo.version = version;
		
		List<CompleteEventVo> events = loadCompleteEvents(context);
		int leavecount = 0;
		boolean add = false;
		// Matching uses CompleteEventVo's equals. A matching entry is kept unchanged and the list
		// is only cut to 30. A new event keeps the first 29 and goes in front of them; for
		// example, 40 stored entries become 29 plus the new one at index 0.
		if(events.contains(vo)) {
			leavecount = events.size() <= 30 ? events.size() : 30;
		} else {
			//最新的在最前面。老的删掉
			leavecount = events.size() > 29 ? 29 : events.size();
			add = true;
		}
		// subList is a view of the loaded list, so the insert lands in the backing list and the
		// view holds exactly the entries that get saved.
		List<CompleteEventVo> leavelist = events.subList(0, leavecount);
		if(add) {
			leavelist.add(0, vo);
		}
		saveCompleteEvents(context, leavelist);
	}
	
	/**
	 * Removes every mission entry with this sid, and rewrites the cache even when nothing matched.
	 */
	public static void removeMissionEvent(Context context, long sid) {
		List<CompleteEventVo> events = loadCompleteEvents(context);
		for (Iterator<CompleteEventVo> iterator = events.iterator(); iterator.hasNext();) {
			CompleteEventVo vo = iterator.next();
			if(vo.msgType == MsgItemVo.MsgType.MISSION && vo.sid == sid) {
				iterator.remove();
			}
		}
		saveCompleteEvents(context, events);
	}
	
	public static void removeMissionEvents(Context context, Set<Long> sids) {
		List<CompleteEventVo> events = loadCompleteEvents(context);
		for (Iterator<CompleteEventVo> iterator = events.iterator(); iterator.hasNext();) {
			CompleteEventVo vo = iterator.next();
			if(vo.msgType == MsgItemVo.MsgType.MISSION && sids.contains(vo.sid)) {
				iterator.remove();
			}
		}
		saveCompleteEvents(context, events);
	}
	
	public static void addAttendanceCompleteEvent(Context context, long completeTime, PB_WaType type, long id, boolean isAm, boolean isSignIn) {
	    Resources res = MoaApplication.getInstance().getResources();
	    
	    // Without resources the labels cannot be read, so the event is not recorded at all.
	    if(res == null) {
	        return ;
	    }
	    CompleteEventVo vo = new CompleteEventVo();
        vo.sid = id;
        vo.msgType = MsgItemVo.MsgType.WA;
        vo.completeTime = completeTime;
        
        // Sign-in events use the plain on-work and off-work labels, and other events pick morning
        // or afternoon labels by isAm. Within each pair, WA_BEGIN_WORK selects the on-work label
        // and any other type the off-work one.
        if(isSignIn) {
            vo.content = type == PB_WaType.WA_BEGIN_WORK ? res.getString(R.string.sign_on_work) : res.getString(R.string.sign_off_work);
        } else {
            if(isAm) {
                vo.content = type == PB_WaType.WA_BEGIN_WORK ? res.getString(R.string.morning_on_work) : res.getString(R.string.morning_off_work);
            } else {
                vo.content = type == PB_WaType.WA_BEGIN_WORK ? res.getString(R.string.afternoon_on_work) : res.getString(R.string.afternoon_off_work);
            }
        }
        
        // Trimming runs before the duplicate check, so with 30 entries a match sitting at the tail
        // is dropped first and the event then goes to the front.
        List<CompleteEventVo> events = loadCompleteEvents(context);
        //最大保留30个
        while(events.size() >= 30) 
            events.remove(events.size() - 1);
        if(!events.contains(vo)) {
            events.add(0, vo);
        } else {
            // A match is overwritten in place, so a repeated attendance event keeps its old
            // position.
            events.set(events.indexOf(vo), vo);
        }
        saveCompleteEvents(context, events);
	}
	
	public static void addExpenseCompleteEvent(Context context, String uniquId, Contact createdBy) {
		CompleteEventVo vo = new CompleteEventVo();
		vo.sid = 0;
		vo.uniquId = uniquId;
		vo.msgType = MsgItemVo.MsgType.EXPENSES;
		// Expenses are identified by uniquId rather than sid, and are timed with ServerClock
		// instead of the device clock.
		vo.completeTime = ServerClock.getServerTime();
		List<CompleteEventVo> events = loadCompleteEvents(context);
		
		while(events.size() >= 30) 
			events.remove(events.size() - 1);
		events.add(0, vo);
		saveCompleteEvents(context, events);
	}
	
	public static void noopUpdate(Context context, String uniquId, long compltetime) {
		
		
	}

}
