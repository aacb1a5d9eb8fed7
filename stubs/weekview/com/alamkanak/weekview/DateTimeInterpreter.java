// Stands in for the Week View library: turns the calendar's dates and times into header and axis labels.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour, int minutes);
}
