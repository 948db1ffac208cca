// Stand-in for the platform's BaseDataService: the stand-in caches no base-data filters.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    /** Nothing to clear: every filter is built anew from the store. */
    public void clearBaseDataFilterCache(String entity, Long orgId) {
    }
}
