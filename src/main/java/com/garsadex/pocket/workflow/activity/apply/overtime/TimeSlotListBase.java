/*
 * Keeps a list of custom form field items for subclasses, which decide in addItem how items enter
 * the list and the container. It can scroll its scroll view to an edge and can join the time slot
 * items into one range text.
 */
package com.garsadex.pocket.workflow.activity.apply.overtime;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.workflow.base.BaseCustomField;
import com.garsadex.pocket.workflow.widget.TimeSlotItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class TimeSlotListBase {
  protected LinearLayout container;
  protected List<BaseCustomField> items;
  protected ScrollView scrollView;

  public TimeSlotListBase() {
    items = new ArrayList<BaseCustomField>();
  }

  /**
   * A name and a count, both strings, serialized by Gson under the keys "name" and "count".
   */
  public static class NameCountPair implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("count")
    public String count;
  }

  public abstract void addItem(BaseCustomField item);

  /**
   * Waits 500 ms, on a Handler for the calling thread's looper, before calling fullScroll. Nothing
   * happens if no scroll view is set.
   */
  public void scrollByDirection(final int direction) {
    if (scrollView != null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          scrollView.fullScroll(direction);
        }
      }, 500);
    }
  }

  /**
   * Items that are not TimeSlotItem are skipped. Two slots 08:00–10:00 and 14:00–18:00 give
   * "08:00-10:00,14:00-18:00", with the trailing comma cut off by the final substring.
   */
  public String getTimeRangesText() {
    StringBuffer timeRanges = new StringBuffer();
    int size = items.size();
    for (int i = 0; i < size; i++) {
      BaseCustomField baseCustomField = items.get(i);

      if (baseCustomField instanceof TimeSlotItem) {
        TimeSlotItem timeSlot = (TimeSlotItem) baseCustomField;
        String str = timeSlot.getStartTimeStr() + "-" + timeSlot.getEndTimeStr();
        timeRanges.append(str + ",");
      }
    }

    // no time slot: nothing to strip
    if (timeRanges.length() == 0) {
      return "";
    }
    return timeRanges.substring(0, timeRanges.length() - 1);
  }

}
