// Stands in for the Week View library: one column of a day (an employee or a resource), its id and header name.
package com.alamkanak.weekview;

public class SectionObject {
    private final int mId;
    private final String mName;

    public SectionObject(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
