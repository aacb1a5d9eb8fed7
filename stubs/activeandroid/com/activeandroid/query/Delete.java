// Stands in for ActiveAndroid: the start of a DELETE; execute() on its From removes the rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
