/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.proxy;

import com.pax.dal.IDAL;

public interface IDALProxy {
    IDAL getDal();
}
