// Stands in for the PAX terminal's platform API: the entry class whose presence shows the platform classes are on the class path.
package com.pax.dal.impl;

public class DALProxy {
}
